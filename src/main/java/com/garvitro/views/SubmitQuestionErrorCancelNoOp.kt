/*
 * Ordinary class, so callers create instances; none of them holds state.
 */
package com.garvitro.views

class SubmitQuestionErrorCancelNoOp : () -> Unit {
    /**
     * Empty body, so invoking this callback changes no state at all.
     */
    override fun invoke() {
        //空操作
    }
}
