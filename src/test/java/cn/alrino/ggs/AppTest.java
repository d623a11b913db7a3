package cn.alrino.ggs;

import cn.alrino.ggs.interact.service.ChatConn;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;

/**
 * Every test of the app ends here: the chat connection is closed, the pictures still loading are
 * dropped and the background work it started is let finish, so nothing of it reaches the next test.
 */
public abstract class AppTest {

	@After
	public void settleAfterTest() {
		ChatConn.getInstance().disconnect();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().stop();
		}
		AppRun.settle();
	}
}
