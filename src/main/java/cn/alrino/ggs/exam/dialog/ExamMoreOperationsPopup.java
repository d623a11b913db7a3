/*
 * Small drop-down with an input-score button and a details button. The owner supplies a listener;
 * each tap is forwarded to it and then the popup closes. The window is sized to its content before
 * it is shown.
 */
package cn.alrino.ggs.exam.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.alrino.ggs.R;

/**
 * 更多操作：查看明细 / 录入(修改)成绩
 */
public class ExamMoreOperationsPopup extends PopupWindow implements View.OnClickListener {
	protected static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	protected static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	private View mContentView;
	private TextView mInputButton, mDetailsButton, mDeleteButton;
	private OnClickListener mListener;

	public interface OnClickListener {
		void onInputClick();

		void onDetailsClick();
	}

	public ExamMoreOperationsPopup(Context context, boolean hasInput, OnClickListener listener) {
		super(context);

		mListener = listener;

		LayoutInflater inflater = LayoutInflater.from(context);
		mContentView = inflater.inflate(R.layout.popup_exam_more_operations, null);
		mInputButton = (TextView) mContentView.findViewById(R.id.inputButton);
		mDetailsButton = (TextView) mContentView.findViewById(R.id.detailsButton);

		// hasInput changes only this label; the button and the callback it triggers stay the same.
		mInputButton.setText(hasInput ? "修改成绩" : "录入成绩");

		mInputButton.setOnClickListener(this);
		mDetailsButton.setOnClickListener(this);

		// Measuring with UNSPECIFIED specs gives the layout's natural size, which setWidth and
		// setHeight then apply to the window.
		int unspec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mContentView.measure(unspec, unspec);

		setContentView(mContentView);
		setAnimationStyle(R.style.PopupAnimationFade);
		setWidth(mContentView.getMeasuredWidth());
		setHeight(mContentView.getMeasuredHeight());
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
	}

	@Override
	public void onClick(View v) {
		// With a null listener, taps do nothing and the popup stays open; otherwise it closes
		// after either callback.
		if (mListener != null) {
			if (v == mInputButton) {
				mListener.onInputClick();
			} else if (v == mDetailsButton) {
				mListener.onDetailsClick();
			}
			dismiss();
		}
	}
}
