package com.garvitro.views

class Alpha11OnCreateLoadExamData(private val activity: Alpha11AttendExamActivity) : () -> Unit {

    override fun invoke() {
        // Only delegates to getExamData; each call triggers it again.
        activity.getExamData()
    }
}
