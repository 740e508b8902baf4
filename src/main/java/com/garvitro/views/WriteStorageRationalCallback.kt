/*
 * Singleton no-argument callback; invoking it delegates to an empty lambda and does nothing.
 */
package com.garvitro.views


internal object WriteStorageRationalCallback :
    Function0<Unit> by {}
