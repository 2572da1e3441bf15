package sytarel.android.apps.evdroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the web service stand-in of stubs/webservice once for the whole test run,
 * on a free port of 127.0.0.1, and a slow server beside it; runs the main looper while background
 * work finishes; works a panel's camera menu and records the texts that the app sets.
 */
public class StandIn {

	/** Base URL of the stand-in; the port is kept in a system property, shared by all sandboxes. */
	public static synchronized String url() throws Exception {
		String port = System.getProperty("standin.port");
		if (port == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = Integer.toString(socket.getLocalPort());
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			Process process = new ProcessBuilder(java, "stubs/webservice/WebService.java", port)
					.redirectErrorStream(true).redirectOutput(new File("target/standin.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			for (int i = 0; ; i++) {
				try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
					break;
				} catch (Exception e) {
					if (i > 300) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			System.setProperty("standin.port", port);
		}
		return "http://127.0.0.1:" + port;
	}

	/** Base URL of a server on 127.0.0.1 that answers every request with a 404, each after ms. */
	public static String slow(long ms) throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> {
						try (s) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							while (!in.readLine().isEmpty()) {
							}
							Thread.sleep(ms);
							s.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
						} catch (Exception e) {
						}
					}).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return "http://127.0.0.1:" + server.getLocalPort();
	}

	/** Runs the main looper, letting background tasks post their results, for about ms. */
	public static void idle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses a panel and returns the titles of its camera menu, left open. */
	public static List<String> menu(LiveView live, int position) throws InterruptedException {
		live.gridview.getChildAt(position).findViewById(position).performLongClick();
		return titles();
	}

	private static List<String> titles() throws InterruptedException {
		idle(20);
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Long-presses a panel and picks an entry of the camera menu, or of a submenu after it. */
	public static void pick(LiveView live, int position, String... path) throws InterruptedException {
		List<String> titles = menu(live, position);
		for (int i = 0; i < path.length; i++) {
			if (i > 0) {
				titles = titles();
			}
			if (!titles.contains(path[i])) {
				throw new AssertionError("no " + path[i] + " in " + titles);
			}
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(path[i]));
		}
		idle(20);
	}

	/** Records every text that the app sets on a view from now on. */
	public static List<String> texts(TextView view) {
		List<String> texts = new ArrayList<>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				texts.add(s.toString().trim());
			}
		});
		return texts;
	}
}
