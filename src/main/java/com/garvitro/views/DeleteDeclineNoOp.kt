/*
 * Object declaration, so all users share one instance holding no state.
 */
package com.garvitro.views

/**
 * Empty callback for places that take a () -> Unit but need no action.
 */
internal object DeleteDeclineNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
