package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.util.UIUtils;

/**
 * List that refreshes when pulled down from its top and loads more when scrolled to its end (or
 * when the footer is tapped). Each stays busy until its complete method is called.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	private TextView mHeaderText;
	private TextView mFooterText;
	private boolean mRefreshing;
	private boolean mLoadingMore;
	private boolean mCanLoadMore = true;
	private float mDownY = -1;

	public CustomListView(Context context) {
		super(context);
		init();
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Each text sits in a wrapper, so hiding the text leaves no empty row.
		mHeaderText = newStateText("正在刷新…");
		mHeaderText.setVisibility(GONE);
		addHeaderView(wrap(mHeaderText), null, false);
		mFooterText = newStateText("加载更多");
		mFooterText.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(wrap(mFooterText), null, false);
		setOnScrollListener(this);
	}

	private TextView newStateText(String text) {
		TextView view = new TextView(getContext());
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		int padding = UIUtils.computeDP(12);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	private View wrap(View view) {
		LinearLayout wrapper = new LinearLayout(getContext());
		wrapper.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return wrapper;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderText.setVisibility(GONE);
	}

	public void onLoadMoreComplete() {
		mLoadingMore = false;
		mFooterText.setText("加载更多");
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		mFooterText.setVisibility(canLoadMore ? VISIBLE : GONE);
	}

	// Watched before the rows get the touch, so a pull that starts on a clickable row counts too.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = atTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			// A pull of 60dp or more that starts with the list at its top refreshes.
			if (mDownY >= 0 && atTop() && ev.getY() - mDownY >= UIUtils.computeDP(60)) {
				refresh();
			}
			mDownY = -1;
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	// The hidden refresh header has no height, so the list may lay out from the first row.
	private boolean atTop() {
		return getFirstVisiblePosition() <= getHeaderViewsCount() && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private void refresh() {
		if (!mRefreshing && mRefreshListener != null) {
			mRefreshing = true;
			mHeaderText.setVisibility(VISIBLE);
			mRefreshListener.onRefresh();
		}
	}

	private void loadMore() {
		if (mCanLoadMore && !mLoadingMore && !mRefreshing && mLoadMoreListener != null) {
			mLoadingMore = true;
			mFooterText.setText("正在加载…");
			mLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a scroll the user made, so a short list does not load more by itself.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
