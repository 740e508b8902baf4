/*
 * Switches an activity between immersive full screen and normal system bars by setting flags on
 * the window's decor view.
 */
package com.garvitro.utils

import android.app.Activity
import android.view.View

/**
 * Hides and restores the system bars. The constructor only stores the activity, so it can be
 * created before onCreate.
 */
class FullScreenHelper(private val activity: Activity) {

    fun enterFullScreen() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide again. The LAYOUT
        // flags lay the content out as if the bars were absent, so it does not shift when they
        // appear.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    fun exitFullScreen() {
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set by enterFullScreen.
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}
