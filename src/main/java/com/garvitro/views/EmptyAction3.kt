package com.garvitro.views

/**
 * No-op callback for places that need a () -> Unit.
 */
private object EmptyAction3 : () -> Unit {
    override fun invoke() {}
}
