/*
 * Does nothing when invoked; a callback that changes no state at all.
 */
package com.garvitro.views

// 空操作
class SubmitQuestionTokenExpiredCancelNoOp : () -> Unit {
    override fun invoke() {
        //空操作
    }
}
