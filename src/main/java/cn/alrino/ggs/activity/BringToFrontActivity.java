/*
 * Finishes as soon as it is created, so it shows no screen, while BaseActivity's setup and
 * teardown still run.
 */
package cn.alrino.ggs.activity;

import android.os.Bundle;

public class BringToFrontActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
