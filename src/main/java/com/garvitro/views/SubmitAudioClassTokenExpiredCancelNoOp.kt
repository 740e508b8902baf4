/*
 * Shared singleton passed as a () -> Unit; invoking it leaves every field untouched.
 */
package com.garvitro.views

/**
 * Callback that deliberately does nothing when it is invoked.
 */
@Suppress("ClassName")
internal object SubmitAudioClassTokenExpiredCancelNoOp : () -> Unit {

    override operator fun invoke() {}
}
