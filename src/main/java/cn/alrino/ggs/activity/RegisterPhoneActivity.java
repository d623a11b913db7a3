/*
 * Runs the phone-number step of registration. The first button checks through GetSelectUserCode
 * that the number is not registered. If it is free, a code is requested through
 * GetValidateCodeByPhoneCreate, and on success readsc runs a 60-second countdown on the button.
 * The yan button checks the form and verifies the code on a worker thread through ValidateFromNet.
 * On success, the handler saves the phone, code and password, then opens the teacher or parent
 * detail screen according to the stored "role". Worker threads pass results back through handler
 * messages and the shared fields phone, yanpw, pw, code and resultMsg.
 */
package cn.alrino.ggs.activity;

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
import cn.alrino.ggs.news.activity.UserProtocolActivity;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.Result;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneActivity extends BaseActivity {
	private Button button1, button2, email;
	private EditText ed_phone, ed_virlidatecode, ed_password;
	/**
	 * Written by the click handlers on the UI thread and read again by the VALIDATE_SUCCESS branch
	 * of handler after the network round trip.
	 */
	String phone = null;
	String yanpw = null;
	String pw = null;
	/**
	 * Filled by ValidateFromNet before it posts its message, so the VALIDATE_FAIL branch can read
	 * it.
	 */
	public Map<String, String> resultMsg;
	/**
	 * State from the code request; it is 0 when the response or its inner result is missing.
	 */
	private int code = 0;
	/**
	 * False while a countdown runs, so another REGISTER_SUCCESS does not start a second countdown
	 * thread.
	 */
	boolean isNeeds = true;
	int time = 0;
	private Button yan;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);
		yan = (Button) findViewById(R.id.yan);
		email = (Button) findViewById(R.id.email);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.hideRightActionButton();
		button1 = (Button) findViewById(R.id.but1);
		button2 = (Button) findViewById(R.id.button2);
		ed_phone = (EditText) findViewById(R.id.editText1);
		ed_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Index 2 of getCompoundDrawables is the right-hand drawable.
					Drawable drawable = ed_phone.getCompoundDrawables()[2];
					// For example, with a field 300 px wide, 10 px right padding and a 40 px
					// drawable, a touch at x ≥ 250 clears the text.
					Rect bounds = drawable.getBounds();
					// a touch on the right-hand drawable clears the field
					if (event.getX() + bounds.width() + ed_phone.getPaddingRight() >= ed_phone.getWidth())
						ed_phone.setText("");
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement still work.
				return false;
			}
		});
		ed_virlidatecode = (EditText) findViewById(R.id.editText2);
		ed_password = (EditText) findViewById(R.id.editText3);
		ed_password.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = ed_password.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					if (event.getX() + bounds.width() + ed_password.getPaddingRight() >= ed_password.getWidth())
						ed_password.setText("");
				}
				return false;
			}
		});
		button1.setEnabled(true);
		email.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterPhoneActivity.this, RegisterEmailActivity.class);
				startActivity(intent);
				RegisterPhoneActivity.this.finish();
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterPhoneActivity.this, UserProtocolActivity.class);
				startActivity(intent);
				RegisterPhoneActivity.this.finish();
			}
		});
		yan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phone = ed_phone.getText().toString().trim();
				yanpw = ed_virlidatecode.getText().toString().trim();
				pw = ed_password.getText().toString().trim();
				// Checks run in this order and only the first failure is toasted. The password
				// must be at least 6 characters after trimming.
				if (phone.equals("")) {
					UIUtils.toast("请输入手机号！");
				} else if (!Global.isMobileNO(phone)) {
					UIUtils.toast("输入的手机号格式有误！");
				} else if (yanpw.equals("")) {
					UIUtils.toast("验证码不能为空");
				} else if (pw.length() < 6) {
					UIUtils.toast("密码不能少于6位！");
				} else {
					new Thread() {
						public void run() {
							// Locking on the activity makes validations from repeated taps run one
							// after another rather than overlapping.
							synchronized (RegisterPhoneActivity.this) {
								ValidateFromNet(phone, yanpw);
							}
						}
					}.start();
				}
			}
		});
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterPhoneActivity.this, RegisterActivity.class);
				RegisterPhoneActivity.this.startActivity(in);
				RegisterPhoneActivity.this.finish();
			}
		});
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				phone = ed_phone.getText().toString().trim();
				if (phone.equals("")) {
					UIUtils.toast("请输入手机号！");
				} else if (!Global.isMobileNO(phone)) {
					UIUtils.toast("输入的手机号格式有误！");
				} else {
					new Thread() {
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("UserName", phone);
							String result = HttpUtils.postUrl(Config.API_URL_HTTP + "GetSelectUserCode", params);
							try {
								JSONObject res = new JSONObject(result).getJSONObject("result");
								int state = res.getInt("State");
								// State 0 means no account uses this number, so a code is
								// requested. State 1 reports that the account exists, and any
								// other value does nothing.
								switch (state) {
								case 0:
									new Thread() {
										public void run() {
											Map<String, String> params1 = new HashMap<String, String>();
											params1.put("Phone", phone);
											String postUrl = HttpUtils.postUrl(Config.API_URL_HTTP + "GetValidateCodeByPhoneCreate",
													params1);
											Gson gson = new Gson();
											Result r = gson.fromJson(postUrl, Result.class);
											// A response that fails to parse, or lacks its result,
											// counts as state 0 and is reported as a failed send.
											// States other than 0 and 1 post nothing.
											RegisterPhoneActivity.this.code = (r == null || r.getResult() == null) ? 0 : r.getResult()
													.getState();
											switch (code) {
											case 0:
												RegisterPhoneActivity.this.handler.sendEmptyMessage(RegisterPhoneActivity.REGISTER_FAIL);
												break;
											case 1:
												RegisterPhoneActivity.this.handler.sendEmptyMessage(RegisterPhoneActivity.REGISTER_SUCCESS);
												break;
											}
										}
									}.start();
									break;
								case 1:
									UIUtils.toast("账号已存在！");
									break;
								}
							} catch (JSONException e) {
								// A bad response only logs; no message reaches handler and the
								// button is left as it was.
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Message codes that the worker threads post to handler.
	 */
	public static final int READSECOND = 0;
	public static final int REGET = 1;
	public static final int REGISTER_SUCCESS = 2;/* 验证码已发送 */
	public static final int REGISTER_FAIL = 3;
	public static final int VALIDATE_SUCCESS = 4;
	public static final int VALIDATE_FAIL = 5;

	/**
	 * Starts at 60 and posts READSECOND for each value from 60 down to 1, sleeping one second
	 * after each, so the button shows 60s to 1s. At 0 it posts REGET without sleeping. The loop
	 * ends at -1, where isNeeds is restored and REGET is posted again.
	 */
	public void readsc() {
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
						msg.what = RegisterPhoneActivity.READSECOND;
						handler.sendMessage(msg);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						handler.sendEmptyMessage(REGET);
					}
					time--;
				}
				isNeeds = true;
				handler.sendEmptyMessage(REGET);
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread's looper; every
	 * view change in this class goes through it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RegisterPhoneActivity.READSECOND:
				// Falls back to 60 when the message carries no time.
				int time = msg.getData().getInt("time", 60);
				button1.setText(time + "s");
				button1.setEnabled(false);
				break;
			case RegisterPhoneActivity.REGET:
				button1.setEnabled(true);
				button1.setText("重新获取验证码");
				break;
			case RegisterPhoneActivity.REGISTER_SUCCESS:
				UIUtils.toast("验证码已发送！");
				System.out.println("------>>code:" + code);
				if (isNeeds) {
					readsc();
				}
				break;
			case RegisterPhoneActivity.REGISTER_FAIL:
				UIUtils.toast("验证码发送失败！");
				break;
			case RegisterPhoneActivity.VALIDATE_SUCCESS:
				// Stores the form values for the next registration screen, and also passes the
				// code to it as the "Models" extra.
				SharedpreferUtil su = new SharedpreferUtil(RegisterPhoneActivity.this);
				su.PutInfo("Phone", phone);
				su.PutInfo("ValidateCode", yanpw);
				su.PutInfo("PassWord", pw);
				if (su.GetInfo("role").equals("teacher")) {
					Intent intent = new Intent(RegisterPhoneActivity.this, RegisterTeacherDetailInfoActivity.class);
					intent.putExtra("Models", yanpw);
					startActivity(intent);
					RegisterPhoneActivity.this.finish();
				} else {
					Intent intent = new Intent(RegisterPhoneActivity.this, RegisterParentsDetailInfoActivity.class);
					intent.putExtra("Models", yanpw);
					startActivity(intent);
					RegisterPhoneActivity.this.finish();
				}
				break;
			case RegisterPhoneActivity.VALIDATE_FAIL:
				// Prefers CustomMessage, then Message. The text "null" is the placeholder from
				// getVirlidateResult for a value that was not read.
				if (resultMsg.get("msg").equals("null")) {
					if (resultMsg.get("Message").equals("null")) {
						UIUtils.toast("异常错误失败");
					} else {
						UIUtils.toast(resultMsg.get("Message").toString());
					}
				} else {
					UIUtils.toast(resultMsg.get("msg").toString());
				}
				break;
			}
		}
	};

	/**
	 * Blocks on the HTTP call, so it is only called from a worker thread. Only state "0" counts as
	 * failure, which includes an unparseable reply; any other state string is treated as success.
	 */
	public void ValidateFromNet(String phone, String validatecode) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserName", phone);
		params.put("ValidateCode", validatecode);
		String result = HttpUtils.postUrl(Config.API_URL_HTTP + "GetValidateCodeByCreated", params);
		resultMsg = getVirlidateResult(result);
		Message msg = new Message();
		if (resultMsg.get("state").equals("0")) {
			msg.what = RegisterPhoneActivity.VALIDATE_FAIL;
		} else {
			msg.what = RegisterPhoneActivity.VALIDATE_SUCCESS;
		}
		handler.sendMessage(msg);
	}

	protected void onConfigureActionBar(ActionBar1 actionBar1) {
		// This left button only closes the screen.
		actionBar1.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterPhoneActivity.this.finish();
			}
		});
	}

	/**
	 * Defaults are put in before parsing, so a failure partway keeps them. For example, if
	 * CustomMessage is absent, state already holds the real State, but msg and Message stay
	 * "null". The map is created before anything can throw, so the result is never null.
	 */
	public Map<String, String> getVirlidateResult(String result) {
		Map<String, String> mapresult = null;
		try {
			mapresult = new HashMap<String, String>();
			mapresult.put("state", "0");
			mapresult.put("msg", "null");
			mapresult.put("Message", "null");
			JSONObject resultObj = new JSONObject(result).getJSONObject("result");
			mapresult.put("state", resultObj.getString("State"));
			mapresult.put("msg", resultObj.getString("CustomMessage"));
			mapresult.put("Message", resultObj.getString("Message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapresult;
	}

	/**
	 * Back is ignored; the screen is left through the action bar, the email button or the protocol
	 * button.
	 */
	@Override
	public void onBackPressed() {
	}
}
