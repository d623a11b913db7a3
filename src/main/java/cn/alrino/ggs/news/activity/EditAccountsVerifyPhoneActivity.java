/*
 * Shows the current number passed in as "phone" and lets the user go on to verify a new one.
 * Submit opens the new-number screen with that number. A result under request code 1 replaces the
 * shown number with the returned "verify_new_phone" and stores it in phone. That value switches
 * the back button from starting account management to returning result code 4 and finishing.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

public class EditAccountsVerifyPhoneActivity extends BaseActivity {
	public TextView phoneTextView;
	public Button submitBtu;
	/**
	 * Set only in onActivityResult, so it stays null until a new number has come back to this
	 * screen.
	 */
	public String phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_verify_phone);
		
		ActionBar bar = (ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("更换手机号码");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(EditAccountsVerifyPhoneActivity.this,AccountsManagerActivity.class);
				if(phone==null){
					startActivity(intent);
				}else{
					setResult(4, intent);
					finish();
				}
			}
		});
		bar.hideRightActionButton();
		
		phoneTextView=(TextView) findViewById(R.id.accounts_verify_phone);
		phoneTextView.setText(getIntent().getStringExtra("phone"));
		submitBtu=(Button) findViewById(R.id.accounts_verify_phone_submit);
		submitBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					Intent intent=new Intent(EditAccountsVerifyPhoneActivity.this,EditAccountsVerifyNewPhoneActivity.class);
					intent.putExtra("phone", getIntent().getStringExtra("phone"));
					startActivity(intent);
				}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode==1)){
			phone=data.getExtras().getString("verify_new_phone");			
			phoneTextView.setText(phone);
			UIUtils.toast("手机号码更换成功！");
		}
	}

}
