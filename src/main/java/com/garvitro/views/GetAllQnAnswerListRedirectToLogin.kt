/*
 * Callback that opens the login screen, then finishes this activity and those below it in its
 * task.
 */
package com.garvitro.views

import android.content.Intent

internal class GetAllQnAnswerListRedirectToLogin(private val activity: Alpha15QnAnsStudentActivity) :
    Function0<Unit> {
    override fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
