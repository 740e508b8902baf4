/*
 * Opens the login screen, and finishAffinity() closes this activity along with those beneath it in
 * its task.
 */
package com.garvitro.views

import android.content.Intent

internal class SubmitExamLoginAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
