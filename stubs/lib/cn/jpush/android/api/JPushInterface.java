// Stand-in for JPush's JPushInterface (push service, not available here): no push ever arrives;
// the registration id is a stable id made once for this install.
package cn.jpush.android.api;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "cn.jpush.android.EXTRA_ALERT";

	private static final String PREFS = "jpush_standin";
	private static final String KEY_ID = "registrationID";

	public static void init(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}
}
