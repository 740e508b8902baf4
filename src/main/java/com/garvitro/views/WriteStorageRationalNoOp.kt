/*
 * Singleton zero-argument callback with an empty invoke, usable as () -> Unit.
 */
package com.garvitro.views

@Suppress("ClassName")
internal object WriteStorageRationalNoOp : () -> Unit {

    override operator fun invoke() {}
}
