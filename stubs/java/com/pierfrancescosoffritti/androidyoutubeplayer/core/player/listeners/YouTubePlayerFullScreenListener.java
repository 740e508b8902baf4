// Stand-in for android-youtube-player's YouTubePlayerFullScreenListener, written from the app's
// calls: told when the player view enters or leaves full screen.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners;

public interface YouTubePlayerFullScreenListener {

    void onYouTubePlayerEnterFullScreen();

    void onYouTubePlayerExitFullScreen();
}
