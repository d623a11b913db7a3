/*
 * A pull-to-refresh container whose content comes from a subclass's onCreateView and which
 * registers itself as its own refresh listener. Pulling is allowed only when the content holds a
 * ListView with id android.R.id.list scrolled to the top for pull-down or the bottom for pull-up;
 * without such a list both checks return false.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import cn.alrino.ggs.util.UIUtils;

import com.stay.pull.lib.PullToRefreshBase;

public abstract class PullToRefreshView extends
		PullToRefreshBase<View> implements PullToRefreshBase.OnRefreshListener{
	private View mContentView;
	private ListView mList;

	public PullToRefreshView(Context context) {
		super(context);
		setOnRefreshListener(this);
	}

	@Override
	protected View createRefreshableView(Context context, AttributeSet attrs) {
		mContentView = onCreateView(context);
		// Stays null when the content has no list, which disables both pull directions.
		mList = (ListView) mContentView.findViewById(android.R.id.list);
		return mContentView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		return mList != null ? UIUtils.isAtTop(mList) : false;
	}

	@Override
	protected boolean isReadyForPullUp() {
		return mList != null ? UIUtils.isAtBottom(mList) : false;
	}

	protected abstract View onCreateView(Context context);
}
