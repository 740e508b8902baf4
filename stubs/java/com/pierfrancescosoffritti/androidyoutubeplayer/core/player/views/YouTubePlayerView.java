// Stand-in for android-youtube-player's YouTubePlayerView, written from the app's calls. YouTube's
// own service can't be had here: the view is a black box that shows the video id and second the
// player reports, hands its YouTubePlayer to each listener's onReady, holds the two custom action
// buttons and a "Full screen" button, and enters/leaves full screen, telling its listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {

    private final YouTubePlayer player = new YouTubePlayer();
    private final List<YouTubePlayerFullScreenListener> fullScreenListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView statusText;
    private final ImageView action1;
    private final ImageView action2;
    private final TextView fullScreenButton;
    private final PlayerUiController uiController = new PlayerUiController();
    private boolean fullScreen;
    private int normalWidth;
    private int normalHeight;
    private String videoId = "";

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        addView(statusText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int buttonSize = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        action1 = new ImageView(context);
        action2 = new ImageView(context);
        action1.setVisibility(GONE);
        action2.setVisibility(GONE);
        controls.addView(action1, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        controls.addView(action2, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        fullScreenButton = new TextView(context);
        fullScreenButton.setTextColor(Color.WHITE);
        fullScreenButton.setText("Full screen");
        fullScreenButton.setOnClickListener(v -> {
            if (fullScreen) {
                exitFullScreen();
            } else {
                enterFullScreen();
            }
        });
        controls.addView(fullScreenButton);
        addView(controls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        player.addListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onVideoId(YouTubePlayer youTubePlayer, String id) {
                videoId = id;
            }

            @Override
            public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
                statusText.setText("Video " + videoId + " at " + (int) second + " s");
            }
        });
    }

    /** Registers the listener with the player and hands it the player in onReady. */
    public boolean addYouTubePlayerListener(AbstractYouTubePlayerListener listener) {
        boolean added = player.addListener(listener);
        handler.post(() -> listener.onReady(player));
        return added;
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return !fullScreenListeners.contains(listener) && fullScreenListeners.add(listener);
    }

    public PlayerUiController getPlayerUiController() {
        return uiController;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Fills the parent and tells the full-screen listeners. */
    public void enterFullScreen() {
        if (fullScreen) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            normalWidth = params.width;
            normalHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        fullScreen = true;
        fullScreenButton.setText("Exit full screen");
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(fullScreenListeners)) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    /** Restores the size it had before full screen and tells the full-screen listeners. */
    public void exitFullScreen() {
        if (!fullScreen) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = normalWidth;
            params.height = normalHeight;
            setLayoutParams(params);
        }
        fullScreen = false;
        fullScreenButton.setText("Full screen");
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(fullScreenListeners)) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }

    /** The player's custom action buttons: an icon each, hidden until set. */
    public class PlayerUiController {

        public void setCustomAction1(Drawable icon, View.OnClickListener clickListener) {
            setAction(action1, icon, clickListener);
        }

        public void setCustomAction2(Drawable icon, View.OnClickListener clickListener) {
            setAction(action2, icon, clickListener);
        }

        public void showCustomAction1(boolean show) {
            action1.setVisibility(show ? VISIBLE : GONE);
        }

        public void showCustomAction2(boolean show) {
            action2.setVisibility(show ? VISIBLE : GONE);
        }

        private void setAction(ImageView action, Drawable icon, View.OnClickListener clickListener) {
            action.setImageDrawable(icon);
            action.setOnClickListener(clickListener);
            action.setVisibility(VISIBLE);
        }
    }
}
