// Stand-in for android-youtube-player's YouTubePlayerTracker, written from the app's calls: a
// listener that remembers the last video id, state and second the player reported.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {

    private String videoId;
    private YouTubePlayer.State state = YouTubePlayer.State.UNSTARTED;
    private float currentSecond;

    @Override
    public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void onStateChange(YouTubePlayer youTubePlayer, YouTubePlayer.State state) {
        this.state = state;
    }

    @Override
    public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
        currentSecond = second;
    }

    public String getVideoId() {
        return videoId;
    }

    public YouTubePlayer.State getState() {
        return state;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }
}
