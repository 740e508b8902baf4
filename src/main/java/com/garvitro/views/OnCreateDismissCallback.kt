package com.garvitro.views

import kotlin.jvm.functions.Function0

/**
 * Delegates to an empty lambda, so the dismiss callback has no effect.
 */
internal object OnCreateDismissCallback :
    Function0<Unit> by {}
