/*
 * Singleton zero-argument callback whose invoke does nothing, for () -> Unit parameters.
 */
package com.garvitro.views

@Suppress("ClassName")
internal object PermissionsResultNoOp : () -> Unit {

    override operator fun invoke() {}
}
