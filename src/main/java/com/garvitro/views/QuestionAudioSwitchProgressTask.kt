/*
 * Per-tick task that reflects the activity's player position on one row's question seek bar, and
 * shuts the activity's timer down once the player is gone.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

class QuestionAudioSwitchProgressTask(
    private val activity: Alpha07QnAnsTeacherActivity,
    private val holder: Alpha07QnAnsTeacherActivity.QnListAdapter.ViewHolder
) : TimerTask() {

    override fun run() {
        // No player left, so stop the timer.
        if (activity.mediaPlayer == null) {
            // Cancelling from inside run makes this the last tick the timer executes.
            activity.timer?.cancel()
        } else {
            // Post to the main thread, since the timer thread must not touch views.
            Handler(Looper.getMainLooper()).post {
                // E.g. 30000 of 120000 ms sets progress 25.
                holder.audioSeekbar_question.progress =
                    (activity.mediaPlayer?.currentPosition ?: 0) * 100 /
                            (activity.mediaPlayer?.duration ?: 1)
            }
        }
    }
}
