/*
 * Callback object holding an exam activity; each invoke calls finish on it.
 */
package com.garvitro.views

/**
 * Closes only this activity; screens below it in the stack stay.
 */
internal class ExamPostExecuteParseErrorFinishAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
