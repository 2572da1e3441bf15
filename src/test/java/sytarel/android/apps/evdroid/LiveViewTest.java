/*
 * Robolectric tests of how LiveView starts and restores itself. Each test builds the activity with
 * setup(), then calls StandIn.idle so that background frame fetches can post their results to the
 * main looper. The first test, with no preferences, expects a 3x3 grid of logos. The second writes
 * a layout, a camera and a web service entry to the default shared preferences and checks that
 * they come back. The third checks the HowTo dialog.
 */
package sytarel.android.apps.evdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	@Test
	public void firstStartShowsThreeByThreeGridOfLogos() throws Exception {
		// No preferences are written in this test, so the grid comes up with 9 cells in 3 columns.
		LiveView live = Robolectric.buildActivity(LiveView.class).setup().get();
		StandIn.idle(100);
		assertEquals(9, live.gridview.getCount());
		assertEquals(3, live.gridview.getNumColumns());
		for (int i = 0; i < live.gridview.getChildCount(); i++) {
			// Each cell's image view takes its grid position as its id, so cell i is found with
			// findViewById(i).
			ImageView iv = (ImageView) live.gridview.getChildAt(i).findViewById(i);
			assertEquals(R.drawable.exacqlogo, shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void savedLayoutCamerasAndEntriesComeBack() throws Exception {
		String url = StandIn.url();
		// commit() writes synchronously, so the keys are in place before setup() reads them;
		// last_res_x and last_res_y of 2 give 4 cells in 2 columns.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("last_res_x", 2).putInt("last_res_y", 2)
				.putString("livecams", "[{\"name\":\"Front Door\",\"url\":\"" + url
						+ "/pull.web?s=0&p=0&i=1&d=0\",\"ptz\":0}]")
				.putString("webservers", "[{\"fn\":\"Office\",\"protocol\":\"http\",\"host\":\"127.0.0.1\",\"port\":\"80\"}]")
				.commit();
		LiveView live = Robolectric.buildActivity(LiveView.class).setup().get();
		// 1500 ms gives the Front Door frame time to be fetched from the StandIn service and
		// posted back.
		StandIn.idle(1500);
		assertEquals(4, live.gridview.getCount());
		assertEquals(2, live.gridview.getNumColumns());
		TextView name = (TextView) live.gridview.getChildAt(0).findViewById(R.id.cam_text);
		assertEquals("Front Door", name.getText().toString());
		ImageView iv = (ImageView) live.gridview.getChildAt(0).findViewById(0);
		assertNotNull(live.updTasks[0]);
		// A 2x2 cell of the 320-pixel display takes a 160x120 frame, not the 64x48 placeholders.
		assertEquals(160, iv.getDrawable().getIntrinsicWidth());
		Application app = (Application) live.getApplication();
		assertEquals(1, app.webServerList.length);
		assertEquals("Office", app.webServerList[0].friendlyName);
		// Back is sent so the refresh started for panel 0 ends with the activity; KeyEvent(0, 4)
		// is ACTION_DOWN with KEYCODE_BACK.
		live.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, 4));
	}

	@Test
	public void howToShowsTheLongPressHint() {
		LiveView live = Robolectric.buildActivity(LiveView.class).setup().get();
		live.onOptionsItemSelected(new RoboMenuItem(R.id.HowTo));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Please use long press on any video panel to bring up options.",
				shadowOf(dialog).getMessage().toString());
	}
}
