/*
 * Decodes the raw GIF once, then animates it by choosing the frame from the uptime clock on each
 * draw and requesting another draw while playing.
 */
package com.callenor.khotba.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.callenor.khotba.R;

/**
 * Shows the animated recording GIF, stretched to the view. It plays from creation.
 */
public class GifView extends View {
    private final Movie movie;
    private boolean playing = true;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        movie = Movie.decodeStream(getResources().openRawResource(R.raw.recording));
    }

    public void play() {
        playing = true;
        invalidate();
    }

    public void pause() {
        // No invalidate here: the next draw keeps the current frame and stops scheduling further
        // draws.
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0) {
            return;
        }
        if (playing) {
            // The modulo loops the animation, and max(…, 1) avoids division by zero for a zero
            // duration; uptime 12,345 ms with a 1,000 ms GIF gives frame time 345.
            movie.setTime((int) (SystemClock.uptimeMillis() % Math.max(movie.duration(), 1)));
            invalidate();
        }
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
    }
}
