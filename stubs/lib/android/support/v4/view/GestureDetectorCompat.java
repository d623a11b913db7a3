// Stand-in for support-v4's GestureDetectorCompat, which support-v4 r7 lacks: hands on to
// android.view.GestureDetector. Only the members the app calls.
package android.support.v4.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureDetectorCompat {
	private final GestureDetector mDetector;

	public GestureDetectorCompat(Context context, GestureDetector.OnGestureListener listener) {
		mDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
