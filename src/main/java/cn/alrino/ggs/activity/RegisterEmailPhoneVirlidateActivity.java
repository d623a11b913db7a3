/*
 * Checks the code the user types against the expected code, which arrives in the "Models" extra,
 * then opens the teacher or parents detail screen according to the stored "role". Opening the
 * screen and pressing resend both post REGISTER_SUCCESS to the handler, which starts the readsc
 * countdown only while isNeeds is true. The countdown thread changes the resend button only
 * through READSECOND and REGET messages. A resend posts the stored Email and Phone and replaces
 * models with the server's new code.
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
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写手机收到的验证码，验证通过后按角色跳转到详细信息填写界面。
 */
public class RegisterEmailPhoneVirlidateActivity extends BaseActivity {

	Button next, button1;
	EditText editText2;
	private boolean isRuning = false;
	/**
	 * Set by ValidateFromNet before it posts its message; the VALIDATE_FAIL case reads its msg and
	 * Message keys.
	 */
	Map resultMsg;

	/**
	 * 定时器的返回值
	 */
	public static final int READSECOND = 0;

	/**
	 * 重新获取验证码
	 */
	public static final int REGET = 1;

	/**
	 * 注册成功
	 */
	public static final int REGISTER_SUCCESS = 2;

	/**
	 * 注册失败
	 */
	public static final int REGISTER_FAIL = 3;

	/**
	 * 验证成功
	 */
	public static final int VALIDATE_SUCCESS = 4;

	/**
	 * 验证失败
	 */
	public static final int VALIDATE_FAIL = 5;

	/**
	 * 定时器的时间
	 */
	int time = 0;

	private int code = 0;

	/**
	 * True while no countdown is running; readsc clears it while counting and sets it back at the
	 * end, and REGISTER_SUCCESS starts a countdown only while it is true.
	 */
	boolean isNeeds = true;

	/**
	 * The expected code: first taken from the intent extra, later overwritten by the resend
	 * thread, and compared with the trimmed input on "next".
	 */
	String models = "";

	/**
	 * Created during construction on the main thread, so worker threads touch the views only by
	 * sending it messages.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_FAIL:
				UIUtils.toast("验证码发送失败！");
				break;
			case REGET:
				button1.setEnabled(true);
				button1.setText("重新获取验证码");
				break;
			case READSECOND:
				// This local shadows the time field and reads the count from the message bundle,
				// falling back to 60 if the key is absent.
				int time = msg.getData().getInt("time", 60);
				button1.setText("(" + time + ")秒未收到，再提交一次");
				button1.setEnabled(false);
				break;
			case VALIDATE_SUCCESS:
				SharedpreferUtil su = new SharedpreferUtil(
						RegisterEmailPhoneVirlidateActivity.this);
				if (su.GetInfo("role").equals("teacher")) {
					Intent intent = new Intent(
							RegisterEmailPhoneVirlidateActivity.this,
							RegisterTeacherDetailInfoActivity.class);
					intent.putExtra("isEmail", true);
					startActivity(intent);
				} else {
					Intent intent = new Intent(
							RegisterEmailPhoneVirlidateActivity.this,
							RegisterParentsDetailInfoActivity.class);
					intent.putExtra("isEmail", true);
					startActivity(intent);
				}
				finish();
				break;
			case VALIDATE_FAIL:
				String errormsg;
				// JSONObject.getString yields the text "null" for a JSON null, so each server
				// field is skipped in that case and the next source is tried.
				if (!resultMsg.get("msg").equals("null")) {
					errormsg = resultMsg.get("msg").toString();
					UIUtils.toast(errormsg);
				} else if (!resultMsg.get("Message").equals("null")) {
					errormsg = resultMsg.get("Message").toString();
					UIUtils.toast(errormsg);
				} else {
					errormsg = "异常错误失败";
					UIUtils.toast(errormsg);
				}
				break;
			case REGISTER_SUCCESS: {
				if (isNeeds) {
					readsc();
				}
			}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_next);
		next = (Button) findViewById(R.id.next1);
		mActionBar1=(ActionBar1)findViewById(R.id.actionBar1);
		editText2 = (EditText) findViewById(R.id.editText2);
		editText2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Clears the field when the touch falls within the right drawable's width plus
				// right padding from the right edge: with width 400, drawable 40 and padding 10,
				// any x of 350 or more clears it. Returning false lets the EditText still handle
				// the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = editText2.getCompoundDrawables()[2];
					// 点在右侧图标上时清空输入
					Rect rect = drawable.getBounds();
					float x = event.getX();
					int from = rect.width() + editText2.getPaddingRight();
					float f = x + from;
					int f2 = editText2.getWidth();
					if (f >= f2) {
						editText2.setText("");
					}
				}
				return false;
			}
		});
		button1 = (Button) findViewById(R.id.button1);
		mActionBar1.setTitle("注册");
		Intent intent = getIntent();
		models = intent.getStringExtra("Models");
		mActionBar1.hideRightActionButton();
		// Returns to the phone-entry screen and finishes this one, since the back key is disabled
		// below.
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(RegisterEmailPhoneVirlidateActivity.this, RegisterGetVirlidateActivity.class);
				startActivity(in);
				finish();
			}
		});
		/**
		 * 下一步的点击事件
		 */
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取当前填写的验证码
				String vcode = editText2.getText().toString().trim();
				// A match picks the detail screen by role and passes the code on; finish removes
				// this screen from the back stack.
				if (models.equals(vcode)) {
					SharedpreferUtil su = new SharedpreferUtil(
							RegisterEmailPhoneVirlidateActivity.this);
					if (su.GetInfo("role").equals("teacher")) {
						Intent intent = new Intent(
								RegisterEmailPhoneVirlidateActivity.this,
								RegisterTeacherDetailInfoActivity.class);
						intent.putExtra("isEmail", true);
						intent.putExtra("Models", models);
						startActivity(intent);
					} else {
						Intent intent = new Intent(
								RegisterEmailPhoneVirlidateActivity.this,
								RegisterParentsDetailInfoActivity.class);
						intent.putExtra("isEmail", true);
						intent.putExtra("Models", models);
						startActivity(intent);
					}
					finish();
				} else {
					UIUtils.toast("请正确输入验证码！");
				}
			}
		});
		/**
		 * 获取验证码按钮
		 */
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 获取验证码
				new Thread() {
					@Override
					public void run() {

						SharedpreferUtil su = new SharedpreferUtil(
								RegisterEmailPhoneVirlidateActivity.this);
						String email = su.GetInfo("Email");
						String phone = su.GetInfo("Phone");
						Map<String, String> params = new HashMap<String, String>();
						params.put("Email", email);
						params.put("Phone", phone);
						// 将获取验证码的方法放置在子线程中
						String result = HttpUtils
								.postUrl(
										Config.API_URL_HTTP
												+ "GetValidateCodeByEmailToPhoneCreate",
										params);
						try {
							JSONObject resultJson = new JSONObject(result)
									.getJSONObject("result");

							models = resultJson.getString("Models");
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				// Posted right after the thread starts, so the countdown begins without waiting
				// for the server reply.
				Message btmsg = new Message();
				btmsg.what = REGISTER_SUCCESS;
				handler.sendMessage(btmsg);
			}
		});
		// Starts the countdown as soon as the screen opens.
		Message btmsg = new Message();
		btmsg.what = REGISTER_SUCCESS;
		handler.sendMessage(btmsg);
	}

	/**
	 * Counts down on its own thread: for time 60 down to 1 it posts READSECOND and sleeps one
	 * second, so the button shows 60 through 1 over about a minute. At 0 it posts REGET; after the
	 * loop it resets isNeeds and posts REGET once more.
	 */
	public void readsc() {
		new Thread() {
			public void run() {
				time = 60;
				// 标志定时器正在运行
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
							e.printStackTrace();
						}
					} else {
						// 允许注册这项操作
						handler.sendEmptyMessage(RegisterEmailPhoneVirlidateActivity.REGET);
					}
					time--;
				}
				// 标志定时器停止运行
				isNeeds = true;
				handler.sendEmptyMessage(RegisterEmailPhoneVirlidateActivity.REGET);
			};
		}.start();
	}

	/**
	 * 访问接口进行验证码的验证
	 * 
	 * @param phone
	 * @param validatecode
	 */
	public void ValidateFromNet(String phone, String validatecode) {
		// Posts the user name and code to GetValidateCodeByCreated and stores the parsed reply in
		// resultMsg before messaging the handler. A state of "0" means failure; any other state
		// means success.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserName", phone);
		params.put("ValidateCode", validatecode);
		String result = HttpUtils.postUrl(Config.API_URL_HTTP
				+ "GetValidateCodeByCreated", params);
		System.out.println(result);
		resultMsg = getVirlidateResult(result);
		Message msg = new Message();
		if (resultMsg.get("state").equals("0")) {
			msg.what = VALIDATE_FAIL;
		} else {
			msg.what = VALIDATE_SUCCESS;
		}
		handler.sendMessage(msg);
	}

	/**
	 * 接口返回值转成map
	 * 
	 * @param result
	 * @return 包含 state、msg、Message 的结果
	 */
	public Map<String, String> getVirlidateResult(String result) {
		// Every getString call runs before any put, so if the reply lacks result, State,
		// CustomMessage or Message, the map comes back empty rather than null.
		Map<String, String> mapresult = null;
		try {
			mapresult = new HashMap<String, String>();
			JSONObject json1 = new JSONObject(result);
			JSONObject json2 = json1.getJSONObject("result");
			String state = json2.getString("State");
			String msg = json2.getString("CustomMessage");
			String Message = json2.getString("Message");
			mapresult.put("state", state);
			mapresult.put("msg", msg);
			mapresult.put("Message", Message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mapresult;
	}

	/**
	 * Left empty, so the back key does nothing and leaving this screen goes through the action
	 * bar's left button.
	 */
	public void onBackPressed() {
	};
}
