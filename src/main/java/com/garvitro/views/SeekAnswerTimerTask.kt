/*
 * Periodically copies the shared player's position into the row's answer seek bar on the main
 * thread, and cancels the activity's timer once the player is null.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import com.garvitro.views.Alpha15QnAnsStudentActivity.QnListAdapter
import java.util.TimerTask

class SeekAnswerTimerTask(
    private val activity: Alpha15QnAnsStudentActivity,
    private val holder: QnListAdapter.ViewHolder
) : TimerTask() {
    override fun run() {
        if (activity.mediaPlayer == null) {
            activity.timer?.cancel()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // Position 15000 of 60000 ms gives progress 25.
                holder.audioSeekbar_answer
                    .progress = (activity.mediaPlayer?.currentPosition?:0)  * 100 / (activity.mediaPlayer?.duration?:1)
            }
        }
    }
}
