package com.garvitro.views

/**
 * No-op callback for places that need a () -> Unit.
 */
internal object EmptyAction2 : () -> Unit {
    override fun invoke() {}
}
