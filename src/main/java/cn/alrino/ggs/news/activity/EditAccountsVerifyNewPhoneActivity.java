/*
 * Lets the user enter a new phone number, request an SMS code for it, and submit the number with
 * that code to rebind the account. Tapping the code button checks the number and calls the
 * code-creation endpoint. On reply, a 60-second countdown locks that button, and the code returned
 * in "Models" is kept in models. Submitting checks the number, and checks the typed code against
 * models, before calling the update endpoint, so a code must be requested on this screen first.
 * The "state" extra decides how both the back button and a successful update leave the screen.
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

@SuppressLint("ClickableViewAccessibility")
public class EditAccountsVerifyNewPhoneActivity extends BaseActivity implements View.OnClickListener{
	public EditText phoneEditText;
	public EditText verifyCodeEditText;
	public Button verifyBtu;
	public Button submitBtu;
	/**
	 * Code returned by the code-request endpoint; it stays null until a request reports success,
	 * so submit rejects every code before then.
	 */
	public String models;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_verify_new_phone);
		
		ActionBar bar=(ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("验证手机号码");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With "state" true, back goes to account management; otherwise it reopens the
				// previous phone screen and hands it the old number as "phone".
				if(getIntent().getBooleanExtra("state", false)){
					startActivity(new Intent(EditAccountsVerifyNewPhoneActivity.this,AccountsManagerActivity.class));
				}else{
					Intent intent=new Intent(EditAccountsVerifyNewPhoneActivity.this,EditAccountsVerifyPhoneActivity.class);
					intent.putExtra("phone", getIntent().getStringExtra("phone"));
					startActivity(intent);
				}
			}
		});
		bar.hideRightActionButton();
			
		phoneEditText=(EditText) findViewById(R.id.verify_new_phone);
		phoneEditText.setOnTouchListener(new View.OnTouchListener() {
			// 输入框图片触事件
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					Drawable drawable = phoneEditText
							.getCompoundDrawables()[2];
					// 如果不是按在图片上，不再处理
					Rect rect = drawable.getBounds();

					// The press counts as on the right icon when x plus the icon width and right
					// padding reaches the view width; e.g. width 600, padding 20, icon 40: any x
					// of 540 or more clears the text.
					if (event.getX() + rect.width() + phoneEditText.getPaddingRight() >= phoneEditText
							.getWidth()) {
						phoneEditText.setText("");
					}
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// behave as usual.
				return false;
			}
		});
		
		verifyCodeEditText=(EditText) findViewById(R.id.verify_code);
		verifyBtu=(Button) findViewById(R.id.verify_code_btu);
		verifyBtu.setOnClickListener(this);
		submitBtu=(Button) findViewById(R.id.verify_new_phone_submit);
		submitBtu.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(final View v) {
		// Both fields are read and trimmed on every click, so input of only spaces counts as
		// empty.
		final String phone= phoneEditText.getText().toString().trim();
		final String code=verifyCodeEditText.getText().toString().trim();
		switch(v.getId()){
		case R.id.verify_code_btu:
			if ("".equals(phone)) {
				UIUtils.toast("请输入手机号码！");
			}else if (!Global.isMobileNO(phone)) {
				UIUtils.toast("您输入手机号码格式有误！");
			}
			else {
				// Locking the tapped button blocks repeat requests while the call is in flight;
				// the countdown then keeps it locked until it finishes.
				v.setClickable(false);
				Map<String, String> params = new HashMap<String, String>();
				params.put("Accesstoken",
						Cache.get(Cache.Key.ACCESS_TOKEN));
				params.put("Phone", phone);
				HttpUtils.getState(new Handler(),
						Config.API_URL
								+ "OpenApiUserAccount/GetValidateCodeByPhoneCreate",
						params, new IDataListener() {

							@Override
							public void onCompleted(final String result) {
								// The countdown starts before the reply is parsed, so it runs even
								// when sending fails or the reply is not valid JSON; 60000 ms in
								// 1000 ms ticks shows 59s, 58s and so on, then restores the label.
								new CountDownTimer(60000, 1000) {

								    @Override
								    public void onTick(long millisUntilFinished) {
								    	verifyBtu.setClickable(false);
								    	verifyBtu.setText(millisUntilFinished / 1000+"s");
								    }

								    @Override
								    public void onFinish() {
								    	verifyBtu.setText("获取验证码");
								    	verifyBtu.setClickable(true);
								    }
								}.start();
								// 初始化验证码
								JSONObject obj;
								try {
									obj = new JSONObject(result);
									// Only a true "success" stores the code; a failed send leaves
									// models unchanged.
									if (obj.getBoolean("success")) {
										models = obj.getString("Models");
										UIUtils.toast("验证码已发送至手机"
												+ phone + "！");
									} else {
										UIUtils.toast("验证码发送失败！");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}
			break;
		case R.id.verify_new_phone_submit:
			if("".equals(phone)){
				UIUtils.toast("请输入手机号码！");
			}else if (!Global.isMobileNO(phone)) {
				UIUtils.toast("您输入手机号码格式有误！");
			}else if("".equals(code)){
				UIUtils.toast("请输入验证码！");
			}else if(!code.equals(models)){
				UIUtils.toast("您输入的验证码有误！");
			}else {
				Map<String,String> params = new HashMap<String, String>();
				params.put("Accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
				params.put("Phone", phone);
				params.put("ValidateCode", code);
				HttpUtils.getState(new Handler(), Config.API_URL+"OpenApiUserAccount/UpdateUserInfoPhoneNumberAndBinding", params, new IDataListener() {
					@Override
					public void onCompleted(String result) {
						try {
							JSONObject obj=new JSONObject(result);
							// Without "state", success updates the cached user model and starts
							// account management. With "state", the number goes back as
							// "verify_new_phone" under result code 4 and the screen finishes. Any
							// other reply shows the server's "msg".
							if(obj.getBoolean("success")&&!getIntent().getBooleanExtra("state", false)){							
								Intent intent=new Intent(EditAccountsVerifyNewPhoneActivity.this,AccountsManagerActivity.class);
								// Rewriting the cached user JSON means later reads of it see the
								// new number and the verified status text.
								JSONObject cacheObj=new JSONObject(Cache.get(Cache.Key.USER_MODEL));
								cacheObj.put("phoneNumber", phone);
								cacheObj.put("phoneStatusCustomName", "已验证");
								Cache.put(Cache.Key.USER_MODEL, cacheObj.toString());
								startActivity(intent);
								UIUtils.toast("修改成功！");
							}else if(obj.getBoolean("success")&&getIntent().getBooleanExtra("state", false)){
								Intent intent=new Intent(EditAccountsVerifyNewPhoneActivity.this,AccountsManagerActivity.class);
								intent.putExtra("verify_new_phone", phone);
								setResult(4, intent);
								finish();
							}else{
								UIUtils.toast(obj.getString("msg"));
							}
						} catch (JSONException e) {
							// A reply that is not valid JSON is only logged; the user sees no
							// message.
							e.printStackTrace();
						}
						
					}
				});
			}
			break;
		default:
			break;
		}
		
	}
}
