/*
 * Singleton no-argument callback; invoking it runs an empty lambda, so nothing happens.
 */
package com.garvitro.views


internal object DialogForSettingsCallback :
    Function0<Unit> by {}
