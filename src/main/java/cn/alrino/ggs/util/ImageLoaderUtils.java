package cn.alrino.ggs.util;

import android.widget.ImageView;

import cn.alrino.ggs.Options;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderUtils {

	public static void loaderImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView, Options.getListOptions());
	}
}
