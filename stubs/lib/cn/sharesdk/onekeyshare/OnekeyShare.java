// Stand-in for ShareSDK's OnekeyShare (sharing service, not available here): there is no share
// menu and no network. show() completes the share at once on the main thread, as if the user had
// picked Wechat: the customize callback gets the platform and its parameters, then the listener
// hears onComplete.
package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	private static final String PLATFORM = "Wechat";
	private static final int ACTION_SHARE = 9;

	private String mText;
	private String mImagePath;
	private String mTitleUrl;
	private String mSite;
	private String mSiteUrl;
	private String mUrl;
	private ShareContentCustomizeCallback mCustomizeCallback;
	private PlatformActionListener mCallback;

	public void disableSSOWhenAuthorize() {
	}

	public void setText(String text) {
		mText = text;
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setTitleUrl(String titleUrl) {
		mTitleUrl = titleUrl;
	}

	public void setSite(String site) {
		mSite = site;
	}

	public void setSiteUrl(String siteUrl) {
		mSiteUrl = siteUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		mCustomizeCallback = callback;
	}

	public void setCallback(PlatformActionListener callback) {
		mCallback = callback;
	}

	public void show(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Platform platform = new Platform(PLATFORM);
				Platform.ShareParams params = new Platform.ShareParams();
				params.setText(mText);
				if (mCustomizeCallback != null) {
					mCustomizeCallback.onShare(platform, params);
				}
				if (mCallback != null) {
					mCallback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		});
	}
}
