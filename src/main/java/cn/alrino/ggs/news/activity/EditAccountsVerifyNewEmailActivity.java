/*
 * Collects a new email address and a verification code, asks the server to send a code to that
 * address, then submits the change. Both buttons first reject an empty or badly formed address
 * using Global.isEmail. The boolean "state" extra picks the outcome: when false, success updates
 * the cached user model JSON and opens the account manager. When true, success returns result code
 * 5 with "verify_new_email" and finishes. The shared email field always holds the last address
 * that was validated.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title: EditAccountsVerifyNewEmailActivity.java
 * @Package cn.alrino.ggs.news.activity
 * @Description: 填写新邮箱界面
 */
@SuppressLint("ClickableViewAccessibility")
public class EditAccountsVerifyNewEmailActivity extends BaseActivity {
	/*新邮箱文本框*/
	public EditText newEmailTextView;
	/*下一步按钮*/
	public Button submitBtu;
	/*验证码输入框*/
	public EditText verfiyEditText;
	/*获取验证码按钮*/
	public Button verifyBtu;
	/*更改后的邮箱*/
	public String email;
	/*获取验证码返回值，保存成功时的验证码*/
	public String models;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_verify_new_email);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("验证邮箱地址");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				// When "state" is true, back opens the account manager. Otherwise it reopens the
				// current-email page and passes the original email extra on.
				if (intent.getBooleanExtra("state", false)) {
					startActivity(new Intent(EditAccountsVerifyNewEmailActivity.this, AccountsManagerActivity.class));
				} else {
					Intent intent2 = new Intent(EditAccountsVerifyNewEmailActivity.this, EditAccountsVerifyEmailActivity.class);
					intent2.putExtra("email", getIntent().getStringExtra("email"));
					startActivity(intent2);
				}
			}
		});
		actionBar.hideRightActionButton();
		newEmailTextView = (EditText) findViewById(R.id.accounts_verify_new_email);
		newEmailTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Index 2 of getCompoundDrawables is the right-hand drawable, which acts as
					// the clear button.
					Drawable drawable = newEmailTextView.getCompoundDrawables()[2];
					Rect rect = drawable.getBounds();
					int width = rect.width();

					// 判断是否点击在按钮以内
					if (event.getX() + width + newEmailTextView.getPaddingRight() >= newEmailTextView.getWidth()) {
						newEmailTextView.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch normally, for focus and
				// cursor placement.
				return false;
			}
		});
		verfiyEditText = (EditText) findViewById(R.id.verify_code);
		verifyBtu = (Button) findViewById(R.id.verify_code_btu);
		verifyBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button is disabled at once to block repeat taps, and each validation failure
				// below enables it again.
				v.setClickable(false);
				email = newEmailTextView.getText().toString().trim();
				if ("".equals(email)) {
					UIUtils.toast("请输入邮箱地址！");
					v.setClickable(true);
				} else {
					if (!Global.isEmail(email)) {
						UIUtils.toast("您输入邮箱地址格式有误！");
						v.setClickable(true);
					} else {
						Map<String, String> param = new HashMap<String, String>();
						param.put("Accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
						param.put("Email", email);
						HttpUtils.getState(new Handler(), Config.API_URL+"OpenApiUserAccount/GetValidateCodeByEmailCreate", param, new IDataListener() {
							
							@Override
							public void onCompleted(String data) {
								// The 60-second countdown starts on any reply, success or failure.
								// Each tick keeps the button disabled and shows the whole seconds
								// left: 45000 ms shows "45s". onFinish restores the label and
								// enables the button.
								new CountDownTimer(60000, 1000) {
									
									@Override
									public void onTick(long millisUntilFinished) {
										verifyBtu.setClickable(false);
										verifyBtu.setText(millisUntilFinished/1000+"s");
									}
									
									@Override
									public void onFinish() {
										verifyBtu.setText("获取验证码");
										verifyBtu.setClickable(true);
									}
								}.start();
								try {
									JSONObject json = new JSONObject(data);
									if (json.getBoolean("success")) {
										// The "Models" value from a successful reply is stored in
										// the models field.
										models = json.getString("Models");
										UIUtils.toast("验证码已发送至邮箱"+email+"！");
									} else {
										UIUtils.toast("验证码发送失败！");
									}
								} catch (JSONException e) {
									// A reply that is not JSON is only logged: no toast appears,
									// and the countdown still runs.
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		});
		submitBtu = (Button) findViewById(R.id.accounts_verify_new_email_sunbmit);
		submitBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				email = newEmailTextView.getText().toString().trim();
				if ("".equals(email)) {
					UIUtils.toast("请输入邮箱地址！");
				} else {
					if (!Global.isEmail(email)) {
						UIUtils.toast("您输入邮箱地址格式有误！");
					} else {
						Map<String, String> param = new HashMap<String, String>();
						param.put("Accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
						param.put("Email", email);
						// The code is sent trimmed. Empty input is not checked here and is left to
						// the server.
						param.put("ValidateCode", verfiyEditText.getText().toString().trim());
						HttpUtils.getState(new Handler(), Config.API_URL+"OpenApiUserAccount/UpdateUserInfoEmailAndBinding", param, new IDataListener() {
							
							@Override
							public void onCompleted(String data) {
								try {
									JSONObject json = new JSONObject(data);
									// Both success branches need "success" true and differ only in
									// the "state" extra.
									if (json.getBoolean("success") && !getIntent().getBooleanExtra("state", false)) {
										Intent intent = new Intent(EditAccountsVerifyNewEmailActivity.this, AccountsManagerActivity.class);
										// The cached user model is a JSON string. The new email
										// and verified status are written back so later reads of
										// the cache show the change.
										JSONObject obj = new JSONObject(Cache.get(Cache.Key.USER_MODEL));
										obj.put("email", email);
										obj.put("emailStatusCustomName", "已验证");
										Cache.put(Cache.Key.USER_MODEL, obj.toString());
										startActivity(intent);
										UIUtils.toast("修改成功！");
									} else if (json.getBoolean("success") && getIntent().getBooleanExtra("state", false)){
										Intent intent = new Intent(EditAccountsVerifyNewEmailActivity.this, AccountsManagerActivity.class);
										intent.putExtra("verify_new_email", email);
										setResult(5, intent);
										finish();
									} else {
										// On failure the server's "msg" is shown. If that key is
										// missing, the JSONException is caught and only logged.
										UIUtils.toast(json.getString("msg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			}
		});
	}
	
}
