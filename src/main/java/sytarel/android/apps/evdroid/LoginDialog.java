/*
 * Shows a dialog built from the login_pass layout that collects a username and password. OK passes
 * the typed values, together with the exacqServer, session and Server given to the constructor, to
 * the ReadyListener and then dismisses the dialog, while Cancel only dismisses it.
 */
package sytarel.android.apps.evdroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class LoginDialog extends Dialog {
	private String username;
	private String password;
	private String exacqServer;
	private Server server;
	private String session;
	private ReadyListener readyListener;
	
	/**
	 * Gets the credentials typed by the user, with the server address, session and Server passed
	 * along unchanged from construction.
	 */
	public interface ReadyListener {
        public void ready(String username, String password, String exacqServer, String session, Server server);
    }
	
	public LoginDialog(Context context, String username, String password, String exacqServer, String session, Server server, ReadyListener readyListener) {
        super(context);
        this.username = username;
        this.password = password;
        this.readyListener = readyListener;
        this.session = session;
        this.server = server;
        this.exacqServer = exacqServer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The button and text-field ids looked up in this class must exist in this layout,
        // otherwise the findViewById calls return null.
        setContentView(R.layout.login_pass);
        setTitle("Enter Username/Password");
        Button buttonOK = (Button) findViewById(R.id.btnOKLogin);
        Button buttonCancel = (Button) findViewById(R.id.btnCancelLogin);
        buttonOK.setOnClickListener(new OKListener());
        buttonCancel.setOnClickListener(new CancelListener());
    }

    private class OKListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
        	EditText username = (EditText) findViewById(R.id.username);
            EditText password = (EditText) findViewById(R.id.password);
    		// OK reads the credentials from the layout's text fields at click time, not from the
    		// username and password passed to the constructor, and calls the listener before the
    		// dialog is dismissed.
    		readyListener.ready(username.getText().toString(), password.getText().toString(), exacqServer, session, server);
            LoginDialog.this.dismiss();
        }
    }

    private class CancelListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            LoginDialog.this.dismiss();
        }
    }
}
