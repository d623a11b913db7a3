package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid as tall as all its rows, so it does not scroll by itself inside a scrolling screen.
 */
public class NoslideGridView extends GridView {

	public NoslideGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
