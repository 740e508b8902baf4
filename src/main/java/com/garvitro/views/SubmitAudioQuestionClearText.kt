/*
 * Empties the activity's question text box when called as a callback.
 */
package com.garvitro.views

// 清空提问
class SubmitAudioQuestionClearText(private val activity: Alpha15QnAnsStudentActivity) : () -> Unit {
    override fun invoke() {
        activity.qnEditText.setText("")
    }
}
