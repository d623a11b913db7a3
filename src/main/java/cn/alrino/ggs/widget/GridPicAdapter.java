/*
 * Adapter for an editable picture grid where images are added and removed with a per-cell cancel
 * button. The list always ends with the shared ADD placeholder, new pictures are inserted at the
 * last visible position, and getCount caps the cells at mMaxGridCount, so once the cap is reached
 * the placeholder drops out of view. Each PicItem holds either a downsized temporary copy of a
 * picked image or a drawable id; populate loads it into a cell through the image loader, and write
 * copies the downsized file to a stream.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.FileUtils;
import cn.alrino.ggs.util.UIUtils;

import com.loopj.android.image.SmartImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GridPicAdapter extends BaseAdapter {

	private final List<PicItem> mPicItems = new ArrayList<PicItem>();
	private final Context mContext;

	private int mMaxGridCount = 0;

	public GridPicAdapter(Context context, int maxGridCount) {
		mContext = context;
		mMaxGridCount = maxGridCount;
		mPicItems.add(PicItem.ADD);
	}

	public void add(PicItem item) {
		// While the list fits the cap, getCount() - 1 is the index of ADD, so the item goes just
		// before it. With a cap of 9 and 8 pictures, size is 9; adding a ninth makes size 10,
		// getCount stays 9 and ADD is no longer shown.
		mPicItems.add(getCount() - 1, item);
		notifyDataSetChanged();
	}

	public void remove(PicItem item) {
		mPicItems.remove(item);
		notifyDataSetChanged();

	}

	@Override
	public int getCount() {
		// Items past the cap, including ADD once the list grows beyond it, stay in the list but
		// are not shown.
		return Math.min(mMaxGridCount, mPicItems.size());
	}

	@Override
	public PicItem getItem(int position) {
		return mPicItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are recycled, so everything below, including cancel visibility and listener, must
		// be set on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_pic, null);
		}

		SmartImageView imageView = (SmartImageView) convertView
				.findViewById(R.id.pic);
		final PicItem item = getItem(position);
		item.populate(imageView);

		ImageView cancelButton = (ImageView) convertView
				.findViewById(R.id.cancelButton);
		if (item == PicItem.ADD) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
		// The listener captures the item bound at this moment; rebinding the cell replaces it.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				remove(item);
			}
		});

		return convertView;
	}

	public static class PicItem {
		/**
		 * A single shared instance, recognised in getView by identity to hide its cancel button.
		 */
		public static final PicItem ADD = new PicItem(R.drawable.ic_large_add_pic);
		private int mResId = 0;
		private File mBitmapTmpFile;

		private PicItem(int resId) {
			mResId = resId;
		}

		/**
		 * On any failure a toast is shown and mBitmapTmpFile stays null, so write returns false
		 * and populate shows nothing, since mResId is 0.
		 */
		public PicItem(File file) {
			try {
				mBitmapTmpFile = UIUtils.downsizeImage(800, 800, file);
			} catch (Exception e) {
				UIUtils.toast("读取图片出错");
			}
		}

		/**
		 * Returns false without touching the stream when there is no readable file; otherwise the
		 * stream is closed after the write whether or not it succeeds.
		 */
		public boolean write(OutputStream out) throws IOException {
			if (mBitmapTmpFile == null || mBitmapTmpFile.canRead() == false) {
				return false;
			}
			try {
				out.write(FileUtils.readFully(mBitmapTmpFile));
			} finally {
				out.close();
			}
			return true;
		}

		void populate(SmartImageView imageView) {
			// Clearing first stops a recycled cell from showing the previous item's picture while
			// the new load is pending.
			imageView.setImage(null);// 要先清空图片

			ImageLoader imageLoader = ImageLoader.getInstance();
			if (mBitmapTmpFile != null) {
				imageLoader.displayImage(Uri.fromFile(mBitmapTmpFile)
						.toString(), imageView);
			} else if (mResId != 0) {
				try {
					Context context = imageView.getContext();
					File addIconTmpFile = FileUtils.createGGSTempFile("png");
					InputStream addIconInputStream = context.getResources()
							.openRawResource(R.raw.add);

					FileUtils.write(addIconInputStream, addIconTmpFile);
					imageLoader.displayImage(Uri.fromFile(addIconTmpFile)
							.toString(), imageView);
				} catch (Exception e) {
					DebugUtils.e(e);
				}
			}
		}
	}
}
