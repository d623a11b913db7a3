package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that tells a listener after each layout pass, when its line count is known.
 */
public class LayoutedTextView extends TextView {
	public interface OnLayoutListener {
		void onLayouted(LayoutedTextView view);
	}

	private OnLayoutListener mOnLayoutListener;

	public LayoutedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutListener(OnLayoutListener listener) {
		mOnLayoutListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mOnLayoutListener != null) {
			mOnLayoutListener.onLayouted(this);
		}
	}
}
