// Stand-in for the Hourglass library, written from the app's calls: a countdown that ticks on the
// main looper every interval and keeps the remaining time across pauseTimer/resumeTimer.
package com.ankushgrover.hourglass;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class Hourglass {

    private final long timeMillis;
    private final long intervalMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::onTick;

    private long remainingMillis;
    private long markMillis;
    private boolean running;
    private boolean paused;

    public Hourglass(long timeMillis, long intervalMillis) {
        this.timeMillis = timeMillis;
        this.intervalMillis = intervalMillis;
        this.remainingMillis = timeMillis;
    }

    /** Called on the main thread at the start and after every interval with the time left. */
    public abstract void onTimerTick(long timeRemaining);

    /** Called on the main thread once the time has run out. */
    public abstract void onTimerFinish();

    /** Starts counting down the full time, restarting a timer already going. */
    public void startTimer() {
        handler.removeCallbacks(tick);
        remainingMillis = timeMillis;
        paused = false;
        running = true;
        markMillis = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    /** Stops the countdown and keeps the time left. */
    public void pauseTimer() {
        if (!running || paused) {
            return;
        }
        handler.removeCallbacks(tick);
        remainingMillis -= SystemClock.elapsedRealtime() - markMillis;
        paused = true;
    }

    /** Continues a paused countdown from the time left. */
    public void resumeTimer() {
        if (!running || !paused) {
            return;
        }
        paused = false;
        markMillis = SystemClock.elapsedRealtime();
        handler.post(tick);
    }

    /** Ends the countdown without calling onTimerFinish. */
    public void stopTimer() {
        handler.removeCallbacks(tick);
        running = false;
        paused = false;
        remainingMillis = timeMillis;
    }

    private void onTick() {
        long now = SystemClock.elapsedRealtime();
        remainingMillis -= now - markMillis;
        markMillis = now;
        if (remainingMillis <= 0) {
            remainingMillis = 0;
            running = false;
            onTimerFinish();
            return;
        }
        onTimerTick(remainingMillis);
        if (running && !paused) {
            handler.postDelayed(tick, Math.min(intervalMillis, remainingMillis));
        }
    }
}
