/*
 * Singleton shared by all callers; invoke has an empty body.
 */
package com.garvitro.views

/**
 * An empty callback that changes no state when invoked.
 */
@Suppress("ClassName")
internal object SubmitAudioClassErrorOkNoOp : () -> Unit {

    override operator fun invoke() {}
}
