/*
 * Stateless singleton callback whose invocation has no effect, usable as () -> Unit.
 */
package com.garvitro.views

@Suppress("ClassName")
internal object DialogSettingsNoOp : () -> Unit {

    override operator fun invoke() {}
}
