/*
 * Each instance is independent yet identical, since it has no fields.
 */
package com.garvitro.views

class SubmitQuestionErrorOkNoOp : () -> Unit {
    /**
     * Calling this does nothing; no field or screen is affected.
     */
    override fun invoke() {
        //空操作
    }
}
