/*
 * Stand-in for the ad service's banner view, which can't be had here: ad services are not
 * rebuilt. It is a plain labelled bar that the layout inflater can build and load can show; it
 * fetches and shows no ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 200, 0));
		setTextColor(Color.BLACK);
		setMinHeight(48);
	}
}
