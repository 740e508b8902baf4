/*
 * Timer tick that shows the activity's player progress on one row's question seek bar, stopping
 * the activity's timer once no player is set.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

// 异步音频进度条更新回调
class SeekQuestionTimerTask(
    private val activity: Alpha15QnAnsStudentActivity,
    private val holder: Alpha15QnAnsStudentActivity.QnListAdapter.ViewHolder
) : TimerTask() {
    /**
     * Runs on the Timer thread, so the seek bar update is posted to the main looper.
     */
    override fun run() {
        if (activity.mediaPlayer == null) {
            // Cancelled from inside run, so no later tick is scheduled after this one.
            activity.timer?.cancel()
        } else {
            Handler(Looper.getMainLooper()).post {
                // E.g. 30000 ms played of 120000 ms gives 25.
                holder.audioSeekbar_question.progress =
                    100 * (activity.mediaPlayer?.currentPosition ?: 0) / (activity.mediaPlayer?.duration ?: 1)
            }
        }
    }
}
