/*
 * Regular class, so each caller constructs its own stateless instance before passing it.
 */
package com.garvitro.views

class SubmitAudioQuestionErrorCancelNoOp : () -> Unit {
    /**
     * Calling this has no effect; no state or view is touched.
     */
    override fun invoke() {
        //空操作
    }
}
