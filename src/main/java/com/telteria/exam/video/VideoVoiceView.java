/*
 * Volume overlay showing a percentage and a speaker icon that switches to a muted image at zero;
 * it hides 600 ms after the last accepted update.
 */
package com.telteria.exam.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telteria.exam.R;

public class VideoVoiceView extends RelativeLayout {

    private TextView percentText;
    private ImageView voiceIcon;

    public VideoVoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        inflate(getContext(), R.layout.view_video_voice, this);
        findViews();
    }

    private void findViews() {
        percentText = findViewById(R.id.tv_voice);
        voiceIcon = findViewById(R.id.icon_voice);
    }


    public void setProgreess(int size) {
        // Values outside 0..100 are ignored, leaving icon, text and timer as they were.
        if (size >= 0 && size <= 100) {

            // The icon is chosen on every call, so going from 0 back to 1 restores the normal
            // image.
            if (size == 0) {
                voiceIcon.setImageResource(R.drawable.video_no_voice);
            } else {
                voiceIcon.setImageResource(R.drawable.video_voice);
            }

            // Restarts the hide timer.
            removeCallbacks(hideRunnable);
            setVisibility(VISIBLE);
            percentText.setText(size + "%");
            postDelayed(hideRunnable, 600);

        }
    }

    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            setVisibility(GONE);
        }
    };
}
