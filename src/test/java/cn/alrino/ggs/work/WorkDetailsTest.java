/*
 * Covers the work details screen a teacher reaches from a row's details button: the sign count,
 * the max, average and min times, and the list of signing parents. It then covers a parent's row
 * behaviours: voice playback, enlarging a picture and expanding a long text. The voice test stores
 * a file on the stub server and attaches it to work 7. It installs a media info provider that
 * records each data source, so the bytes the player opened can be compared with the stored ones.
 */
package cn.alrino.ggs.work;

import cn.alrino.ggs.AppTest;
import static cn.alrino.ggs.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alrino.ggs.AppRun;
import cn.alrino.ggs.R;
import cn.alrino.ggs.activity.MainActivity;
import cn.alrino.ggs.work.activity.WorkDetailsActivity;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/** Jobs 7 and 8: a work's details (teacher), and the voice, pictures and long text of a row. */
@RunWith(RobolectricTestRunner.class)
public class WorkDetailsTest extends AppTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppRun.server();
	}

	@Test
	public void teacherSeesSignCountTimesAndTheParentsList() {
		MainActivity main = AppRun.loginTeacher();
		ListView list = AppRun.list(WorkRun.workTab(main));
		WorkRun.row(list, "数学作业：完成练习册第5页").findViewById(R.id.viewDetailsButton).performClick();
		WorkDetailsActivity details = AppRun.next(main, WorkDetailsActivity.class);
		assertEquals("2026年9月14日 作业详情", text(details, R.id.titleText));
		assertEquals("2", text(details, R.id.signCountNumberText));
		assertEquals("2 位家长提供本次作业完成时间", text(details, R.id.signCountText));
		// Two signs give these times: with a max of 40 and a min of 20, the average is (40 + 20) /
		// 2 = 30.
		assertEquals("40'", text(details, R.id.maxCostTimeText));
		assertEquals("30'", text(details, R.id.avgCostTimeText));
		assertEquals("20'", text(details, R.id.minCostTimeText));
		ListView signs = (ListView) details.findViewById(R.id.studentList);
		// The signs list fills after the header fields, so the test waits for its two children
		// before reading them.
		AppRun.waitFor("the signs", () -> signs.getChildCount() == 2);
		assertEquals("1. 李小明", text(signs.getChildAt(0), R.id.studentNameText));
		assertEquals("40 分钟", text(signs.getChildAt(0), R.id.finishTimeText));
		assertEquals("2. 张小红", text(signs.getChildAt(1), R.id.studentNameText));
	}

	@Test
	public void rowPlaysTheVoiceShowsThePictureLargeAndExpandsLongText() throws Exception {
		byte[] voice = "#!AMR\n the teacher reads".getBytes("UTF-8");
		JsonObject work = mServer.find("works", "WorkID", "7");
		work.addProperty("WorkVoices", mServer.saveFile("voice.wav", voice));
		String[] played = new String[1];
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The dataSource field holds the path the player was given, kept in played[0] for the
			// byte comparison below.
			played[0] = ReflectionHelpers.getField(source, "dataSource");
			// A 2000 ms duration with no preparation delay makes the clip end once the looper is
			// advanced two seconds below.
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		MainActivity main = AppRun.loginParent();
		ListView list = AppRun.list(WorkRun.workTab(main));

		ImageView play = (ImageView) WorkRun.row(list, "阅读《小猫钓鱼》").findViewById(R.id.playVoiceButton);
		play.performClick();
		AppRun.waitFor("the voice to play", () -> "开始播放".equals(ShadowToast.getTextOfLatestToast()));
		// The play button stays selected while the clip plays.
		assertTrue(play.isSelected());
		// The player got a local path whose file holds the same bytes as the copy stored on the
		// server.
		assertEquals(new String(voice, "UTF-8"), new String(Files.readAllBytes(Paths.get(played[0])), "UTF-8"));
		// Advancing the main looper by the clip's two seconds ends playback, which the end toast
		// reports.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("播放结束", ShadowToast.getTextOfLatestToast());

		GridView pics = (GridView) WorkRun.row(list, "完成练习册第5页").findViewById(R.id.picGridView);
		// This row has one picture; tapping its only cell must show the fragment tagged
		// image-dialog, or the lookup fails.
		assertEquals(1, pics.getAdapter().getCount());
		pics.getChildAt(0).findViewById(R.id.pic).performClick();
		AppRun.dialog(main, "image-dialog");

		View longText = WorkRun.row(list, "口算练习");
		TextView more = (TextView) longText.findViewById(R.id.showFullTextButton);
		assertEquals(View.VISIBLE, more.getVisibility());
		// Long text starts clamped to three lines; the button toggles it to unlimited lines and
		// changes its label to the collapse string, and a second tap restores three.
		assertEquals(3, ((TextView) longText.findViewById(R.id.workContent)).getMaxLines());
		more.performClick();
		assertEquals(Integer.MAX_VALUE, ((TextView) longText.findViewById(R.id.workContent)).getMaxLines());
		assertEquals(main.getString(R.string.collapse_full_text), more.getText().toString());
		more.performClick();
		assertEquals(3, ((TextView) longText.findViewById(R.id.workContent)).getMaxLines());
	}
}
