/*
 * Stateless singleton callback that does nothing when invoked; usable as () -> Unit.
 */
package com.garvitro.views

@Suppress("ClassName")
internal object ReadStorageRationalNoOp : () -> Unit {

    override operator fun invoke() {}
}
