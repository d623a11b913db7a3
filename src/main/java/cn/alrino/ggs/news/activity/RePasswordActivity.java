/*
 * Shows the password-change web page inside a WebView. The URL is the cached options page plus the
 * cached access token, with JavaScript enabled. Links open in the same view behind a loading
 * indicator, and the back key steps through web history before leaving the screen.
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

public class RePasswordActivity extends BaseActivity {

	private WebView webView = null;

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage_activity);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		
		OptionsURL optionsURL = Cache.get(Cache.Key.OPTIONS_URL, OptionsURL.class);
		// The token is appended as the access_token query parameter.
		String url = optionsURL.getPassword() + "?access_token=" + Cache.get(Cache.Key.ACCESS_TOKEN);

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
			// Back goes to the previous page while web history remains; otherwise it falls through
			// to the default behaviour.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps navigation inside this WebView; the indicator shown here is
			// cleared in onPageFinished.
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

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("修改密码");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override public void onClick(View v) {
				RePasswordActivity.this.finish();
			}
		});
		actionBar.hideRightActionButton();
	}

}
