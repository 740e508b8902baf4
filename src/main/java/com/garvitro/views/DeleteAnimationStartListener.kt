/*
 * Animator listener that shows two of the owning activity's views as soon as an animation begins.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View

internal class DeleteAnimationStartListener(private val activity: Alpha15QnAnsStudentActivity)
    : Animator.AnimatorListener
{
    override fun onAnimationStart(animation: Animator)
    {
        activity.dustin.visibility = View.VISIBLE
        activity.dustin_cover.visibility = View.VISIBLE
    }

    // Nothing is hidden again here, so both views stay visible once the animation finishes.
    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}
}
