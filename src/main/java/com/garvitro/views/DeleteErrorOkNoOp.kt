/*
 * Singleton that can be passed repeatedly; every call returns immediately.
 */
package com.garvitro.views

/**
 * Callback that does nothing when invoked after a delete step.
 */
internal object DeleteErrorOkNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
