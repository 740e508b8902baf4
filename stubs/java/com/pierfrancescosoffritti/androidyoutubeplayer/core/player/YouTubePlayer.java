// Stand-in for android-youtube-player's YouTubePlayer, written from the app's calls. YouTube's own
// service can't be had here, so nothing plays: the player keeps the video id and position it is
// given and reports them to its listeners on the main looper.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import android.os.Handler;
import android.os.Looper;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

import java.util.ArrayList;
import java.util.List;

public final class YouTubePlayer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbstractYouTubePlayerListener> listeners = new ArrayList<>();

    public boolean addListener(AbstractYouTubePlayerListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    public void loadVideo(String videoId, float startSeconds) {
        show(videoId, startSeconds);
    }

    public void cueVideo(String videoId, float startSeconds) {
        show(videoId, startSeconds);
    }

    /** Moves the position to the given second (not before 0). */
    public void seekTo(float seconds) {
        final float second = Math.max(0f, seconds);
        handler.post(() -> {
            for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onCurrentSecond(this, second);
            }
        });
    }

    private void show(String videoId, float startSeconds) {
        final float second = Math.max(0f, startSeconds);
        handler.post(() -> {
            for (AbstractYouTubePlayerListener listener : new ArrayList<>(listeners)) {
                listener.onVideoId(this, videoId);
                listener.onCurrentSecond(this, second);
            }
        });
    }
}
