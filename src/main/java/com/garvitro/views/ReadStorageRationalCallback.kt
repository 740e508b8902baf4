/*
 * Singleton no-argument callback; each invoke runs an empty lambda and changes nothing.
 */
package com.garvitro.views


internal object ReadStorageRationalCallback :
    Function0<Unit> by {}
