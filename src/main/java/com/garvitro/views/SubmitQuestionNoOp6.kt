package com.garvitro.views

class SubmitQuestionNoOp6 : () -> Unit {
    /**
     * Empty body, so invoking this callback changes no state at all.
     */
    override fun invoke() {
        //空操作
    }
}
