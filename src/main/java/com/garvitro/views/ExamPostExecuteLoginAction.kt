/*
 * Opens the login screen, and finishAffinity() closes this activity together with those beneath it
 * in its task.
 */
package com.garvitro.views

import android.content.Intent

internal class ExamPostExecuteLoginAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        val i = Intent(activity, Alpha02LoginCommonActivity::class.java)
        activity.startActivity(i)
        activity.finishAffinity()
    }
}
