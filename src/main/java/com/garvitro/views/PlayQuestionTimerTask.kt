/*
 * Timer task that sets one row's question seek bar to the activity's player progress, as a whole
 * percentage, each time the timer fires.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

// 异步音频进度条更新回调
class PlayQuestionTimerTask(
    private val activity: Alpha15QnAnsStudentActivity,
    private val holder: Alpha15QnAnsStudentActivity.QnListAdapter.ViewHolder
) : TimerTask() {
    override fun run() {
        if (activity.mediaPlayer == null) {
            // No player remains to track, so the activity's timer is cancelled from inside this
            // run.
            activity.timer?.cancel()
        } else {
            // Timer thread may not touch views, so the write is posted to the main thread.
            Handler(Looper.getMainLooper()).post {
                // E.g. 10000 ms of 40000 ms gives 25.
                holder.audioSeekbar_question.progress =
                    100 * (activity.mediaPlayer?.currentPosition ?: 0) / (activity.mediaPlayer?.duration ?: 1)
            }
        }
    }
}
