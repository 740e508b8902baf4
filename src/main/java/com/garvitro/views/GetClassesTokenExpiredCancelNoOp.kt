/*
 * Internal singleton for a () -> Unit parameter; its body is empty.
 */
package com.garvitro.views

/**
 * Callback that does nothing when invoked while getting classes.
 */
internal object GetClassesTokenExpiredCancelNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
