// Stand-in for ShareSDK's Platform (sharing service, not available here): a named share target
// and the parameters of one share.
package cn.sharesdk.framework;

public class Platform {
	private final String mName;

	public Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public static class ShareParams {
		private String mText;
		private String mTitle;

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public void setTitle(String title) {
			mTitle = title;
		}
	}
}
