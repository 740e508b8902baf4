/*
 * Callable run when option C is picked. It writes 3 into the shared IntRef, unchecks A, B and D,
 * and colours option C's row green for a correct pick and red for a wrong one. A wrong pick also
 * sends the correct letter to the activity. Hint views appear when the hint text is non-empty,
 * then "C" is stored and the question submitted.
 */
package com.garvitro.views

import android.view.View
import androidx.core.content.ContextCompat
import com.garvitro.R
import com.garvitro.model.ExamQns
import kotlin.jvm.internal.Ref

class Alpha11LoadExamOption3Answer(
    private val checked: Ref.IntRef,
    private val activity: Alpha11AttendExamActivity,
    private val examQns: ExamQns
) : () -> Unit {

    // Selects option C, colours it by correctness, reveals the hint and submits the answer
    override fun invoke() {
        checked.element = 3
        activity.radioB.isChecked = false
        activity.radioA.isChecked = false
        activity.radioD.isChecked = false
        // A lowercase "c" stored as the answer still matches after upper-casing. A null
        // correct_answer makes the !! throw.
        if (examQns.correct_answer!!.toUpperCase() == "C") {
            activity.option3LL.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.green_button
                )
            )
        } else {
            activity.option3LL.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    R.color.red_button_back
                )
            )
            // The activity receives the correct option letter in upper case, such as "D".
            activity.showOtherAnswer(examQns.correct_answer!!.toUpperCase())
        }
        if (examQns.hint.length > 0) {
            activity.hintLLayout.visibility = View.VISIBLE
            activity.hintLineView.visibility = View.VISIBLE
        }
        // "C" lands both in the list entry at curQnNo and in examQns before submitAnswer is
        // called.
        activity.examQnList[activity.curQnNo].selected_answer = "C"
        examQns.selected_answer = "C"
        activity.submitAnswer(examQns)
    }
}
