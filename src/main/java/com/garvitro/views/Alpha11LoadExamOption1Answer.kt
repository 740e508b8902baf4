/*
 * Callable run when option A is picked. It stores 1 in the shared IntRef, unchecks B, C and D, and
 * colours option A's row green if it is correct and red if not. On a wrong pick the activity is
 * told the right letter. Then the hint views are shown if a hint exists, "A" is recorded and the
 * question is submitted.
 */
package com.garvitro.views

import android.view.View
import androidx.core.content.ContextCompat
import com.garvitro.R
import com.garvitro.model.ExamQns
import kotlin.jvm.internal.Ref

class Alpha11LoadExamOption1Answer(
    private val checked: Ref.IntRef,
    private val activity: Alpha11AttendExamActivity,
    private val examQns: ExamQns
) : () -> Unit {

    // Selects option A, colours it by correctness, reveals the hint and submits the answer
    override fun invoke() {
        checked.element = 1
        activity.radioB.isChecked = false
        activity.radioC.isChecked = false
        activity.radioD.isChecked = false
        // Only the stored answer is upper-cased, so a stored "a" also counts as correct. A null
        // correct_answer throws here.
        if (examQns.correct_answer!!.toUpperCase() == "A") {
            activity.option1LL.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.green_button
                )
            )
        } else {
            activity.option1LL.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.red_button_back
                )
            )
            // Passes the upper-cased letter of the correct option, such as "C".
            activity.showOtherAnswer(examQns.correct_answer!!.toUpperCase())
        }
        if (examQns.hint.length > 0) {
            activity.hintLLayout.visibility = View.VISIBLE
            activity.hintLineView.visibility = View.VISIBLE
        }
        // The choice goes both into the list entry at curQnNo and into the passed question, before
        // submitAnswer gets that question.
        activity.examQnList[activity.curQnNo].selected_answer = "A"
        examQns.selected_answer = "A"
        activity.submitAnswer(examQns)
    }
}
