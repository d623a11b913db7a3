package cn.alrino.ggs.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.alrino.ggs.R;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows one picture (an http or file URI) across the screen; a tap closes it.
 */
public class ImageDialog extends BaseDialog {
	private String mImageUri;

	public ImageDialog() {
		this(null);
	}

	public ImageDialog(String imageUri) {
		mImageUri = imageUri;
		setPrefferedWidth(FILL_PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_image, container);
		ImageView imageView = (ImageView) view.findViewById(R.id.image);
		ImageLoader.getInstance().displayImage(mImageUri, imageView);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
