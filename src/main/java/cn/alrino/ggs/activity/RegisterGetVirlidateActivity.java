/*
 * Takes a phone number, checks its format with Global.isMobileNO, and on a worker thread posts it
 * with the stored Email to GetValidateCodeByEmailToPhoneCreate. The reply's result.State picks the
 * handler message: 1 saves models and posts REGISTER_SUCCESS, while 0 or an unparsable reply posts
 * REGISTER_FAIL. On success the handler stores the phone and opens
 * RegisterEmailPhoneVirlidateActivity with the code as its "Models" extra.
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
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机获取验证码
 */
public class RegisterGetVirlidateActivity extends BaseActivity {

	Button yan;
	EditText editText1;
	public static final int REGISTER_SUCCESS = 2;// 注册成功
	public static final int REGISTER_FAIL = 3;// 注册失败
	/**
	 * Assigned on the main thread before the request thread starts, then read by that thread and
	 * by the handler.
	 */
	String phone = "";
	/**
	 * Written by the request thread before it posts REGISTER_SUCCESS, so the handler forwards the
	 * new code.
	 */
	String models = "";

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_SUCCESS:
				UIUtils.toast("验证码已发送，请注意查收！");
				SharedpreferUtil su = new SharedpreferUtil(
						RegisterGetVirlidateActivity.this);
				// Stored under "Phone" so the next screen can send it again when the user asks for
				// a resend.
				su.PutInfo("Phone", phone);
				Intent intent = new Intent(RegisterGetVirlidateActivity.this,
						RegisterEmailPhoneVirlidateActivity.class);
				intent.putExtra("Models", models);
				// This screen is not finished here, so it stays below the verification screen.
				startActivity(intent);
				break;
			case REGISTER_FAIL:
				UIUtils.toast("验证码发送失败！");
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shu);
		yan = (Button) findViewById(R.id.yanm);
		mActionBar1=(ActionBar1)findViewById(R.id.actionBar1);
		editText1=(EditText)findViewById(R.id.editText1);
		// Clears the field when the touch lands on the right drawable area, measured as the
		// drawable's width plus the right padding from the edge.
		editText1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = editText1.getCompoundDrawables()[2];
					// 点在右侧图标上时清空输入
					Rect rect = drawable.getBounds();
					float x = event.getX();
					int from = rect.width() + editText1.getPaddingRight();
					float f = x + from;
					int f2 = editText1.getWidth();
					if (f >= f2) {
						editText1.setText("");
					}
				}
				return false;
			}
		});
		mActionBar1.setTitle("注册");
		// Goes back to RegisterEmailActivity and finishes this screen, because onBackPressed does
		// nothing.
		mActionBar1.setLeftActionButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(RegisterGetVirlidateActivity.this, RegisterEmailActivity.class);
				startActivity(in);
				finish();
			}
		});
		mActionBar1.hideRightActionButton();
		/**
		 * 获取验证码按钮
		 */
		yan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedpreferUtil su = new SharedpreferUtil(
						RegisterGetVirlidateActivity.this);
				final String email = su.GetInfo("Email");
				phone =editText1.getText()
						.toString().trim();
				if (Global.isMobileNO(phone)) {
					// 获取验证码
					new Thread() {
						@Override
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("Email", email);
							params.put("Phone", phone);
							// 将获取验证码的方法放置在子线程中
							String result = HttpUtils.postUrl(
									Config.API_URL_HTTP
											+ "GetValidateCodeByEmailToPhoneCreate",
									params);
							try {
								JSONObject json1 = new JSONObject(result);
								JSONObject resultJson = json1
										.getJSONObject("result");
								int code = resultJson.getInt("State");
								// Only 0 and 1 are handled; any other State posts no message, so
								// the screen shows nothing.
								switch (code) {
								case 0:
									handler.sendEmptyMessage(REGISTER_FAIL);
									break;
								case 1:
									models = resultJson.getString("Models");
									handler.sendEmptyMessage(REGISTER_SUCCESS);
									break;
								}

							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(REGISTER_FAIL);
							}
						}
					}.start();
				} else {
					// Empty input gets its own prompt instead of the format error.
					if ("".equals(phone)) {
						UIUtils.toast("请输入的手机号！");
						return;
					}
					UIUtils.toast("输入的手机号码格式有误！");
					return;
				}
			}
		});
	}

	/**
	 * Empty, so the back key is ignored on this screen.
	 */
	public void onBackPressed() {
	};
}
