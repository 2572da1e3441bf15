package sytarel.android.apps.evdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import java.util.TimeZone;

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
	public void tooOldPanelsStillClearAndSearch() throws Exception {
		// In the Too Old mode no panel refreshes, and its cameras still clear and search.
		live = Robolectric.buildActivity(LiveView.class, new Intent().putExtra("gopedo", true)).setup().get();
		StandIn.pick(live, 2, "Clear");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(live).getString("livecams", "").contains("Parking Lot"));
		StandIn.pick(live, 0, "Layouts", "1x1");
		StandIn.pick(live, 0, "Search");
		((SearchDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnOKSearch).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("search_id="));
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
		// Slot 2 has no panel in 1x1, and its refresh stops with the old grid.
		task = next.updTasks[2];
		StandIn.idle(300);
		assertSame(task, next.updTasks[2]);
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
		// An empty panel has nothing to search, from the menu or the search key.
		StandIn.pick(live, 0, "Clear");
		assertFalse(StandIn.menu(live, 0).contains("Search"));
		live.onSearchRequested();
		assertFalse(ShadowDialog.getLatestDialog() instanceof SearchDialog);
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

	/** The camera's position once the PTZ commands sent so far have gone out. */
	private String position() throws Exception {
		LiveView.ptzSender.submit(() -> { }).get();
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

	/** Enlarges Parking Lot and searches its last five minutes, in a time zone east of UTC; records the played times. */
	private List<String> search() throws Exception {
		live.gridview.performItemClick(live.gridview.getChildAt(2), 2, 2);
		StandIn.idle(200);
		StandIn.pick(live, 0, "Search");
		SearchDialog dialog = (SearchDialog) ShadowDialog.getLatestDialog();
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			dialog.findViewById(R.id.btnOKSearch).performClick();
		} finally {
			TimeZone.setDefault(zone);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("search_id="));
		return StandIn.texts((TextView) live.gridview.findViewById(R.id.cam_timestamp));
	}

	@Test
	public void quickReviewPlaysTheRecordedFramesWithTheirTime() throws Exception {
		List<String> times = search();
		StandIn.idle(4000);
		assertEquals(View.VISIBLE, live.gridview.findViewById(R.id.cam_timestamp).getVisibility());
		// Five minutes in steps of 30 seconds: eleven frames, played to the end of the span.
		assertEquals(11, times.size());
		long ago = Duration.between(Instant.parse(times.get(0)), Instant.now()).toSeconds();
		assertTrue(ago + " s ago", ago >= 295 && ago < 360);
		for (int i = 1; i < times.size(); i++) {
			assertEquals(30000, Instant.parse(times.get(i)).toEpochMilli() - Instant.parse(times.get(i - 1)).toEpochMilli());
		}
	}

	@Test
	public void clearStopsQuickReview() throws Exception {
		List<String> times = search();
		StandIn.idle(300);
		StandIn.pick(live, 0, "Clear");
		int played = times.size();
		StandIn.idle(500);
		assertEquals(played, times.size());
	}

	@Test
	public void aSlowCameraNeverHoldsTheScreen() throws Exception {
		String slow = StandIn.slow(1000) + "/pull.web?s=0&p=0&i=2&d=0";
		PreferenceManager.getDefaultSharedPreferences(live).edit()
				.putString("livecams", "[{\"name\":\"Slow\",\"url\":\"" + slow + "\",\"ptz\":1}]").commit();
		live = Robolectric.buildActivity(LiveView.class).setup().get();
		// Its frame fails after a second; the main looper never waits on the camera.
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(System.currentTimeMillis() - start < 500);
			Thread.sleep(20);
		}
		live.gridview.performItemClick(live.gridview.getChildAt(0), 0, 0);
		StandIn.idle(100);
		StandIn.pick(live, 0, "PTZ");
		long start = System.currentTimeMillis();
		touch(R.id.ptz_e, MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(System.currentTimeMillis() - start < 500);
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
