package com.garvitro.views

/**
 * A placeholder callback whose invoke has no effect.
 */
@Suppress("ClassName")
internal object PostExecuteNoOp4 : () -> Unit {

    override operator fun invoke() {}
}
