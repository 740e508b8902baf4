/*
 * Animator listener that acts only when its animation ends: it hides the mic image and clears its
 * rotation, then chains animations that slide dustin and dustin_cover away, and shows the submit
 * button last.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View
import android.view.animation.DecelerateInterpolator

class DustinSlideOutListener internal constructor(val activity: Alpha16AudioClassListActivity) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        activity.imageViewMic.visibility = View.INVISIBLE
        activity.imageViewMic.rotation = 0f
        // The cover turns back to 0 degrees from 50 ms to 200 ms, before the slide starts at 250
        // ms.
        activity.dustin_cover.animate().rotation(0f).setDuration(150).setStartDelay(50).start()
        // Both views move 40 dp left, since dp times 40 gives pixels, from 250 ms to 450 ms,
        // slowing as they go.
        activity.dustin.animate().translationX(-activity.dp * 40).setDuration(200).setStartDelay(250).setInterpolator(DecelerateInterpolator()).start()
        activity.dustin_cover.animate().translationX(-activity.dp * 40).setDuration(200).setStartDelay(250).setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation2: Animator) {

            }

            override fun onAnimationEnd(animation2: Animator) {
                // The submit button appears only once the cover's slide ends, about 450 ms after
                // the first animation ends.
                activity.submitButton.visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation2: Animator) {

            }

            override fun onAnimationRepeat(animation2: Animator) {

            }
        }).start()
    }

    override fun onAnimationCancel(animation: Animator) {
    }
}
