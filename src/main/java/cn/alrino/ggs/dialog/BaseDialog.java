/*
 * Gives dialog fragments a shared frameless, centered, dimmed window whose size is set from dp
 * values each time the dialog resumes. Subclasses change the size through the setters and change
 * window attributes by overriding onConfigureLayoutParams, which runs after the defaults are set
 * and before they are applied.
 */
package cn.alrino.ggs.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.alrino.ggs.util.UIUtils;

public class BaseDialog extends DialogFragment {
	public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	public static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;

	/**
	 * Defaults are 300dp wide and as tall as the content; a setter call before the dialog resumes
	 * changes them.
	 */
	private int mPreferredWidthDP = 300;
	private int mPreferredHeightDP = WRAP_CONTENT;

	public void setPrefferedWidth(int dp) {
		mPreferredWidthDP = dp;
	}

	public void setPrefferedHeight(int dp) {
		mPreferredHeightDP = dp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		// A copy that the framework rebuilds after a restart (rotation, a restored process) has lost
		// what its caller handed in, so it closes. Each subclass has a no-argument constructor for it.
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void onConfigureLayoutParams(WindowManager.LayoutParams lp) {
	}

	@Override
	public void onResume() {
		super.onResume();
		Dialog dialog = getDialog();
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.dimAmount = 0.5f;
		lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.gravity = Gravity.CENTER;

		// The hook runs after dim and gravity are set, so a subclass can override them, and before
		// setAttributes, so its changes take effect.
		onConfigureLayoutParams(lp);
		win.setAttributes(lp);

		// negative values are layout constants, others are dp
		int w, h;
		if (mPreferredWidthDP < 0) {
			w = mPreferredWidthDP;
		} else {
			// For example 300 is passed through UIUtils.computeDP, while FILL_PARENT (-1) or
			// WRAP_CONTENT (-2) reach setLayout unchanged.
			w = UIUtils.computeDP(mPreferredWidthDP);
		}

		if (mPreferredHeightDP < 0) {
			h = mPreferredHeightDP;
		} else {
			h = UIUtils.computeDP(mPreferredHeightDP);
		}

		win.setLayout(w, h);

		// Tap-outside dismissal is turned on only for cancelable dialogs; otherwise the setting is
		// left as it was.
		if (isCancelable()) {
			dialog.setCanceledOnTouchOutside(true);
		}
	}

}
