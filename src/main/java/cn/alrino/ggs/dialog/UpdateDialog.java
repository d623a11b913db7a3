/*
 * Shows update notes joined one per line and a button that opens the update URL in a viewer
 * activity. An update state of 2 makes the dialog cancelable, with a cancel button that just
 * dismisses it. Any other state locks the dialog: the buttons are relabelled, and cancelling
 * finishes the hosting activity.
 */
package cn.alrino.ggs.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.model.UpdateInfo;
import cn.alrino.ggs.util.TextUtils;
import cn.alrino.ggs.util.UIUtils;

import org.json.JSONObject;

/**
 * 更新对话框
 * 
 */
public class UpdateDialog extends BaseDialog {

	private UpdateInfo mInfo;
	/**
	 * Read by both the constructor and the cancel handler, so the cancel button's behaviour always
	 * matches whether the dialog can be dismissed by back.
	 */
	private boolean mCancelable;

	public UpdateDialog() {
		// Built from an empty JSON object, so its fields come from whatever UpdateInfo reads for
		// absent keys.
		this(new UpdateInfo(new JSONObject()));
	}

	public UpdateDialog(UpdateInfo info) {
		this.mInfo = info;
		this.mCancelable = (mInfo.getUpdateState() == 2);
		setCancelable(mCancelable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_update, container);

		String whatsNewContent = TextUtils.implode("\n", mInfo.getIntro(), null);

		((TextView) view.findViewById(R.id.updateContent))
				.setText(whatsNewContent);

		Button okButton = (Button) view.findViewById(R.id.okButton);
		if (!mCancelable) {
			okButton.setText("升 级(必须)");
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure to open the URL is shown to the user, and the dialog stays open.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(mInfo.getUrl()));
					getActivity().startActivity(intent);
				} catch (Exception e) {
					UIUtils.toast("无法打开更新链接");
				}
			}
		});

		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		if (!mCancelable) {
			cancelButton.setText("退 出");
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelable) {
					dismiss();
				} else {
					// A locked dialog cannot be dismissed, so leaving means closing the whole
					// activity behind it.
					getActivity().finish();
				}
			}
		});

		return view;
	}
}
