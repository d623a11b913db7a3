/*
 * Shows three privacy rows, for name, phone and email, each of which is changed in
 * EditAccountsPrivacyChoseActivity. A click puts the row's type and current text into the intent
 * and starts the chooser for a result, using the type number as the request code. When a result
 * with extras comes back, onActivityResult picks the row by request code and shows the returned
 * label in it.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.widget.ActionBar;

/**
 * 个人空间隐私设置
 */
public class EditAccountsPrivacyActivity extends BaseActivity implements
		View.OnClickListener {

	/** 姓名权限 */
	public TextView privacyName;
	/** 手机权限 */
	public TextView privacyPhone;
	/** 邮箱权限 */
	public TextView privacyEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_privacy);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("隐私设置");
		actionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(
								EditAccountsPrivacyActivity.this,
								AccountsManagerActivity.class));
					}
				});

		actionBar.hideRightActionButton();

		privacyName = (TextView) findViewById(R.id.accounts_privacy_name);
		// This activity is the shared click listener for all three rows; onClick tells them apart
		// by view id.
		privacyName.setOnClickListener(this);

		privacyPhone = (TextView) findViewById(R.id.accounts_privacy_phone);
		privacyPhone.setOnClickListener(this);

		privacyEmail = (TextView) findViewById(R.id.accounts_privacy_email);
		privacyEmail.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(EditAccountsPrivacyActivity.this,
				EditAccountsPrivacyChoseActivity.class);
		// Ids other than the three rows fall through with no action.
		switch (v.getId()) {
		case R.id.accounts_privacy_name:
			// The type constant (1, 2 or 3) is sent both as an extra and as the request code; the
			// chooser reads the extra to set its result code, while onActivityResult below goes by
			// the request code.
			intent.putExtra(PRIVACY_TYPE, PRIVACY_NAME);
			intent.putExtra(PRIVACY_NAME_STRING, privacyName.getText()
					.toString());
			startActivityForResult(intent, PRIVACY_NAME);
			break;
		case R.id.accounts_privacy_phone:
			intent.putExtra(PRIVACY_TYPE, PRIVACY_PHONE);
			intent.putExtra(PRIVACY_NAME_STRING, privacyPhone.getText()
					.toString());
			startActivityForResult(intent, PRIVACY_PHONE);
			break;
		case R.id.accounts_privacy_email:
			intent.putExtra(PRIVACY_TYPE, PRIVACY_EMAIL);
			intent.putExtra(PRIVACY_NAME_STRING, privacyEmail.getText()
					.toString());
			startActivityForResult(intent, PRIVACY_EMAIL);
			break;
		}
	}

	/** 传值key */
	public static final String PRIVACY_TYPE = "privacy_type";
	/** 传值key */
	public static final String PRIVACY_NAME_STRING = "privacy_name";

	/** 姓名 */
	public static final int PRIVACY_NAME = 1;
	/** 手机 */
	public static final int PRIVACY_PHONE = 2;
	/** 邮箱 */
	public static final int PRIVACY_EMAIL = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The row is chosen from requestCode, not resultCode, and the returned text replaces the
		// row's text unchecked, so an empty label leaves the row blank.
		super.onActivityResult(requestCode, resultCode, data);
		// 未保存而返回时没有数据
		if (data == null || data.getExtras() == null) {
			// Returns early so that every row keeps its current text whenever no extras came back.
			return;
		}
		String string = data.getExtras().getString(PRIVACY_NAME_STRING);

		switch (requestCode) {
		case PRIVACY_NAME:
			// 姓名隐私权限
			privacyName.setText(string);
			break;
		case PRIVACY_PHONE:
			// 手机隐私权限
			privacyPhone.setText(string);
			break;
		case PRIVACY_EMAIL:
			// 邮箱隐私权限
			privacyEmail.setText(string);
			break;
		}
	}
}
