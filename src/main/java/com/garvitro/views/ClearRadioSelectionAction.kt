/*
 * Wraps activity.setRadioUnchecked() as a no-argument callback wherever a () -> Unit is expected.
 */
package com.garvitro.views

internal class ClearRadioSelectionAction(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {
    override fun invoke() {
        activity.setRadioUnchecked()
    }
}
