/*
 * Sorts a runtime permission into one of four states and reports it through PermissionAskListener.
 * A per-permission flag in shared preferences tells a first request apart from a permanent denial.
 */
package com.garvitro.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionManager(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    interface PermissionAskListener {
        fun onNeedPermission()
        fun onPermissionPreviouslyDenied()
        fun onPermissionPreviouslyDeniedWithNeverAskAgain()
        fun onPermissionGranted()
    }

    /**
     * Tells listener where permission stands: granted; denied before, so a rationale is due;
     * never asked, so it should be requested now (this call records that it was asked); or denied
     * with "never ask again", so only the settings screen can grant it.
     */
    fun checkPermission(activity: Activity, permission: String, listener: PermissionAskListener) {
        // The key embeds the permission name, so each permission keeps its own asked flag.
        val askedKey = "orbit_prefs_asked_$permission"
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted()
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied()
        } else if (!sharedPreferences.getBoolean(askedKey, false)) {
            // The flag is written before the listener runs. From then on, any call that finds no
            // grant and no rationale goes to onPermissionPreviouslyDeniedWithNeverAskAgain.
            sharedPreferences.edit().putBoolean(askedKey, true).apply()
            listener.onNeedPermission()
        } else {
            listener.onPermissionPreviouslyDeniedWithNeverAskAgain()
        }
    }
}
