/*
 * Wraps the exam activity's finish in a () -> Unit so it can fill a callback slot.
 */
package com.garvitro.views

/**
 * Closes only this activity; screens below it in the stack stay.
 */
internal class ExamPostExecuteNoReplyFinishAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
