package com.garvitro.views

/**
 * Runs when the timer-expiry alert is confirmed, passing control to activity.getExamData().
 */
internal class OnTimerFinishSubmitAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.getExamData()
    }
}
