/*
 * Shows up to nine camera feeds in a grid. Each panel is kept fresh by a background task that
 * downloads a still image from the slot's stored URL and then starts itself again after every
 * successful frame. Slot state (URLs, names, PTZ flags, sessions) lives in arrays on the
 * application object. onCreate loads these arrays from the "livecams" preference JSON, and
 * saveCams writes them back. sizeGrid builds a new adapter for an x-by-y layout; its getView
 * inflates each panel, records its views by position and starts the refresh task. A long press
 * opens a menu to pick or clear a camera, change the layout, or, in the single-panel layout,
 * search recordings or show PTZ controls that send direction commands.
 */
package sytarel.android.apps.evdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveView extends Activity {
	Handler handler = new Handler();
	GridView gridview;
	SharedPreferences prefs;
	/**
	 * Cell size in pixels, set by sizeGrid as display width per column and display height per row;
	 * getView and onActivityResult derive a 4:3 frame size from it.
	 */
	int w = 200;
	int h = 175;
	/**
	 * Holds the latest refresh or search playback task per slot, indexed by the ImageView id, which
	 * getView sets to the grid position; it is kept so the task can be cancelled.
	 */
	AsyncTask<String, Void, Drawable>[] updTasks = new AsyncTask[9];

	/**
	 * Indexed by grid position and filled only when getView inflates a new panel, not when it
	 * reuses a recycled one.
	 */
	ImageView[] imgViews = new ImageView[9];
	TextView[] txtViews = new TextView[9];

	ImageAdapter ia;
	/** Sends the PTZ commands off the UI thread, one at a time and in the order given. */
	static final ExecutorService ptzSender = Executors.newSingleThreadExecutor();
	/**
	 * After onCreate this always holds a "gopedo" boolean, which getView reads to choose each
	 * panel's text and image.
	 */
	Bundle extras;

	private Context context = this;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live);

		gridview = (GridView) findViewById(R.id.liveview);
		gridview.requestFocusFromTouch();
		gridview.setNumColumns(3);

		Application appMain = ((Application) getApplicationContext());
		appMain.exacqLogo = getBaseContext().getResources()
				.getDrawable(R.drawable.exacqlogo);

		appMain.exacqLoading = getBaseContext().getResources()
				.getDrawable(R.drawable.exacqloading);

		// When the activity starts without extras, getExtras returns null and the getBoolean call
		// throws; the catch then supplies a bundle with "gopedo" false so getView can always read
		// it.
		try {
			extras = getIntent().getExtras();
			extras.getBoolean("gopedo");
		} catch (Exception e) {
			extras = new Bundle();
			extras.putBoolean("gopedo", false);
		}
		// Empties all nine slots first, so slots missing from the stored JSON hold empty strings
		// rather than null; getView calls length() on them.
		for (int i = 0; i <= 8; i++) {
			appMain.live_urls[i] = "";
			appMain.live_names[i] = "";
			appMain.PTZ[i] = 0;
			appMain.session[i] = "0";
		}

		ia = new ImageAdapter(this);
		// Restores the last layout, 3x3 by default; sizeGrid installs its own adapter with x*y
		// items.
		sizeGrid(
				PreferenceManager.getDefaultSharedPreferences(this).getInt(
						"last_res_x", 3),
				PreferenceManager.getDefaultSharedPreferences(this).getInt(
						"last_res_y", 3));
		gridview.setAdapter(ia);

		// The default array has only eight entries, so with no saved value the ninth slot keeps
		// the empty values from the clearing loop; saveCams always writes nine.
		String liveinfo = PreferenceManager.getDefaultSharedPreferences(this)
				.getString(
						"livecams",
						"[{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0},"
								+ "{\"name\" : \"\", \"url\":\"\",\"ptz\":0,\"session\":0}]");
		// An empty string fails to parse as a JSONArray, so with no saved servers the constructor
		// throws into the catch below and webServerList is left unset. Because both parses share
		// one try, a bad "livecams" value also skips the server list.
		String WebServersinfo = PreferenceManager
				.getDefaultSharedPreferences(this).getString("webservers", "");
		try {
			JSONArray jsaTmp = new JSONArray(liveinfo);
			for (int i = 0; i < jsaTmp.length(); i++) {
				JSONObject jsoTmp = jsaTmp.getJSONObject(i);
				appMain.live_names[i] = jsoTmp.getString("name");
				appMain.live_urls[i] = jsoTmp.getString("url");
				appMain.PTZ[i] = jsoTmp.getInt("ptz");
			}
			if (WebServersinfo != null) {

				JSONArray jsaWSTmp = new JSONArray(WebServersinfo);
				Log.i("jsatmplen", Integer.toString(jsaWSTmp.length()));
				appMain.webServerList = new WebServer[jsaWSTmp.length()];
				for (int i = 0; i < jsaWSTmp.length(); i++) {
					JSONObject jsoTmp = jsaWSTmp.getJSONObject(i);
					Log.i("JSON:", jsoTmp.toString());
					// Each stored server supplies "fn", "protocol", "host" and a string "port"
					// parsed to an int; its array index becomes both its id and the second
					// constructor argument, and it starts with no Servers.
					WebServer tmpWebServer = new WebServer(
							jsoTmp.getString("fn"), i);
					tmpWebServer.protocol = jsoTmp.getString("protocol");
					tmpWebServer.host = jsoTmp.getString("host");
					tmpWebServer.port = Integer.parseInt(jsoTmp
							.getString("port"));
					tmpWebServer.Servers = new Server[0];
					tmpWebServer.id = Integer.toString(i);
					appMain.webServerList[i] = tmpWebServer;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		Intent myIntent;
		// Both handled items, and any other item, return true.
		switch (item.getItemId()) {
		case R.id.HowTo:
			AlertDialog alt_bld = new AlertDialog.Builder(this).create();
			alt_bld.setMessage("Please use long press on any video panel to bring up options.");
			alt_bld.setTitle("How To");
			alt_bld.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alt_bld.show();
			break;
		case R.id.webservers:
			myIntent = new Intent(getBaseContext(), Webservers.class);
			startActivity(myIntent);
			break;
		}

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		Application appMain = ((Application) getApplicationContext());
		menu.setHeaderTitle("Camera Menu");

		menu.setHeaderIcon(R.drawable.icon);
		// The view id is the grid position set in getView. It indexes the slot arrays and becomes
		// the item id of each entry added here, so onContextItemSelected knows which slot was
		// pressed. The layout submenu items get no slot id.
		int id = v.getId();
		if (!appMain.live_urls[id].equals("")) {
			menu.add(0, v.getId(), 0, "Clear");
		}
		// PTZ and Search are offered only in the 1x1 layout, because those actions work on slot 0
		// and on the first matching view in the grid; Search needs a camera in the slot.
		if (appMain.PTZ[id] == 1 && gridview.getCount() == 1) {
			menu.add(0, v.getId(), 0, "PTZ");
		}

		if (gridview.getCount() == 1 && !appMain.live_urls[id].equals("")) {
			menu.add(0, v.getId(), 0, "Search");
		}

		menu.add(0, v.getId(), 0, "Select Cam");
		SubMenu layoutMenu = menu.addSubMenu("Layouts");
		layoutMenu.setHeaderIcon(R.drawable.icon);
		layoutMenu.add("1x1");
		layoutMenu.add("2x2");
		layoutMenu.add("3x3");
		layoutMenu.add("2x4");

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Application appMain = ((Application) getApplicationContext());

		Log.i("ID:", Integer.toString(item.getItemId()));
		// The chosen action is found by comparing the item title with == against the same literals
		// added in onCreateContextMenu.
		if (item.getTitle() == "1x1") {
			sizeGrid(1, 1);
		} else if (item.getTitle() == "Layout") {
			item.getSubMenu();

		} else if (item.getTitle() == "2x2") {
			sizeGrid(2, 2);
		} else if (item.getTitle() == "3x3") {
			sizeGrid(3, 3);
		} else if (item.getTitle() == "2x4") {
			sizeGrid(2, 4);
		} else if (item.getTitle() == "Clear") {

			// Clear stops the slot's refresh task, empties its name and URL, saves, and puts the
			// logo and empty text back in the panel.
			// In the Too Old mode no refresh task was ever started.
			if (updTasks[item.getItemId()] != null) {
				updTasks[item.getItemId()].cancel(true);
			}
			appMain.live_names[item.getItemId()] = "";
			appMain.live_urls[item.getItemId()] = "";
			saveCams();
			imgViews[item.getItemId()]
					.setImageDrawable(appMain.exacqLogo);
			txtViews[item.getItemId()].setText("");
		} else if (item.getTitle() == "Select Cam") {
			// The load activity receives the slot position, and its result comes back through
			// onActivityResult with request code 0.
			Intent myIntent = new Intent(getBaseContext(), load.class);
			myIntent.putExtra("live_position", item.getItemId());
			startActivityForResult(myIntent, 0);
		}else if (item.getTitle() == "PTZ") {
			ptz_toggle();
		} else if (item.getTitle() == "Search") {
			makeSearchBox();

		} else {
			return false;
		}
		Toast.makeText(getBaseContext(), Integer.toString(item.getItemId()),
				10000);
		Log.i("ID:", Integer.toString(item.getItemId()));
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Application appMain = ((Application) getApplicationContext());
			// The result must carry "cam_pos", the slot to refresh; its old refresh task is
			// cancelled before a new one starts.
			int cam_pos = data.getExtras().getInt("cam_pos");
			Log.i("Cam Pos:", Integer.toString(cam_pos));

			if (updTasks[cam_pos] != null) {
				updTasks[cam_pos].cancel(true);
			}
			if (imgViews[cam_pos] != null) {

				int width = w;
				int height = h;
				// Fits a 4:3 frame inside the cell. With w=240 and h=200, 180 is not above 200, so
				// height becomes 240/4*3 = 180. With w=360 and h=200, 270 exceeds 200, so width
				// becomes 200/3*4 = 264 through integer division.
				if ((width * 3 / 4) > height) {
					width = height / 3 * 4;
				} else {
					height = width / 4 * 3;
				}

				updateiv(appMain.live_urls[cam_pos] + "&w="
						+ width + "&h=" + height, imgViews[cam_pos]);
			} else {
				// When the slot has no panel yet, a fresh adapter is set so getView builds one and
				// starts its refresh.
				ia = new ImageAdapter(this);
				gridview.setAdapter(ia);

			}

			// Rebuilding the grid at the saved layout makes getView inflate panels again, which
			// shows the new name and starts refresh tasks from the current URLs.
			sizeGrid(PreferenceManager.getDefaultSharedPreferences(this).getInt(
					"last_res_x", 3),
					PreferenceManager.getDefaultSharedPreferences(this).getInt(
							"last_res_y", 3));
			saveCams();
		}
	}

	/**
	 * Saves url, name and ptz for all nine slots as one JSON array under "livecams", which
	 * onCreate reads back; session values are not saved.
	 */
	public void saveCams() {
		JSONArray arrLiveCams = new JSONArray();
		for (int i = 0; i <= 8; i++) {
			Application appMain = ((Application) getApplicationContext());
			JSONObject objCamAndName = new JSONObject();
			try {
				objCamAndName.put("url", appMain.live_urls[i]);
				objCamAndName.put("name", appMain.live_names[i]);
				objCamAndName.put("ptz", appMain.PTZ[i]);
				arrLiveCams.put(objCamAndName);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		Log.i("JSON: ", arrLiveCams.toString());
		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		e.putString("livecams", arrLiveCams.toString());
		e.commit();
	}

	/**
	 * Cell size comes from integer division of the display size. A 480x800 display in 2x2 gives
	 * w=240 and h=400. The layout is saved for the next start. Every refresh task stops,
	 * and a new adapter with x*y items replaces the old one, so every visible panel is inflated
	 * again and starts a new refresh task through getView.
	 */
	public void sizeGrid(int x, int y) {
		gridview.setNumColumns(x);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		h = (height / y);
		w = (width / x);

		SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		e.putInt("last_res_x", x);
		e.putInt("last_res_y", y);
		e.commit();
		cancelTasks();
		ia = new ImageAdapter(this);
		ia.setCount((x * y));

		gridview.setAdapter(ia);
		// Tapping a panel switches to 1x1 and moves that slot's URL, name and PTZ flag into slot 0.
		// The previous slot-0 URL and name are kept in url0 and name0.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Application appMain = ((Application) getApplicationContext());

			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				sizeGrid(1, 1);

				appMain.url0 = appMain.live_urls[0];
				appMain.name0 = appMain.live_names[0];
				appMain.live_urls[0] = appMain.live_urls[position];
				appMain.live_names[0] = appMain.live_names[position];
				appMain.PTZ[0] = appMain.PTZ[position];
			}
		});
	}

	/** Cancels every stored refresh and search playback task. */
	void cancelTasks() {
		for (AsyncTask<String, Void, Drawable> tmpTask : updTasks) {
			if (tmpTask != null) {
				tmpTask.cancel(true);
			}
		}
	}

	/**
	 * The new task replaces the entry for this view id in updTasks and cancels the one already
	 * stored there, so each slot keeps one refresh chain, on its newest panel.
	 */
	public void updateiv(String url, ImageView imageView) {
		UpdateImageViewTask task = new UpdateImageViewTask(imageView);
		int id = imageView.getId();
		if (updTasks[id] != null) {
			updTasks[id].cancel(true);
		}
		updTasks[id] = task;
		// Fetch the frame in the background; the result is applied on the UI thread.

		task.execute(url);
	}

	/**
	 * Each task downloads one frame. On success it shows the frame and calls updateiv with the
	 * same URL, so a slot refreshes continuously until its task is cancelled or a download yields
	 * no drawable.
	 */
	class UpdateImageViewTask extends AsyncTask<String, Void, Drawable> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private ImageView iv;

		public UpdateImageViewTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			iv = imageView;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable tmpDrawable = null;
			try {
				url = params[0];
				tmpDrawable = drawable_from_url(params[0], "tmpimg");
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// With no drawable, a plain GET is sent to the same URL, and the chain does not
			// continue.
			if (tmpDrawable == null && !isCancelled()) {
				sendPlainGet(url);
			}
			return tmpDrawable;
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			// Returning here ends the refresh chain for this slot, because no follow-up task is
			// started.
			if (isCancelled() || imageViewReference == null) {
				// The load has been canceled.
				return;
			}
			if (drawable != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageDrawable(drawable);

				}
				// Starts the next frame for the same URL and view, which also registers the new
				// task in updTasks.
				updateiv(url, iv);
			}
		}

	}

	/**
	 * Plays back a search. params[0] is the frame URL and params[1] is the timestamp URL. After
	 * each successful frame it shows the timestamp text and starts the next task through
	 * updateSearch.
	 */
	class PlaySearch extends AsyncTask<String, Void, Drawable> {
		private String url;
		private String tsurl;
		private final WeakReference<ImageView> imageViewReference;
		private ImageView iv;
		private final WeakReference<TextView> textViewReference;
		private TextView tv;
		private String timestamp;
		private Helpers helpers = new Helpers();
		public PlaySearch(ImageView imageView, TextView textView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			iv = imageView;
			textViewReference = new WeakReference<TextView>(textView);
			tv = textView;
		}

		@Override
		protected Drawable doInBackground(String... params) {
			Drawable tmpDrawable = null;
			try {
				url = params[0];
				tmpDrawable = drawable_from_url(params[0], "tmpimg");
				// tsurl and its timestamp text are fetched only after the frame download succeeds;
				// they are read only in the success branch.
				tsurl = params[1];
				timestamp = helpers.getStringFromURL(tsurl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (tmpDrawable == null && !isCancelled()) {
				sendPlainGet(url);
			}
			return tmpDrawable;
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			if (isCancelled() || imageViewReference == null) {
				// The load has been canceled.
				return;
			}
			if (drawable != null) {
				final ImageView imageView = imageViewReference.get();
				final TextView textView = textViewReference.get();
				if (imageView != null) {
					textView.setText(timestamp);
					textView.setVisibility(View.VISIBLE);
					imageView.setImageDrawable(drawable);

				}
				// The follow-up task is stored in updTasks, so the cancels in onKeyDown, Clear and
				// sizeGrid reach it.
				updateSearch(url, tsurl, iv, tv);
			}
		}

	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		/**
		 * Starts at nine and is set to x*y by sizeGrid before the adapter is attached.
		 */
		public int imageCount = 9;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return imageCount;
		}

		public void setCount(int numItems) {
			imageCount = numItems;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		// create a camera panel for each item referenced by the Adapter
		public View getView(int position, View convertView, ViewGroup parent) {
			Application appMain = ((Application) getApplicationContext());
			// Same 4:3 fit as in onActivityResult. With w=240 and h=400, 180 is not above 400, so
			// height becomes (240/4)*3 = 180 and the frame is 240x180.
			int width = w;
			int height = h;
			if ((width * .75) > height) {
				width = height / 3 * 4;
			} else {
				height = (width / 4) * 3;
			}
			Log.i("res", width + "x" + height);
			View v = null;
			// Only newly inflated panels are set up and start refreshing. A recycled convertView
			// is returned unchanged, keeping the id, image and task of the position that inflated
			// it.
			if (convertView == null) {
				// if it's not recycled, initialize some attributes

				LayoutInflater li = getLayoutInflater();
				v = li.inflate(R.layout.cam_layout, null);
				TextView tv = (TextView) v.findViewById(R.id.cam_text);
				TextView tstv = (TextView) v.findViewById(R.id.cam_timestamp);
				// When "gopedo" is true, every panel shows "Too Old!" and the pto image, and no
				// refresh starts.
				if (extras.getBoolean("gopedo")) {
					tv.setText("Too Old!");
				} else {
						// Names of zero or one character are shown as empty text.
						if (appMain.live_names[position].length() > 1) {
							tv.setText(appMain.live_names[position]);
						} else {
							tv.setText("");
						}
					}
				// GridView measures its first item again with a new view while the shown panel is
				// attached; that copy takes no slot and starts no refresh.
				if (imgViews[position] != null && imgViews[position].getWindowToken() != null) {
					return v;
				}
				txtViews[position] = tv;
				Log.i("height", "Height set to " + height);
				ImageView iv = (ImageView) v.findViewById(R.id.cam_image);
				RelativeLayout rv = (RelativeLayout) v
						.findViewById(R.id.cam_layout_padding);
				RelativeLayout rv2 = (RelativeLayout) v
						.findViewById(R.id.cam_layout);

				rv.setFocusable(true);
				iv.setFocusable(true);
				// The long-clickable image, and the focusable cell around its 4:3 frame, keep a tap
				// from the grid, so both hand it to the grid's item click. Neither takes focus in
				// touch mode, which would swallow the first tap.
				View.OnClickListener enlarge = new View.OnClickListener() {
					public void onClick(View view) {
						gridview.performItemClick(view, position, position);
					}
				};
				rv.setOnClickListener(enlarge);
				iv.setOnClickListener(enlarge);
				// The grid cell takes the full cell width and 85% of its height, for example 340
				// when h=400, while the inner layout gets the 4:3 frame size.
				rv.setLayoutParams(new AbsListView.LayoutParams(w, (int) (h * .85)));
				rv2.setLayoutParams(new RelativeLayout.LayoutParams(width,
						height));
				iv.setPadding(0, 0, 0, 0);

				// This id links the panel to updTasks, the slot arrays and the context menu, and
				// onActivityResult and ready rely on it.
				iv.setId(position);

				imgViews[position] = iv;

				// set image based on the state of this camera slot
				if (extras.getBoolean("gopedo")) {
					iv.setImageDrawable(getBaseContext()
							.getResources()
							.getDrawable(R.drawable.pto));
				} else {
					// URLs longer than one character count as configured. The loading image stays
					// until the first frame arrives, and the frame size is added as &w= and &h=
					// parameters.
					if (appMain.live_urls[position].length() > 1) {
						iv.setImageDrawable(getBaseContext()
								.getResources()
								.getDrawable(R.drawable.exacqloading));
						Log.i("Live URL:", appMain.live_urls[position] + "&w="
								+ width + "&h=" + height);
						updateiv(appMain.live_urls[position] + "&w="
								+ width + "&h=" + height, iv);
					} else {
						iv.setImageDrawable(getBaseContext()
								.getResources()
								.getDrawable(R.drawable.exacqlogo));

					}
				}

				// Registering the image makes a long press on it open the camera context menu.
				registerForContextMenu(iv);

			} else { // recycle an old view if it passed in
				v = convertView;
			}

			return v;
		}

	}

	public class ivurl<T> {
		public String url;
		public ImageView iv;
		private T item;

		public String geturl() {
			return url;
		}

		public ImageView getIV() {
			return iv;
		}
	}

	Drawable drawable_from_url(String url, String src_name)
			throws java.net.MalformedURLException, java.io.IOException {

		// Drawable.createFromStream returns null when the data can't be decoded, which ends the
		// refresh chain in the task that called it.
		InputStream in = (InputStream) new URL(url).getContent();
		try {
			return Drawable.createFromStream(in, src_name);
		} finally {
			in.close();
		}
	}

	/** Sends a plain GET to the URL; its answer is not read. */
	void sendPlainGet(String url) {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		try {
			httpclient.execute(httpget);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		httpclient.getConnectionManager().shutdown();
	}

	public boolean onSearchRequested() {
		// The search dialog opens only in the 1x1 layout with a camera in slot 0, and false is
		// always returned.
		if (gridview.getCount() == 1
				&& !((Application) getApplicationContext()).live_urls[0].equals("")) {
			makeSearchBox();
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key cancels every stored refresh task before default key handling runs.
			cancelTasks();
		} else {
			Log.i("Keycode", "Keycode: " + keyCode);
		}

		return super.onKeyDown(keyCode, event);
	}

	private void makeSearchBox() {
		// custom dialog
		SearchDialog searchDialog = new SearchDialog(context, "",
				new OnReadyListener());
		searchDialog.show();
	}

	private class OnReadyListener implements SearchDialog.ReadyListener {
		@Override
		public void ready(String time) {
			// The first two characters of the chosen time, trimmed, are read as minutes and
			// negated; a value starting "15" gives -15.
			int mins = -1 * Integer.parseInt(time.substring(0, 2).trim());
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			dateFormat.setTimeZone(cal.getTimeZone());
			// The end is the current time and the start is mins minutes earlier, both formatted
			// with the same pattern.
			String EndTime = dateFormat.format(cal.getTime());
			cal.add(Calendar.MINUTE, mins);
			String StartTime = dateFormat.format(cal.getTime());
			Application appMain = ((Application) getApplicationContext());
			String url = appMain.live_urls[0];
			String Searchurl = url + "&start=" + StartTime + "&end=" + EndTime;
			// The search request reuses slot 0's URL with start and end added and "pull.web"
			// replaced by "search.web". The text response is shown in a toast.
			Searchurl = Searchurl.replace("pull.web", "search.web");
			Helpers helpers = new Helpers();
			String response = helpers.getStringFromURL(Searchurl);
			Log.i("Search URL", Searchurl);
			Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG)
					.show();
			// In the 1x1 layout, the view with id 0 is slot 0's image and the first cam_timestamp
			// view is that panel's timestamp text.
			ImageView iv = (ImageView)gridview.findViewById(0);
			TextView tv = (TextView) gridview.findViewById(R.id.cam_timestamp);
			int height = h;
			int width = w;
			
			if ((width * .75) > height) {
				width = height / 3 * 4;
			} else {
				height = (width / 4) * 3;
			}
			// The frame height can come out as 0 from integer division, for example with w=3; it
			// is then recomputed from the width.
			if(height==0){
				height = (int) (width*1.3333);
			}
			
			// The timestamp URL base is everything before "pull.web" in slot 0's URL.
			String tsurl = url.substring(0, url.indexOf("pull.web"));
			if (response.indexOf("search_id=") != -1) {

				// The offset 9 keeps the "=" of "search_id=", and the trim drops the newline that
				// getStringFromURL ends with. A response "search_id=42" yields
				// "...timestamp.web?search_id=42", and "&search_id=42" is added to the playback
				// URL.
				tsurl = (tsurl + "timestamp.web?search_id"
						+ response.substring(response.indexOf("search_id=") + 9).trim());
				Log.i("TimeStamp URL", tsurl );
				url = (url + "&w="
						+ width + "&h=" + height + "&search_id" + response
						.substring(response.indexOf("search_id=") + 9).trim());
				// Slot 0's live refresh is cancelled so its frames stop replacing the search
				// playback in the same image. In the Too Old mode none was ever started.
				if (updTasks[0] != null) {
					updTasks[0].cancel(true);
				}
				// Passes the playback URL and the timestamp URL in the order PlaySearch's
				// doInBackground reads them; updateSearch stores the task for slot 0.
				updateSearch(url, tsurl, iv, tv);
				Log.i("Search Playback URL", url);
			}
		}
	}

	public void updateSearch(String url, String tsurl, ImageView imageView, TextView textView) {
		PlaySearch task = new PlaySearch(imageView, textView);
		int id = imageView.getId();
		updTasks[id] = task;
		// Fetch the next search frame in the background.

		task.execute(url, tsurl);
	}

	private void populate_PTZ() {
		Application appMain = ((Application) getApplicationContext());
		// The PTZ endpoint comes from slot 0's URL, with "pull.web" replaced by "ptz.web" and
		// "&q=7" removed; ptzTouch builds the same URL.
		String ptzURL = appMain.live_urls[0].replace("pull.web",
				"ptz.web").replace("&q=7", "");
		Helpers helpers = new Helpers();
		try {

			JSONObject jTmpObj = new JSONObject(helpers.getJSON(ptzURL));
			// The response must hold a "Presets" array whose entries have "id" and "name"; each
			// preset is only logged, and a missing field goes to the catch.
			JSONArray json_presets = jTmpObj.getJSONArray("Presets");

			for (int i = 0; i < json_presets.length(); i++) {
				JSONObject presetInfo = json_presets.getJSONObject(i);
				Log.i("preset",  presetInfo.getString("id") + ":" + presetInfo.getString("name"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("No Presets", e.getMessage());
		}
	}

	public void ptz_toggle() {
		int[] ptzButtonIDs = { R.id.ptz_e, R.id.ptz_n, R.id.ptz_ne,
				R.id.ptz_nw, R.id.ptz_s, R.id.ptz_se, R.id.ptz_sw, R.id.ptz_w,
				R.id.ptz_zoom_in, R.id.ptz_zoom_out, R.id.ptz_dynamic_move };
		// Show or hide the PTZ controls

		if (gridview.findViewById(R.id.ptz_e).getVisibility() == View.INVISIBLE) {
			populate_PTZ();
			for (int id : ptzButtonIDs) {
				gridview.findViewById(id).setVisibility(View.VISIBLE);
				gridview.findViewById(id).setFocusableInTouchMode(true);
				// Touch handling is attached only when the controls are shown; hiding them leaves
				// the listener in place.
				gridview.findViewById(id).setOnTouchListener(ptzTouch);
			}
		} else {
			for (int id : ptzButtonIDs) {
				gridview.findViewById(id).setVisibility(View.INVISIBLE);
				gridview.findViewById(id).setFocusableInTouchMode(false);
			}
		}
	}
	/**
	 * Every touch event sends one GET to slot 0's PTZ URL, through ptzSender. Returning true
	 * consumes the event, so the view keeps receiving the MOVE and UP events of the same gesture.
	 */
	private View.OnTouchListener ptzTouch = new View.OnTouchListener() {

		   @Override
		   public boolean onTouch(View v, MotionEvent event) {
			   Log.i("motionevent", event.toString());
		      Application appMain = ((Application) getApplicationContext());
				String ptzURL = appMain.live_urls[0].replace("pull.web",
				"ptz.web").replace("&q=7", "");
			  Helpers helpers = new Helpers();
			  float center_x=0,center_y=0;
			  // Lifting the finger always sends "&dir=n".
			  if(event.getAction()==MotionEvent.ACTION_UP){
					ptzURL += "&dir=n";
					sendPTZ(helpers, ptzURL);
			  }else if(event.getAction()==MotionEvent.ACTION_MOVE){
				  String dir ="";
				  // getX and getY are relative to the touched view's top-left corner, so a
				  // negative value means the finger moved above or left of it beyond a 10-pixel
				  // margin. x=-20 and y=-15 give "nw", and a point inside the view gives an empty
				  // direction.
				  if(event.getY()<-10){
					  dir="n";
				  } else if(event.getY()>10){
					  dir ="s";
				  }
				  if(event.getX()<-10){
					  dir+="w";
				  } else if(event.getX()>10){
					  dir+="e";
				  }
				  Log.i("x",Float.toString(event.getX()));
				  Log.i("center",center_x +","+center_y);
				  Log.i("y",Float.toString(event.getY()));
					ptzURL += "&dir=" + dir;
					sendPTZ(helpers, ptzURL);
					Log.i("PTZUrl",ptzURL);
			   } else if(event.getAction()==MotionEvent.ACTION_DOWN){
		        // Each button adds its own direction code. ptz_dynamic_move adds none, so the
		        // request goes out without a dir parameter.
		        switch(v.getId()){
		           case R.id.ptz_nw:
		        	   ptzURL += "&dir=ul";
		              break;
		           case R.id.ptz_w:
		        	   ptzURL += "&dir=l";
		              break;
		           case R.id.ptz_zoom_in:
		        	   ptzURL += "&dir=i";
		              break;
		           case R.id.ptz_zoom_out:
		        	   ptzURL += "&dir=o";
		        	   break;
		           case R.id.ptz_e:
		        	   ptzURL += "&dir=r";
		              break;
		           case R.id.ptz_dynamic_move:
		              break;
		           case R.id.ptz_sw:
		        	   ptzURL += "&dir=dl";
		              break;
		           case R.id.ptz_s:
		        	   ptzURL += "&dir=d";
		              break;
		           case R.id.ptz_se:
		        	   ptzURL += "&dir=dr";
		              break;
		           case R.id.ptz_n:
		        	   ptzURL += "&dir=u";
		              break;
		           case R.id.ptz_ne:
		        	   ptzURL += "&dir=ur";
		              break;
		        }
		        sendPTZ(helpers, ptzURL);
		     }
		     Log.i("PTZURL", ptzURL);
		     return true;
		   }
		};

	private void sendPTZ(final Helpers helpers, final String ptzURL) {
		ptzSender.execute(new Runnable() {
			public void run() {
				helpers.getStringFromURL(ptzURL);
			}
		});
	}
}
