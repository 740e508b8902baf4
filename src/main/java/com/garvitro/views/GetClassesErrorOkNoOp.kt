/*
 * Shared stateless object; every invocation returns immediately with no side effects.
 */
package com.garvitro.views

/**
 * Callback that does nothing when invoked while getting classes.
 */
internal object GetClassesErrorOkNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
