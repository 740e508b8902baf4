/*
 * Ties one audio class row's seek bar to the list activity's single shared media player and timer,
 * and stops that timer once the player is gone.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

/**
 * Timer task that copies playback position onto the row's seekbar as a percent.
 */
internal class AudioClassStartProgressTask(private val activity: Alpha16AudioClassListActivity, private val holder: Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder): TimerTask() {
    override
    fun run() {
        // With no player, the shared timer is cancelled and no update is posted.
        if(activity.mediaPlayer == null) {
            activity.timer?.cancel()
        } else {
            Handler(Looper.getMainLooper()).post {
                run {
                    // For example, 60000 of 240000 ms gives 25; a player nulled before this runs
                    // gives 0, and the fallback of 1 avoids dividing by zero.
                    holder.audioSeekbar.progress = (activity.mediaPlayer?.currentPosition ?: 0) * 100 / (activity.mediaPlayer?.duration ?: 1)
                }
            }
        }
    }
}
