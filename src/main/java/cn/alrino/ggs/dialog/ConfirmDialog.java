package cn.alrino.ggs.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;

/**
 * Asks the user to confirm a message. Either button closes the dialog; OK first calls its
 * listener, and cancel calls its own when there is one.
 */
public class ConfirmDialog extends BaseDialog {
	private String mMessage;
	private View.OnClickListener mOkListener;
	private View.OnClickListener mCancelListener;

	public ConfirmDialog() {
		this(null, null, null);
	}

	public ConfirmDialog(String message, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		mMessage = message;
		mOkListener = okListener;
		mCancelListener = cancelListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_confirm, container);
		((TextView) view.findViewById(R.id.messageContent)).setText(mMessage);
		((Button) view.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOkListener != null) {
					mOkListener.onClick(v);
				}
				dismiss();
			}
		});
		((Button) view.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCancelListener != null) {
					mCancelListener.onClick(v);
				}
				dismiss();
			}
		});
		return view;
	}
}
