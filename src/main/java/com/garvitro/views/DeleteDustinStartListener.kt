/*
 * Shows dustin and dustin_cover as soon as the animation it listens to begins. Its other callbacks
 * do nothing.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View

class DeleteDustinStartListener(private val activity: Alpha07AnswerQuestionActivity) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator)
    {

    }

    override fun onAnimationEnd(animation: Animator)
    {

    }

    override fun onAnimationCancel(animation: Animator)
    {

    }

    override fun onAnimationStart(animation: Animator)
    {
        // The two views are made visible in the same callback, so both appear on the same frame.
        activity.dustin.visibility = View.VISIBLE

        activity.dustin_cover.visibility = View.VISIBLE

    }
}
