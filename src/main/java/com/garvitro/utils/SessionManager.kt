/*
 * Wraps the preferences file named by Constants.PREFS_NAME, the same file PermissionManager and
 * the activities use. Three boolean flags record the last permission results, and logout wipes the
 * whole file before returning to the login screen.
 */
package com.garvitro.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.garvitro.views.Alpha02LoginCommonActivity

/**
 * Keeps the recording permission flags the permission checks last saw, and ends the login
 * session.
 */
class SessionManager(private val activity: Activity) {

    private val sharedPreferences: SharedPreferences =
        activity.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each flag reads false until its setter has run once.
     */
    fun isAudioRecordPermissionGranted(): Boolean = sharedPreferences.getBoolean(KEY_AUDIO, false)

    fun isReadStoragePermission(): Boolean = sharedPreferences.getBoolean(KEY_READ_STORAGE, false)

    fun isWriteStoragePermissionGranted(): Boolean = sharedPreferences.getBoolean(KEY_WRITE_STORAGE, false)

    /**
     * apply() writes in the background; a read straight after it already sees the new value.
     */
    fun setAudioPermission(granted: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_AUDIO, granted).apply()
    }

    fun setReadStoragePermission(granted: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_READ_STORAGE, granted).apply()
    }

    fun setWriteStoragePermission(granted: Boolean) {
        sharedPreferences.edit().putBoolean(KEY_WRITE_STORAGE, granted).apply()
    }

    /**
     * Clears the stored login, opens the login screen and closes this task's activities, as the
     * dashboards' logout does.
     */
    fun logout() {
        // clear() removes every key in the file, including these flags and PermissionManager's
        // asked flags. commit() writes synchronously, so the wipe is done before the login screen
        // opens.
        sharedPreferences.edit().clear().commit()
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so Back from the login screen does not return to them.
        activity.finishAffinity()
    }

    companion object {
        private const val KEY_AUDIO = "orbit_prefs_audio_permission"
        private const val KEY_READ_STORAGE = "orbit_prefs_read_storage_permission"
        private const val KEY_WRITE_STORAGE = "orbit_prefs_write_storage_permission"
    }
}
