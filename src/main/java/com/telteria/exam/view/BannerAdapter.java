/*
 * Fills a ViewPager with banner pages drawn from asset images and advances it automatically. The
 * constructor adds one page showing the subject's banner and starts a timer that moves the pager
 * forward every five seconds. It also registers a page-change listener. The page list is shared by
 * the paging callbacks, the timer and addBannerView, which appends pages and calls
 * notifyDataSetChanged so that getCount follows the list.
 */
package com.telteria.exam.view;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import assets.AssetDrawables;

import com.telteria.exam.thread.ThreadManager;

import app.login.ExamSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BannerAdapter extends PagerAdapter {
    /**
     * Pages in display order. instantiateItem and destroyItem index into this list by position.
     */
    private List<View> pageViews;
    private ViewPager viewPager;
    private int subjectId;
    private int currentPosition;

    BannerAdapter(ViewPager viewPager, int subjectId) {
        this.pageViews = new ArrayList<>();
        this.viewPager = viewPager;
        this.subjectId = subjectId;

        // An index of -1 makes addBannerView append a new page, so this banner becomes page 0.
        addBannerView(-1, "img/"+subjectId+"/rl_banner.png").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user data has no expiry entry for this subject, the first page opens;
                // any value at all opens the other page.
                if (ExamSession.getUserData().get("k" + subjectId + "_expire") == null) {
                    BrowserView browser = new BrowserView(view.getContext(), new ExamWebJsBridge(subjectId));
                    browser.show("/html/A_full_refund_before.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                } else {
                    BrowserView browser = new BrowserView(view.getContext(), new ExamWebJsBridge(subjectId));
                    browser.show("/html/speedVIP.html", BrowserView.VIEW_STYLE.BS_FULLSCREEN, 0, 0);
                }
            }
        });

        // advance the banner every five seconds, until the pager's screen is destroyed
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so it checks the hosting screen first. The
                // cast requires the pager's context to be an Activity.
                if (((Activity) viewPager.getContext()).isDestroyed()) {
                    timer.cancel();
                    return;
                }
                ThreadManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("BannerAdapter", "time task:"+viewPager.getCurrentItem());
                        // The modulo wraps the last page back to page 0. With one page, (0+1)%1 =
                        // 0, so the pager stays where it is.
                        if(pageViews.size() > 0)
                            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageViews.size());
                    }
                });
            }
        }, 5000, 5000);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {}

            @Override
            public void onPageSelected(int i) {
                currentPosition = i;
                currentPosition = i;
            }
        });
    }

    @Override
    public int getCount() {
        return pageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself, because instantiateItem returns the view it added.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews.get(position));
        return pageViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    /**
     * An index outside 0..size-1, including a negative one, appends a new blank View. A valid
     * index reuses the existing page. In both cases the drawable loaded from path becomes that
     * view's background.
     */
    public View addBannerView(int idx, String path) {
        View view = null;
        if(idx < 0 || idx >= pageViews.size()) {
            view = new View(viewPager.getContext());
            pageViews.add(view);
            notifyDataSetChanged();
        } else if(idx < pageViews.size()){
            view = pageViews.get(idx);
        } else {
            return null;
        }
        if(view == null)
            return view;
        view.setBackground(AssetDrawables.load(path));
        return view;
    }

}
