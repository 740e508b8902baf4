/*
 * A callback that does nothing, used as the timer-expiry alert's second action.
 */
package com.garvitro.views

internal object OnTimerFinishNoOpAction : () -> Unit {
    override fun invoke() { }
}
