/*
 * Opens the login screen and finishes this task's affinity activities, so Back cannot return here.
 */
package com.garvitro.views

import android.content.Intent

// 跳转登录页面
class SubmitAudioQuestionLogin(private val activity: Alpha15QnAnsStudentActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
