/*
 * A square frame that draws a circular progress ring around two centered lines of text. init reads
 * styled attributes for ring colours, ring width, fill fraction, text sizes and initial texts,
 * then builds a vertical LinearLayout holding the primary and secondary TextViews and adds it
 * centered. onDraw paints the full ring in the background colour, then an arc in the foreground
 * colour covering the fraction mPercentage of the circle; setPercentage changes that fraction and
 * redraws. onMeasure makes the height equal the measured width.
 */
package cn.alrino.ggs.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;

public class ColorRingTextView extends FrameLayout {
	private TextView mPrimaryTextView;
	private TextView mSecondaryTextView;

	public ColorRingTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ColorRingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ColorRingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mRingForegroundColor;
	private int mRingBackgroundColor;
	private float mRingWidth;
	/**
	 * Fraction of the ring filled in the foreground colour, where 1 is the full circle; the
	 * attribute default is 1.
	 */
	private float mPercentage;

	private void init(Context context, AttributeSet attrs) {
		// A ViewGroup skips onDraw by default; without clearing this flag the ring would never be
		// painted.
		setWillNotDraw(false);
		// 设置自定义属性
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ColorRingTextView);
		// Attributes are read by index into the styleable array, so these indexes must follow the
		// order of the ColorRingTextView entries; defaults are light gray foreground, dark gray
		// background and a 5 px ring.
		mRingForegroundColor = a.getColor(1, 0xFFCCCCCC);
		mRingBackgroundColor = a.getColor(0, 0xFF444444);
		mRingWidth = a.getDimension(2, 5);
		mPercentage = a.getFloat(5, 1);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// 设置主要文字
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// One LayoutParams object is shared by both text views, so changing it affects both.
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		mPrimaryTextView = new TextView(context);
		mPrimaryTextView.setTextColor(0xFF666666);
		mPrimaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				a.getDimension(3, 12));
		mPrimaryTextView.setLineSpacing(0, 0.9f);
		mPrimaryTextView.setText(a.getString(6));
		mPrimaryTextView.setLayoutParams(lp);
		linearLayout.addView(mPrimaryTextView);

		// 设置次要文字
		mSecondaryTextView = new TextView(context);
		mSecondaryTextView.setTextColor(0xFF666666);
		mSecondaryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				a.getDimension(4, 12));
		mSecondaryTextView.setText(a.getString(7));
		mSecondaryTextView.setLayoutParams(lp);
		linearLayout.addView(mSecondaryTextView);
		// Recycled only after the last read of the secondary text; reading from the array after
		// recycle is not allowed.
		a.recycle();

		addView(linearLayout);
	}

	public void setText(String primaryText, String secondaryText) {
		mPrimaryTextView.setText(primaryText);
		mSecondaryTextView.setText(secondaryText);
	}

	public void setPercentage(float percentage) {
		mPercentage = percentage;
		invalidate();
	}

	private RectF computeBounds() {
		return new RectF(0, 0, getWidth(), getHeight());
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// 画周长
		RectF bounds = computeBounds();
		// A stroke is centered on its path, so the bounds shrink by half the ring width; otherwise
		// the outer half of the ring would be clipped at the view edges.
		bounds.inset(mRingWidth / 2, mRingWidth / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mRingWidth);
		mPaint.setColor(mRingBackgroundColor);
		canvas.drawArc(bounds, 0, 360, false, mPaint);

		// 画前景圆
		mPaint.setColor(mRingForegroundColor);
		// Angles are degrees clockwise from three o'clock, and the arc always ends at 270 + 360,
		// which is twelve o'clock. For 0.25 the start is 270 + 270 = 540, that is nine o'clock,
		// sweeping 90 degrees up to the top.
		canvas.drawArc(bounds, 270 + (1 - mPercentage) * 360, mPercentage * 360,
				false, mPaint);

		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is replaced by the width to keep the view square, whatever height the parent
		// offered.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int measuredWidth = getMeasuredWidth();
		setMeasuredDimension(measuredWidth, measuredWidth);
	}
}
