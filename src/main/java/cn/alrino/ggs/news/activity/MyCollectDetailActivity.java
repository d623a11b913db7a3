/*
 * Shows one collected item from the intent extras in one of two modes. When CollectUrl is present,
 * the whole content view is replaced by a WebView that loads that page with JavaScript on; the
 * back key then steps back through page history before leaving. Otherwise the inflated layout is
 * filled with name, time, parsed text and avatar, and one ImageView per URL in CollectPic is added
 * to a vertical container. HelloWebViewClient keeps followed links inside the WebView and switches
 * BaseActivity's loading indicator on and off.
 */
package cn.alrino.ggs.news.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.BaseActivity;
import cn.alrino.ggs.dialog.EmotionHandler;
import cn.alrino.ggs.util.ImageLoaderUtils;
import cn.alrino.ggs.widget.ActionBar;

public class MyCollectDetailActivity extends BaseActivity {
	private ImageView person_pic;
	private TextView person_name;
	private TextView person_time;
	private TextView collect_content;
	private LinearLayout img_linearlayout;
	/**
	 * Set only in page mode; onKeyDown uses null to tell the two modes apart.
	 */
	private WebView webView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_collect_detail);
		mActionBar = (ActionBar) findViewById(R.id.actionBar);
		onConfigureActionBar(mActionBar);

		person_pic=(ImageView) findViewById(R.id.person_pic);
		person_name=(TextView) findViewById(R.id.person_name);
		person_time=(TextView) findViewById(R.id.person_time);
		collect_content=(TextView) findViewById(R.id.collect_content);
		img_linearlayout=(LinearLayout) findViewById(R.id.img_linearlayout);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// In post mode CollectPic must be present, since its length is read below.
		String url=bundle.getString("CollectPic");
		String CollectUrl=bundle.getString("CollectUrl");

		if(CollectUrl!=null){
			webView = new WebView(this);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(CollectUrl);
			webView.setWebViewClient(new HelloWebViewClient());
			// This replaces the whole inflated layout, so the action bar and the views found above
			// are no longer on screen in page mode.
			setContentView(webView);
		}else{
			person_name.setText(bundle.getString("personName"));
			person_time.setText(bundle.getString("personTime"));
			collect_content.setText(EmotionHandler.parse(collect_content, bundle.getString("collectContent")));
			ImageLoaderUtils.loaderImage(person_pic,bundle.getString("ShowPic"));

			if(url.length()!=0){
				getResources().getDrawable(R.drawable.collect_img);
			}
			if(url.length()!=0){
				// Several pictures are each centre-cropped and stacked with 5 px above and below,
				// since setMargins takes pixels.
				if(url.contains(",")){
					String[] pictureL = url.split(",");
					for(int i=0;i<pictureL.length;i++){
						ImageView img_in_Layout=new ImageView(MyCollectDetailActivity.this);
						img_in_Layout.setScaleType(ImageView.ScaleType.CENTER_CROP);

						LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						vlp.setMargins(0, 5, 0, 5);
						img_in_Layout.setLayoutParams(vlp);

						img_linearlayout.addView(img_in_Layout);
						ImageLoaderUtils.loaderImage(img_in_Layout,pictureL[i]);
					}
				}else {

					// A single picture is fitted whole and capped at screen width minus 200 px; on
					// a 1080 px wide screen that is 880 px.
					ImageView img_in_Layout=new ImageView(MyCollectDetailActivity.this);
					img_in_Layout.setScaleType(ImageView.ScaleType.FIT_CENTER);

					LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					vlp.setMargins(0, 5, 0, 5);
					img_in_Layout.setLayoutParams(vlp);
					img_in_Layout.setMaxWidth(getSceenWidth(MyCollectDetailActivity.this)-200);

					img_linearlayout.addView(img_in_Layout);
					ImageLoaderUtils.loaderImage(img_in_Layout,url);
				}
			}
		}
	}

	protected void onConfigureActionBar(ActionBar actionBar) {
		actionBar.setTitle("详情");
		actionBar.setLeftActionButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.hideRightActionButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves to the previous page while the WebView has history, and only then falls
		// through to the default handling that closes the screen.
		if(webView!=null){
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
			// Loading the URL here and returning true keeps links inside this WebView; the first
			// page, loaded directly in onCreate, does not pass through this method, so the
			// indicator shows only for followed links.
			setLoading(true, "正在加载...", null);
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Hides the indicator after each page, whether it was started by a link or by the
			// first load.
			setLoading(false,null,null);
		}

	}

	/**
	 * widthPixels is in pixels for the current orientation.
	 */
	public static int getSceenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
