/*
 * Repeating task that keeps one list row's answer seek bar in step with the activity's media
 * player, reading position and duration on the main thread at each tick; a null player instead
 * stops the activity's timer.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import com.garvitro.views.Alpha15QnAnsStudentActivity.QnListAdapter
import java.util.TimerTask

class PlayAnswerTimerTask(
    private val activity: Alpha15QnAnsStudentActivity,
    private val holder: QnListAdapter.ViewHolder
) : TimerTask() {
    override fun run() {
        // Stops the shared timer once the player has been released.
        if (activity.mediaPlayer == null) {
            activity.timer?.cancel()
        } else {
            // Every tick builds a fresh main-looper handler to post one write.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // The view changes on the main thread. The percentage is 3000 of 12000 ms gives
                // 25.
                holder.audioSeekbar_answer
                    .setProgress(
                        (activity.mediaPlayer?.currentPosition?:0) * 100 / (activity.mediaPlayer?.duration?:1)
                    )
            }
        }
    }
}
