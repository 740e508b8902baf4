/*
 * One shared instance serves every caller, since invoking it changes nothing.
 */
package com.garvitro.views

/**
 * Stateless singleton callback for places that need an action but want none.
 */
object CompleteExamNoOpAction : () -> Unit {

    override fun invoke() {
    }
}
