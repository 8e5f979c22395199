package com.ixrorel.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrorel.kittencannon.R;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class Connect extends Activity {

	static final int MENU_AUTH = 0;
	/**
	 * URL_AUTH ends with "api_key=", so the key is appended directly after it, as getFacebookCode
	 * does.
	 */
	static final String URL_AUTH = "http://m.facebook.com/code_gen.php?v=1.0&api_key="; 
	protected FacebookClient fbClient;

	//This method creates a message to send the handler. Used for error messages.
	private Message getMessage(Exception e){

		Message m = Message.obtain();
		Bundle b = new Bundle();
		b.putString("error", e.getMessage() != null ? e.getMessage() : e.toString());
		m.setData(b);

		return m;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		//Set and activity view
		setContentView(R.layout.facebook);
		
		//Instansiate an instance of the client
		fbClient = new FacebookClient(this);

		//Used to get the layout Objects
		final Button validate = (Button) findViewById(R.id.validate);		
		final EditText token = (EditText) findViewById(R.id.token);
		final Button getCode = (Button) findViewById(R.id.getCode);
		
		// The dialog cannot be cancelled, so it stays up until the hide runnable posted in the
		// finally block runs.
		final ProgressDialog p = new ProgressDialog(this);
		p.setTitle(R.string.app_name);
		p.setMessage( getResources().getString(R.string.facebook));
		p.setCancelable(false);

		//Handler for posting to the UI thread
		final Handler handler = new Handler();
		
		//When dialog finished loading hide any connection dialogs
		final Runnable hide = new Runnable() { public void run() { p.dismiss();}};
		
		//Handles alerts and toask
		final Handler toastMessage = new Handler(){

			@Override
			public void handleMessage(Message msg) {

				// Error text is matched by substring to pick a shorter toast; any other message is
				// shown unchanged.
				String text = msg.getData().getString("error");

				if( text.contains("work") || text.contains("ost") || text.contains("book")){
					text = "Network error, please try again later";
				}
				else if( text.contains("parameter")){
					text = "Invalid code";
				}

				Toast.makeText(Connect.this, text, Toast.LENGTH_LONG).show();
			}
		};

		//This method validates user with Facebook
		validate.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {

				p.show();//Show progress dialog

				final String t = token.getText().toString();//fetch value from edit text view

				// The network calls run off the UI thread; results reach the screen only through
				// toastMessage and handler.
				new Thread(){

					public void run() {

						try {

							fbClient.getSession(t);//Fetch user name and session key

							checkAuth(true);//Verify user

						} catch (Exception e) {
							
							toastMessage.sendMessage(getMessage(e));//Handle error
							Facebook.println("getSession: "+e.getMessage());
							// After any failure the client is reset, so the next tap on validate
							// starts again from a reset client.
							fbClient.reset();
						}
						finally{
							handler.post(hide);
						}
					}

				}.start();
			}
		});
		
		getCode.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				getFacebookCode();
			}
		});

	}
	
	/**
	 *	Calls mobile Facebook page to generate user Facebook code
	 */
	public void getFacebookCode(){
		
		String url = URL_AUTH+"YOUR_FACEBOOK_API_KEY";
		
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * This method is called on a successful connection with facebook
	 */
	protected void success() throws ClientProtocolException, NoSuchAlgorithmException, IOException, JSONException{
		Facebook.println("Connect success");
	}
	
	//This method checks if the user is valid
	private void checkAuth(boolean first) throws ClientProtocolException, NoSuchAlgorithmException, IOException, JSONException{

		Facebook.println( "checkAuth first: "+first );

		// This first call only logs a failure; the second call below can throw to the caller,
		// which toasts and resets.
		try { 
			fbClient.isAppUser();
		} catch (Exception e) { 
			Facebook.println( "isAppUser exception: "+e );
		}

		if (fbClient.isAppUser()) {

			if (first) { 

				// success() runs on its own thread, so finish() below does not wait for it.
				new Thread(){

					public void run() {

						try {
							success();
						} catch (Exception e) {
							Facebook.println( "checkAuth exception:"+e.getMessage() );
						}
					};

				}.start();
			}

			// Closes this screen and returns to the activity that started it with
			// startActivityForResult.
			finish();
		} 
		else {
			fbClient.reset();
		}
	}
	
	
	
}
