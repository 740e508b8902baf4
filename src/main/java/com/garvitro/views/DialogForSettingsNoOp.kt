/*
 * A single shared callback whose invoke does nothing when it is called.
 */
package com.garvitro.views

object DialogForSettingsNoOp : () -> Unit {
    override fun invoke() {
    }
}
