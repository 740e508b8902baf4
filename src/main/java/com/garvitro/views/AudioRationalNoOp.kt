/*
 * Singleton callback that does nothing; fits any () -> Unit parameter.
 */
package com.garvitro.views

@Suppress("ClassName")
internal object AudioRationalNoOp : () -> Unit {

    override operator fun invoke() {}
}
