/*
 * Brightness overlay that shows a percentage on each update and hides itself one second after the
 * last update.
 */
package com.telteria.exam.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteria.exam.R;

public class VideoBrightnessView extends RelativeLayout {
    private TextView percentText;

    public VideoBrightnessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        inflate(getContext(), R.layout.view_video_brightness, this);
        findViews();
    }

    private void findViews() {
        percentText = (TextView) findViewById(R.id.tv_brightness);
    }


    /**
     * Clamps input into 0..100 first, so 130 shows 100% and -5 shows 0%.
     */
    public void setProgreess(int size) {
        if (size < 0) {
            size = 0;
        } else if (size > 100) {
            size = 100;
        }


        if (size >= 0 && size <= 100) {
            // Cancelling the pending hide before posting a new one restarts the 1000 ms timer, so
            // the overlay stays up during repeated calls.
            removeCallbacks(hideRunnable);
            setVisibility(VISIBLE);
            percentText.setText(size + "%");
            postDelayed(hideRunnable, 1000);

        }
    }

    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
}
