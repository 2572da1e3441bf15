/*
 * Holds one server entry: display text, a generic tag, cameras, host, id, login and session
 * fields; toString returns the text so adapters show it. New entries start with ptz 0, no login
 * needed, empty credentials and session "0".
 */
package sytarel.android.apps.evdroid;

public class Server<T> {
	public String text;
	private T item;
    public Cam[] camList;
    private String host;
    private String id;
    public int ptz;
    public boolean loginreq;
    public String uname;
    public String pass;
    public int activeCams;
    public String session;
    
	public Server(String text, T item){
	this.text = text;
	this.item = item;
	this.ptz = 0;
	this.loginreq = false;
	this.uname = "";
	this.pass = "";
	this.session = "0";
	}
	
	public String getText(){
	return text;
	}
	
	public T getItem(){
	return item;
	}
	public void setCamList(Cam[] camlist){
		camList = camlist;
		}
	
	public Cam[] getCamList(){
		return camList;
		}
	public void setHost(String host){
	    	this.host = host;
	    }
	 public String getHost(){
	    	return this.host;
	    }
	 public void setID(String id){
	    	this.id = id;
	    }
	 public String getID(){
	    	return this.id;
	    }
	 public String getHexID(){
	    	// Reads id as decimal and prints it in hex, so "255" gives "0xff"; a null or
	    	// non-numeric id throws NumberFormatException.
	    	return "0x" + Integer.toHexString(Integer.parseInt(this.id));
	    }
	 
	 public String toString(){
			return getText();
			
		}

}
