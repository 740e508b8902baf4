/*
 * Lets the user drag an audio row's seek bar to scrub the playing question audio. Touching the bar
 * stops the activity's shared timer; releasing it seeks the shared player and starts a new timer.
 */
package com.garvitro.views

import android.widget.SeekBar
import java.util.Timer

class AudioQuestionSeekListener(
    private val activity: Alpha15QnAnsStudentActivity,
    private val fileUrl: String,
    private val holder: Alpha15QnAnsStudentActivity.QnListAdapter.ViewHolder
) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Acts only when playingposition is the same String instance as this row's fileUrl.
        if (activity.playingposition === fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            val progress = seekBar.progress
            // Progress is read as a percentage, so 50 on a 120000 ms clip seeks to 60000 ms.
            activity.mediaPlayer?.seekTo(
                (activity.mediaPlayer?.duration ?: 0) * progress / 100
            )

            activity.timer?.cancel()
            activity.timer = null
            // The new timer runs SeekQuestionTimerTask at once and then every 20 ms.
            activity.timer = Timer()
            activity.timer?.scheduleAtFixedRate(
                SeekQuestionTimerTask(
                    activity,
                    holder
                ), 0, 20
            )
        }
    }
}
