/*
 * Shows the delivery notice page, a bundled HTML asset, in a WebView with UTF-8 as the default
 * text encoding and JavaScript enabled. The back action starts MyGoodsActivity rather than
 * finishing this screen.
 */
package cn.alrino.ggs.integral.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.widget.ActionBar;

public class InFormActivity extends BaseActivity {
	public WebView view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inform);
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar);
		actionBar.setTitle("收货须知");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InFormActivity.this,MyGoodsActivity.class);
				startActivity(intent);
			}
		});
		actionBar.hideRightActionButton();
		
		view = (WebView) findViewById(R.id.inform);
		view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// UTF-8 is set as the default so the asset's text decodes correctly when the page does not
		// declare its own encoding.
		view.getSettings().setDefaultTextEncodingName("utf-8");
		view.getSettings().setJavaScriptEnabled(true);
		// Loads from the app's assets folder, so the page is shown without a network request.
		view.loadUrl("file:///android_asset/inform.html");
	}
}
