/*
 * Internal singleton; invoke returns immediately with no side effects.
 */
package com.garvitro.views

/**
 * Callback that does nothing, for a button needing no extra effect.
 */
internal object SubmitExamErrorCancelNoOp : () -> Unit {
    override fun invoke() { }
}
