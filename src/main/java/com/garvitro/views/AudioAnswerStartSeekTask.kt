/*
 * Keeps the answer screen's answer seek bar in step with its shared media player, posting a
 * percent update on every tick until the player is null.
 */
package com.garvitro.views

import android.os.Handler
import android.os.Looper

import java.util.TimerTask

// define seekbar changing while media's position is changing
class AudioAnswerStartSeekTask(private val activity: Alpha07AnswerQuestionActivity) : TimerTask() {
    override fun run() {
        if (activity.mediaPlayer == null) {
            // Cancelling the shared Timer stops all of its tasks, so no later tick posts an
            // update.
            activity.timer?.cancel()
        } else {
            // Timer threads can't touch views, so the update is posted to the main looper.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                // If the player was nulled meanwhile, progress becomes 0. 30000 of 120000 ms gives
                // 25.
                activity.audioSeekbar_answer.progress = (activity.mediaPlayer?.currentPosition ?: 0) * 100 / (activity.mediaPlayer?.duration ?: 1)
            }
        }
    }
}
