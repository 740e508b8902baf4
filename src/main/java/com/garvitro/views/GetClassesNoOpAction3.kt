package com.garvitro.views

/**
 * Callback that does nothing when invoked while getting classes.
 */
internal object GetClassesNoOpAction3 : () -> Unit {
    override
    operator fun invoke() {
    }
}
