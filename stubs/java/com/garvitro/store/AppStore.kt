// Stand-in for the app store's update service, which cannot be reached here: it always answers
// that no newer version of the app exists.
package com.garvitro.store

object AppStore {

    fun isUpdateAvailable(packageName: String, installedVersionCode: Long): Boolean = false
}
