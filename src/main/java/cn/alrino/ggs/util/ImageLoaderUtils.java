package cn.alrino.ggs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cn.alrino.ggs.Options;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoaderUtils {

	public static void loaderImage(ImageView imageView, String url) {
		ImageLoader.getInstance().displayImage(url, imageView, Options.getListOptions());
	}

	/** Reads the picture at the URL, closing its stream however the read ends. */
	public static Bitmap decodeUrl(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the first of the URLs that gives a picture, off the main thread, and shows it in the
	 * view cut round by roundPx (UIUtils.circleBitmap). When none does, the view keeps its picture.
	 * A list row bound again in the meantime keeps the picture of its new call.
	 */
	public static void showRound(final ImageView view, final float roundPx, final String... urls) {
		view.setTag(urls);
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						final Bitmap bitmap = UIUtils.circleBitmap(view.getContext(), decodeUrl(url), roundPx);
						view.post(new Runnable() {
							@Override
							public void run() {
								if (view.getTag() == urls) {
									view.setImageBitmap(bitmap);
								}
							}
						});
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
