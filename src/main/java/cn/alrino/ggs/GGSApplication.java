package cn.alrino.ggs;

import android.app.Application;

import cn.alrino.ggs.util.UIUtils;
import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application object. get() returns it from anywhere once onCreate has run.
 */
public class GGSApplication extends Application {
	private static GGSApplication sInstance;

	public static GGSApplication get() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// onCreate runs on the main thread, which UIUtils.init needs for its handler.
		UIUtils.init();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
	}
}
