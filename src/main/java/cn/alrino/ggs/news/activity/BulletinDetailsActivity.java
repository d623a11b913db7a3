/*
 * Shows one bulletin by loading the launching intent's data URI into a WebView, under an action
 * bar whose back button finishes the activity.
 */
package cn.alrino.ggs.news.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.widget.ActionBar;

/**
 * 公告详情Activity
 *
 */
public class BulletinDetailsActivity extends BaseActivity{

	private WebView mWebView;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulletin_details);
		mActionBar = (ActionBar)findViewById(R.id.actionBar);
		onConfigureActionBar(mActionBar);
		mWebView = (WebView) findViewById(R.id.webView);
		// getDataString() reads the intent's data URI, not an extra, so the caller must set the
		// page address with setData.
		mWebView.loadUrl(getIntent().getDataString());
	}
	
	protected void onConfigureActionBar(ActionBar actionbar){
		actionbar.setTitle("公告内容");
		actionbar.setLeftActionButton(R.drawable.back, new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		actionbar.hideRightActionButton();
	}
}
