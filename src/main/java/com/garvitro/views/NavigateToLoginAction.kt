/*
 * Invoked as a function, it opens the common login screen and finishes this activity along with
 * those below it sharing its affinity.
 */
package com.garvitro.views

import android.content.Intent

internal class NavigateToLoginAction(
    private val activity: Alpha07QnAnsTeacherActivity
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
