/*
 * Moves shared activity playback when the user drags a row's answer seek bar, but only when the
 * activity's playingposition is this listener's fileUrl. Touching the bar cancels the shared
 * progress timer, so the timer no longer overwrites the bar during the drag. Releasing the bar
 * seeks the player and starts a new timer that keeps updating the bar.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import android.widget.SeekBar
import java.util.Timer
import java.util.TimerTask

internal class AnswerAudioSeekBarListener(
    private val activity: Alpha07QnAnsTeacherActivity,
    private val fileUrl: String,
    private val holder: Alpha07QnAnsTeacherActivity.QnListAdapter.ViewHolder
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            activity.timer?.cancel()
            activity.timer = null
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (activity.playingposition === fileUrl) {
            val seekto: Int = seekBar.progress
            // Seek bar progress is a percentage of the track duration
            activity.mediaPlayer?.seekTo(seekto * (activity.mediaPlayer?.duration ?: 0) / 100)
            activity.timer?.cancel()
            activity.timer = null
            val timer = Timer()
            // Starts immediately and repeats every 20 ms. On the main thread it sets the bar to
            // currentPosition * 100 / duration, so 30000 of 120000 ms gives 25.
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    if (activity.mediaPlayer == null) {
                        activity.timer?.cancel()
                    } else {
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            run {
                                holder.audioSeekbar_answer.progress = (activity.mediaPlayer?.currentPosition
                                    ?: 0) * 100 / (activity.mediaPlayer?.duration ?: 1)
                            }
                        }
                    }
                }
            }, 0, 20)
            activity.timer = timer
        }
    }
}
