/*
 * Singleton no-argument callback that delegates invoke to an empty lambda, having no effect.
 */
package com.garvitro.views


internal object OnCreateDismissCallback :
    Function0<Unit> by {}
