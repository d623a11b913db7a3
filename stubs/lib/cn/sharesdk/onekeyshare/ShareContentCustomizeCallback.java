// Stand-in for ShareSDK OnekeyShare's ShareContentCustomizeCallback (sharing service, not
// available here): lets the app adjust a share for the chosen platform.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
