/*
 * Shows a dialog for picking a QuickReview time and hands the choice back through a callback. The
 * constructor stores the callback; onCreate inflates the search layout and wires both buttons. OK
 * reads the spinner's current item as text, passes it to ReadyListener.ready and closes the
 * dialog, while Cancel only closes it and never calls back.
 */
package sytarel.android.apps.evdroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class SearchDialog extends Dialog {
	
	private ReadyListener readyListener;
    private String time;
 
    public SearchDialog(Context context, String time, ReadyListener readyListener) {
            super(context);
            this.readyListener = readyListener;
            this.time = time;
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.search_dialog);
            setTitle("Select Time for QuickReview");
            
            Button buttonOK = (Button) findViewById(R.id.btnOKSearch);
    		Button buttonCancel = (Button) findViewById(R.id.btnCancelSearch);
    		buttonOK.setOnClickListener(new OKListener());
    		buttonCancel.setOnClickListener(new CancelListener());
    }
 
    private class OKListener implements android.view.View.OnClickListener {
            @Override
            public void onClick(View v) {
            			// The spinner is looked up at click time, so its current selection is the
            			// one reported.
            			Spinner spnQuickReview = (Spinner)findViewById(R.id.spn_QuickReview);
            			// The callback runs before dismiss, so the listener gets the choice while
            			// the dialog is still showing.
            			readyListener.ready(spnQuickReview.getSelectedItem().toString());
                        SearchDialog.this.dismiss();
            }
    }
 
    private class CancelListener implements android.view.View.OnClickListener {
            @Override 
            public void onClick(View v) {
                    SearchDialog.this.dismiss();
            }
    }
 
    public interface ReadyListener {
            public void ready(String s);
    }

}
