/*
 * Handles picking option D: it records the choice and clears the other three radio buttons. It
 * then colours option D green or red against the correct answer, reveals the hint when there is
 * one, and submits the answer.
 */
package com.garvitro.views

import android.view.View
import androidx.core.content.ContextCompat
import com.garvitro.R
import com.garvitro.model.ExamQns
import kotlin.jvm.internal.Ref

internal class ExamOptionDAction(
    private val checked: Ref.IntRef,
    private val activity: Alpha11AttendExamActivity,
    private val examQns: ExamQns
) : () -> Unit {
    override fun invoke() {
        // 4 marks the fourth option as the chosen one in the shared counter.
        checked.element = 4
        activity.radioB.isChecked = false
        activity.radioA.isChecked = false
        activity.radioC.isChecked = false

        //display correct option if selected wrong...
        if (examQns.correct_answer!!.toUpperCase() == "D") {
            activity.option4LL.setBackgroundColor(ContextCompat.getColor(activity, R.color.green_button))
        } else {
            activity.option4LL.setBackgroundColor(ContextCompat.getColor(activity, R.color.red_button_back))
            activity.showOtherAnswer(examQns.correct_answer!!.toUpperCase())
        }
        // show the hint if the question has one
        if (examQns.hint.length > 0){
            activity.hintLLayout.visibility = View.VISIBLE
            activity.hintLineView.visibility = View.VISIBLE
        }
        // Both the list entry at curQnNo and examQns get "D" before submitAnswer(examQns) is
        // called.
        activity.examQnList[activity.curQnNo].selected_answer = "D"
        examQns.selected_answer = "D"
        activity.submitAnswer(examQns)
    }
}
