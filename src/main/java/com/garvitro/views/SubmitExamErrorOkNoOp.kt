/*
 * Stateless shared object usable wherever a () -> Unit is required.
 */
package com.garvitro.views

/**
 * Callback that does nothing, for a button needing no extra effect.
 */
internal object SubmitExamErrorOkNoOp : () -> Unit {
    override fun invoke() { }
}
