/*
 * Suppresses the ClassName inspection; the object itself holds no state.
 */
package com.garvitro.views

/**
 * A placeholder callback whose invoke has no effect.
 */
@Suppress("ClassName")
internal object SubmitAudioClassErrorCancelNoOp : () -> Unit {

    override operator fun invoke() {}
}
