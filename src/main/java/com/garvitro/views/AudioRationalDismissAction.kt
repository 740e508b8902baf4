/*
 * A callback that does nothing when invoked, usable wherever () -> Unit is expected.
 */
package com.garvitro.views

object AudioRationalDismissAction : () -> Unit {
    override fun invoke() {

    }
}
