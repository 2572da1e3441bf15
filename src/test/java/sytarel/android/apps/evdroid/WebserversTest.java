/*
 * Tests the Webservers screen, which edits the web service entries saved as a JSON array under the
 * "webservers" preference. The screen is opened the way the user opens it, from LiveView's options
 * menu. The helpers choose, save and count then drive its spinners, text fields and buttons, and
 * each result is read from a toast, from the saved JSON or from a new LiveView's
 * Application.webServerList. Before each add, the last item of the entries spinner is chosen.
 * Saves that have to reach the service point at the StandIn port.
 */
package sytarel.android.apps.evdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebserversTest {

	/** Opens the screen the way the user does: the options menu item of the live grid. */
	private Webservers open() throws Exception {
		LiveView live = Robolectric.buildActivity(LiveView.class).setup().get();
		live.onOptionsItemSelected(new RoboMenuItem(R.id.webservers));
		// LiveView only records the intent, so the screen is built from it by hand.
		Intent intent = shadowOf(live).getNextStartedActivity();
		Webservers screen = Robolectric.buildActivity(Webservers.class, intent).setup().get();
		StandIn.idle(50);
		return screen;
	}

	/**
	 * Idling after setSelection lets the spinner's selection listener run and fill the fields
	 * before the test reads them.
	 */
	private void choose(Webservers screen, int id, int position) throws Exception {
		((Spinner) screen.findViewById(id)).setSelection(position);
		StandIn.idle(50);
	}

	private void save(Webservers screen, String name, String host, String port) throws Exception {
		((EditText) screen.findViewById(R.id.webserver_friendly)).setText(name);
		((EditText) screen.findViewById(R.id.webserver_host)).setText(host);
		((EditText) screen.findViewById(R.id.webserver_port)).setText(port);
		// The click validates the three fields and adds or updates the entry chosen in spncurrweb,
		// reporting the outcome in a toast.
		screen.findViewById(R.id.btnSave).performClick();
	}

	private int count(Webservers screen) {
		return ((Spinner) screen.findViewById(R.id.spncurrweb)).getCount();
	}

	@Test
	public void addEditDeleteAreSavedAndComeBack() throws Exception {
		String port = StandIn.url().replaceAll(".*:", "");
		Webservers screen = open();
		// The last item of the entries spinner is the one for a new entry; existing entries start
		// at position 1.
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		save(screen, "Office", "127.0.0.1", port);
		assertEquals("Office Added", ShadowToast.getTextOfLatestToast());
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		save(screen, "Home", "127.0.0.1", port);
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		save(screen, "Shop", "127.0.0.1", port);
		// Delete Office; Home and Shop move up, and Shop is then edited at its new place.
		choose(screen, R.id.spncurrweb, 1);
		// Deleting Office at position 1 moves Home to position 1 and Shop to position 2.
		screen.findViewById(R.id.btnDel).performClick();
		assertEquals("Office Deleted", ShadowToast.getTextOfLatestToast());
		choose(screen, R.id.spncurrweb, 2);
		assertEquals("Shop", ((TextView) screen.findViewById(R.id.webserver_friendly)).getText().toString());
		save(screen, "Store", "127.0.0.1", port);
		assertEquals("Store Updated", ShadowToast.getTextOfLatestToast());

		JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(screen)
				.getString("webservers", ""));
		// Only Home and Store remain, in spinner order, each stored with the fields "fn" and
		// "port".
		assertEquals(2, saved.length());
		assertEquals("Home", saved.getJSONObject(0).getString("fn"));
		assertEquals("Store", saved.getJSONObject(1).getString("fn"));
		assertEquals(port, saved.getJSONObject(1).getString("port"));
		// A new LiveView reloads the saved entries into the Application; Store, second in the
		// array, comes back with id "1".
		LiveView next = Robolectric.buildActivity(LiveView.class).setup().get();
		Application app = (Application) next.getApplication();
		assertEquals("Store", app.webServerList[1].friendlyName);
		assertEquals("1", app.webServerList[1].id);
	}

	@Test
	public void emptyFieldsAndUnreachableServicesAreRefused() throws Exception {
		Webservers screen = open();
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		// A name made of a single space is refused just like an empty one.
		save(screen, " ", "127.0.0.1", "80");
		assertEquals("Friendly Name Cannot Be Empty", ShadowToast.getTextOfLatestToast());
		save(screen, "Office", "", "80");
		assertEquals("Host Cannot Be Empty", ShadowToast.getTextOfLatestToast());
		save(screen, "Office", "127.0.0.1", "");
		assertEquals("Port Cannot Be Empty", ShadowToast.getTextOfLatestToast());
		// Nothing listens on port 1.
		save(screen, "Office", "127.0.0.1", "1");
		assertEquals("Unable to Connect to Server, Please Try Again", ShadowToast.getTextOfLatestToast());
		// No refused save left an entry in the Application's list.
		assertEquals(0, ((Application) screen.getApplication()).webServerList.length);
	}

	@Test
	public void protocolChoiceSetsItsPort() throws Exception {
		String port = StandIn.url().replaceAll(".*:", "");
		Webservers screen = open();
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		save(screen, "Office", "127.0.0.1", port);
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		// Position 1 of the protocol spinner fills in 443 and position 0 fills in 80.
		choose(screen, R.id.spnprotocol, 1);
		assertEquals("443", ((TextView) screen.findViewById(R.id.webserver_port)).getText().toString());
		choose(screen, R.id.spnprotocol, 0);
		assertEquals("80", ((TextView) screen.findViewById(R.id.webserver_port)).getText().toString());
		// An entry keeps its own port when loading it switches the protocol back.
		choose(screen, R.id.spnprotocol, 1);
		choose(screen, R.id.spncurrweb, 1);
		// The port shown is the saved StandIn port, not the 443 set just before.
		assertEquals(port, ((TextView) screen.findViewById(R.id.webserver_port)).getText().toString());
	}

	@Test
	public void pedoOpensTheGridInItsTooOldMode() throws Exception {
		Webservers screen = open();
		choose(screen, R.id.spncurrweb, count(screen) - 1);
		// Saving under the name "pedo" starts LiveView with the boolean extra gopedo set to true.
		save(screen, "pedo", "127.0.0.1", "80");
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("gopedo", false));
		LiveView live = Robolectric.buildActivity(LiveView.class, intent).setup().get();
		TextView text = (TextView) live.gridview.getChildAt(0).findViewById(R.id.cam_text);
		// In that mode, panel 0 shows the text "Too Old!" and the pto image instead of the logo.
		assertEquals("Too Old!", text.getText().toString());
		assertEquals(R.drawable.pto, shadowOf(((android.widget.ImageView) live.gridview.getChildAt(0)
				.findViewById(0)).getDrawable()).getCreatedFromResId());
	}
}
