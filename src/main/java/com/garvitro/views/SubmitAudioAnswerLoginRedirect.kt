/*
 * Sends the user to the login screen and finishes this activity along with the activities below it
 * that share its affinity.
 */
package com.garvitro.views

import android.content.Intent

class SubmitAudioAnswerLoginRedirect(private val activity: Alpha07AnswerQuestionActivity) : () -> Unit
{
    override fun invoke()
    {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
