package com.garvitro.views

import android.app.Activity
import android.content.Intent

import java.io.Serializable

class SubmitAudioAnswerResultCallback(private val activity: Alpha07AnswerQuestionActivity) : () -> Unit {
    /**
     * The hard cast throws if qnAnswer is null or not Serializable; key "qnAnswer_result".
     */
    override fun invoke() {
        val returnIntent = Intent()
        returnIntent.putExtra("qnAnswer_result", activity.qnAnswer as Serializable)
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }
}
