package cn.alrino.ggs.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.alrino.ggs.news.activity.BulletinDetailsActivity;
import cn.alrino.ggs.news.model.Notice;

/**
 * Shows the titles of the notices one at a time, turning to the next every few seconds. A tap opens
 * the notice shown in BulletinDetailsActivity, which loads the Intent's data URL.
 */
public class BulletinView extends TextView {
	private static final long INTERVAL = 5000;
	private Notice[] mNotices = new Notice[0];
	private int mCurrent;

	public BulletinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mNotices.length > 0) {
					Intent intent = new Intent(getContext(), BulletinDetailsActivity.class);
					intent.setData(Uri.parse(mNotices[mCurrent].getNoticeURL()));
					getContext().startActivity(intent);
				}
			}
		});
	}

	public void setBulletins(Notice[] notices) {
		mNotices = notices;
		mCurrent = 0;
		removeCallbacks(mNextTask);
		setText(notices.length > 0 ? notices[0].getNoticeTitle() : "");
		if (notices.length > 1) {
			postDelayed(mNextTask, INTERVAL);
		}
	}

	private final Runnable mNextTask = new Runnable() {
		@Override
		public void run() {
			mCurrent = (mCurrent + 1) % mNotices.length;
			setText(mNotices[mCurrent].getNoticeTitle());
			postDelayed(this, INTERVAL);
		}
	};
}
