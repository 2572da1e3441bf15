/*
 * Lets the user pick, add, edit and delete web server entries held in the Application's shared
 * webServerList array, and stores them as JSON in the default shared preferences. The spinner
 * lists a prompt tagged "-1", each stored entry, then an add entry tagged "-2"; the selection
 * decides which form fields and buttons are enabled and what they show. myClickHandler checks the
 * form, calls addWebServer, updWebServer or delWebServer, and on success saveWebServers writes the
 * JSON and rebuilds the spinner. Each stored entry's tag and id equal its array index, which
 * delete renumbering and update by index depend on.
 */
package sytarel.android.apps.evdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Webservers extends Activity {
	/**
	 * Kept so the anonymous listeners below can show toasts with this activity.
	 */
	private Context context = this;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_list);
        // The app's Application object owns the webServerList array that every method here reads
        // and replaces.
        final Application appMain = (Application)getApplicationContext();
        final Spinner web_server_list = (Spinner)findViewById(R.id.spncurrweb);
        ArrayAdapter<WebServer> adapter = new ArrayAdapter<WebServer>(getBaseContext(), android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// The prompt and add entries carry tags "-1" and "-2" while stored entries carry their
    	// index, so spinner position is one more than array index.
    	WebServer tmpWebServer = new WebServer("Please Select A Server...", "-1");
    	adapter.add(tmpWebServer);

    	for (WebServer wsl: appMain.webServerList)
    	{
    	    adapter.add(wsl);
    	}
    	tmpWebServer = new WebServer("Add A Server...", "-2");
    	adapter.add(tmpWebServer);
    	web_server_list.setAdapter(adapter);
        web_server_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        
        public void onItemSelected(AdapterView parent, View v, int position, long id) {
              WebServer webServer = (WebServer) web_server_list.getSelectedItem();
              EditText fn = (EditText)findViewById(R.id.webserver_friendly);
              EditText host = (EditText)findViewById(R.id.webserver_host);
              EditText port = (EditText)findViewById(R.id.webserver_port);
              Spinner protocol = (Spinner)findViewById(R.id.spnprotocol);
              Button btnDel = (Button)findViewById(R.id.btnDel);
              Button btnSave = (Button)findViewById(R.id.btnSave);
              // Add entry: name and host are cleared and protocol reset to index 0, but the port
              // keeps its old text unless the protocol listener rewrites it; delete stays off
              // because nothing exists yet to remove.
              if (webServer.getItem().toString()=="-2"){
            	  fn.setText(null);
            	  host.setText(null);
            	  protocol.setSelection(0);
            	  Toast.makeText(context, "Please Enter your exacqVision WEB SERVER Information", Toast.LENGTH_SHORT).show();
            	  fn.setEnabled(true);
            	  host.setEnabled(true);
            	  port.setEnabled(true);
            	  protocol.setEnabled(true);
            	  btnDel.setEnabled(false);
            	  btnSave.setEnabled(true);
              }
              else if (webServer.getItem().toString()!="-1"){
            	  Toast.makeText(context, "Please Enter your exacqVision WEB SERVER Information", Toast.LENGTH_SHORT).show();
            	  // Index 1 is used for https and 0 for anything else, so the protocol spinner's
            	  // entries must keep that order.
            	  if ("https".equals(webServer.protocol))
            	  {
            		  protocol.setSelection(1);
            	  }
            	  else
            	  {
            		  protocol.setSelection(0);
            	  }
            	  fn.setText(webServer.friendlyName);
            	  host.setText(webServer.host);
            	  port.setText(Integer.toString(webServer.port));
            	  fn.setEnabled(true);
            	  host.setEnabled(true);
            	  port.setEnabled(true);
            	  protocol.setEnabled(true);
            	  btnDel.setEnabled(true);
            	  btnSave.setEnabled(true);
              }
              else
              {
            	  // The prompt entry disables the whole form, so neither save nor delete can act
            	  // on it.
            	  fn.setEnabled(false);
            	  host.setEnabled(false);
            	  port.setEnabled(false);
            	  protocol.setEnabled(false);
            	  btnDel.setEnabled(false);
            	  btnSave.setEnabled(false);
              }
        }

        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }
  });
        final Spinner spnproto = (Spinner) findViewById(R.id.spnprotocol);
        spnproto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Choosing a protocol overwrites the port with its default (443 or 80); the selected
            // entry's own protocol, which loading the entry sets, gives back the entry's own port.
            public void onItemSelected(AdapterView parent, View v, int position, long id) {
                        // The protocol spinner holds strings. For the prompt or add entry,
                        // entry.protocol is null, so equals is false and choosing https writes
                        // "443" while choosing http writes "80".
                        String proto = (String) spnproto.getSelectedItem();
                        WebServer entry = (WebServer) web_server_list.getSelectedItem();
                        if (proto.equals(entry.protocol)){
                  			  ((EditText)findViewById(R.id.webserver_port)).setText(Integer.toString(entry.port));
                  		  	}
                        else if (proto.equals("https")){
                  			  Log.i("https","true");
                  			  ((EditText)findViewById(R.id.webserver_port)).setText("443");
                  		  	}
                  			else if (proto.equals("http")){
                  			  Log.i("http","true");
                  			  ((EditText)findViewById(R.id.webserver_port)).setText("80");
                  			}
            }

            public void onNothingSelected(AdapterView parent) {
              // Do nothing.
            }
      });
      Toast.makeText(this, "This app only works with the exacqVision Web Service.", Toast.LENGTH_SHORT).show();
       
    }
    /**
     * Shared by the save and delete buttons and told apart by view id; the selected entry's tag is
     * the array index of the entry, or "-2" for the add entry.
     */
    public void myClickHandler(View view) {
    	EditText fn = (EditText)findViewById(R.id.webserver_friendly);
    	EditText host = (EditText)findViewById(R.id.webserver_host);
    	EditText port = (EditText)findViewById(R.id.webserver_port);
    	Spinner protocol = (Spinner)findViewById(R.id.spnprotocol);
        Spinner wsl = (Spinner)findViewById(R.id.spncurrweb);
        WebServer webServer = (WebServer) wsl.getSelectedItem();
        String id = webServer.getItem().toString();
        Log.i("ID: ",id);
        switch (view.getId()) {
		case R.id.btnDel:
    			// Saving after a delete rewrites the stored JSON and rebuilds the spinner, which
    			// moves the selection back to the prompt.
    			if (delWebServer(Integer.parseInt(id))){
                	Toast.makeText(this, fn.getText().toString()+" Deleted", Toast.LENGTH_SHORT).show();
                	saveWebServers();
                }
                else{
                	Toast.makeText(this, "Unable to Delete Server, Please Try Again", Toast.LENGTH_SHORT).show();
                }
    			
			break;
		case R.id.btnSave:
			Log.i("hosttostring",host.getText().toString());
			if (host.getText().toString().equals("pedo") || fn.getText().toString().equals("pedo")){
				Intent i = new Intent(this, LiveView.class);
                i.putExtra("gopedo",true);
                startActivityForResult(i, 0);
			}
			else{
				// Checks run in order name, host, port, and only the first empty one is reported;
				// trimming here is for the empty test only, and the name is later passed
				// untrimmed.
				if (fn.getText().toString().trim().equals("")){
                	Toast.makeText(this, "Friendly Name Cannot Be Empty", Toast.LENGTH_SHORT).show();
    			}
    			else if (host.getText().toString().trim().equals("")){
                	Toast.makeText(this, "Host Cannot Be Empty", Toast.LENGTH_SHORT).show();
    			}
    			else if (port.getText().toString().trim().equals("")){
                	Toast.makeText(this, "Port Cannot Be Empty", Toast.LENGTH_SHORT).show();
    			}
    			else{
    				if (id == "-2"){ //Save or Add
    					Log.i("save action:","add");
    					// Host and port go in trimmed; a port that is not a decimal integer passes
    					// this check but throws later in parseInt.
    					if (addWebServer(fn.getText().toString(), (String)protocol.getSelectedItem(),host.getText().toString().trim(),port.getText().toString().trim()))
    	                {
    	                	Toast.makeText(this, fn.getText().toString()+" Added", Toast.LENGTH_SHORT).show();
    	                	saveWebServers();
    	                }
    	                else
    	                {
    	                	Toast.makeText(this, "Unable to Connect to Server, Please Try Again", Toast.LENGTH_SHORT).show();
    	                }
    				}
    				else{
    					Log.i("save action:","upd");
    	                if (updWebServer(fn.getText().toString(), (String)protocol.getSelectedItem(), host.getText().toString().trim(), port.getText().toString().trim(),Integer.parseInt(id)))
    	                {
    	                	Toast.makeText(this, fn.getText().toString()+" Updated", Toast.LENGTH_SHORT).show();
    	                	saveWebServers();
    	                }
    	                else{
    	                	Toast.makeText(this, "Unable to Connect to Server, Please Try Again", Toast.LENGTH_SHORT).show();
    	                }
    				}
    			}
			}

			break;
		}
    }
    
    public Boolean addWebServer(String fn, String protocol, String host, String port){
    		Helpers helpers = new Helpers();
    		Log.i("validserver",protocol+"://"+host+":"+port);
    		if (helpers.isValidServer(protocol+"://"+host+":"+port))
             {
            	 Application appMain = (Application)getApplicationContext();
            	 int lastpos = appMain.webServerList.length;
            	 WebServer[] newWebServerList = new WebServer[lastpos+1];
            	 System.arraycopy(appMain.webServerList, 0, newWebServerList, 0, appMain.webServerList.length);
            	 newWebServerList[lastpos] = new WebServer(fn,Integer.toString(lastpos));
            	 newWebServerList[lastpos].host=host;
            	 newWebServerList[lastpos].port=Integer.parseInt(port);
            	 newWebServerList[lastpos].protocol=protocol;
            	 newWebServerList[lastpos].id=Integer.toString(lastpos);
            	 appMain.webServerList = newWebServerList;
            	 return true;
             }
            else
            {
           	 return false;
            }
    }
    /**
     * Rebuilds the array without the entry at the given index; later entries shift down one place
     * and take their new index as tag and id. An index outside the array throws, and the method
     * never returns false.
     */
    public Boolean delWebServer(int id){
		Application appMain = (Application)getApplicationContext();
		int x = 0;
		int lastpos = appMain.webServerList.length;
		String friendlyName = appMain.webServerList[id].friendlyName;
		WebServer[] newWebServerList = new WebServer[lastpos-1];
		// Deleting index 1 from [A, B, C] copies A to slot 0 and C to slot 1, giving [A, C] with C
		// retagged "1".
		for (int i = 0; i < appMain.webServerList.length; i++){
  	      if (i!=id){
  	    	 newWebServerList[x] = appMain.webServerList[i];
  	    	 // Retagging keeps tag and id equal to the new index, which updWebServer and the
  	    	 // spinner handlers rely on; the entry objects themselves are changed in place.
  	    	 newWebServerList[x].item = Integer.toString(x);
  	    	 newWebServerList[x].id = Integer.toString(x);
  	      	 x++;
  	      }
		}
		appMain.webServerList = newWebServerList;
		return true;
    }
    /**
     * Validates the URL first and changes nothing if the check fails. On success the entry at the
     * index is replaced by a fresh WebServer, so its Servers array and last credentials go back to
     * the constructor's defaults.
     */
    public Boolean updWebServer(String fn, String protocol, String host, String port,int id){
    		Helpers helpers = new Helpers();
            Log.i("isValid",host+":"+port);
            if (helpers.isValidServer(protocol+"://"+host+":"+port))
            {
           	 Application appMain = (Application)getApplicationContext();
           	 appMain.webServerList[id] = new WebServer(fn,Integer.toString(id));
           	 appMain.webServerList[id].host=host;
           	 appMain.webServerList[id].port=Integer.parseInt(port);
           	 appMain.webServerList[id].protocol=protocol;
           	 appMain.webServerList[id].id=Integer.toString(id);
           	 return true;
            }
        else{
           	 return false;
            }
    }
    
    /**
     * Writes each entry's name, protocol, host and port, in array order, as one JSON array under
     * the "webservers" key; tag and id are not stored, only implied by position. An entry whose
     * put throws is logged and left out of the array.
     */
    public void saveWebServers(){
    	Application appMain = (Application)getApplicationContext();
    	JSONArray arrWebServers = new JSONArray();
        for (int i = 0; i < appMain.webServerList.length; i++){
        	 Log.i("i:",Integer.toString(i));
        	 Log.i("wsl:",Integer.toString(appMain.webServerList.length));
        	 JSONObject objWebServer = new JSONObject();
        	 
        	 try {
				objWebServer.put("fn", appMain.webServerList[i].friendlyName);
				objWebServer.put("protocol", appMain.webServerList[i].protocol);
	        	objWebServer.put("host", appMain.webServerList[i].host);
	        	objWebServer.put("port", appMain.webServerList[i].port);
	        	arrWebServers.put(objWebServer);
			} catch (JSONException e) {
				Log.e("JSON (save web)",e.getMessage());
				e.printStackTrace();
			}
	      }
    	Log.i("JSON: ", arrWebServers.toString());
    	
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("webservers", arrWebServers.toString());
        // commit writes the preferences before returning, and only then is the spinner rebuilt
        // from the same list.
        editor.commit();
        updWebServerSpinner();
    }
    
    /**
     * Builds the same adapter as onCreate: prompt, stored entries, add entry. Setting a new
     * adapter makes the spinner select its first item, the prompt, so the form is disabled again
     * after each save.
     */
    public void updWebServerSpinner()
    {
    	Application appMain = (Application)getApplicationContext();
    	final Spinner web_server_list = (Spinner)findViewById(R.id.spncurrweb);
    	ArrayAdapter<WebServer> adapter = new ArrayAdapter<WebServer>(getBaseContext(), android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	WebServer tmpWebServer = new WebServer("Please Select A Server...", "-1");
    	adapter.add(tmpWebServer);

    	for (WebServer wsl: appMain.webServerList)
    	{
    	    adapter.add(wsl);
    	}
    	tmpWebServer = new WebServer("Add A Server...", "-2");
    	adapter.add(tmpWebServer);
    	web_server_list.setAdapter(adapter);
    }
}
