package com.garvitro.views

import android.app.Activity
import android.content.Intent

import java.io.Serializable

/**
 * Hands qnAnswer back as the activity result under key "qnAnswer_result", then closes.
 */
class SubmitAnswerResultCallback(private val activity: Alpha07AnswerQuestionActivity) : () -> Unit
{
    override fun invoke()
    {
        val returnIntent = Intent()
        // The hard cast throws if qnAnswer is null or not Serializable.
        returnIntent.putExtra("qnAnswer_result", activity.qnAnswer as Serializable)
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }
}
