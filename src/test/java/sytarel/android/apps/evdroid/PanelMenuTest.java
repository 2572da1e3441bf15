package sytarel.android.apps.evdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The camera menu, tap and keys of the live grid, with Front Door in panel 0 and the PTZ camera Parking Lot in panel 2. */
@RunWith(RobolectricTestRunner.class)
public class PanelMenuTest {
	String url;
	LiveView live;

	@Before
	public void start() throws Exception {
		url = StandIn.url();
		String cam = "{\"name\":\"%s\",\"url\":\"" + url + "/pull.web?s=0&p=0&i=%d&d=0\",\"ptz\":%d},";
		String none = "{\"name\":\"\",\"url\":\"\",\"ptz\":0},";
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("livecams", "[" + String.format(cam, "Front Door", 1, 0) + none
						+ String.format(cam, "Parking Lot", 2, 1) + "]")
				.commit();
		live = Robolectric.buildActivity(LiveView.class).setup().get();
		StandIn.idle(500);
	}

	@Test
	public void clearStopsThePanelAndSavesItEmpty() throws Exception {
		StandIn.pick(live, 0, "Clear");
		Object task = live.updTasks[0];
		StandIn.idle(500);
		assertSame(task, live.updTasks[0]);
		View panel = live.gridview.getChildAt(0);
		assertEquals(R.drawable.exacqlogo, shadowOf(((ImageView) panel.findViewById(0)).getDrawable()).getCreatedFromResId());
		assertEquals("", ((TextView) panel.findViewById(R.id.cam_text)).getText().toString());
		String saved = PreferenceManager.getDefaultSharedPreferences(live).getString("livecams", "");
		assertFalse(saved.contains("Front Door"));
		assertTrue(saved.contains("Parking Lot"));
	}

	@Test
	public void layoutsResizeTheGridAndAreKept() throws Exception {
		StandIn.pick(live, 0, "Layouts", "2x4");
		assertEquals(8, live.gridview.getCount());
		assertEquals(2, live.gridview.getNumColumns());
		StandIn.idle(200);
		// The 3x3 panels' refresh ended with them: once cleared, slot 0 fetches no more.
		StandIn.pick(live, 0, "Clear");
		Object task = live.updTasks[0];
		StandIn.idle(300);
		assertSame(task, live.updTasks[0]);
		LiveView next = Robolectric.buildActivity(LiveView.class).setup().get();
		assertEquals(8, next.gridview.getCount());
		StandIn.pick(next, 0, "Layouts", "1x1");
		assertEquals(1, next.gridview.getCount());
	}

	@Test
	public void searchAndPtzAreOfferedOnlyInOneByOne() throws Exception {
		assertFalse(StandIn.menu(live, 2).contains("PTZ"));
		assertFalse(StandIn.menu(live, 2).contains("Search"));
		assertTrue(StandIn.menu(live, 2).contains("Clear"));
		assertFalse(StandIn.menu(live, 1).contains("Clear"));
		// A tap below the 4:3 frame, in the panel's margin, enlarges too.
		tap(live.gridview.getChildAt(0), 0.95f);
		StandIn.idle(100);
		assertEquals(1, live.gridview.getCount());
		assertFalse(StandIn.menu(live, 0).contains("PTZ"));
		assertTrue(StandIn.menu(live, 0).contains("Search"));
	}

	@Test
	public void tappingAPanelShowsItAloneInOneByOne() throws Exception {
		tap(live.gridview.getChildAt(2), 0.5f);
		StandIn.idle(500);
		assertEquals(1, live.gridview.getCount());
		assertEquals(1, live.gridview.getNumColumns());
		assertEquals("Parking Lot", live.txtViews[0].getText().toString());
		// 320 pixels wide in 1x1: a 320x240 frame.
		assertEquals(320, live.imgViews[0].getDrawable().getIntrinsicWidth());
		assertTrue(StandIn.menu(live, 0).contains("PTZ"));
	}

	/** A finger's tap across the middle of a view, down by a share of its height, given to the activity's window as the screen gives it. */
	private void tap(View view, float down) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() * down;
		long now = SystemClock.uptimeMillis();
		View window = live.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 50));
		window.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String position() throws Exception {
		try (InputStream in = new URL(url + "/ptz.web?s=0&p=0&i=2&d=0&dir=n").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void touch(int id, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		live.gridview.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void ptzButtonsAndDragsMoveTheCamera() throws Exception {
		live.gridview.performItemClick(live.gridview.getChildAt(2), 2, 2);
		StandIn.idle(200);
		ShadowLog.clear();
		StandIn.pick(live, 0, "PTZ");
		assertEquals(View.VISIBLE, live.gridview.findViewById(R.id.ptz_zoom_in).getVisibility());
		assertEquals("1:Home", ShadowLog.getLogsForTag("preset").get(0).msg);
		String start = position();
		touch(R.id.ptz_e, MotionEvent.ACTION_DOWN, 5, 5);
		touch(R.id.ptz_e, MotionEvent.ACTION_UP, 5, 5);
		touch(R.id.ptz_zoom_in, MotionEvent.ACTION_DOWN, 5, 5);
		touch(R.id.ptz_zoom_in, MotionEvent.ACTION_UP, 5, 5);
		assertEquals("pan 1 tilt 0 zoom 1", position().replace(start, "pan 0 tilt 0 zoom 0"));
		// Dragging off the button above and left of it sends "nw"; lifting sends the stop.
		touch(R.id.ptz_dynamic_move, MotionEvent.ACTION_DOWN, 5, 5);
		touch(R.id.ptz_dynamic_move, MotionEvent.ACTION_MOVE, -20, -15);
		touch(R.id.ptz_dynamic_move, MotionEvent.ACTION_MOVE, 30, 5);
		touch(R.id.ptz_dynamic_move, MotionEvent.ACTION_UP, 30, 5);
		assertEquals("pan 1 tilt 1 zoom 1", position().replace(start, "pan 0 tilt 0 zoom 0"));
		StandIn.pick(live, 0, "PTZ");
		assertEquals(View.INVISIBLE, live.gridview.findViewById(R.id.ptz_zoom_in).getVisibility());
	}

	@Test
	public void quickReviewPlaysTheRecordedFramesWithTheirTime() throws Exception {
		live.gridview.performItemClick(live.gridview.getChildAt(2), 2, 2);
		StandIn.idle(200);
		StandIn.pick(live, 0, "Search");
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnOKSearch).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("search_id="));
		TextView time = (TextView) live.gridview.findViewById(R.id.cam_timestamp);
		List<String> times = StandIn.texts(time);
		StandIn.idle(4000);
		assertEquals(View.VISIBLE, time.getVisibility());
		// Five minutes in steps of 30 seconds: eleven frames, played to the end of the span.
		assertEquals(11, times.size());
		for (int i = 1; i < times.size(); i++) {
			assertEquals(30000, Instant.parse(times.get(i)).toEpochMilli() - Instant.parse(times.get(i - 1)).toEpochMilli());
		}
	}

	@Test
	public void backStopsEveryRefreshAndLeaves() throws Exception {
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(live.isFinishing());
		assertTrue(live.updTasks[0].isCancelled());
		assertTrue(live.updTasks[2].isCancelled());
		Object task = live.updTasks[0];
		StandIn.idle(300);
		assertSame(task, live.updTasks[0]);
	}
}
