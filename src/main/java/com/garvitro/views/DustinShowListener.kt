/*
 * Animator listener that shows the activity's dustin and dustin_cover views; only the start
 * callback does anything.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View

class DustinShowListener internal constructor(val activity: Alpha16AudioClassListActivity) : Animator.AnimatorListener {

    /**
     * Runs at animation start, not end, so both views are visible while the animation plays.
     */
    override fun onAnimationStart(animation: Animator) {
        activity.dustin.visibility = View.VISIBLE
        activity.dustin_cover.visibility = View.VISIBLE
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }
}
