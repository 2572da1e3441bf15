/*
 * Shows a grid of preview images for the cameras of the application's previewServer and lets the
 * user pick one. A background task downloads each camera's preview into the shared Cam objects,
 * and every progress step and the final result rebuild the grid adapter so new images appear as
 * they arrive. Tapping a cell returns that camera's pull URL, name and PTZ flag, together with the
 * cam_pos received from the caller, as the activity result and then finishes.
 */
package sytarel.android.apps.evdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class CamPreview extends Activity {
	int camCount;
	/**
	 * Read from the launching intent and only handed back unchanged in the result, so the caller
	 * can tell which of its slots the chosen camera should fill.
	 */
	int cam_pos;
	GridView gridview;
	Cam[] camlist;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.campreview);
    
        Bundle extras = getIntent().getExtras();
        cam_pos = extras.getInt("cam_pos");
        
        Application appMain = (Application) getApplicationContext();
        // camlist holds the same Cam objects as previewServer, so previews the task stores in
        // imgPreview are what the adapter draws on the next rebuild.
        camlist = appMain.previewServer.camList;
        gridview = (GridView) findViewById(R.id.gridview);
    
        Log.i("cams (Preview):", Integer.toString(camlist.length));
        // Fixed once here; the adapter's getCount returns it, giving one grid cell per camera.
        camCount = camlist.length;
        gridview.setAdapter(new ImageAdapter(this));
        
        //Begin Async Imaage Download
        
        UpdateImageTask updater = new UpdateImageTask();
        // The whole array is passed as the single vararg, which is why doInBackground reads
        // cams[0].
        updater.execute(camlist);
    }
    
    private class UpdateImageTask extends AsyncTask<Cam[], String, Cam[] > {
    	Drawable drawable_from_url(String url, String src_name) throws java.net.MalformedURLException, java.io.IOException {

    	    // The stream is closed in the finally block even when decoding throws.
    	    InputStream in = ( InputStream ) new URL(url).getContent();
    	    try {
    	        return Drawable.createFromStream( in, src_name );
    	    } finally {
    	        in.close();
    	    }
    	}

    	@Override
    	protected Cam[] doInBackground(Cam[]... cams) {
    		int i=0;
    		for (Cam tmpCam: cams[0]){
	    		i++;
	    		publishProgress("Fetching Camera " + i + " of " + cams[0].length);
	    		try {
	    			Log.i("cam_preview_url", tmpCam.genURL("pull") + "&w=100&h=75");
	    			tmpCam.imgPreview = drawable_from_url(tmpCam.genURL("pull") + "&w=100&h=75", "boogity"); 
	    			tmpCam.imgPreview = drawable_from_url(tmpCam.genURL("pull") + "&w=100&h=75", "boogity");
	    			tmpCam.imgPreview = drawable_from_url(tmpCam.genURL("pull") + "&w=100&h=75", "boogity");
	    			
	    		} catch (MalformedURLException e) {
	    			e.printStackTrace();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
    		}
    		return cams[0];
    	}
    	
    	@Override
    	protected void onProgressUpdate(String... item) {
    		// Runs on the UI thread; a new adapter makes the grid redraw with every image fetched
    		// so far, and the progress text itself is not shown. The click listener is set here
    		// too, so cells can be picked before all downloads finish.
    		gridview.setAdapter(new ImageAdapter(getBaseContext()));
            
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	Intent resultIntent = new Intent();
                	// The full-size pull URL is returned, without the w and h preview size added
                	// for the thumbnails.
                	resultIntent.putExtra("cam_url", camlist[position].genURL("pull"));
                	resultIntent.putExtra("cam_name", camlist[position].getName());
                	resultIntent.putExtra("cam_pos", cam_pos);
                	resultIntent.putExtra("ptz", camlist[position].PTZ);
                	setResult(RESULT_OK, resultIntent);
                	finish();
                }
            });
    	}
    	
    	@Override
    	protected void onPostExecute(Cam[] result) {
    		
    		// Final redraw once every camera has been tried, so the last preview is also shown.
    		gridview.setAdapter(new ImageAdapter(getBaseContext()));
            
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                	Intent resultIntent = new Intent();
                	resultIntent.putExtra("cam_url", camlist[position].genURL("pull"));
                	resultIntent.putExtra("cam_name", camlist[position].getName());
                	resultIntent.putExtra("cam_pos", cam_pos);
                	resultIntent.putExtra("ptz", camlist[position].PTZ);
                	setResult(RESULT_OK, resultIntent);
                	finish();
                }
            });
    	}
    }

    
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        public static final int ACTIVITY_CREATE=10;
        
        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return camCount;
        }

        public Object getItem(int position) {
            // Cells read camlist directly by position, so no item object is needed.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is not reused: its image view's id is already a position, and its
            // name, image and PTZ label belong to another camera, so a new cell is built instead.
            if(convertView == null){
                View v = getLayoutInflater().inflate(R.layout.cam_layout, null);
                TextView tv = (TextView) v.findViewById(R.id.cam_text);
                TextView ts = (TextView) v.findViewById(R.id.cam_timestamp);
                tv.setText(camlist[position].getName());
                
                ImageView iv = (ImageView) v.findViewById(R.id.cam_image);
                RelativeLayout rv2 = (RelativeLayout) v.findViewById(R.id.cam_layout);
                // Fixes the cell at 100 by 75, the same size the thumbnails are requested at.
                RelativeLayout.LayoutParams rv2_params = new RelativeLayout.LayoutParams(100, 75);
                rv2.setLayoutParams(rv2_params);
                iv.setImageDrawable(camlist[position].imgPreview);
                tv.setTextSize(5);
                if (camlist[position].PTZ == 1){
                	ts.setTextSize(5);
                	ts.setText("PTZ");
                	// The PTZ label is only shown when ptz == 1.
                	ts.setVisibility(View.VISIBLE);
                }
                Log.i("CamInfo:", camlist[position].getName());
                // The image view's id becomes the cell position.
                iv.setId(position);
                return v;
            }else {
            	// Calling itself with a null view always reaches the first branch, so the result
            	// is a freshly built cell.
            	return getView(position, null, parent);
            }
        }
    }

}
