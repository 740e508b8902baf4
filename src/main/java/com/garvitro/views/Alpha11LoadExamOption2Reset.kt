/*
 * Callable whose only action is calling the activity's setRadioUnchecked.
 */
package com.garvitro.views

class Alpha11LoadExamOption2Reset(
    private val activity: Alpha11AttendExamActivity
) : () -> Unit {

    override fun invoke() {
        activity.setRadioUnchecked()
    }
}
