/*
 * A vertical LinearLayout that shows every adapter item as a direct child, with no view recycling.
 * setAdapter builds all item views at once and registers this layout as the adapter's observer;
 * the adapter then calls the observer methods to append, remove, rebind or clear children, so
 * child index must stay equal to item position. A light gray line is drawn under each child.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ListLinearLayout extends LinearLayout implements
		ListItemChangeObserver {
	public interface ListAdapter {
		View getView(int position, View convertView);

		int getCount();

		Object getItem(int position);

		void registerListItemChangeObserver(ListItemChangeObserver observer);

		void unregisterListItemChangeObserver();
	}

	private ListAdapter mAdapter;
	private Paint mPaint = new Paint();

	public ListLinearLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ListLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public ListAdapter getAdapter() {
		return this.mAdapter;
	}

	/**
	 * The old adapter is detached and its views removed before the new one registers; mAdapter is
	 * set only after all views are added, and passing null just clears the layout.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (this.mAdapter != null) {
			this.mAdapter.unregisterListItemChangeObserver();
			this.mAdapter = null;
			removeAllViews();
		}
		if (adapter != null) {
			adapter.registerListItemChangeObserver(this);
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View itemView = adapter.getView(i, null);
				addView(itemView);
			}
			this.mAdapter = adapter;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean d = super.drawChild(canvas, child, drawingTime);
		mPaint.setColor(0xffcacaca);
		// Drawn after the child so the separator sits over the child's bottom edge.
		canvas.drawLine(child.getLeft(), child.getBottom(), child.getRight(),
				child.getBottom(), mPaint);
		return d;
	}

	@Override
	public void onItemAppended(final boolean scrollToLast) {
		// Expects the adapter to already hold the new item, so the last position is its index.
		final int position = mAdapter.getCount() - 1;
		final View child = mAdapter.getView(position, null);
		addView(child);
		if (scrollToLast) {
			// Posted so it runs after layout, when the new child has a real size instead of zero.
			this.post(new Runnable() {
				@Override
				public void run() {
					child.requestRectangleOnScreen(new Rect(0, 0, child
							.getWidth(), child.getHeight()));
				}
			});
		}
	}

	@Override
	public void onItemDeleted(int position) {
		removeViewAt(position);
	}

	@Override
	public void onItemChanged(int position) {
		// Rebinds the existing child in place by passing it as the convert view; the adapter's
		// return value is ignored, so it must update the given view.
		View convertView = getChildAt(position);
		mAdapter.getView(position, convertView);
		convertView.requestLayout();
	}

	@Override
	public void onItemCleared() {
		removeAllViews();
	}
}
