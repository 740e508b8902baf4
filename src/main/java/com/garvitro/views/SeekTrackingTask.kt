/*
 * Timer task that keeps a row's seek bar in step with the activity's shared media player. Each run
 * cancels the shared timer once no player exists. Otherwise it posts a progress update to the main
 * thread.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

internal class SeekTrackingTask(private val activity: Alpha16AudioClassListActivity, private val holder: Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder): TimerTask() {
    override
    fun run() {
        if(activity.mediaPlayer == null) {
            activity.timer?.cancel()
        } else {
            Handler(Looper.getMainLooper()).post {
                // For example, position 30000 of 120000 gives 25. If the player is gone by then,
                // the result is 0 over 1.
                run {
                    // Seekbar progress is the played share of the track in percent
                    holder.audioSeekbar.progress = (activity.mediaPlayer?.currentPosition ?: 0) * 100 / (activity.mediaPlayer?.duration ?: 1)
                }
            }
        }
    }
}
