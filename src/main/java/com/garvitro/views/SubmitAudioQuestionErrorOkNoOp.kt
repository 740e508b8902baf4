/*
 * Plain class, not an object; every new instance behaves the same.
 */
package com.garvitro.views

class SubmitAudioQuestionErrorOkNoOp : () -> Unit {
    /**
     * Callback body is empty, so calling it has no effect.
     */
    override fun invoke() {
        //空操作
    }
}
