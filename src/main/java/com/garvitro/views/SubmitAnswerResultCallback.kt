/*
 * Returns the activity's qnAnswer to the calling screen under the extra qnAnswer_result, with
 * RESULT_OK, and then closes the activity.
 */
package com.garvitro.views

import android.app.Activity
import android.content.Intent

class SubmitAnswerResultCallback(private val activity: Alpha07AnswerQuestionActivity) : () -> Unit
{
    override fun invoke()
    {
        val returnIntent = Intent()
        returnIntent.putExtra("qnAnswer_result", activity.qnAnswer)
        // The result has to be set before finish, so that the caller receives it with the
        // activity's result.
        activity.setResult(Activity.RESULT_OK, returnIntent)
        activity.finish()
    }
}
