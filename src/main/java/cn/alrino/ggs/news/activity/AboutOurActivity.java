/*
 * Shows the about-us page in a WebView built in code and added to the layout's fragment container.
 * The page URL comes from the cached options, with the cached access token appended. Links clicked
 * in the page load inside the same WebView behind a loading indicator, which clears when the page
 * finishes. The back key walks the WebView history before it leaves the activity.
 */
package cn.alrino.ggs.news.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.news.model.OptionsURL;
import cn.alrino.ggs.widget.ActionBar;

/**
 * 关于我们
 */
public class AboutOurActivity extends BaseActivity {

	private WebView webView = null;

	@Override
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage_activity);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		OptionsURL optionsURL = Cache.get(Cache.Key.OPTIONS_URL,
				OptionsURL.class);
		// The token is joined with "?", so this assumes the cached about-us URL carries no query
		// string yet.
		String url = optionsURL.getAboutUS() + "?access_token="
				+ Cache.get(Cache.Key.ACCESS_TOKEN);
		onConfigureActionBar(mActionBar);
		FrameLayout webContent = (FrameLayout) findViewById(R.id.fragmentContainer);
		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new HelloWebViewClient());
		webContent.addView(webView);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// webView is null only until onCreate builds it; in that case the key goes straight to the
		// base class.
		if (webView != null) {
			if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onConfigureActionBar(ActionBar bar) {
		bar.setTitle("关于我们");
		bar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bar.hideRightActionButton();
	}
	
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView, and
			// the loading message stays up until onPageFinished.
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
