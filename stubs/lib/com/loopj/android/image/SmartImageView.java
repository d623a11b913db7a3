// Stand-in for loopj android-smart-image-view's SmartImageView (no registry serves the library):
// an ImageView; the app loads its pictures with universal-image-loader and calls only setImage.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the image's bitmap; null clears the view. */
	public void setImage(SmartImage image) {
		setImageBitmap(image == null ? null : image.getBitmap(getContext()));
	}
}
