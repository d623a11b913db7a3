/*
 * Lets the user change their real name. onCreate fills the field from the launching intent's
 * "accounts_name" extra. The save button trims the text, requires 1 to 10 characters, and sends it
 * with key "realname" to the UpdateUserInfo endpoint. When the JSON reply's "resault" field is
 * "1", the personal model taken from the cached LoginModel gets the new name. The name then goes
 * back to the caller in an "accounts_name" extra with result code 2, and the screen finishes. A
 * touch on the field's right-hand icon clears it.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import cn.alrino.ggs.Config;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.model.LoginModel;
import cn.alrino.ggs.model.PersonalModel;
import cn.alrino.ggs.util.HttpUtils;
import cn.alrino.ggs.util.IDataListener;
import cn.alrino.ggs.util.UIUtils;
import cn.alrino.ggs.widget.ActionBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑真实姓名
 */
@SuppressLint("ClickableViewAccessibility")
public class EditAccountsNameActivity extends BaseActivity {

	/** 姓名编辑框 */
	public EditText nameText;

	/**
	 * The save listener reads nameText only when clicked, so assigning the field further down in
	 * this method is enough for it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_edit_name);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("真实姓名");
		actionBar.setLeftActionButton(R.drawable.back,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Back starts AccountsManagerActivity rather than calling finish().
						startActivity(new Intent(EditAccountsNameActivity.this,
								AccountsManagerActivity.class));
					}
				});

		actionBar.setRightTextActionButton("保存", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String name = nameText.getText().toString().trim();
				// Accepts any trimmed name of 1 to 10 characters; e.g. "  abc  " trims to 3
				// characters and is sent, while an empty or spaces-only entry, or an 11-character
				// one, falls to the toast below.
				if (!"".equals(name) && name.length() <= 10) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("accesstoken", Cache.get(Cache.Key.ACCESS_TOKEN));
					params.put("key", "realname");
					params.put("value", name);
					// The request goes through HttpUtils with a Handler made here on the click
					// thread; onCompleted receives the raw reply text.
					HttpUtils.getState(new Handler(), Config.API_URL
							+ "OpenApiUser/UpdateUserInfo",
							params, new IDataListener() {

								@Override
								public void onCompleted(String result) {
									try {
										JSONObject json = new JSONObject(result);
										// The reply field is spelled "resault"; if it is missing,
										// getString throws and the catch below only logs, so the
										// user sees no message.
										String code = json.getString("resault");
										if (code.equals("1")) {
											// Sets the new name on the personal model taken from
											// the cached LoginModel, then writes its raw form back
											// onto that login model.
											LoginModel loginModel = (LoginModel) Cache
													.get(Cache.Key.LOGIN_MODEL,
															LoginModel.class);
											PersonalModel personalModel = loginModel
													.getPersonalModel();
											personalModel.setPersonalName(name);
											loginModel.setPersonalModel(personalModel.getRaw());
											Intent intent = new Intent(
													EditAccountsNameActivity.this,
													AccountsManagerActivity.class);
											intent.putExtra("accounts_name",
													name);
											// Result code 2 plus the "accounts_name" extra is what
											// the caller receives; the Intent's target class plays
											// no part in a result.
											setResult(2, intent);
											finish();
										} else {
											UIUtils.toast("修改失败！");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				} else {
					UIUtils.toast("请输入10位以下2位以上的字符作为真实姓名！");
				}

			}
		});

		nameText = (EditText) findViewById(R.id.accounts_edit_name);
		// 上一界面传来的姓名
		Bundle b = getIntent().getExtras();
		// getExtras() returns null when the launching intent has no extras, so callers must supply
		// the "accounts_name" extra or this line throws.
		String name = b.getString("accounts_name");
		nameText.setText(name);

		// 点击编辑框右侧的图标时清空内容
		nameText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is checked, so the field clears as soon as a finger lands on
				// the icon.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Index 2 of getCompoundDrawables() is the right-hand drawable; the layout
					// must set one, since a null here would throw on getBounds().
					Drawable drawable = nameText.getCompoundDrawables()[2];
					Rect bounds = drawable.getBounds();
					// A touch counts as on the icon when it lies within the icon width plus right
					// padding of the field's right edge; e.g. width 300, icon 24 and padding 10
					// clear for x of 266 or more.
					if (event.getX()
							+ bounds.width()
							+ nameText.getPaddingRight() >= nameText.getWidth()) {
						nameText.setText("");
					}
				}
				// Returning false lets the EditText handle the touch normally, so focus and cursor
				// placement still happen.
				return false;
			}
		});

	}

}
