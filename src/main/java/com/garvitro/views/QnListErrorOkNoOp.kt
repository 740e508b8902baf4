/*
 * Shared internal object with an empty invoke, holding no fields.
 */
package com.garvitro.views

/**
 * No-op callback for places that need a () -> Unit.
 */
internal object QnListErrorOkNoOp : () -> Unit {
    override fun invoke() {}
}
