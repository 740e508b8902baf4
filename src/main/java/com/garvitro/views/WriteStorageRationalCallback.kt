package com.garvitro.views

import kotlin.jvm.functions.Function0

/**
 * Empty lambda: invoking the write-storage rationale callback runs no code at all.
 */
internal object WriteStorageRationalCallback :
    Function0<Unit> by {}
