/*
 * Sends the entered email address to the code-request endpoint on a background thread. It reads
 * the response's result.State and reports the outcome through a Handler on the main thread. On
 * success it saves the address to shared preferences and opens the verification screen.
 */
package cn.alrino.ggs.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
 * 邮箱验证
 */
public class EmailActivity extends BaseActivity {

	Button yan;
	Button phone;
	Button wan;
	EditText editText;
	public static final int REGISTER_SUCCESS = 2;
	public static final int REGISTER_FAIL = 3;
	/**
	 * Written by the background thread and then read only by that same thread's switch.
	 */
	int code = 0;
	int time = 0;

	String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		yan = (Button) findViewById(R.id.yanz);
		phone = (Button) findViewById(R.id.phone);
		editText = (EditText) findViewById(R.id.editText2);

		mActionBar1 = (ActionBar1) findViewById(R.id.actionBar1);
		mActionBar1.setTitle("注册");
		mActionBar1.hideRightActionButton();

		yan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				email = editText.getText().toString().trim();
				// Only an empty entry is rejected; no format check is done before the request.
				if (email.equals("")) {
					UIUtils.toast("邮箱地址有误，请查证后再输！");
				} else {
					new Thread() {
						@Override
						public void run() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("Email", email);
							String result = HttpUtils
									.postUrl(
											Config.API_URL_HTTP + "GetValidateCodeByEmailCreate",
											params);
							// Example: a response whose result holds State 1 sends success, while
							// invalid JSON forces 0 and sends failure. Any other State, such as 2,
							// sends no message, so the user sees nothing.
							try {
								JSONObject json1 = new JSONObject(result);
								JSONObject json2 = json1.getJSONObject("result");
								code = json2.getInt("State");

							} catch (JSONException e) {
								code = 0;
							}

							switch (code) {
							case 0:
								handler.sendEmptyMessage(REGISTER_FAIL);
								break;
							case 1:
								handler.sendEmptyMessage(REGISTER_SUCCESS);
								break;
							}
						}
					}.start();

				}
			}
		});

		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(EmailActivity.this,
						RegisterGetVirlidateActivity.class);
				startActivity(in);
			}
		});
	}

	/**
	 * Created on the main thread during field setup, so handleMessage runs on the UI thread and
	 * can show toasts and start activities.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_SUCCESS:
				UIUtils.toast("邮箱验证成功！");
				SharedpreferUtil su = new SharedpreferUtil(EmailActivity.this);
				// Reads the field again at handling time, so the saved text is whatever the box
				// holds then, not necessarily the address that was sent.
				su.PutInfo("Email", editText.getText().toString().trim());
				Intent intent = new Intent(EmailActivity.this,
						RegisterGetVirlidateActivity.class);
				startActivity(intent);
				break;
			case REGISTER_FAIL:

				UIUtils.toast("邮箱验证失败");

				break;
			}
		}
	};

	/**
	 * An empty override makes the back key do nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}
