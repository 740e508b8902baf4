/*
 * After submission, opens the result screen for a re-attempt or the leaderboard otherwise, passing
 * activity.exam under "exam_class" either way.
 */
package com.garvitro.views

import android.content.Intent

internal class SubmitExamResultAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        // Both branches call finish() rather than finishAffinity(), so only this activity is
        // closed.
        if (activity.re_attempt) {
            val i = Intent(activity, Alpha11ViewResultActivity::class.java)
                .putExtra("exam_class", activity.exam)
            activity.startActivity(i)
            activity.finish()
        } else {
            val lb = Intent(activity, Alpha13LeaderBoardActivity::class.java)
                .putExtra("exam_class", activity.exam)
            activity.startActivity(lb)
            activity.finish()
        }
    }
}
