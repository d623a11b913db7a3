/*
 * A RadioGroup that draws a gray hairline along its bottom edge and a green bar under the checked
 * button. After each child is drawn, drawChild redraws the gray line and, if that child's id is
 * the checked id, fills a bar spanning the child's width up to its bottom.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.UIUtils;

public class UnderlineRadioGroup extends RadioGroup {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mGreen;
	private int mGray;

	public UnderlineRadioGroup(Context context) {
		super(context);
		init();
	}

	public UnderlineRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		mGreen = getContext().getResources().getColor(R.color.green);
		mGray = getContext().getResources().getColor(R.color.light_gray_line);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Saving and restoring around the child draw keeps any canvas state the child leaves
		// behind from shifting the lines drawn below.
		canvas.save();
		boolean d = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		// Stroke width 0 draws a one-pixel hairline; the same line is redrawn once per child.
		mPaint.setStrokeWidth(0);
		mPaint.setColor(mGray);
		canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1, mPaint);
		if (getCheckedRadioButtonId() == child.getId()) {
			int left = child.getLeft();
			int right = child.getRight();
			int bottom = child.getBottom();
			// The bar is UIUtils.computeDP(4) pixels tall, ending at the child's bottom edge.
			int top = bottom - UIUtils.computeDP(4);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mGreen);
			canvas.drawRect(left, top, right, bottom, mPaint);
		}
		return d;
	}
}
