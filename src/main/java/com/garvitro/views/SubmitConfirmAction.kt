/*
 * When invoked, starts the activity's SubmitAnswer task by calling execute.
 */
package com.garvitro.views

class SubmitConfirmAction(private val activity: Alpha07AnswerQuestionActivity) : () -> Unit {

    override fun invoke() {
        activity.SubmitAnswer().execute()
    }
}
