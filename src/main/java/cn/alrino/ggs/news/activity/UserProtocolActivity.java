/*
 * Shows the user agreement page in a WebView with JavaScript enabled, under a "用户协议" action bar
 * whose back button goes to the phone registration screen. The attached WebViewClient only logs
 * load events. onKeyDown lets the back key walk the WebView's history before falling back to
 * normal handling.
 */
package cn.alrino.ggs.news.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.activity.RegisterPhoneActivity;
import cn.alrino.ggs.widget.ActionBar;

public class UserProtocolActivity extends BaseActivity{

	protected static final String TAG = "UserProtocolActivity";
	
	private WebView webView;
	/**
	 * Setting a WebViewClient keeps page navigation inside this WebView instead of handing links
	 * to an outside browser; the three overrides only log the URL under TAG.
	 */
	private WebViewClient client = new WebViewClient(){
		@Override
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "onLoadResource"+url.toString());
		};
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted"+url.toString());
		};
		
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished"+url.toString());
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_protocol);
		
		// 顶部栏
		ActionBar mActionBar = (ActionBar) findViewById(R.id.actionBar);
		mActionBar.setTitle("用户协议");
		mActionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 点击返回按钮返回到注册界面
				startActivity(new Intent(UserProtocolActivity.this, RegisterPhoneActivity.class));
			}
		});
		// This screen has no right-side action, so that button is hidden.
		mActionBar.hideRightActionButton();
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(client);
		// Lets page scripts open windows without a user gesture.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true); // 支持js
		
		// The agreement is fetched from the remote page once, when the activity is created.
		webView.loadUrl("http://app.example/mobileWeb/yonghuxieyi.html");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With back history, the key is consumed by returning true after goBack; otherwise default
		// handling runs, which normally closes the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
