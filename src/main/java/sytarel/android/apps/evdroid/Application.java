/*
 * Holds app-wide state on the Android application object: logos, server lists, the server picked
 * for preview, and nine-slot arrays of live URLs, names, sessions and PTZ flags.
 */
package sytarel.android.apps.evdroid;

import android.graphics.drawable.Drawable;

public class Application extends android.app.Application {
	public Drawable exacqLogo;
	public Drawable exacqLoading;
	public WebServer[] webServerList = new WebServer[0];
	public Server[] serverlist;
	public Server previewServer;
    public  String[] live_urls = new  String[9];
    public  String[] live_names = new  String[9];
    public  String[] session = new String[9];
    public  int[] PTZ = new int[9];
    
    public String url0 = "";
    public String name0 = "";

    
    @Override
    public void onTerminate()
    {
    	
    }

}
