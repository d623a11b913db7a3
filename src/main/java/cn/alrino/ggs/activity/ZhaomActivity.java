/*
 * Runs the first step of password recovery: the user enters a phone number or email, requests a
 * code, then types that code to continue to ShezhiActivity. onGetCode picks the phone or email
 * endpoint from the input's format and, on success, keeps the server's Models value, which
 * onSetting later compares with the typed code. Results and the 60-second resend countdown reach
 * the UI as messages to handler. read() runs the countdown on a worker thread, and isNeeds stops a
 * second countdown from starting while one runs.
 */
package cn.alrino.ggs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * ZhaomActivity<br>
 * 找回密码
 */
@SuppressLint("ClickableViewAccessibility")
public class ZhaomActivity extends Activity implements View.OnClickListener {
	private Button but1;
	private EditText name, code;
	private ActionBar1 mActionBar1;
	/**
	 * Code from the last successful request. It starts empty, and onSetting rejects an empty code
	 * before comparing, so nothing can match until a code has been fetched.
	 */
	private String resultModels = "";
	/**
	 * Message codes for handler; READSECOND carries the remaining seconds in its data bundle under
	 * the key time.
	 */
	public static final int READSECOND = 0;
	public static final int REGET = 1;
	public static final int REGISTER_SUCCESS = 2;
	public static final int REGISTER_FAIL = 3;
	public static final int VALIDATE_SUCCESS = 4;
	public static final int VALIDATE_FAIL = 5;
	/**
	 * Countdown state written by read()'s thread; isNeeds is false while a countdown runs.
	 */
	int time = 0;
	boolean isNeeds = true;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case READSECOND:
				// This local time shadows the field and falls back to 60 if the bundle lacks it.
				int time = msg.getData().getInt("time", 60);
				but1.setText(time + "s");
				but1.setEnabled(false);
				break;
			case REGET:
				but1.setEnabled(true);
				but1.setText("重新获取验证码");
				break;

			case REGISTER_SUCCESS:
				UIUtils.toast("验证码已发送！");
				// A countdown starts only when none is running, so repeated successful requests
				// don't stack timers.
				if (isNeeds) {
					read();
				}
				break;
			case REGISTER_FAIL:
				UIUtils.toast("验证码发送失败！");
				break;
			case VALIDATE_SUCCESS:
				Intent intent = new Intent();
				intent.setClass(ZhaomActivity.this, ShezhiActivity.class);
				startActivity(intent);
				break;
			case VALIDATE_FAIL:

				break;
			}
		}
	};
	/**
	 * Indexed by index: 0 selects the phone endpoint, 1 the email endpoint.
	 */
	private String[] co = new String[] {
			Config.API_URL_HTTP + "GetValidateCodeByPhoneCreate",
			Config.API_URL_HTTP + "GetValidateCodeByEmailCreate" };
	private int index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhaom);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.setTitle("找回密码");
		mActionBar1.setLeftActionButtonOnClickListener(this);
		mActionBar1.hideRightActionButton();
		initView();
	}

	private void initView() {
		name = (EditText) findViewById(R.id.email);
		name.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Same right-icon hit test as the password fields in ShezhiActivity: a tap
					// near the right edge clears the input.
					Drawable drawable = name.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					// 判断点击的位置是否是图片的位置
					if (event.getX() + bounds.width() + name.getPaddingRight() >= name
							.getWidth()) {
						// 清空文本
						name.setText("");
					}
				}
				return false;
			}
		});
		code = (EditText) findViewById(R.id.code);
		but1 = (Button) findViewById(R.id.but1);
	}

	public void onSetting(View v) {
		String nameString = name.getText().toString();
		String codeString = code.getText().toString();
		if (nameString.equals("")) {
			UIUtils.toast("请输入邮箱/手机号码");
		} else if (codeString.equals("")) {
			UIUtils.toast("请输入验证码");
		} else if (!codeString.equals(resultModels)) {
			UIUtils.toast("验证码错误");
		} else {
			Intent intent = new Intent(ZhaomActivity.this, ShezhiActivity.class);
			intent.putExtra("name", nameString);
			intent.putExtra("code", codeString);
			startActivity(intent);
			// Finishing means back navigation from ShezhiActivity does not return here.
			finish();
		}
	}

	public void onGetCode(View v) {
		final String emalString = name.getText().toString();

		if (emalString.equals("")) {
			UIUtils.toast("请输入邮箱或手机号码");
		} else {
			// Phone format is tried first, so it wins when both checks pass.
			boolean isNo = Global.isMobileNO(emalString);
			boolean isEmail = Global.isEmail(emalString);
			// 0：手机号，1：邮箱，-1：格式不正确
			if (isNo) {
				index = 0;
			} else if (isEmail) {
				index = 1;
			} else {
				index = -1;
			}
			if (index == -1) {
				UIUtils.toast("请输入正确的邮箱或手机号码");
			} else {
				Map<String, String> map = new HashMap<String, String>();
				if (index == 0) {
					map.put("Phone", emalString);
				} else {
					map.put("Email", emalString);
				}
				HttpUtils.getState(new Handler(), co[index], map,
						new IDataListener() {
							@Override
							public void onCompleted(String result) {
								try {
									JSONObject jsonObject = new JSONObject(
											result);
									JSONObject resultObj = new JSONObject(
											jsonObject.getString("result"));
									int State = resultObj.getInt("State");
									if (State == 1) {
										handler.sendEmptyMessage(REGISTER_SUCCESS);
										// resultModels is set after the success message is queued;
										// handling that message only toasts and may start the
										// countdown, and never reads this value.
										resultModels = resultObj.getString("Models");
									} else {
										// Only email failures show the server's CustomMessage;
										// phone failures get a generic hint.
										if (index == 1)
											UIUtils.toast("验证码发送失败,"
													+ resultObj.getString("CustomMessage"));
										else {
											UIUtils.toast("验证码发送失败，检查输入");
										}
									}
								} catch (Exception e) {
									UIUtils.toast("验证码发送失败,检查网络");
								}
							}
						});
			}
		}
	}

	@Override
	public void onClick(View view) {
		finish();
	}

	// 屏蔽返回键
	@Override
	public void onBackPressed() {
	}

	/**
	 * 60秒倒计时，结束后可重新获取验证码
	 */
	public void read() {
		// Sends one READSECOND per second from 60 down to 1, then REGET at 0, and REGET again
		// after the loop. For example the button shows 60s first, and about 60 seconds later it
		// shows the resend text again.
		new Thread() {
			public void run() {
				time = 60;
				isNeeds = false;
				while (time >= 0) {

					if (time != 0) {
						Message msg = new Message();
						Bundle b = new Bundle();
						b.putInt("time", time);
						msg.setData(b);
						msg.what = READSECOND;
						handler.sendMessage(msg);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							// An interruption only cuts that second's wait short; the count still
							// goes on.
							e.printStackTrace();
						}

					} else {
						handler.sendEmptyMessage(REGET);
					}
					time--;

				}
				// Reset before the final REGET so a later successful request can start a new
				// countdown.
				isNeeds = true;
				handler.sendEmptyMessage(REGET);
			}
		}.start();

	}
}
