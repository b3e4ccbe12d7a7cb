/*
 * A ViewPager that keeps a TabBar in step by calling selectTab when its layout changes, when it
 * gains window focus, when it scrolls and when a page is selected. Selection, scroll-state and
 * scroll events are then passed to an optional outside listener. setTabbar must be called before
 * the pager is laid out, since tabBar is used without a null check. PageAdapter shows a fixed list
 * of page views.
 */
package com.telteria.exam.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class TabViewPager extends ViewPager implements ViewPager.OnPageChangeListener {
	
	private TabBar tabBar;
	private ViewPager.OnPageChangeListener onPageChangedListener;
	
	public TabViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// onPageScrolled already runs as ViewPager's own hook (adding this as a listener would call
		// it again from inside itself), so only selection and scroll-state events are passed on.
		addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				TabViewPager.this.onPageSelected(index);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				TabViewPager.this.onPageScrollStateChanged(state);
			}
		});
	}
	
	/**
	 * Must be set before the first layout, focus or scroll callback, because each of these calls
	 * tabBar directly.
	 */
	public void setTabbar(TabBar tabbar){
		tabBar = tabbar;
	}
	
	/**
	 * A null list is ignored and any existing adapter stays in place.
	 */
	public void setPageViews(final List<View> views) {
		if (views == null) return;
		setAdapter(new PageAdapter(views));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(changed){
			tabBar.selectTab(getCurrentItem());
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		if(hasWindowFocus){
			tabBar.selectTab(getCurrentItem());
		}
	}
	
	// 嵌套的 ViewPager 视为可滚动，交给内层处理
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v != this && v instanceof ViewPager) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
	
	/**
	 * Uses each page view itself as the key object: instantiateItem adds the view and returns it,
	 * and isViewFromObject compares by identity. Each view is added at child index 0 and removed
	 * by its list position.
	 */
	class PageAdapter extends PagerAdapter {
		
		private final List<View> pageViews;
		
		public PageAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}
		
		@Override
		public int getCount() {
			return pageViews.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews.get(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Highlights getCurrentItem rather than position, so the tab changes only when the current
	 * item changes and not partway through a drag; the raw values are still forwarded.
	 */
	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		tabBar.selectTab(getCurrentItem());
		if(onPageChangedListener != null){
			onPageChangedListener.onPageScrolled(position, offset, offsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if(onPageChangedListener != null){
			onPageChangedListener.onPageScrollStateChanged(state);
		}
	}

	/**
	 * Updates the tab bar before notifying the outside listener, so the listener sees the new tab
	 * already selected.
	 */
	@Override
	public void onPageSelected(int index) {
		tabBar.selectTab(index);
		if(onPageChangedListener != null){
			onPageChangedListener.onPageSelected(index);
		}
	}

	public ViewPager.OnPageChangeListener getOnPageChangedListener() {
		return onPageChangedListener;
	}

	public void setOnPageChangedListener(ViewPager.OnPageChangeListener onPageChangedListener) {
		this.onPageChangedListener = onPageChangedListener;
	}
	

}
