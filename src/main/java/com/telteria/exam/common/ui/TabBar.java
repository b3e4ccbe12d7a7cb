/*
 * A tab strip built entirely in code: a horizontal row of equally weighted TextViews along the
 * top, with a fixed-size coloured indicator placed just below it. setTabs builds one tab per title
 * and makes a click switch the bound ViewPager to that tab. selectTab restyles the tabs and calls
 * moveIndicator, which centres the indicator under a tab using an equal share of the bar width.
 */
package com.telteria.exam.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telteria.exam.App;
import com.telteria.exam.R;

import storage.DensityUtil;

import java.util.List;

public final class TabBar extends RelativeLayout {

    /**
     * These sizes are converted from dp once, when the class loads, so the App instance must
     * already exist by then.
     */
    private static final int tabHeight = DensityUtil.dp2px(App.getInstance(), 36);
    private static final int indicatorWidth = DensityUtil.dp2px(App.getContext(), 25);
    private static final int indicatorHeight = DensityUtil.dp2px(App.getContext(), 2);

    private View indicator;
    private LinearLayout tabContainer;
    private ViewPager viewPager;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, tabHeight);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.topMargin = 0;
        params.leftMargin = 0;
        tabContainer = new LinearLayout(getContext());
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        addView(tabContainer, params);

        params = new RelativeLayout.LayoutParams(indicatorWidth, indicatorHeight);
        params.alignWithParent = true;
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // A top margin equal to tabHeight places the indicator directly under the tab row.
        params.topMargin = tabHeight;
        indicator = new View(getContext());
        indicator.setBackgroundColor(0xff1677ff);
        addView(indicator, params);
    }

    /**
     * Null titles leave the current tabs untouched. A null viewPager is allowed, and tab clicks
     * are then ignored.
     */
    public void setTabs(ViewPager viewPager, List<String> titles) {
        if (titles == null) {
            return;
        }

        this.viewPager = viewPager;

        tabContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        for (int i=0; i<titles.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColorStateList(R.color.common_font_color_2));
            textView.setText(titles.get(i));
            textView.setMinWidth(DensityUtil.dp2px(getContext(), 77));
            params.weight = 1;
            params.leftMargin = 0;
            params.topMargin = 0;
            tabContainer.addView(textView, params);
            // Only the first tab starts selected; selectTab later overrides the colour and size.
            textView.setSelected(i == 0);

            final int index = i;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TabBar.this.viewPager != null) {
                        TabBar.this.viewPager.setCurrentItem(index);
                    }
                }
            });
        }
    }

    public void moveIndicator(final int index, float percent) {
        // Counts the tabs, so each tab gets an equal share x of the width. Example: width 720 with
        // two tabs gives x=360, and index 0 with percent 0 gives leftMargin 0+0+180-indicatorWidth/2.
        final int count = tabContainer.getChildCount();
        if (count < 1) {
            return;
        }

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)indicator.getLayoutParams();

        // The width is reset to indicatorWidth each time, so the centring offset params.width / 2
        // is always based on that width.
        params.width = indicatorWidth;

        // Before layout getWidth is 0, so x is 0 and the margin becomes -params.width / 2. percent
        // shifts the indicator by a fraction of a tab: with x=360, a percent of 0.5 adds 180.
        int x = getWidth() / count;
        params.leftMargin = (int)(index * x + x * percent + x / 2 - params.width / 2);

        // The new margin is written into the params at once, but setLayoutParams, which requests
        // the new layout, only runs 30 ms later.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                indicator.setLayoutParams(params);
            }
        }, 30);
    }

    /**
     * Every child is cast to TextView, so the container must hold only the tabs setTabs added. An
     * index outside the range leaves every tab unselected but still moves the indicator.
     */
    public void selectTab(int index) {
        for (int i=0; i<tabContainer.getChildCount(); i++) {
            TextView textView = (TextView)tabContainer.getChildAt(i);
            if(i==index){
                // The selected tab gets setSelected(true) and the others false. The explicit
                // colour and size set here override the color state list either way.
                textView.setSelected(true);
                textView.setTextColor(0xff1677ff);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            }else {
                textView.setSelected(false);
                textView.setTextColor(0xff999999);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        moveIndicator(index, 0);
    }
}
