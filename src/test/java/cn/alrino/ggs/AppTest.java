package cn.alrino.ggs;

import cn.alrino.ggs.interact.service.ChatConn;

import org.junit.After;

/**
 * Every test of the app ends here: the chat connection is closed and the background work it
 * started is let finish, so nothing of it reaches the next test.
 */
public abstract class AppTest {

	@After
	public void settleAfterTest() {
		ChatConn.getInstance().disconnect();
		AppRun.settle();
	}
}
