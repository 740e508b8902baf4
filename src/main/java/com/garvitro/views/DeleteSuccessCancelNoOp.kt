/*
 * Internal object, so only this module can reference this shared empty callback.
 */
package com.garvitro.views

/**
 * Callback that does nothing when invoked after a delete step.
 */
internal object DeleteSuccessCancelNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
