/*
 * Lets the user set a new password once a verification code has been checked. The account name and
 * code arrive as intent extras. onOk validates the two password fields and posts name, new
 * password and code to the UpdateTranPassWord endpoint, and a success dialog then closes the
 * screen. Both password fields clear themselves when their right-hand icon is tapped, and the back
 * key is ignored.
 */
package cn.alrino.ggs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ShezhiActivity<br>
 * 设置新密码
 */
public class ShezhiActivity extends Activity implements View.OnClickListener {
	private EditText pwdEdit, confirmEdit;
	private ActionBar1 mActionBar1;
	/**
	 * Account name (phone or email) and verification code from the starting intent, sent unchanged
	 * with the new password; getStringExtra leaves them null if the extras are absent.
	 */
	private String name, code;

	// 屏蔽返回键
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shezhi);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.hideRightActionButton();
		mActionBar1.setTitle("找回密码");
		// The left action button routes to onClick, which finishes the activity; with back
		// ignored, this and the success dialog's button are the ways to leave.
		mActionBar1.setLeftActionButtonOnClickListener(this);

		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		code = intent.getStringExtra("code");

		pwdEdit = (EditText) findViewById(R.id.p1);
		confirmEdit = (EditText) findViewById(R.id.p2);
		// 第一个密码框
		pwdEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					Drawable drawable = pwdEdit.getCompoundDrawables()[2];
					// Index 2 of getCompoundDrawables is the right-side icon. A tap hits it when x
					// reaches within the icon width plus right padding of the right edge: for a
					// 400 px field with 10 px padding and a 40 px icon, x >= 350 clears the text.
					Rect bounds = drawable.getBounds();
					// 判断点击的位置是否是图片的位置
					if (event.getX() + bounds.width() + pwdEdit.getPaddingRight() >= pwdEdit
							.getWidth()) {
						// 清空文本
						pwdEdit.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		// 确认密码框
		confirmEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					Drawable drawable = confirmEdit.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					// 判断点击的位置是否是图片的位置
					if (event.getX() + bounds.width() + confirmEdit.getPaddingRight() >= confirmEdit
							.getWidth()) {
						// 清空文本
						confirmEdit.setText("");
					}
				}
				return false;
			}
		});

	}

	/**
	 * 修改密码
	 */
	public void onOk(View v) {
		// Both values are trimmed, so a password of only spaces counts as empty and surrounding
		// spaces are never sent.
		String newp1 = pwdEdit.getText().toString().trim();
		String newp2 = confirmEdit.getText().toString().trim();
		if (newp1.equals("")) {
			UIUtils.toast("请输入新密码");
		} else if (!newp2.equals(newp1)) {
			UIUtils.toast("两次输入密码不一致");
		} else {
			// The non-cancelable progress dialog blocks further taps until the request callback
			// dismisses it.
			final ProgressDialog pd = ProgressDialog.show(this, null, "修改中...");
			pd.setCancelable(false);
			Map<String, String> map = new HashMap<String, String>();
			map.put("UserName", name);
			map.put("PassWord", newp2);
			map.put("ValidateCode", code);
			HttpUtils.getState(new Handler(), Config.API_URL_HTTP + "UpdateTranPassWord", map,
					new IDataListener() {
						@Override
						public void onCompleted(String result) {
							pd.dismiss();
							pd.cancel();
							try {
								JSONObject jsonObject = new JSONObject(result);
								// The response carries a second JSON document as the string value
								// of result, so it is parsed twice; State 1 means success, and any
								// other state shows the server's Message.
								JSONObject resultObj = new JSONObject(jsonObject.getString("result"));
								if (resultObj.getInt("State") == 1) {
									// The dialog cannot be dismissed except by its button, which
									// finishes the activity.
									new AlertDialog.Builder(ShezhiActivity.this).setTitle("温馨提示")
											.setCancelable(false)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setMessage("密码重置成功!")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													finish();
												}
											}).create().show();
								} else {
									UIUtils.toast(resultObj.getString("Message"));
								}
							} catch (Exception e) {
								UIUtils.toast("重置密码失败，检查网络状态");
							}
						}
					});
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}
}
