/*
 * Runs a one-on-one chat between the teacher in the app and a chat client for the parent, checking
 * each kind of message as the parent's client receives it: text with an emotion, a camera picture
 * and a held voice clip. The parent's client then answers with a text and a picture. The chat
 * rows, the saved picture file and the reloaded history are all checked. It ends by clearing the
 * history and deleting the friend, which must remove the friend rows for both users on the server
 * and send an unsubscribe to the parent.
 */
package cn.alrino.ggs.interact;

import cn.alrino.ggs.AppTest;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.interact.activity.OneOnOneChatActivity;
import cn.alrino.ggs.util.FileUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Random;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/** J2: one-on-one chat between the teacher (the app) and the parent (a second client). */
@RunWith(RobolectricTestRunner.class)
public class OneOnOneChatTest extends AppTest {

	private StubServer mServer;
	private ChatRun mParent;

	@Before
	public void setUp() throws Exception {
		mServer = AppRun.server();
		mParent = new ChatRun("2001");
	}

	@After
	public void tearDown() {
		mParent.close();
	}

	@Test
	public void textPictureAndVoiceGoBothWaysAndStayInHistory() throws Exception {
		MainActivity main = ChatRun.openChatTab(AppRun.loginTeacher());
		ExpandableListView friends = (ExpandableListView) ChatRun.tab(main, "interact-friends").findViewById(R.id.list);
		AppRun.waitFor("the friends", () -> friends.getExpandableListAdapter().getGroupCount() == 3);
		// The first group is expanded so that flat position 1 is its first child, the parent;
		// position 0 is the group header.
		friends.expandGroup(0);
		friends.performItemClick(null, 1, 0);
		Intent open = AppRun.nextStarted(main, OneOnOneChatActivity.class);
		// The started intent is kept so the same chat can be reopened later to check the history.
		OneOnOneChatActivity chat = AppRun.open(OneOnOneChatActivity.class, open);
		LinearLayout rows = (LinearLayout) chat.findViewById(R.id.list);

		// text with an emotion
		AppRun.type(chat, R.id.contentEdit, "你好");
		chat.findViewById(R.id.emotionButton).performClick();
		((GridView) AppRun.dialog(chat, "emotion-dialog")).performItemClick(null, 0, 0);
		chat.findViewById(R.id.enterButton).performClick();
		JSONObject text = mParent.awaitBody(1);
		// Passing the content as the message shows what arrived if the check fails.
		assertTrue(text.getString("content"), text.getString("content").contains("你好") && text.getString("content").contains("[微笑]"));
		assertEquals("2001", text.getString("toUserId"));

		// a picture from the camera, some hundred KB
		BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Random random = new Random(1);
		for (int i = 0; i < 300 * 300; i++) {
			noise.setRGB(i % 300, i / 300, random.nextInt());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(noise, "png", png);
		byte[] picture = png.toByteArray();
		chat.findViewById(R.id.cameraButton).performClick();
		// The first item of the source chooser must start the camera, as the action check below
		// confirms.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the picture to the path the app gave the camera as its output, then returns
		// RESULT_OK the way the camera would.
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), picture);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		ChatRun.confirm(chat);
		JSONObject image = mParent.awaitBody(2);
		// The picture arrives Base64-encoded in fileData and must decode to exactly the bytes
		// written.
		assertArrayEquals(picture, Base64.getMimeDecoder().decode(image.getString("fileData")));

		// a voice clip held for a second
		chat.findViewById(R.id.micButton).performClick();
		View record = AppRun.dialog(chat, "record-dialog").findViewById(R.id.recordButton);
		// Down and up are sent as separate touch events, so the press lasts as long as the wait
		// between them.
		record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The real wait of 1.1 seconds is what the assertion of a timeLen of at least 1 rests on.
		// The looper idle then runs work posted on the main thread during the hold.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		JSONObject voice = mParent.awaitBody(3);
		assertTrue(voice.getString("fileName").endsWith(".amr"));
		assertTrue(voice.getInt("timeLen") >= 1);

		// the parent answers with a text and a picture
		mParent.send("1001", false, ChatRun.body("2001", "李家长", 1, 1, "1001", "收到[微笑]"));
		JSONObject reply = ChatRun.body("2001", "李家长", 2, 1, "1001", "").put("fileName", "reply.jpg")
				.put("fileSize", picture.length).put("fileData", Base64.getMimeEncoder().encodeToString(picture));
		mParent.send("1001", false, reply);
		// Five rows: the three sent messages plus the two answers, so index 3 holds the text and
		// index 4 the picture.
		AppRun.waitFor("the answers", () -> rows.getChildCount() == 5);
		assertEquals("收到[微笑]", AppRun.text(rows.getChildAt(3), R.id.contentText));
		assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById(R.id.contentImage).getVisibility());
		// The incoming picture is written under the chat data directory by its fileName.
		assertArrayEquals(picture, Files.readAllBytes(new File(FileUtils.getChatDataDir(), "reply.jpg").toPath()));

		// history: the same five when the chat opens again
		chat.finish();
		// Reopening with the same intent must rebuild all five rows from the stored history.
		OneOnOneChatActivity again = AppRun.open(OneOnOneChatActivity.class, open);
		assertEquals(5, ((LinearLayout) again.findViewById(R.id.list)).getChildCount());

		ChatRun.menu(again, "删除聊天记录");
		ChatRun.confirm(again);
		assertEquals(0, ((LinearLayout) again.findViewById(R.id.list)).getChildCount());
		// A fresh open after the deletion also shows no rows, so the stored history was cleared,
		// not just the screen.
		assertEquals(0, ((LinearLayout) AppRun.open(OneOnOneChatActivity.class, open).findViewById(R.id.list)).getChildCount());

		ChatRun.menu(again, "删除好友");
		ChatRun.confirm(again);
		AppRun.waitFor("the friend deleted", again::isFinishing);
		assertEquals("删除成功", AppRun.lastToast());
		// The friend rows are gone under both users' ids.
		assertTrue(mServer.where("friends", "PersonalID", "1001").isEmpty());
		assertTrue(mServer.where("friends", "PersonalID", "2001").isEmpty());
		AppRun.waitFor("the unsubscription", () -> mParent.gotPresence(Presence.Type.unsubscribe));
		// gone from the friends, still online in the class
		AppRun.waitFor("the friends reloaded", () -> friends.getExpandableListAdapter().getChildrenCount(0) == 0
				&& AppRun.text(friends.getExpandableListAdapter().getGroupView(1, false, null, friends), R.id.text).equals("三年级一班 (1/1)"));
	}
}
