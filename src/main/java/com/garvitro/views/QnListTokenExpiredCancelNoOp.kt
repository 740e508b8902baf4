/*
 * One instance serves all callers; calling it has no side effects.
 */
package com.garvitro.views

/**
 * No-op callback for places that need a () -> Unit.
 */
internal object QnListTokenExpiredCancelNoOp : () -> Unit {
    override fun invoke() {}
}
