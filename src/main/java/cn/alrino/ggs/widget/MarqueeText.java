package cn.alrino.ggs.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One-line text that scrolls without end when it does not fit, focused or not.
 */
public class MarqueeText extends TextView {

	public MarqueeText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		// A marquee runs only in a focused view.
		return true;
	}
}
