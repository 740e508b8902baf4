/*
 * Runs the next stage of the delete animation after an earlier animator ends. It hides the mic and
 * resets its rotation, closes the bin cover, then slides bin and cover left together.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View
import android.view.animation.DecelerateInterpolator

internal class DeleteAnimationEndListener(private val activity: Alpha15QnAnsStudentActivity)
    : Animator.AnimatorListener
{
    override fun onAnimationEnd(animation: Animator)
    {
        activity.imageViewMic.visibility = View.INVISIBLE
        activity.imageViewMic.rotation = 0.0F

        // The cover closes from 50 to 200 ms, so it is shut before the 250 ms slide begins.
        activity.dustin_cover.animate()
            .rotation(0F)
            .setDuration(150L)
            .setStartDelay(50L)
            .start()

        // slide the bin and its cover 40dp to the left
        activity.dustin.animate()
            .translationX(-activity.dp * 40)
            .setDuration(200L)
            .setStartDelay(250L)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // Only the cover's animation carries DeleteReturnListener, so the next stage starts once;
        // with dp at 2.0, both views end at -80 px.
        activity.dustin_cover.animate()
            .translationX(-activity.dp * 40)
            .setDuration(200L)
            .setStartDelay(250L)
            .setInterpolator(DecelerateInterpolator())
            .setListener(DeleteReturnListener(activity))
            .start()
    }

    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

}
