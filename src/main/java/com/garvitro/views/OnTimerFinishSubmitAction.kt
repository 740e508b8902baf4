package com.garvitro.views

/**
 * Runs when the timer-expiry alert is confirmed, passing control to activity.completeExam().
 */
internal class OnTimerFinishSubmitAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.completeExam()
    }
}
