/*
 * Draws a decoded Movie frame by frame. Each onDraw picks the frame from the time since the first
 * draw, scales and centres it, then invalidates again, so the view keeps redrawing while a movie
 * is set. The three setters decode a stream, a raw resource or a file, and all of them go through
 * setMovie, which resets the clock.
 */
package com.wellebex.gmubase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF (android.graphics.Movie) in a loop, scaled into the view (scale types as
 * ImageView.ScaleType ordinals: 7 = CENTER_INSIDE, others fit the view). A resource that is no GIF is
 * shown as the view's background.
 */
public class GmuGifView extends View {

    private static final int CENTER_INSIDE = 7;

    private Movie mMovie;
    private long mStart;
    /**
     * -1 matches no scale type, so by default the movie is stretched to fill the view on both
     * axes.
     */
    private int mScaleType = -1;

    public GmuGifView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Plays the GIF in in; layout params of the GIF's own size (wrap content when it is no GIF). */
    public RelativeLayout.LayoutParams setImage4RelativeLayout(InputStream in) {
        setMovie(Movie.decodeStream(in));
        if (mMovie == null) {
            return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        // The sizes are the movie's own pixels, so a view laid out with these params shows it
        // unscaled.
        return new RelativeLayout.LayoutParams(mMovie.width(), mMovie.height());
    }

    /** Plays the GIF resource resId. */
    public void setMovieMovieResourceId(int resId) {
        setMovie(Movie.decodeStream(getResources().openRawResource(resId)));
        if (mMovie == null) {
            // A failed decode leaves mMovie null, so onDraw draws nothing and the resource shows
            // as a plain background.
            setBackgroundResource(resId);
        }
    }

    /** Plays the GIF file at filePath; false when it can't be read as a GIF. */
    public boolean setMovieFilePath(String filePath) {
        try {
            InputStream in = new FileInputStream(filePath);
            try {
                setMovie(Movie.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An IOException while opening or closing clears the movie, even one already decoded
            // before close failed, so the method returns false.
            setMovie(null);
        }
        return mMovie != null;
    }

    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
        invalidate();
    }

    private void setMovie(Movie movie) {
        mMovie = movie;
        mStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Zero marks a new movie; its first draw starts its clock.
        if (mStart == 0) {
            mStart = now;
        }
        // A movie that reports no duration loops over 1000 ms, so the modulo below never divides
        // by zero.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        // Example: 2500 ms after the first draw, a 1000 ms movie is at frame time 500.
        mMovie.setTime((int) ((now - mStart) % duration));
        float scaleX = (float) getWidth() / mMovie.width();
        float scaleY = (float) getHeight() / mMovie.height();
        if (mScaleType == CENTER_INSIDE) {
            // CENTER_INSIDE keeps the aspect ratio and never enlarges: a 100x100 movie in a
            // 200x100 view gets scale min(1, min(2, 1)) = 1.
            scaleX = scaleY = Math.min(1f, Math.min(scaleX, scaleY));
        }
        canvas.save();
        // Centres the scaled movie: in that example it shifts (200 - 100) / 2 = 50 px right and 0
        // px down. With the default fill scale both shifts are 0.
        canvas.translate((getWidth() - mMovie.width() * scaleX) / 2, (getHeight() - mMovie.height() * scaleY) / 2);
        canvas.scale(scaleX, scaleY);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Asks for the next frame at once, so playback goes on until the movie is cleared.
        invalidate();
    }
}
