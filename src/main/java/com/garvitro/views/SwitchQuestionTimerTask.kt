/*
 * Repeating task that writes the activity's player progress, as a whole percentage, to one row's
 * question seek bar on the main thread.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

// 异步音频进度条更新回调
class SwitchQuestionTimerTask(
    private val activity: Alpha15QnAnsStudentActivity,
    private val holder: Alpha15QnAnsStudentActivity.QnListAdapter.ViewHolder
) : TimerTask() {
    override fun run() {
        // Once the player is gone, the shared timer is cancelled, which ends these ticks.
        if (activity.mediaPlayer == null) {
            activity.timer?.cancel()
        } else {
            // Position and duration are read inside the posted block when it runs, not when the
            // tick fires.
            Handler(Looper.getMainLooper()).post {
                // E.g. 45000 ms of 90000 ms shows 50.
                holder.audioSeekbar_question.progress =
                    100 * (activity.mediaPlayer?.currentPosition ?: 0) / (activity.mediaPlayer?.duration ?: 1)
            }
        }
    }
}
