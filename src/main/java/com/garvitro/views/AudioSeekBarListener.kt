/*
 * Lets the user drag a row's seek bar to move playback, but only for the row whose URL is playing.
 * Touching stops the activity's shared timer so progress updates don't fight the drag. Releasing
 * seeks and starts a fresh tracking timer.
 */
package com.garvitro.views

import android.widget.SeekBar
import java.util.Timer

internal class AudioSeekBarListener(private val activity: Alpha16AudioClassListActivity, private val fileUrl: String, private val holder: Alpha16AudioClassListActivity.AudioClassListAdapter.ViewHolder): SeekBar.OnSeekBarChangeListener {
    override
    fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override
    fun onStartTrackingTouch(seekBar: SeekBar) {
        if(activity.playingposition === fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override
    fun onStopTrackingTouch(seekBar: SeekBar) {
        if(activity.playingposition === fileUrl) {
            val progress = seekBar.progress
            // Progress is a percentage of duration. For example, 25 on a 200000 ms track seeks to
            // 50000. With no player, nothing happens.
            activity.mediaPlayer?.seekTo((activity.mediaPlayer?.duration ?: 0) * progress / 100)
            activity.timer?.cancel()
            activity.timer = null
            // Restarts tracking at once, updating every 20 ms.
            activity.timer = Timer().apply { scheduleAtFixedRate(SeekTrackingTask(activity, holder), 0, 20) }
        }
    }
}
