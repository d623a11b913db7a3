/*
 * Builds a small popup menu of text items stacked vertically on a white panel. Each addMenuItem
 * call appends one centered, 48dp-high item, with a one-pixel divider before every item but the
 * first, and the panel draws a left and a bottom border line over its children.
 */
package cn.alrino.ggs.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.UIUtils;

public class ActionBarDropDownMenu extends PopupWindow {
	private Context mContext;
	private LinearLayout mContentView;

	public ActionBarDropDownMenu(Context context) {
		super(context);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		mContext = context;
		setFocusable(true);
		// Color value 0 is fully transparent, so only the white content panel shows.
		setBackgroundDrawable(new ColorDrawable(0));

		mContentView = new BorderLinearLayout(context);
		mContentView.setOrientation(LinearLayout.VERTICAL);
		mContentView.setBackgroundColor(Color.WHITE);

		setContentView(mContentView);
	}

	public void addMenuItem(String text, View.OnClickListener listener) {
		// A divider goes in only when an item already exists, so two items give item, divider,
		// item, and the list never starts or ends with a line.
		if (mContentView.getChildCount() > 0) {
			View divider = new View(mContext);
			divider.setBackgroundColor(mContext.getResources().getColor(R.color.light_gray_line));
			divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			mContentView.addView(divider);
		}

		TextView itemView = new TextView(mContext);

		itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UIUtils.computeDP(48)));
		itemView.setGravity(Gravity.CENTER);
		itemView.setPadding(UIUtils.computeDP(20), 0, UIUtils.computeDP(20), 0);

		itemView.setTextColor(mContext.getResources().getColor(R.color.green));
		itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		itemView.setText(text);
		itemView.setOnClickListener(listener);
		mContentView.addView(itemView);
	}

	static class BorderLinearLayout extends LinearLayout {
		Paint mPaint = new Paint();

		public BorderLinearLayout(Context context) {
			super(context);

			mPaint.setStyle(Paint.Style.STROKE);
			// Stroke width 0 is a hairline, one pixel wide at any scale.
			mPaint.setStrokeWidth(0);
			mPaint.setColor(context.getResources().getColor(R.color.light_gray_line));
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// Children draw first and the border lines after, so the lines stay on top of the item
			// views.
			canvas.save();
			super.dispatchDraw(canvas);
			canvas.restore();

			// left and bottom border lines
			canvas.drawLine(0, 0, 0, getHeight(), mPaint);
			// Drawn at getHeight() - 1 because a line at getHeight() would fall just outside the
			// view and not show.
			canvas.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mPaint);
		}
	}
}
