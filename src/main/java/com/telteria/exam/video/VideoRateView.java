/*
 * Rate overlay that shows a percentage on each valid update and hides itself one second after the
 * last one.
 */
package com.telteria.exam.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteria.exam.R;

public class VideoRateView extends RelativeLayout {
    private TextView percentText;

    public VideoRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        inflate(getContext(), R.layout.view_video_rate, this);
        findViews();
    }

    private void findViews() {
        percentText = (TextView) findViewById(R.id.tv_rate);
        ImageView imageView = (ImageView) findViewById(R.id.iv_rate);
    }


    public void setProgreess(int size) {
        // Values outside 0..100 are ignored rather than clamped, e.g. 101 leaves the text and the
        // pending hide untouched.
        if (size >= 0 && size <= 100) {
            // Removing the earlier hide first restarts the 1000 ms timer on each accepted call.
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
