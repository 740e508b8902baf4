/*
 * Process-wide flag checkedUniqueID, which is false each time the process starts until something
 * sets it.
 */
package com.garvitro.utils

object Variables {

    var checkedUniqueID = false
}
