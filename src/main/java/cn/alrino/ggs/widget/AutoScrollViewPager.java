package cn.alrino.ggs.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import cn.alrino.ggs.util.DebugUtils;

import java.lang.reflect.Field;

/**
 * ViewPager that turns to the next page every interval, and from the last page back to the first.
 */
public class AutoScrollViewPager extends ViewPager {
	private long mInterval = 3000;
	private double mDurationFactor = 1;

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewPager keeps its Scroller private; this one stretches each page turn by the factor.
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new Scroller(context, new DecelerateInterpolator()) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int duration) {
					super.startScroll(startX, startY, dx, dy, (int) (duration * mDurationFactor));
				}
			});
		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	public void startAutoScroll() {
		removeCallbacks(mScrollTask);
		postDelayed(mScrollTask, mInterval);
	}

	public void setInterval(long interval) {
		mInterval = interval;
	}

	public void setAutoScrollDurationFactor(double factor) {
		mDurationFactor = factor;
	}

	private final Runnable mScrollTask = new Runnable() {
		@Override
		public void run() {
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			if (count > 1) {
				setCurrentItem((getCurrentItem() + 1) % count, true);
			}
			postDelayed(this, mInterval);
		}
	};
}
