/*
 * Handles dragging an answer's audio seek bar. Touching it stops the activity's shared progress
 * timer. Releasing it seeks the shared player and starts a new 20 ms timer that mirrors playback
 * into this row. Both steps act only when playingposition is the same object as this row's
 * fileUrl.
 */
package com.garvitro.views

import android.widget.SeekBar
import com.garvitro.views.Alpha15QnAnsStudentActivity.QnListAdapter
import java.util.Timer

class AnswerSeekBarListener(
    private val activity: Alpha15QnAnsStudentActivity,
    private val fileUrl: String,
    private val holder: QnListAdapter.ViewHolder
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // perform seek only for the related track
        if (activity.playingposition === fileUrl) {
            val playProgress = seekBar.progress
            // Progress is treated as a percentage of duration, so 40 on a 50000 ms track seeks to
            // 20000 ms.
            activity.mediaPlayer?.seekTo(playProgress * (activity.mediaPlayer?.duration?:0) / 100)
            activity.timer?.cancel()
            activity.timer = null
            val timer = Timer()
            timer.scheduleAtFixedRate(
                SeekAnswerTimerTask(activity, holder),
                0,
                20
            )
            activity.timer = timer
        }
    }
}
