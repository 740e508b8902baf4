/*
 * Internal object, so a single stateless instance serves the whole module.
 */
package com.garvitro.views

/**
 * An empty callback, so invoking it has no effect.
 */
@Suppress("ClassName")
internal object SubmitAudioClassSuccessCancelNoOp : () -> Unit {

    override operator fun invoke() {}
}
