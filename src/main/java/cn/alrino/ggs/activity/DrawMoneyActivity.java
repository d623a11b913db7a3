/*
 * Shows a withdrawal application form in a WebView loaded from a fixed address with the cached
 * access token as a query parameter. JavaScript and script-opened windows are enabled for the
 * page. The back key walks the WebView history before anything else.
 */
package cn.alrino.ggs.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.alrino.ggs.R;
import cn.alrino.ggs.data.Cache;
import cn.alrino.ggs.integral.activity.IntegralManagerActivity;
import cn.alrino.ggs.widget.ActionBar;

public class DrawMoneyActivity extends BaseActivity {
	protected static final String TAG = "DrawMoneyActivity";
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_draw_money);
		ActionBar bar=(ActionBar) findViewById(R.id.actionBar);
		bar.setTitle("提现申请");
		bar.setLeftActionButton(R.drawable.back,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens IntegralManagerActivity as a new screen rather than finishing this one.
				Intent in = new Intent(DrawMoneyActivity.this,IntegralManagerActivity.class);
				startActivity(in);
			}
		});
		bar.hideRightActionButton();
		webView=(WebView)findViewById(R.id.webView);
		webView.setWebViewClient(client);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		String accesstoken = Cache.get(Cache.Key.ACCESS_TOKEN);
		webView.getSettings().setJavaScriptEnabled(true);
		// The address is fixed here, unlike the attendance page, which builds it from Config.
		webView.loadUrl("http://api.app.example/GgsInfomation/OpenApiWithdrawCash/ToAddWithdrawCash?accesstoken="+accesstoken);
		
	}
	/**
	 * Logs only the path before '?', so the token in the query never reaches the log.
	 */
	private WebViewClient client = new WebViewClient() {
		public void onLoadResource(WebView view, String url) {
			Log.d(TAG, "onLoadResource" + url.split("\\?")[0]);
		}

		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished" + url.split("\\?")[0]);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			Log.d(TAG, "onPageStarted" + url.split("\\?")[0]);
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Consumes back while the WebView has history; otherwise BaseActivity's double-press rule
		// applies.
		if(keyCode==KeyEvent.KEYCODE_BACK&& webView.canGoBack()){
			webView.goBack();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	
	}
	
}
