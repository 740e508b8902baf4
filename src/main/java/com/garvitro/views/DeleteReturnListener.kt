/*
 * Animator listener that puts the activity's question field and submit button back once an
 * animation ends; it keeps only a reference to the activity and ignores every other event.
 */
package com.garvitro.views

import android.animation.Animator
import android.view.View

//删除动画结束监听器
class DeleteReturnListener(private val activity: Alpha15QnAnsStudentActivity) :
    Animator.AnimatorListener {
    /**
     * A cancelled animation leaves the field and button hidden, since only onAnimationEnd shows
     * them.
     */
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationEnd(animation: Animator) {
        // Input controls return only once the animation has fully ended.
        activity.qnEditText.visibility = View.VISIBLE
        activity.submitButton.visibility = View.VISIBLE
    }

    /**
     * Repeats and starts need no handling.
     */
    override fun onAnimationRepeat(animation: Animator) {}
    override fun onAnimationStart(animation: Animator) {}
}
