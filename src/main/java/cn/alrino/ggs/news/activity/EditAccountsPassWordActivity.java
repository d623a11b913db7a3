/*
 * Changes the account password. Three fields take the old password, the new one and its
 * confirmation, and a touch on a field's right-hand icon clears that field. The submit button
 * trims all three values and checks them in a fixed order, toasting the first problem found. Only
 * when every check passes does it send the old and new passwords, with the cached access token, to
 * the UpdatePassword endpoint. The server's "msg" text is shown whatever the outcome, and the
 * screen stays open afterwards.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
@SuppressLint("ClickableViewAccessibility")
public class EditAccountsPassWordActivity extends BaseActivity {

	/** 原密码 */
	public TextView password;
	/** 新密码 */
	public TextView newPassWord;
	/** 确认密码 */
	public TextView newPassWord2;
	/** 完成按钮 */
	public Button sbmitBtu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_edit_password);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("密码设置");
		actionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(
								EditAccountsPassWordActivity.this,
								AccountsManagerActivity.class));
					}
				});

		// The action bar carries no save button here; submission goes only through sbmitBtu.
		actionBar.hideRightActionButton();

		password = (TextView) findViewById(R.id.accounts_edit_password_password);

		// 点击编辑框右侧的图标时清空内容
		password.setOnTouchListener(new View.OnTouchListener() {

			// A down touch within the right drawable's width plus right padding of the field's
			// right edge empties it; e.g. width 300, icon 24, padding 10 clears for x of 266 or
			// more. A missing right drawable would throw on getBounds().
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = password.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					if (event.getX() + bounds.width() + password.getPaddingRight() >= password
							.getWidth()) {
						password.setText("");
					}
				}
				// Returning false lets the field still handle the touch for focus and cursor
				// placement.
				return false;
			}
		});

		newPassWord = (TextView) findViewById(R.id.accounts_edit_password_newpassword);

		// 点击编辑框右侧的图标时清空内容
		newPassWord.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = newPassWord.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					if (event.getX() + bounds.width() + newPassWord.getPaddingRight() >= newPassWord
							.getWidth()) {
						newPassWord.setText("");
					}
				}
				return false;
			}
		});

		newPassWord2 = (TextView) findViewById(R.id.accounts_edit_password_newpassword2);

		// 点击编辑框右侧的图标时清空内容
		newPassWord2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = newPassWord2.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					if (event.getX() + bounds.width() + newPassWord2.getPaddingRight() >= newPassWord2
							.getWidth()) {
						newPassWord2.setText("");
					}
				}
				return false;
			}
		});

		sbmitBtu = (Button) findViewById(R.id.accounts_edit_passwored_submit);
		
		sbmitBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// All three values are trimmed, so surrounding spaces never reach the server and a
				// spaces-only entry counts as empty.
				String password_value = password.getText().toString().trim();
				String newPassWord_value = newPassWord.getText().toString().trim();
				String newPassWord2_value = newPassWord2.getText().toString().trim(); 
				// Checks run top to bottom and stop at the first failure: empty fields, then a
				// mismatch, then reuse of the old password, then length. E.g. old "abc123" with
				// "abc123" in both new fields gets the reuse toast, while "12345" in both gets the
				// length toast.
				if ("".equals(password_value)) {
					UIUtils.toast("请输入密码！");
				} else if ("".equals(newPassWord_value)) {
					UIUtils.toast("请输入新密码！");
				} else if ("".equals(newPassWord2_value)) {
					UIUtils.toast("请输入确认密码！");
				} else if (!newPassWord_value.equals(newPassWord2_value)) {
					UIUtils.toast("新密码和确认密码不一致！");
				} else if (password_value.equals(newPassWord_value) || password_value.equals(newPassWord2_value)) {
					UIUtils.toast("新密码不能使用以前的密码！");
				} else if (newPassWord_value.length() < 6) {
					// Length is counted after trimming; 6 characters is the minimum and no maximum
					// is checked here.
					UIUtils.toast("密码的长度不能小于6位");
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
					params.put("oraginpassword", password_value);
					// Sending the confirmation value is the same as sending the new value, because
					// the checks above already required the two to be equal.
					params.put("newpassword", newPassWord2_value);
					HttpUtils.getState(new Handler(), Config.API_URL
							+ "OpenApiUser/UpdatePassword", params, new IDataListener() {
								
								@Override
								public void onCompleted(String result) {
									try {
										JSONObject json = new JSONObject(result);
										// The server's "msg" is toasted for success and failure
										// alike; nothing here closes the screen or updates cached
										// data.
										String msg = json.getString("msg");
										UIUtils.toast(msg);
									} catch (JSONException e) {
										// A reply that is not JSON or has no "msg" is only logged,
										// leaving the user without feedback.
										e.printStackTrace();
									}
									
								}
							});
				} 
				
			}
		});
		
	}

}
