/*
 * Shows the points mall page inside an embedded WebView. onCreate reads the cached options URL and
 * access token to build the page address, then loads it with JavaScript on. It installs a client
 * that keeps link navigation inside the view and shows a loading indicator from a link tap until
 * that page finishes. The back key walks the WebView history before falling back to closing the
 * activity.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.news.model.OptionsURL;
import cn.alrino.ggs.widget.ActionBar;

public class MallActivity extends BaseActivity {

	private WebView webView = null;

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.personal_homepage_activity);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);

		// Expects Cache to already hold the options URL; the access token is appended as the only
		// query parameter.
		OptionsURL optionsURL = Cache.get(Cache.Key.OPTIONS_URL, OptionsURL.class);
		 String url=optionsURL.getIntegral() + "?access_token=" + Cache.get(Cache.Key.ACCESS_TOKEN);

		onConfigureActionBar(mActionBar);
		FrameLayout webContent = (FrameLayout) findViewById(R.id.fragmentContainer);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new HelloWebViewClient());

		webContent.addView(webView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (webView != null) {
			// Back only leaves the activity once the WebView has no earlier page to return to.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();// 返回前一个页面
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("积分商城");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.hideRightActionButton();
	}

	private class HelloWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			setLoading(true, "正在加载...", null);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			setLoading(false, null, null);
		}
	}
}
