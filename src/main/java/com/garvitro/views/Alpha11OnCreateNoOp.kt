package com.garvitro.views

/**
 * Stateless singleton callback for places that need an action but want none.
 */
object Alpha11OnCreateNoOp : () -> Unit {

    override fun invoke() {
    }
}
