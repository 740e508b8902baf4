/*
 * Each invocation creates a fresh SubmitQuestion, built within the activity's scope, and executes
 * it.
 */
package com.garvitro.views


internal class SubmitQuestionCallback(private val activity: Alpha15QnAnsStudentActivity) :
    Function0<Unit> by activity.run<Alpha15QnAnsStudentActivity, () -> Unit>({{
        SubmitQuestion().execute()
    }})
