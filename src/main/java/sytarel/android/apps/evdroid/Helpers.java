/*
 * Talks to a camera server over HTTP and turns its JSON replies into Server and Cam objects.
 * getJSON and getStringFromURL do blocking GET requests and return either the body or a small JSON
 * error text instead of throwing. getServerNames and isValidServer read the "list" array from
 * login.web, while fillServerList counts a server's usable cameras from config.web and then calls
 * fillCams, which requests config.web again to build the Cam array. doLogin posts credentials to
 * login.web, and the class extends Activity although its shown methods use none of the activity's
 * own state.
 */
package sytarel.android.apps.evdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class Helpers extends Activity {
	String returnVal = null;
	
    /**
     * Returns the body on status 200. Any other status or an IOException yields a JSON object with
     * an "error" key, so callers can still parse it, but their later getJSONArray calls throw
     * JSONException and land in their error paths.
     */
    public String getJSON(String url){
    	String stringFromURL;
    	
    	Log.i("getJSONURL", url);

        try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();

                if(status == 200)
                {
                        HttpEntity entity = response.getEntity();
                        if(entity != null)
                        {

                                InputStream instream = entity.getContent();
                                stringFromURL = convertStreamToString(instream);
                                instream.close();
                        }
                        else
                        {
                                // A reply with no entity gives a fixed placeholder string rather
                                // than the body.
                                stringFromURL = "{no bueno}";
                        }
                }
                else
                {
                        stringFromURL = "{\"error\":\"Unable to load page - " + response.getStatusLine() + "\"}";
                }
                httpClient.getConnectionManager().shutdown();
        }
        catch(IOException ex)
        {
                stringFromURL = "{\"error\":\"Connection failed; " + ex.getMessage() + "\"}";
        }

        return stringFromURL;
}
    
    /**
     * Works like getJSON, except that the URL is trimmed first and a 200 reply with no entity
     * yields null.
     */
    public String getStringFromURL(String url){
    	String stringFromURL;

        try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                url = url.trim();
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response = httpClient.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();

                if(status == 200)
                {
                        HttpEntity entity = response.getEntity();
                        if(entity != null)
                        {

                                InputStream instream = entity.getContent();
                                stringFromURL = convertStreamToString(instream);
                                instream.close();
                        }
                        else
                        {
                                stringFromURL = null;
                        }
                }
                else
                {
                        stringFromURL = "{\"error\":\"Unable to load page - " + response.getStatusLine() + "\"}";
                }
                httpClient.getConnectionManager().shutdown();
        }
        catch(IOException ex)
        {
                stringFromURL = "{\"error\":\"Connection failed; " + ex.getMessage() + "\"}";
        }

        return stringFromURL;
    }
    
    /**
     * Reads the stream line by line and appends "\n" after every line, so "a\r\nb" becomes
     * "a\nb\n". A read error is only logged and whatever text was read before it is returned, and
     * the stream is closed here whether or not reading failed.
     */
    private static String convertStreamToString(InputStream is) {
    	
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    	StringBuilder sb = new StringBuilder();

    	String line = null;
    	try {
    		while ((line = reader.readLine()) != null) {
    			sb.append(line + "\n");
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			is.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Builds one Server per entry of the "list" array, taking its name, id and login flag and
     * using exacqServer as its host. On a JSONException it returns null if the array was never
     * created, or an array whose later slots stay null if an entry failed partway through.
     */
    public Server[] getServerNames(String exacqServer){
    	Server[] servers = null;
    	
    	String url = exacqServer + "/login.web?output=json";
    	Log.i("URL:", url);
	    
    	JSONObject jso;
    	
		try {
			
			jso = new JSONObject(getJSON(url));
	    	//Create JSON object out of the response => Get the list array
	    	JSONArray json_servers = jso.getJSONArray("list");
			servers = new Server[json_servers.length()];
			JSONObject tmp_json;
			
			//Loop through the items in the "list" array
			for(int i=0; i < json_servers.length(); i++){	
				tmp_json = json_servers.getJSONObject(i);
				Server tmpServer = new Server(tmp_json.getString("name"), tmp_json.getString("id"));
				tmpServer.setHost(exacqServer);
				tmpServer.loginreq = tmp_json.getBoolean("login");
				tmpServer.setID(tmp_json.getString("id"));
				servers[i] = tmpServer;
			}
		} catch (JSONException e) {
	    	Log.i("Error:", "Server: " + exacqServer);
			Log.i("JSON:", e.getMessage());
			e.printStackTrace();
		}
		return servers;
    }
    
    /**
     * Reports true only when the reply parses as JSON and holds a "list" array; a connection
     * failure or bad status produces the error object, which has no "list", so the result is
     * false.
     */
    public Boolean isValidServer(String exacqServer){
    	    	
    	String url = exacqServer + "/login.web?output=json";
		Boolean valid = true;
    	Log.i("URL:", url);
    	JSONObject jso;
		try {
			jso = new JSONObject(getJSON(url));
			jso.getJSONArray("list");
		} catch (JSONException e) {
			Log.i("JSON:", e.getMessage());
			e.printStackTrace();
			valid = false;
		}
		return valid;
    }
    
    /**
     * Returns the same server filled with cameras, the same server marked as needing login, or a
     * new placeholder Server labelled "JSON Failure" or "Exception" when parsing or anything else
     * fails.
     */
    public Server fillServerList(Drawable logo, Drawable loading, Server server, String exacqServer){
		
		JSONObject jso;
		JSONArray tmpCams;
		int j,NumCams = 0;
		Server currentServer;
		try {
			Log.i("camurl:", exacqServer + "/config.web?output=json&s=" + server.getID());
			Log.i("loginreq:", Boolean.toString(server.loginreq));
			Log.i("session", server.session);
			// The config reply is parsed before the login check, so an unparsable reply goes to
			// the JSONException handler even for servers that need a login.
			jso = new JSONObject(getJSON(exacqServer + "/config.web?output=json&s=" + server.getID()));
			
			// A session of "0" means no login has happened yet
			if (server.loginreq && "0".equals(server.session)){
				server.text = server.text + ": Login Required";
				currentServer = server;
			} else{
				tmpCams = jso.getJSONArray("Cameras");
				NumCams = 0;
				for (j = 0; j < tmpCams.length(); j++){
				    // Example: cameras "A" (disabled 0), "B (Video Loss)" (disabled 0) and "C"
				    // (disabled 1) give NumCams 1, so a server whose text is "Main" becomes "Main
				    // (1)".
				    if (tmpCams.getJSONObject(j).getString("name").contains("(Video Loss)")){
				    	Log.i("CamCount (Video Loss):", Integer.toString(NumCams) + tmpCams.getJSONObject(j).getString("name"));
				    } else if (tmpCams.getJSONObject(j).getInt("disabled") == 0){
						NumCams++;
						Log.i("CamCount:", Integer.toString(NumCams));
				    } else {
				    	Log.i("JSON", tmpCams.getJSONObject(j).getString("disabled"));
				    }
				}
				server.text = server.getText() + " (" + NumCams + ")";
				server.setHost(exacqServer);
				server.activeCams = NumCams;
				// fillCams applies the same name and disabled filter, so its array length matches
				// activeCams when the config is unchanged between the two requests.
				currentServer = fillCams(server, logo, loading);
			}
	    } catch (JSONException ex) {
	    	Log.i("JSON:", "JSON failed (Server): " + ex.getMessage());
	    	currentServer = new Server("JSON Failure", 512);
	    } catch (Exception e){
	    	e.printStackTrace();
	    	currentServer = new Server("Exception", 512);
	    }
	    return currentServer;
	}
    
    /**
     * Requests the server's config again and keeps each camera without "(Video Loss)" in its name
     * and with disabled equal to 0. Each kept Cam gets the server host, the server id as s, the
     * camera's p, i and d values, its ptz flag and the loading drawable as a placeholder preview.
     * On a JSONException the server's camera list is left as it was and the server is still
     * returned.
     */
    public Server fillCams( Server server, Drawable logo, Drawable loading){
    
    	List<Cam> camlist = new ArrayList<Cam>();
		JSONObject json, camObj;
	    JSONArray cams;
	    int i;
	    
	    Log.i("camURL:", server.getHost() + "/config.web?output=json&s=" + server.getID());
		
		try {
			json = new JSONObject(getJSON(server.getHost() + "/config.web?output=json&s=" + server.getID()));
			cams = json.getJSONArray("Cameras");
			Log.i("Camcount:", Integer.toString(server.activeCams));
			for (i = 0; i < cams.length(); i++){
				camObj = cams.getJSONObject(i);
				// Skip cameras with video loss or that are disabled
				if (!camObj.getString("name").contains("(Video Loss)") && camObj.getInt("disabled") == 0 ){
					Log.i("camlist current:", Integer.toString(i));
					Log.i("Cams:", "camera " + i + " added");
					Log.i("Cams:", "camera " + i + " grabbing file");
					Cam tmpcam = new Cam();
					tmpcam.server = server.getHost();
					tmpcam.name = camObj.getString("name");
					tmpcam.imgPreview = loading;
					tmpcam.PTZ = camObj.getInt("ptz");
					tmpcam.s = server.getID();
					tmpcam.i = camObj.getString("i");
					tmpcam.p = camObj.getString("p");
					tmpcam.d = camObj.getString("d");
					camlist.add(tmpcam);
				}
			}
			
			// Copies the kept cameras into an array in the same order as the config reply.
			Cam[] camstoserver = new Cam[camlist.size()];
			for (int k=0; k<camstoserver.length;k++){
				camstoserver[k] = camlist.get(k);
			}
			server.setCamList(camstoserver);
			
		} catch (JSONException e) {
			Log.i("JSON:", e.getMessage());
		}
	    
	    Log.i("return:", "serverlist 1");
	    return server;
   }
    
    /**
     * Both button handlers are empty, so a click only closes the dialog, which an AlertDialog does
     * on its own; the entered text is not read here.
     */
    public AlertDialog genLoginDialog(Context context){
    	LayoutInflater factory = LayoutInflater.from(context);
                           
    	final View textEntryView = factory.inflate(R.layout.login_pass, null);
    	AlertDialog builder = new AlertDialog.Builder(context)
    	.setIcon(R.drawable.icon)
    	.setTitle("Enter Username and Password")
    	.setView(textEntryView)
    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	}
    	})
    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    	}
    	})
    	.create();
    	
    	return builder;
    }
    
    /**
     * Sends the credentials, the session and fixed output, l and t fields as a form POST. The
     * outcome depends on the status and the declared body length: a non-200 status gives "Fail -
     * Post Code:N", a length of 15 gives "Fail -  Invalid Session", any other length above 9 gives
     * "Fail - Other", and lengths of 9 or less, including -1 for unknown, have their body read and
     * returned.
     */
    public String doLogin(String username, String password, String exacqServer, String session){
	   	String result = "";
	   	
	   	HttpClient httpclient = new DefaultHttpClient();
	   	HttpPost httppost = new HttpPost(exacqServer + "/login.web");
        
	   	try{
	         // Add your data
	       List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	       nameValuePairs.add(new BasicNameValuePair("output", "json"));
	       nameValuePairs.add(new BasicNameValuePair("u", username));
	       nameValuePairs.add(new BasicNameValuePair("p", password));
	       nameValuePairs.add(new BasicNameValuePair("s", session));
	       nameValuePairs.add(new BasicNameValuePair("l", "1"));
	       nameValuePairs.add(new BasicNameValuePair("t", "go"));
	       httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	       // Turns off Expect: 100-continue so the form body goes out with the headers instead of
	       // waiting for an interim reply.
	       httppost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	         // Execute HTTP Post Request
	       HttpResponse response = httpclient.execute(httppost);
	       Log.i("responsecode", Integer.toString(response.getStatusLine().getStatusCode()) + ":" + response.getStatusLine().getReasonPhrase());
	       
	       if (response.getStatusLine().getStatusCode() != 200){
	    	   result = "Fail - Post Code:" + Integer.toString(response.getStatusLine().getStatusCode());
    	   }else if (response.getEntity().getContentLength() == 15){
    		   result = "Fail -  Invalid Session";
    	   }else if (response.getEntity().getContentLength() > 9){
    		   result = "Fail - Other";
    	   }else{
    		   StringBuffer buffer = new StringBuffer();
    		   InputStream inputStream = response.getEntity().getContent();
    		   Log.i("length", Long.toString(response.getEntity().getContentLength()));
    		   int contentLength = (int) response.getEntity().getContentLength();
    		   if (contentLength < 0){
    			   Log.i("fug", "The HTTP response is too long.");
    		   }
    		   // Reads in 256-byte chunks, decoding each chunk on its own with the platform's
    		   // default charset.
    		   byte[] data = new byte[256];
    		   int len = 0;
    		while (-1 != (len = inputStream.read(data))) {
    			
    		   		buffer.append(new String(data, 0, len));
    		}
    		inputStream.close();
    		Log.i("request", "sent request");
    		
    		Log.i("response", buffer.toString());
    		
    		httpclient.getConnectionManager().shutdown();
    		// Returns straight away on success, after shutting the client down here, so the shared
    		// shutdown below is only reached on the failure paths.
    		return buffer.toString();
	       }
    	   
	       
	    } catch (ClientProtocolException e) {
	    	Log.i("cpe", e.getMessage());
	    	result = "Fail CPE";
	    } catch (IOException e) {
	    	Log.i("ioe", e.getMessage());
	    	result = "Fail - IO Exception";
	    }
	    httpclient.getConnectionManager().shutdown();
   		return result;
    }

	/**
	 * Decodes whatever the URL returns into a Drawable, using src_name as its source name.
	 */
	Drawable drawable_from_url(String url, String src_name) throws MalformedURLException, IOException {

	    return Drawable.createFromStream( ( InputStream ) new URL(url).getContent(), src_name );
	}
}
