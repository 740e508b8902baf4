/*
 * Drives the exam countdown: each tick writes the formatted remaining time into the activity's
 * timeTextView. On expiry, an alert submits the exam, but only while a connection is available.
 * The alert's Ok action calls completeExam through OnTimerFinishSubmitAction, and
 * OnTimerFinishNoOpAction fills its other action.
 */
package com.garvitro.views

import com.garvitro.utils.ConnectionDetector
import com.garvitro.utils.UtilityFunctions
import com.ankushgrover.hourglass.Hourglass
import com.google.android.material.snackbar.Snackbar

internal class ExamCountdownTimer(
    private val activity: Alpha11AttendExamActivity,
    miliSeconds: Long
) : Hourglass(miliSeconds, 1000) {

    override fun onTimerTick(timeRemaining: Long) {

        activity.timeTextView.text = UtilityFunctions.timeLongFormatting(timeRemaining)
    }

    override fun onTimerFinish() {
        if (ConnectionDetector.isConnected(activity)) {

            UtilityFunctions.showAlertOnActivity(activity,"Exam time limit reached, Submitting...",
                "Ok",
                "",
                false,
                true,
                OnTimerFinishSubmitAction(activity),
                OnTimerFinishNoOpAction
            )

        } else {

            // Offline, nothing is submitted: the snackbar only reports the problem, and its Ok
            // action just dismisses it.
            val snackbar = Snackbar.make(
                activity.main_layout,
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            ).setAction("Ok") { }
            snackbar.show()
        }
    }
}
