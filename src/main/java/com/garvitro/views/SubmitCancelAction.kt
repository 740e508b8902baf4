/*
 * Invoking this callback does nothing, so cancelling leaves everything unchanged.
 */
package com.garvitro.views

object SubmitCancelAction : () -> Unit {
    override fun invoke() {

    }
}
