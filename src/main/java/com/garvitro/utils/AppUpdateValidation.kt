/*
 * Compares the installed version code with what AppStore reports. When the store has a newer one,
 * it shows an alert whose Update button opens the store page through a market: link.
 */
package com.garvitro.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import com.garvitro.store.AppStore

object AppUpdateValidation {

    /**
     * Asks the app store whether a newer version is published and, if so, offers to open the
     * app's store page. Nothing is shown when the installed version is the latest.
     */
    fun getUpdateChecker(activity: Activity) {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // PackageInfoCompat.getLongVersionCode gives the version code as a Long on every API
        // level, so one comparison serves old and new devices alike.
        if (AppStore.isUpdateAvailable(activity.packageName, PackageInfoCompat.getLongVersionCode(packageInfo))) {
            // The alert is cancelable and has no error icon. Not now runs an empty callback, so it
            // only closes the alert.
            UtilityFunctions.showAlertOnActivity(activity, "A new version of the app is available.", "Update", "Not now", true, false, {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
            }, {

            })
        }
    }
}
