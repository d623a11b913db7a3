/*
 * A GridView whose measured height shows every item in rows of three, each row one third of the
 * width tall, so the grid never needs to scroll; a missing or empty adapter gives zero height.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class AdaptiveNineGridView extends GridView {
	public AdaptiveNineGridView(Context context) {
		super(context);
	}

	public AdaptiveNineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveNineGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 计算高度
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		ListAdapter adapter = getAdapter();
		if (adapter != null && !adapter.isEmpty()) {
			int itemCount = adapter.getCount();
			// Ceiling division of the item count by three: 1 to 3 items give 1 row, 4 give 2, 9
			// give 3. With width 300 and 4 items, height is 100 * 2 = 200.
			int rows = (itemCount - 1) / 3 + 1;
			int height = width / 3 * rows;
			setMeasuredDimension(width, height);
		} else {
			setMeasuredDimension(width, 0);
		}
	}

}
