package cn.alrino.ggs;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Image display options shared by the lists and detail screens.
 */
public class Options {

	public static DisplayImageOptions getListOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_large_no_image)
				.showImageForEmptyUri(R.drawable.ic_large_no_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
