/*
 * Singleton with an operator invoke, so writing the object name followed by () calls it.
 */
package com.garvitro.views

/**
 * Callback that does nothing when invoked while getting classes.
 */
internal object GetClassesErrorCancelNoOp : () -> Unit {
    override
    operator fun invoke() {
    }
}
