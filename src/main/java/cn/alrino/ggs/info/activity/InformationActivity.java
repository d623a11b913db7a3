/*
 * Shows an information page in one of two ways, chosen by whether the launch extras contain
 * "ShowTextURL". With a URL, onCreate shows a loading indicator and starts ThreadDemo, which
 * downloads the page through getHtml and readStream into the shared htmlsb field and posts message
 * 1 on success or 0 on failure. The handler then runs on the main thread: it hides the indicator,
 * trims the markup and loads it into the WebView. Without a URL, the extras are passed to an
 * InfoPaperFragment instead. The back key steps through WebView history before the default
 * handling runs.
 */
package cn.alrino.ggs.info.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.info.fragment.InfoPaperFragment;
import cn.alrino.ggs.widget.ActionBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InformationActivity extends BaseActivity {

	private WebView webView = null;
	private String title = null;
	private String url = null;
	/**
	 * Written by the download thread before it sends message 1 and read by the handler; it stays
	 * null when the fetch fails.
	 */
	StringBuffer htmlsb;
	boolean isFlag = false;

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_homepage_activity);

		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		Bundle extras = getIntent().getExtras();

		// getExtras returns null when the intent carries no extras, so this needs the launching
		// intent to have some.
		if (extras.containsKey("ShowTextURL")) {

			title = extras.getString("RSSTypeName");

			onConfigureActionBar(mActionBar);
			FrameLayout webContent = (FrameLayout) findViewById(R.id.fragmentContainer);
			webView = new WebView(this);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			url = extras.getString("ShowTextURL");
			setLoading(true, "正在加载...", null);
			// Fetch the page off the main thread; the handler trims and shows it
			ThreadDemo mThreadDemo=new ThreadDemo();
			mThreadDemo.start();
			// The WebView is attached while the download is still running, and the content arrives
			// later through the handler.
			webContent.addView(webView);
		}else {
			// All extras are forwarded unchanged as the fragment's arguments.
			InfoPaperFragment mFragment = new InfoPaperFragment();
			mFragment.setArguments(extras);
			mFragmentManager.beginTransaction()
					.add(R.id.fragmentContainer, mFragment).commit();
		}
	}
	// 监听到返回按钮点击事件

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The WebView exists only in URL mode, so in fragment mode back always goes to the default
		// handling.
		if (webView != null) {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);

	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle(title);
		actionBar.setLeftActionButton(R.drawable.back, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.hideRightActionButton();
	}

	/**
	 * Returns the body for status 200 and null otherwise. A null result makes new StringBuffer
	 * throw in ThreadDemo, which then sends message 0.
	 */
	public String getHtml(String urlpath) throws Exception {

		URL url = new URL(urlpath);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// 6 * 1000 = 6000 ms limit for connecting; no read timeout is set.
		conn.setConnectTimeout(6 * 1000);

		conn.setRequestMethod("GET");

		try {
			if (conn.getResponseCode() == 200) {

				InputStream inputStream = conn.getInputStream();

				byte[] data = readStream(inputStream);

				// Bytes are decoded with the platform default charset.
				return (new String(data));

			}

			return null;
		} finally {
			// The connection is released on every path, including exceptions.
			conn.disconnect();
		}

	}

	// 对取得的字符流进行处理
	public byte[] readStream(InputStream inputStream) throws Exception {

		// Copies the stream in 1024-byte chunks until read returns -1, then closes the input
		// stream.
		byte[] buffer = new byte[1024];

		int len = 0;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		while ((len = inputStream.read(buffer)) != -1) {

			bos.write(buffer, 0, len);

		}

		inputStream.close();

		bos.close();

		return bos.toByteArray();

	}

	/**
	 * Keeps link navigation inside the same WebView and hides the loading indicator once a page
	 * finishes.
	 */
	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			setLoading(false, null, null);
			super.onPageFinished(view, url);
		}
	}

	/**
	 * Rewrites and loads the page only on its first call, guarded by isFlag; later calls just
	 * clear history and return the input unchanged.
	 */
	final class InJavaScriptLocalObj {
		public String showSource(String html) {
			StringBuffer htmlsb = new StringBuffer(html);
			if (!isFlag) {
				int start = htmlsb.indexOf("<header");
				int end = htmlsb.indexOf("</header>");
				htmlsb.replace(start, end, "");
				int startImage = htmlsb.indexOf("<img");
				htmlsb.replace(startImage, startImage + 4, "<img width=280");
				webView.loadData(htmlsb.toString(),
						"text/html; charset=UTF-8", null);
				isFlag = true;
			} 
			webView.clearHistory();
			return htmlsb.toString();
		}
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// The indicator is hidden for both success and failure before the message is checked.
			setLoading(false, null, null);
			if (msg.what != 1 || htmlsb == null) {
				return;
			}
			int start = htmlsb.indexOf("<header");
			int end = htmlsb.indexOf("</header>");
			// Removes text from "<header" up to but not including "</header>", so
			// "<header>x</header><p>" becomes "</header><p>".
			if (start >= 0 && end > start) {
				htmlsb.replace(start, end, "");
			}
			int startImage = htmlsb.indexOf("<img");
			// Only the first tag is changed: "<img src=a>" becomes "<img width=280 src=a>".
			if (startImage >= 0) {
				htmlsb.replace(startImage, startImage + 4, "<img width=280");
			}

			// loadData would cut the page at its first '#' and misread '%'
			webView.loadDataWithBaseURL(null, htmlsb.toString(), "text/html", "UTF-8", null);
			

		}
	};

	/**
	 * Runs the network request off the main thread and reports the outcome to the handler as
	 * message 1 or 0.
	 */
	class ThreadDemo extends Thread {
		public void run() {
			try {
				
				htmlsb = new StringBuffer(getHtml(url));
				handler.sendEmptyMessage(1);
				

			} catch (Exception e) {
				
				e.printStackTrace();
				handler.sendEmptyMessage(0);
			}
		}
	}

}
