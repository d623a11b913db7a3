/*
 * Shows three message tabs in a TabHost, each backed by a view that already exists in the
 * activity_message layout (view1 to view3) and not by a separate activity.
 */
package cn.alrino.ggs.activity;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.widget.TabHost;

import cn.alrino.ggs.R;

public class MessageActivity extends ActivityGroup {

	private TabHost mTabHostMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		
		mTabHostMsg = (TabHost) findViewById(R.id.msgstabhost);
		mTabHostMsg.setup();
		// This overload gives the TabHost the group's LocalActivityManager, which it needs when
		// tab content is an activity.
		mTabHostMsg.setup(getLocalActivityManager());
		mTabHostMsg.addTab(mTabHostMsg.newTabSpec("t5").setIndicator("系统消息")
				.setContent(R.id.view1));
		mTabHostMsg.addTab(mTabHostMsg.newTabSpec("t6").setIndicator("评论")
				.setContent(R.id.view2));
		mTabHostMsg.addTab(mTabHostMsg.newTabSpec("t7").setIndicator("私信")
				.setContent(R.id.view3));
	}

	

}
