/*
 * Runs the email step of registration: it takes an email from e2 and a password from e1 and checks
 * them locally. It then asks the server through GetSelectUserCode whether the email is taken, and
 * if not, stores both values with SharedpreferUtil and opens RegisterGetVirlidateActivity. The
 * phone button and the action-bar left button both go to RegisterPhoneActivity and finish this
 * screen, and back is disabled.
 */
package cn.alrino.ggs.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.util.Global;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.SharedpreferUtil;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterEmailActivity extends BaseActivity {
	Button wan,phone;
	EditText e1,e2;
	public static final int REGISTER_SUCCESS = 2;
	public static final int REGISTER_FAIL = 3;
	String email,pw;
	int code = 0;
	int time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emial);
		wan = (Button) findViewById(R.id.wan);
		phone=(Button) findViewById(R.id.phone);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		e1 = (EditText) findViewById(R.id.editText1);
		e2 = (EditText) findViewById(R.id.editText2);
		// A tap on the right-hand drawable clears the field
		e2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Index 2 of getCompoundDrawables is the right-hand drawable. The field clears
				// when the touch x plus the drawable width plus the right padding reaches the view
				// width. Example: width 600, padding 20 and drawable 40 clear for x of 540 or
				// more. Returning false lets the EditText still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = e2.getCompoundDrawables()[2];
					Rect rect = drawable.getBounds();
					if (event.getX() + rect.width() + e2.getPaddingRight() >= e2
							.getWidth()) {
						e2.setText("");
					}
				}
				return false;
			}
		});
		e1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Drawable drawable = e1.getCompoundDrawables()[2];
					Rect rect = drawable.getBounds();
					if (event.getX() + rect.width() + e1.getPaddingRight() >= e1
							.getWidth()) {
						e1.setText("");
					}
				}
				return false;
			}
		});

		mActionBar1.setLeftActionButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterEmailActivity.this,
						RegisterPhoneActivity.class);
				startActivity(in);
				
				finish();
			}
		});
		mActionBar1.hideRightActionButton();
		
		phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterEmailActivity.this,
						RegisterPhoneActivity.class);
				startActivity(in);
				
				finish();
			}
		});
		
		wan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				email = e2.getText().toString().trim();
				pw = e1.getText().toString().trim();
				
				// An address that fails Global.isEmail gets the email message, and any other
				// failure of the combined test gets the password message. Example: a valid address
				// with a 4-character password shows the password toast.
				if(email.equals("")||pw.length()<6||!Global.isEmail(email)){
					if(!Global.isEmail(email)){
						UIUtils.toast("邮箱地址有误，请查证后再输！");
					}else{
						UIUtils.toast("密码至少要6位！");
					}
				}else{
					Map<String, String> params = new HashMap<String, String>();
					params.put("userName", email);
					// Only userName goes to the server. A MessageCode of 20 inside "result" is
					// treated as an address already registered, and any other code continues.
					HttpUtils.getState(new Handler(),Config.API_URL_HTTP+ "GetSelectUserCode", params,
							new IDataListener() {
								@Override
								public void onCompleted(String result) {
									// Malformed JSON or missing keys throw into the catch, which
									// shows the network-error toast.
									try {
										JSONObject jsonObj = new JSONObject(result);
										
										int number = jsonObj.getJSONObject("result").getInt("MessageCode");
										if(number == 20){
											UIUtils.toast("该邮箱已注册！");
										}else{
											// The trimmed email and password are stored under
											// "Email" and "PassWord" before the next screen opens.
											// Unlike the phone button, this path leaves this
											// activity open.
											SharedpreferUtil su = new SharedpreferUtil(RegisterEmailActivity.this);
											su.PutInfo("Email", email);
											su.PutInfo("PassWord", pw);
											Intent intent = new Intent(
													RegisterEmailActivity.this,
													RegisterGetVirlidateActivity.class);
											startActivity(intent);
										}
									} catch (Exception e) {
										e.printStackTrace();
										UIUtils.toast("网络异常，请稍后重试！");
									}
									
								}
							});
					
				}
				
					
			}
			
		});
		
	}

	@Override
	public void onBackPressed() {

	}
}
