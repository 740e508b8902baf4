/*
 * Reports whether the active network is connected, and shows a long Snackbar with an Ok action on
 * the given view when it is not.
 */
package com.garvitro.utils

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.google.android.material.snackbar.Snackbar

object ConnectionDetector {

    fun isConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null. The safe call then yields null, and
        // the comparison with true gives false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun errorSnackbar(view: View) {
        Snackbar.make(view, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
            .setAction("Ok") {

            }
            .show()
    }
}
