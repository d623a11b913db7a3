package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List as tall as all its rows, for use inside another scrolling view or list row.
 */
public class FullScreenListView extends ListView {

	public FullScreenListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
