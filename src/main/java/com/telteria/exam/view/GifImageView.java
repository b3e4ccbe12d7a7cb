/*
 * Plays an animated GIF, decoded by Movie from a stream, scaled to the view's width; with no movie
 * it draws as a plain ImageView. Each onDraw draws the frame for the elapsed time and invalidates,
 * so drawing repeats while the view is shown.
 */
package com.telteria.exam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;

public class GifImageView extends ImageView {

    private Movie movie;

    private float scale;

    private long startTime;

    private int viewWidth;

    private int movieWidth, movieHeight;


    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private boolean drawFrame(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        int dur = movie.duration();

        // A zero duration, as with a single-frame image, becomes 1000 ms so the modulo below never
        // divides by zero.
        if (dur == 0) {
            dur = 1000;
        }

        long diff = now - startTime;
        // With dur 1000 and 1030 ms elapsed, frame 30 is drawn and startTime is reset, so the next
        // draw restarts at frame 0.
        int relTime = (int) (diff % dur);
        movie.setTime(relTime);

        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);

        invalidate();
        if ((now - startTime) >= dur){
            startTime = 0;
            return true;
        }else {
            return false;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            super.onDraw(canvas);
        } else {
            drawFrame(canvas);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (movie != null) {
            //按控件宽度等比缩放图片
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            // A 200x100 movie in a 600 px wide view gives scale 3 and height 300.
            scale = (float) viewWidth / (float) movieWidth;
            int viewHeight = (int) (movieHeight * scale);

            setMeasuredDimension(viewWidth, viewHeight);
        }
    }


    public void setMovieStream(InputStream is) {
        movie = Movie.decodeStream(is);
        if (movie != null) {
            movieWidth = movie.width();
            movieHeight = movie.height();
        }
    }

}
