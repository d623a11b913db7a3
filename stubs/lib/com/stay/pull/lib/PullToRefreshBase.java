// Stand-in for the com.stay.pull.lib pull-to-refresh library (no registry serves it): a vertical
// LinearLayout around the view that createRefreshableView makes. A drag past a threshold while
// the view is at its top calls onPullDownToRefresh, while at its bottom onPullUpToRefresh; a
// header or footer shows the state until onRefreshComplete. Only the members the app calls.
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onPullDownToRefresh();

		void onPullUpToRefresh();
	}

	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private final TextView mHeader;
	private final TextView mFooter;
	private final int mTouchSlop;
	private final int mThreshold;
	private OnRefreshListener mOnRefreshListener;
	private boolean mRefreshing;
	private int mPull = PULL_NONE;
	private float mDownY;

	public PullToRefreshBase(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		mHeader = makeStateView(context);
		addView(mHeader);
		// createRefreshableView always gets null attrs here, because this stub has only a code
		// constructor; the library also has a (Context, AttributeSet) constructor for use in
		// layouts and passes the layout's attributes on.
		T refreshableView = createRefreshableView(context, null);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mFooter = makeStateView(context);
		addView(mFooter);
	}

	private static TextView makeStateView(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, padding, 0, padding);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		view.setVisibility(GONE);
		return view;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Marks a refresh as running; showHeader also shows the header. */
	public final void setRefreshing(boolean showHeader) {
		mRefreshing = true;
		if (showHeader) {
			showState(mHeader, "正在刷新...");
		}
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mPull = PULL_NONE;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	/**
	 * In this stub the state is a plain centred text row that is shown or hidden. The library
	 * instead scrolls a header, with an image and a progress indicator, into view as the content
	 * is dragged.
	 */
	private static void showState(TextView view, String text) {
		view.setText(text);
		view.setVisibility(VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			mPull = pullFor(event.getY() - mDownY);
			break;
		}
		return mPull != PULL_NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = event.getY() - mDownY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPull = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPull == PULL_NONE) {
				mPull = pullFor(dy);
			}
			if (mPull == PULL_DOWN) {
				showState(mHeader, dy >= mThreshold ? "松开刷新" : "下拉刷新");
			} else if (mPull == PULL_UP) {
				showState(mFooter, -dy >= mThreshold ? "松开加载" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean released = event.getActionMasked() == MotionEvent.ACTION_UP;
			if (mPull == PULL_DOWN && released && dy >= mThreshold) {
				mRefreshing = true;
				showState(mHeader, "正在刷新...");
				mOnRefreshListener.onPullDownToRefresh();
			} else if (mPull == PULL_UP && released && -dy >= mThreshold) {
				mRefreshing = true;
				showState(mFooter, "正在加载...");
				mOnRefreshListener.onPullUpToRefresh();
			} else if (!mRefreshing) {
				mHeader.setVisibility(GONE);
				mFooter.setVisibility(GONE);
			}
			mPull = PULL_NONE;
			break;
		}
		return true;
	}

	/** Which pull a drag of dy starts, if any. */
	private int pullFor(float dy) {
		if (mRefreshing || mOnRefreshListener == null) {
			return PULL_NONE;
		}
		if (dy > mTouchSlop && isReadyForPullDown()) {
			return PULL_DOWN;
		}
		if (dy < -mTouchSlop && isReadyForPullUp()) {
			return PULL_UP;
		}
		return PULL_NONE;
	}
}
