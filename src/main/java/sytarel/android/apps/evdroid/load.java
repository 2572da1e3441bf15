/*
 * Lets the user pick a web server and then a video server behind it, logging in when needed,
 * before opening a camera preview. Choosing a web server fills the second spinner, either from the
 * Servers array already cached on that web server or through PopulateServerListTask, which fetches
 * names and builds each server off the UI thread. Choosing a server either opens LoginDialog,
 * whose listener finishes the login and launches CamPreview, or launches CamPreview directly. The
 * camera picked there comes back through onActivityResult, is written into the Application's live
 * arrays and is returned to this activity's caller before it finishes. Server lists, the preview
 * server and the live camera slots are all shared through the Application object.
 */
package sytarel.android.apps.evdroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;

public class load extends Activity {

	private Spinner ServerSpinner; 
	/**
	 * Slot index read from the launching intent, defaulting to 0, and forwarded to CamPreview as
	 * "cam_pos".
	 */
	private int cam_pos;
	private TextView text;
	Spinner web_server_list;
	private Helpers helpers = new Helpers();
	public Server[] servers;
	/**
	 * Kept so the anonymous spinner listener can hand the activity to LoginDialog.
	 */
	private Context context = this;

	private AdView adview; 
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);  
        
        web_server_list = (Spinner) findViewById(R.id.spnWebServers);

        // Initialize Ad Bar
        adview = (AdView) findViewById(R.id.ad); 
        adview.setVisibility(View.VISIBLE); 
        
        //Get camera position from last screen
        cam_pos=getIntent().getExtras().getInt("live_position",0);
        
        
        text=(TextView)this.findViewById(R.id.txtCount);
        ServerSpinner=(Spinner)this.findViewById(R.id.spnServers);

        text.setText("No Web Server Selected");

     //send data to spinner
        updWebServerSpinner();

    // Position 0 of this spinner is the placeholder that fillServerSpinner adds with item "-1".
    ServerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView parent, View view, int position, long id) {
              Server server = (Server)ServerSpinner.getSelectedItem();
              Log.i("session length", Integer.toString(server.session.length()) );
              Log.i("loginreq", Boolean.toString(server.loginreq) );
              
              // a session string of 3 characters or fewer means there is no valid login yet
              if (server.loginreq && server.session.length() <=3) {
					
              			// LoginDialog reports back through OnReadyListener, which stores the new
              			// session and then performs the same CamPreview launch as the else branch
              			// below.
              			LoginDialog loginDialog = new LoginDialog(context, "", "", server.getHost(), server.session, server, new OnReadyListener());
              			loginDialog.show();
              	
              } else {	
              
              Application appMain = (Application)getApplicationContext();
              // Compares the item against the "-1" carried by the placeholder entry.
              if (server.getItem().toString() != "-1"){
              
              text.setText("Updating Cameras");
              Intent myIntent = new Intent(view.getContext(), CamPreview.class);
              myIntent.putExtra("server_id", server.getID().toString());
              Log.i("Cam Preview", "Launching " + server.getID().toString());
              Log.i("Cam Preview", "Launching " + server.getItem().toString());
              myIntent.putExtra("exacqServer", server.getHost());
              myIntent.putExtra("cam_pos", cam_pos);

              // The chosen server is stored on the Application as previewServer right before the
              // preview starts.
              appMain.previewServer = server;
              // Request code 0; the preview's answer is handled in onActivityResult.
              startActivityForResult(myIntent,0);
              } else
              {
              	
              	text.setText("No exacqVision Server Selected");
              }
              }
              }
          public void onNothingSelected(AdapterView parent) {
            // Do nothing.
          }
      });
    
   
      
    web_server_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
        		WebServer webServer = (WebServer)web_server_list.getSelectedItem();
                // Same placeholder test as the server spinner, using the "-1" item added in
                // updWebServerSpinner.
                if (webServer.getItem().toString() != "-1"){
                	// A null Servers array means the list was never fetched. An empty array also
                	// leads to a fetch, so a web server that returned no servers is queried again
                	// on every selection. Only a non-empty cached list is reused.
                	if (webServer.Servers == null) {
                    	new PopulateServerListTask().execute(webServer.protocol + "://" + webServer.host + ":" + webServer.port ,webServer.getItem().toString(), Integer.toString(web_server_list.getSelectedItemPosition()));
                	}  else if (webServer.Servers.length > 0) {
                		fillServerSpinner(webServer.Servers);
                	} else {
                		new PopulateServerListTask().execute(webServer.protocol + "://" + webServer.host + ":" + webServer.port ,webServer.getItem().toString(), Integer.toString(web_server_list.getSelectedItemPosition()));
                	}
                }
                else
                {
                	
                	text.setText("No Web Server Selected");
                }
        }
      
        public void onNothingSelected(AdapterView parent) {
          // Do nothing.
        }


    });

  }    
    /**
     * A new adapter is built on each call with the placeholder at position 0, so real servers
     * start at position 1. The count shown to the user excludes the placeholder.
     */
    public void fillServerSpinner(Server[] result) {
        //populate server list spinner
        ArrayAdapter<Server> adapter = new ArrayAdapter<Server>(getBaseContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Dummy Server
        adapter.add(new Server("Please Select A Server...","-1"));
        //populate server list
        for(Server tmpServer:result) {
            adapter.add(tmpServer);
            
        }
        
        text.setText("Loaded " +  result.length + " Servers");
        
        ServerSpinner.setAdapter(adapter);
    }
    
  

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only RESULT_OK is handled; any other result leaves this activity open.
      if (resultCode == RESULT_OK) {
    	  //get application
          Application appMain = (Application) getApplicationContext();
          //pass result to calling activity
          Intent resultIntent = new Intent();
          Bundle passData = data.getExtras();
          // The slot comes from the returned extras, not from cam_pos, and indexes the three live
          // arrays, so it must lie within their length.
          int cam_pos_ret=passData.getInt("cam_pos",0);
          appMain.live_names[cam_pos_ret]=passData.getString("cam_name");
          appMain.live_urls[cam_pos_ret]=passData.getString("cam_url");
          appMain.PTZ[cam_pos_ret]=passData.getInt("ptz");
          // Every returned extra is forwarded unchanged to this activity's caller.
          resultIntent.putExtras(passData);
          
          setResult(RESULT_OK, resultIntent);
          finish();
      } 
    }
    
    
    /**
     * Null slots in webServerList are skipped, so a spinner position need not match an array
     * index; PopulateServerListTask therefore receives both the id and the position.
     */
    public void updWebServerSpinner() {
        //populate server list spinner
    	Application appMain = (Application) getApplicationContext();
        ArrayAdapter<WebServer> adapter = new ArrayAdapter<WebServer>(getBaseContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Dummy Server
        adapter.add(new WebServer("Please Select A Server...","-1"));
        //populate server list
        for(WebServer tmpWebServer:appMain.webServerList)
        {
            if (tmpWebServer!=null)
            {
            	adapter.add(tmpWebServer);
            }
        }
        
        web_server_list.setAdapter(adapter);
    }
    
    
    /**
     * Runs when the login dialog is confirmed, with the credentials and the server that needed
     * them.
     */
    private class OnReadyListener implements LoginDialog.ReadyListener {
		@Override
		public void ready(String uname, String password, String host,
				String session, Server server) {
			// A result starting with "Fail" is shown as an error; any other result is taken as the
			// new session string.
			String result = helpers.doLogin(uname, password, host, session);
			if (result.startsWith("Fail")) {
				Toast.makeText(getApplicationContext(), "Login Failure: " + result, Toast.LENGTH_LONG).show();
			} else {
				server.pass = password;
				server.uname = uname;
	            server.session = result;
	            Application appMain = (Application)getApplicationContext();
	            WebServer webServer = (WebServer)web_server_list.getSelectedItem();

	            // The credentials and session are written to three places: the selected server
	            // object, the Application's entry found by web server id and server id, and the
	            // spinner's WebServer. Both ids are parsed to ints and used as array indices, so
	            // they must be valid indices.
	            appMain.webServerList[Integer.parseInt(webServer.id)].Servers[Integer.parseInt(server.getID())].pass = password;
	            appMain.webServerList[Integer.parseInt(webServer.id)].Servers[Integer.parseInt(server.getID())].uname = uname;
	            appMain.webServerList[Integer.parseInt(webServer.id)].Servers[Integer.parseInt(server.getID())].session = result;
	            webServer.Servers[Integer.parseInt(server.getID())].pass = password;
	            webServer.Servers[Integer.parseInt(server.getID())].uname = uname;
	            webServer.Servers[Integer.parseInt(server.getID())].session = result;
	            
	            // Cameras are filled for the server here, before the preview is started.
	            helpers.fillCams(server, appMain.exacqLogo, appMain.exacqLoading);

	            if (server.getItem().toString() != "-1"){
	              text.setText("Updating Cameras");
	              Intent myIntent = new Intent(getBaseContext(), CamPreview.class);
	              // Unlike the direct launch in onCreate, this path sends getItem() as server_id
	              // and a fixed exacqServer host instead of server.getHost().
	              myIntent.putExtra("server_id", server.getItem().toString());
	              myIntent.putExtra("exacqServer", "webview.exacq.com");
	              myIntent.putExtra("cam_pos", cam_pos);
                  appMain.previewServer = server;
	              
	              startActivityForResult(myIntent,0);
	            }
	            else
	            {	
	            	text.setText("No exacqVision Server Selected");
	            }
			}			
		}
    }

    /**
     * Takes string parameters, reports progress as status strings and produces the built Server
     * array.
     */
    private class PopulateServerListTask extends AsyncTask<String, String, Server[]> {
        WebServer spnServer;
        int webserverid;
        
        @Override
        protected Server[] doInBackground(String... params) {
        	Application appMain = (Application)getApplicationContext();

            // Fetches the server names from the base URL; each name is then expanded with
            // fillServerList below.
            Server[] serverNameList = helpers.getServerNames(params[0]);
            
            webserverid = Integer.parseInt(params[1]);
            // Keeps the WebServer at the passed spinner position so that onPostExecute can cache
            // the result on it.
            spnServer = (WebServer) web_server_list.getItemAtPosition(Integer.parseInt(params[2]));
            Log.i("webserverid", params[1]);
            
            Server[] serverFullList = new Server[serverNameList.length];
	        
        	for(int i=0;i<serverNameList.length;++i){
        		
        		// With three names, for example, the status reads "Populating Server 1 of 3", then
        		// 2 of 3, then 3 of 3.
        		publishProgress("Populating Server " + (i+1) + " of " + serverNameList.length);
        		serverFullList[i] = helpers.fillServerList(appMain.exacqLogo, appMain.exacqLoading, serverNameList[i], params[0]);
        	}       	
			return serverFullList;
        }

        /**
         * Runs on the UI thread, so it can update the status text directly.
         */
        protected void onProgressUpdate(String... currentServer) {
			text.setText(currentServer[0]);
			
		}
        
        @Override
        protected void onPostExecute(Server[] result) {
            //set appMain.serverlist to result
        	Application appMain = (Application)getApplicationContext();
            // Also recorded as the Application's current server list.
            appMain.serverlist=result;
            
            //set the selected WebServer.Servers value of this web server to result
            Log.i("Result Length:", Integer.toString(result.length));
            // webserverid is the parsed WebServer id and indexes webServerList directly, matching
            // the indexing used after login.
            appMain.webServerList[webserverid].Servers=result;
            Log.i("webserver length:", Integer.toString(appMain.webServerList[webserverid].Servers.length));
            // Caching the result on the spinner's WebServer lets a later selection reuse it if it
            // is non-empty.
            spnServer.Servers=result;
            
            // Fill Server Dropdown
            fillServerSpinner(result);
        }
    }
}
