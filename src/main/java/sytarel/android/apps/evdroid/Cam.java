/*
 * Describes one camera: its display name, preview image, owning server host, PTZ flag and the s,
 * p, i, d values that genURL joins into a pull.web query, with any action other than "pull" giving
 * an empty string.
 */
package sytarel.android.apps.evdroid;

import android.graphics.drawable.Drawable;

public class Cam<T> {
	public String name;
	public Drawable imgPreview;
	public T item;
	public String server;
	public int PTZ;
	
	public String s,p,i,d;
	
	public Cam(){
		
	}
	
	public String getName(){
		return this.name;
	}
	
	public T getItem(){
		return this.item;
	}
	
	public String toString(){
		return this.getName();
	}

	public String genURL(String action){
		String url = "";
		
		if (action.equals("pull")){
			url = server + "/pull.web?s=" + s +"&p="+ p +"&i="+ i +"&d="+ d ;
		}else{
			return url;
		}
		return url;
	}
	
}
