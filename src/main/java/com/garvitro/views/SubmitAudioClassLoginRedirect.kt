/*
 * Callback that sends the activity's user to the login screen, using a bare Intent with no extras
 * or flags.
 */
package com.garvitro.views

import android.content.Intent

internal class SubmitAudioClassLoginRedirect(
    private val activity: Alpha16AudioClassListActivity
) : () -> Unit {

    /**
     * Starts the login screen first, then closes every activity below this one in the task.
     */
    override operator fun invoke() {
        activity.startActivity(Intent(activity, Alpha02LoginCommonActivity::class.java))
        activity.finishAffinity()
    }
}
