/*
 * Wraps one exam activity so its exam completion can fill a () -> Unit callback slot.
 */
package com.garvitro.views

class CompleteExamSubmitAction(private val activity: Alpha11AttendExamActivity) : () -> Unit {

    override fun invoke() {
        // Only delegates to completeExam; each call triggers it again.
        activity.completeExam()
    }
}
