/*
 * An empty () -> Unit callback whose invoke performs no action.
 */
package com.garvitro.views

object WriteStorageRationalDismissAction : () -> Unit {
    override fun invoke() {

    }
}
