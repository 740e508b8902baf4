/*
 * Opens the login screen, then finishes every activity sharing this one's affinity, leaving login
 * alone.
 */
package com.garvitro.views

import android.content.Intent

// 跳转登录页面
class SubmitQuestionLogin(private val activity: Alpha15QnAnsStudentActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
