/*
 * Handles JPush broadcasts: when the user opens a notification, it starts MainActivity in a new
 * task with a "type" extra chosen from the alert text; every other action is only logged.
 */
package cn.alrino.ggs.interact.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.util.DebugUtils;
import cn.jpush.android.api.JPushInterface;

public class JPushGGSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugUtils.e("JPushGGSReceiver.onReceive intent: " + intent);
		boolean userClicked = JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction());
		try {
			if (userClicked) {
				/**
				 * 根据通知内容（作业、考试、其他）决定打开首页时的类型
				 */
				String title = intent.getExtras().getString(
						JPushInterface.EXTRA_ALERT);
				// NEW_TASK is required because a receiver's context is not an activity.
				Intent i = new Intent(context, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The keywords are checked in order, so an alert containing both the homework and
				// the exam word gives "1"; a missing alert or missing extras throws and is logged,
				// and no activity starts.
				if (title.indexOf("作业") > -1) {
					i.putExtra("type", "1");
				} else if (title.indexOf("考试") > -1) {
					i.putExtra("type", "2");
				} else {
					i.putExtra("type", "3");
				}

				context.startActivity(i);
			}

		} catch (Exception e) {
			DebugUtils.e(e);
		}
	}

	@SuppressWarnings("unused")
	private boolean isGGSApplicationRunning() {
		return MainActivity.sRunning;
	}

}
