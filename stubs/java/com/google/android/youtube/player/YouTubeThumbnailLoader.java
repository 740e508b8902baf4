// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader, written from the app's
// calls: setVideo shows a plain placeholder colour in the view and reports the video as loaded on
// the main looper (no network); after release it does nothing.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

public final class YouTubeThumbnailLoader {

    public interface OnThumbnailLoadedListener {

        void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

        void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
    }

    public enum ErrorReason { }

    private static final int PLACEHOLDER_COLOR = Color.rgb(158, 158, 158);

    private final YouTubeThumbnailView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnThumbnailLoadedListener listener;
    private boolean released;

    YouTubeThumbnailLoader(YouTubeThumbnailView view) {
        this.view = view;
    }

    public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
        this.listener = listener;
    }

    public void setVideo(String videoId) {
        handler.post(() -> {
            if (released) {
                return;
            }
            view.setImageDrawable(new ColorDrawable(PLACEHOLDER_COLOR));
            if (listener != null) {
                listener.onThumbnailLoaded(view, videoId);
            }
        });
    }

    public void release() {
        released = true;
    }
}
