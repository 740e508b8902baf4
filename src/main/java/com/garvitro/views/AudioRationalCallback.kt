/*
 * Singleton no-argument callback whose invoke delegates to an empty lambda, so it does nothing.
 */
package com.garvitro.views


internal object AudioRationalCallback :
    Function0<Unit> by {}
