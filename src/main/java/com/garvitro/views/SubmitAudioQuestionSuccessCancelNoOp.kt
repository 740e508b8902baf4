/*
 * Class rather than singleton, so each use allocates a fresh instance that holds nothing.
 */
package com.garvitro.views

class SubmitAudioQuestionSuccessCancelNoOp : () -> Unit {
    /**
     * Invoking this changes nothing; it fills a callback slot needing no action.
     */
    override fun invoke() {
        //空操作
    }
}
