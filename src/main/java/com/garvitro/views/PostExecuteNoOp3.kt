package com.garvitro.views

/**
 * An empty callback that changes no state when invoked.
 */
@Suppress("ClassName")
internal object PostExecuteNoOp3 : () -> Unit {

    override operator fun invoke() {}
}
