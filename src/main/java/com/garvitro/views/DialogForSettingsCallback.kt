package com.garvitro.views

import kotlin.jvm.functions.Function0

/**
 * Delegates to an empty lambda, so invoking the settings callback does nothing.
 */
internal object DialogForSettingsCallback :
    Function0<Unit> by {}
