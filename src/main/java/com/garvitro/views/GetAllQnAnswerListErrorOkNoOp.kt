/*
 * Singleton Function0<Unit>; one instance is shared and it holds no state.
 */
package com.garvitro.views

internal object GetAllQnAnswerListErrorOkNoOp : Function0<Unit> {
    /**
     * Does nothing when invoked; fills a slot needing a Function0 callback.
     */
    override fun invoke() {}
}
