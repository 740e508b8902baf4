/*
 * A singleton () -> Unit whose invoke does nothing.
 */
package com.garvitro.views

object SubmitAudioAnswerNoOp2 : () -> Unit
{
    override fun invoke() {
    }
}
