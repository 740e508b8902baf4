/*
 * Mirrors the answer screen's shared media player onto its question seek bar on every timer tick,
 * and cancels the shared timer once the player is null.
 */
package com.garvitro.views

import android.os.Looper
import java.util.TimerTask

class AudioQuestionSeekTask(private val activity: Alpha07AnswerQuestionActivity) : TimerTask() {

    override fun run() {
        if(activity.mediaPlayer != null) {
            // TimerTask runs off the main thread, so the seekbar update is posted to the main
            // looper.
            android.os.Handler(Looper.getMainLooper()).post {
                // Percent played, e.g. 30000 of 120000 ms gives 25; a player nulled before this
                // runs gives 0.
                activity.audioSeekbar_question.progress =
                    activity.mediaPlayer?.currentPosition?.times(100)
                        ?.div(activity.mediaPlayer?.duration ?: 1) ?: 0
            }
        } else {
            // With no player left, the whole Timer is cancelled, so later ticks of any task on it
            // never run.
            activity.timer?.cancel()
        }
    }
}
