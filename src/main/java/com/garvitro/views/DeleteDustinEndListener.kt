/*
 * Finishes the first stage of the delete animation: it hides and resets the mic icon, turns
 * dustin_cover back, then slides dustin and its cover left together. The cover's slide carries a
 * DeleteEndListener, which restores the input views when the slide ends.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View
import android.view.animation.DecelerateInterpolator

class DeleteDustinEndListener(private val activity: Alpha07AnswerQuestionActivity) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator)
    {

    }

    override fun onAnimationEnd(animation: Animator)
    {
        activity.imageViewMic.visibility = View.INVISIBLE

        // Rotation goes back to 0 while the icon is hidden, so it shows unrotated the next time it
        // appears.
        activity.imageViewMic.rotation  = 0f

        activity.dustin_cover.animate().rotation(0f).setDuration(150).setStartDelay(50).start()

        // Both slides share a 250 ms delay and a 200 ms duration, so dustin and its cover move as
        // one after the cover's rotation, which ends at 50 + 150 = 200 ms.
        activity.dustin.animate().translationX(-(40f * activity.dp)).setDuration(200).setStartDelay(250).setInterpolator(
            DecelerateInterpolator()
        ).start()

        activity.dustin_cover.animate().translationX(-(40f * activity.dp)).setDuration(200).setStartDelay(250).setInterpolator(
            DecelerateInterpolator()
        ).setListener(DeleteEndListener(activity)).start()
    }

    override fun onAnimationCancel(animation: Animator)
    {

    }

    override fun onAnimationRepeat(animation: Animator)
    {

    }
}
