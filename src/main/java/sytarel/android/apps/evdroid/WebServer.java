/*
 * Holds one web server entry; toString returns the friendly name for spinner display, and the
 * constructor sets only name and tag and blanks the last credentials.
 */
package sytarel.android.apps.evdroid;

public class WebServer<T> {
	public String friendlyName;
	public String protocol;
	public String host;
	public int port;
	public String id;
	public Server[] Servers;
	public String last_uname;
	public String last_pass;
	T item;
    
	public WebServer(String text, T item){
		this.friendlyName = text;
		this.item = item;
		this.last_pass = "";
		this.last_uname = "";
		
	}
	
	public String getText(){
		return this.friendlyName;
	}
	
	public T getItem(){
	return this.item;
	}
	
	 public String toString(){
			return getText();
			
	 }

}
