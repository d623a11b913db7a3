package cn.alrino.ggs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.alrino.ggs.util.UIUtils;

/**
 * A small count badge drawn over a target view. The target is moved into a new FrameLayout that
 * takes its place and layout params in the parent, and the badge is laid over it there. The badge
 * starts hidden.
 */
public class BadgeView extends TextView {
	/** Positions 1 to 5: top left, top right, bottom left, bottom right, centre. */
	private static final int[] GRAVITIES = { Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
			Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER };

	private final GradientDrawable mBackground = new GradientDrawable();
	private int mPosition = 2;
	private int mMarginDP = 0;

	public BadgeView(Context context, View target) {
		super(context);
		setTypeface(Typeface.DEFAULT_BOLD);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		int padding = UIUtils.computeDP(4);
		setPadding(padding, 0, padding, 0);
		mBackground.setCornerRadius(UIUtils.computeDP(8));
		mBackground.setColor(Color.RED);
		setBackgroundDrawable(mBackground);
		setVisibility(GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		parent.addView(container, index, lp);
		container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		container.addView(this);
		applyLayout();
	}

	public void setBadgePosition(int position) {
		mPosition = position;
		applyLayout();
	}

	public void setBadgeBackgroundColor(int color) {
		mBackground.setColor(color);
		invalidate();
	}

	public void setBadgeMargin(int dp) {
		mMarginDP = dp;
		applyLayout();
	}

	public void show() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}

	@Override
	public boolean isShown() {
		return getVisibility() == VISIBLE;
	}

	private void applyLayout() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, GRAVITIES[mPosition - 1]);
		int margin = UIUtils.computeDP(mMarginDP);
		lp.setMargins(margin, margin, margin, margin);
		setLayoutParams(lp);
	}
}
