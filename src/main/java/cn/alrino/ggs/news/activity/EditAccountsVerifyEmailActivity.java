/*
 * Shows the account's current email, passed in as the "email" extra, and opens the page for
 * entering a new one. The email field stays null until onActivityResult gets a new address for
 * request code 1. The back button tests that field to choose between opening the account manager
 * and returning result code 5.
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

/**
 * @Title: EditAccountsVerifyEmailActivity.java
 * @Package cn.alrino.ggs.news.activity
 * @Description: 更换邮箱验证
 */
public class EditAccountsVerifyEmailActivity extends BaseActivity {
	/*邮箱*/
	public TextView emailTextView;
	/*下一步按钮*/
	public Button submitBtu;
	/*更改后的邮箱*/
	public String email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_verify_email);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("更换邮箱地址");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditAccountsVerifyEmailActivity.this, AccountsManagerActivity.class);
				// A null email means no new address has arrived. Back then starts the account
				// manager. Otherwise it returns result code 5 and finishes.
				if (email == null) {
					startActivity(intent);
				} else {
					setResult(5, intent);
					finish();
				}
			}
		});
		actionBar.hideRightActionButton();
		emailTextView = (TextView) findViewById(R.id.accounts_verify_email);
		Intent intent = getIntent();
		emailTextView.setText(intent.getStringExtra("email"));
		submitBtu = (Button) findViewById(R.id.accounts_verify_email_submit);
		submitBtu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EditAccountsVerifyEmailActivity.this, EditAccountsVerifyNewEmailActivity.class);
				// The forwarded value is the original "email" extra from this page's own intent,
				// not the text now shown, so a replaced address is not passed on.
				intent.putExtra("email", getIntent().getStringExtra("email"));
				startActivity(intent);
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled. resultCode is not checked, and the new address is read
		// from the "verify_new_email" extra.
		if (requestCode == 1) {
			Bundle bundle = data.getExtras();
			email = bundle.getString("verify_new_email");
			emailTextView.setText(email);
			UIUtils.toast("邮箱更换成功！");
		}
	}
	
}
