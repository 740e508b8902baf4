/*
 * Seek bar listener for one row's question audio that acts only when that row's fileUrl is the
 * same object (===) as the activity's playingposition. Starting a drag drops the activity's timer,
 * and releasing seeks the activity's player to the chosen percentage and schedules a new
 * QuestionAudioSeekProgressTask for this row on a fresh timer.
 */
package com.garvitro.views

import android.widget.SeekBar
import java.util.Timer

class QuestionAudioSeekBarListener(
    private val activity: Alpha07QnAnsTeacherActivity,
    private val fileUrl: String,
    private val holder: Alpha07QnAnsTeacherActivity.QnListAdapter.ViewHolder
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Only the final position matters, and it is read when the drag ends.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    /**
     * Pause progress updates during the drag so the timer cannot pull the thumb back.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            // E.g. progress 25 on a 200000 ms track seeks to 50000 ms.
            val seekTo = seekBar.progress

            // Seekbar progress is a percentage of the track duration
            activity.mediaPlayer?.seekTo(
                (activity.mediaPlayer?.duration ?: 0) * seekTo / 100
            )

            // Cancel any running timer first so two timers don't update the bar together.
            activity.timer?.cancel()
            activity.timer = null

            // First tick runs at once (delay 0), then every 20 ms at a fixed rate.
            activity.timer = Timer().apply {
                scheduleAtFixedRate(
                    QuestionAudioSeekProgressTask(activity, holder),
                    0,
                    20
                )
            }
        }
    }
}
