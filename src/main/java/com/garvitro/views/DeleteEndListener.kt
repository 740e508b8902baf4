/*
 * Shows the question text field and the submit button again when the animation it listens to ends.
 * DeleteDustinEndListener attaches it to the cover's final slide.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View

class DeleteEndListener(private val activity: Alpha07AnswerQuestionActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator)
    {

    }

    override fun onAnimationEnd(animation: Animator)
    {
        // This runs in the end callback, so the input views return only after the slide has
        // finished.
        activity.qnEditText.visibility = View.VISIBLE
        activity.submitButton.visibility = View.VISIBLE
    }

    override fun onAnimationCancel(animation: Animator)
    {

    }

    override fun onAnimationRepeat(animation: Animator)
    {

    }
}
