package cn.alrino.ggs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import cn.alrino.ggs.util.UIUtils;

/**
 * The title bar of the main screens: ActionBar1's title and buttons, plus an optional invite button
 * to the left of the right button.
 */
public class ActionBar extends ActionBar1 {
	private Button mRegistButton;

	public ActionBar(Context context) {
		super(context);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the invite button, made on the first call, with this click listener.
	 */
	public void setRegistClick(OnClickListener listener) {
		if (mRegistButton == null) {
			mRegistButton = new Button(getContext());
			mRegistButton.setText("邀请");
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			lp.rightMargin = UIUtils.computeDP(56);
			addView(mRegistButton, lp);
		}
		mRegistButton.setOnClickListener(listener);
		mRegistButton.setVisibility(VISIBLE);
	}
}
