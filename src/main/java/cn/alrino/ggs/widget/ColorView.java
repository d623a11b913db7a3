/*
 * A plain frame whose only behaviour is filling its background with the colour given at
 * construction.
 */
package cn.alrino.ggs.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class ColorView extends FrameLayout {

	public ColorView(Context context, int color) {
		super(context);
		setBackgroundColor(color);
	}

}
