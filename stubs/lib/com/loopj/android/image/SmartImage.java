// Stand-in for loopj android-smart-image-view's SmartImage (no registry serves the library):
// an image that SmartImageView can show. Only what SmartImageView needs.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage {
	Bitmap getBitmap(Context context);
}
