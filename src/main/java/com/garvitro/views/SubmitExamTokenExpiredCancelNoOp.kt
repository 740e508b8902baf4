/*
 * Module-internal object whose empty invoke fills a callback parameter.
 */
package com.garvitro.views

/**
 * Callback that does nothing, for a button needing no extra effect.
 */
internal object SubmitExamTokenExpiredCancelNoOp : () -> Unit {
    override fun invoke() { }
}
