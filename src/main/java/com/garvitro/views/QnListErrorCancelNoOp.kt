/*
 * Stateless singleton; each invoke returns without reading or writing anything.
 */
package com.garvitro.views

/**
 * No-op callback for places that need a () -> Unit.
 */
internal object QnListErrorCancelNoOp : () -> Unit {
    override fun invoke() {}
}
