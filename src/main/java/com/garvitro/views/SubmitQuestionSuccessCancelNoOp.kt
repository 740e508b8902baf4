/*
 * Plain class implementing () -> Unit; constructing several costs nothing in behaviour.
 */
package com.garvitro.views

class SubmitQuestionSuccessCancelNoOp : () -> Unit {
    /**
     * Empty callback; invoking it leaves all state and views unchanged.
     */
    override fun invoke() {
        //空操作
    }
}
