/*
 * Shows a registration-complete screen with the phone number passed in the intent, and offers
 * sharing an invitation or going to login. onCreate reads the phone, userName, schoolName,
 * className and roleName extras. roleName then picks the teacher or parent wording of the share
 * text.
 */
package cn.alrino.ggs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.widget.ActionBar1;

/**
 * 注册成功页面
 */
public class RegisterSuccessActivity extends BaseActivity implements View.OnClickListener {

	TextView txt_regno;
	Button btn_share2o;
	Button btn_start;
	String phone;
	String userName;
	String schoolName;
	String className;
	String roleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regok);

		txt_regno = (TextView) findViewById(R.id.txt_regno);
		btn_share2o = (Button) findViewById(R.id.btn_share2o);
		btn_start = (Button) findViewById(R.id.btn_start);
		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.setTitle("注册");
		mActionBar1.hideRightActionButton();
		// Opens login and closes this screen, while btn_start opens login and keeps this screen on
		// the stack.
		mActionBar1.setLeftActionButton(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent(RegisterSuccessActivity.this, LoginActivity.class);
				RegisterSuccessActivity.this.startActivity(in);
				RegisterSuccessActivity.this.finish();
			}
		});
		btn_share2o.setOnClickListener(this);
		btn_start.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			phone = intent.getStringExtra("phone");
			userName = intent.getStringExtra("userName");
			schoolName = intent.getStringExtra("schoolName");
			className = intent.getStringExtra("className");
			roleName = intent.getStringExtra("roleName");

			txt_regno.setText(phone);
		}
	}

	/**
	 * Back is ignored, so the user leaves through a button.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share2o:

			// The text joins school, class and name with single spaces, then adds a space before
			// the role phrase, which also starts with a space. With "A", "B" and "C" it begins "A
			// B C  " with two spaces.
			if (roleName.equals("teacher")) {
				share(schoolName + " " + className + " " + userName + " " + " 老师， 邀您加入果果树", new String[] {});
			} else {
				share(schoolName + " " + className + " " + userName + " " + " 家长， 邀您加入果果树", new String[] {});
			}

			break;

		case R.id.btn_start:
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
