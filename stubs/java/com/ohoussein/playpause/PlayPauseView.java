// Stand-in for the PlayPauseView library, written from the app's calls: a View that draws a play
// triangle (green) or two pause bars (red) as plain shapes. change(true) shows play, change(false)
// shows pause; isPlay() tells which one is shown.
package com.ohoussein.playpause;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class PlayPauseView extends View {

    private static final int PLAY_COLOR = Color.rgb(46, 125, 50);
    private static final int PAUSE_COLOR = Color.rgb(198, 40, 40);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean play = true;

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Shows play when isPlay is true, pause otherwise. */
    public void change(boolean isPlay) {
        if (play != isPlay) {
            play = isPlay;
            invalidate();
        }
    }

    /** True while the view shows play. */
    public boolean isPlay() {
        return play;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float x = left + (width - size) / 2;
        float y = top + (height - size) / 2;
        if (play) {
            paint.setColor(PLAY_COLOR);
            path.reset();
            path.moveTo(x + size * 0.2f, y + size * 0.1f);
            path.lineTo(x + size * 0.9f, y + size * 0.5f);
            path.lineTo(x + size * 0.2f, y + size * 0.9f);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            paint.setColor(PAUSE_COLOR);
            canvas.drawRect(x + size * 0.2f, y + size * 0.1f, x + size * 0.4f, y + size * 0.9f, paint);
            canvas.drawRect(x + size * 0.6f, y + size * 0.1f, x + size * 0.8f, y + size * 0.9f, paint);
        }
    }
}
