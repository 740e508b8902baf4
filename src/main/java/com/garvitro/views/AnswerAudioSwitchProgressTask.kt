/*
 * On each timer tick, mirrors the teacher activity's shared media player position onto one answer
 * row's seek bar. It stops the shared timer once the player has been released.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper
import java.util.TimerTask

internal class AnswerAudioSwitchProgressTask(
    private val activity: Alpha07QnAnsTeacherActivity,
    private val holder: Alpha07QnAnsTeacherActivity.QnListAdapter.ViewHolder
) : TimerTask() {
    /**
     * Runs on the Timer thread and posts the seek bar update to the main thread. It cancels the
     * timer once the player is null.
     */
    override fun run() {
        if (activity.mediaPlayer == null) {
            // Cancelling the activity's Timer discards every task scheduled on it, not only this
            // one.
            activity.timer?.cancel()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // run only executes the block in place and adds no scheduling of its own.
                run {
                    // Gives a percentage, for example 45000 of 180000 ms = 25. The fallback 1
                    // avoids dividing by zero.
                    holder.audioSeekbar_answer.progress = (activity.mediaPlayer?.currentPosition
                        ?: 0) * 100 / (activity.mediaPlayer?.duration ?: 1)
                }
            }
        }
    }
}
