/*
 * Tests the path a camera takes from the picker into a panel. A long press on "Select Cam" makes
 * LiveView start load. Load lists the servers of a web service entry, and choosing one either
 * starts CamPreview or shows a LoginDialog. A tapped thumbnail ends CamPreview with a result that
 * goes back through load to LiveView. Robolectric neither launches started activities nor passes
 * results between them, so the test builds each activity from its intent and passes each result on
 * with receiveResult. A separate test fills CamPreview with 30 in-memory cameras and checks the
 * names shown in its scrolled cells.
 */
package sytarel.android.apps.evdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectCamTest {
	/**
	 * These fields are set by openPicker; servers, chooseServer and login read picker, so
	 * openPicker has to run first.
	 */
	LiveView live;
	Intent loadIntent;
	load picker;
	List<String> texts;

	/** Starts the grid with one web service entry, added on the entries screen, and opens the picker for panel 4. */
	private void openPicker() throws Exception {
		String port = StandIn.url().replaceAll(".*:", "");
		live = Robolectric.buildActivity(LiveView.class).setup().get();
		Webservers screen = Robolectric.buildActivity(Webservers.class).setup().get();
		// Adding only succeeds while the StandIn service answers on that port, since entries for
		// unreachable hosts are refused.
		assertTrue(screen.addWebServer("Office", "http", "127.0.0.1", port));
		StandIn.idle(20);
		// Position 4 is the centre cell of the default 3x3 grid.
		StandIn.pick(live, 4, "Select Cam");
		// getNextStartedActivity pops the intent that LiveView tried to start, and the picker is
		// then built from that intent.
		loadIntent = shadowOf(live).getNextStartedActivity();
		picker = Robolectric.buildActivity(load.class, loadIntent).setup().get();
		// The recorder is attached before the spinner selection, so every status text that loading
		// sets is caught.
		texts = StandIn.texts((TextView) picker.findViewById(R.id.txtCount));
		((Spinner) picker.findViewById(R.id.spnWebServers)).setSelection(1, false);
		// Polls for up to 100 rounds of about 50 ms and stops early once "Loaded 2 Servers" has
		// been set; if that text never appears, the later assertions fail.
		for (int i = 0; i < 100 && !texts.contains("Loaded 2 Servers"); i++) {
			StandIn.idle(50);
		}
	}

	private Spinner servers() {
		return (Spinner) picker.findViewById(R.id.spnServers);
	}

	/** Picks a server; returns the activity it started, if any. */
	private Intent chooseServer(int position) throws Exception {
		servers().setSelection(position, false);
		StandIn.idle(50);
		// Returns null when the selection started no activity, which login relies on for a server
		// that needs a login.
		return shadowOf(picker).getNextStartedActivity();
	}

	@Test
	public void pickedCameraGoesLiveInThePressedPanelAndIsSaved() throws Exception {
		openPicker();
		View ad = picker.findViewById(R.id.ad);
		assertTrue(ad instanceof AdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(texts.contains("Populating Server 1 of 2"));
		assertTrue(texts.contains("Populating Server 2 of 2"));
		// Lobby Recorder shows its camera count in brackets, while Vault Recorder is marked as
		// needing a login.
		assertEquals("Lobby Recorder (3)", servers().getItemAtPosition(1).toString());
		assertEquals("Vault Recorder: Login Required", servers().getItemAtPosition(2).toString());

		Intent previewIntent = chooseServer(1);
		CamPreview preview = Robolectric.buildActivity(CamPreview.class, previewIntent).setup().get();
		StandIn.idle(1500);
		GridView thumbs = (GridView) preview.findViewById(R.id.gridview);
		// The Video Loss and disabled cameras are left out.
		assertEquals(3, thumbs.getCount());
		ImageView thumb = (ImageView) thumbs.getChildAt(1).findViewById(1);
		assertEquals(100, thumb.getDrawable().getIntrinsicWidth());
		thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
		ShadowActivity shadowPreview = shadowOf(preview);
		assertTrue(preview.isFinishing());
		// Hands the preview's result code and intent to the picker as the framework would after
		// finish(); the picker then finishes, and its result goes on to LiveView.
		shadowOf(picker).receiveResult(previewIntent, shadowPreview.getResultCode(), shadowPreview.getResultIntent());
		assertTrue(picker.isFinishing());
		shadowOf(live).receiveResult(loadIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		StandIn.idle(1000);

		View panel = live.gridview.getChildAt(4);
		assertEquals("Parking Lot", ((TextView) panel.findViewById(R.id.cam_text)).getText().toString());
		ImageView iv = (ImageView) panel.findViewById(4);
		// A 3x3 cell of the 320-pixel display takes a 106x78 frame.
		assertEquals(106, iv.getDrawable().getIntrinsicWidth());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(live).getString("livecams", "")
				.contains("\"name\":\"Parking Lot\""));
		// The panel keeps fetching: each frame starts a new task.
		Object task = live.updTasks[4];
		StandIn.idle(500);
		// A new task object in slot 4 shows that the refresh chain moved on to the next frame.
		assertNotSame(task, live.updTasks[4]);
		// Back stops the refresh before the test ends.
		live.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, 4));
	}

	@Test
	public void scrolledPreviewCellsShowTheirOwnCameras() throws Exception {
		// The server is built in memory, and every camera points at port 1, where nothing listens,
		// so only the camera names matter here.
		Server server = new Server("Big Recorder", "0");
		server.camList = new Cam[30];
		for (int i = 0; i < 30; i++) {
			server.camList[i] = new Cam();
			server.camList[i].name = "Camera " + i;
			server.camList[i].server = "http://127.0.0.1:1";
		}
		((Application) RuntimeEnvironment.getApplication()).previewServer = server;
		CamPreview preview = Robolectric.buildActivity(CamPreview.class, new Intent().putExtra("cam_pos", 0)).setup().get();
		StandIn.idle(1000);
		GridView thumbs = (GridView) preview.findViewById(R.id.gridview);
		// Scrolling by 400 pixels makes the grid recycle its cells; the cell at child i must show
		// "Camera " plus (first visible position + i).
		thumbs.scrollListBy(400);
		StandIn.idle(20);
		assertTrue(thumbs.getFirstVisiblePosition() > 0);
		for (int i = 0; i < thumbs.getChildCount(); i++) {
			TextView name = (TextView) thumbs.getChildAt(i).findViewById(R.id.cam_text);
			assertEquals("Camera " + (thumbs.getFirstVisiblePosition() + i), name.getText().toString());
		}
	}

	private void login(String user, String password) throws Exception {
		// Choosing Vault Recorder starts no activity and opens a LoginDialog instead.
		assertEquals(null, chooseServer(2));
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.username)).setText(user);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.btnOKLogin).performClick();
		StandIn.idle(50);
	}

	@Test
	public void loginGivesASessionAndGoesOnToItsCameras() throws Exception {
		openPicker();
		login("admin", "wrong");
		assertEquals("Login Failure: Fail - Other", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(picker).getNextStartedActivity());
		// A Spinner only reports a selection when it changes, so the test moves to position 0
		// before position 2 can be chosen again.
		servers().setSelection(0, false);
		StandIn.idle(50);
		login("admin", "secret");
		Intent previewIntent = shadowOf(picker).getNextStartedActivity();
		assertEquals(CamPreview.class.getName(), previewIntent.getComponent().getClassName());
		Application app = (Application) picker.getApplication();
		// Servers[1] is the server at spinner position 2, after Lobby Recorder at position 1; a
		// successful login stores an 8-character session on it.
		assertEquals(8, app.webServerList[0].Servers[1].session.length());
		// The logged-in server becomes previewServer, holding its 2 cameras.
		assertEquals(2, app.previewServer.camList.length);
	}
}
