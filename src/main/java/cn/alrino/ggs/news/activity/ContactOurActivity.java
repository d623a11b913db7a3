/*
 * Shows the "contact us" page in a WebView built in code and added to the fragmentContainer
 * layout. The page address is the ContactUS URL from the cached OptionsURL, with the cached access
 * token added as a query parameter. The back key steps through the WebView's history before
 * leaving the screen. The client shows a loading indicator when a link is followed inside the page
 * and hides it when a page finishes.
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

/**
 * 联系我们
 */
public class ContactOurActivity extends BaseActivity {
	private WebView webView = null;

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage_activity);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		OptionsURL optionsURL = Cache.get(Cache.Key.OPTIONS_URL,OptionsURL.class);
		// For example, ".../contact" becomes ".../contact?access_token=abc".
		String url = optionsURL.getContactUS() + "?access_token="
				+ Cache.get(Cache.Key.ACCESS_TOKEN);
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
		// A null check covers key presses before the WebView exists; in that case the default key
		// handling runs.
		if (webView != null) {
			if ((keyCode == KeyEvent.KEYCODE_BACK)
					&& webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}

		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("联系我们");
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
			ContactOurActivity.this.setLoading(true, "正在加载...", null);
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Every finished page clears the indicator, whether it was set by a link or not.
			ContactOurActivity.this.setLoading(false,null,null);
		}
	
	}
}
