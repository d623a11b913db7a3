/*
 * Lets the user choose a registration route. One button opens RegisterGetVirlidateActivity and the
 * other opens RegisterPhoneActivity. It extends plain Activity, so none of BaseActivity's logout
 * or task handling applies here.
 */
package cn.alrino.ggs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.alrino.ggs.R;

/**
 * 注册方式选择
 */
public class Email1Activity extends Activity {

	Button yan;
	Button phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

		yan = (Button) findViewById(R.id.yanz);
		phone = (Button) findViewById(R.id.phone);

		yan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(Email1Activity.this,
						RegisterGetVirlidateActivity.class);
				startActivity(in);

			}
		});

		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(Email1Activity.this,
						RegisterPhoneActivity.class);
				startActivity(in);
			}
		});
	}

	/**
	 * An empty override makes the back key do nothing on this screen.
	 */
	@Override
	public void onBackPressed() {

	}
}
