/*
 * Runs the Facebook posting flow as a chain of Handler messages. init builds the client, dialog
 * and toast and posts FACEBOOK_CONNECT. fbConnect checks the user on a worker thread, then posts
 * HIDE_PROGRESS_DIALOG and FACEBOOK_PERMISSIONS. fbPermissions posts FACEBOOK_PUBLISH_FEED, and
 * fbPublishFeed posts the saved distance on another thread. init must run first, since it creates
 * the objects every step uses.
 */
package com.ixrorel.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrorel.kittencannon.Constants;

import org.json.JSONException;

public class Facebook {
	
	//Handler variables
	static final int FACEBOOK_VALIDATION = 0x01;
	/**
	 * Shares the value 1 with FACEBOOK_VALIDATION, which only serves as the startActivityForResult
	 * request code, never as a handler message.
	 */
	static final int FACEBOOK_CONNECT = 0x01;
	static final int FACEBOOK_PERMISSIONS = 0x02;
	static final int FACEBOOK_PUBLISH_FEED = 0x03;
	static final int HIDE_PROGRESS_DIALOG = 0;
	
	public static final String LOG_TAG = "Facebook";
	private static final boolean debug = true;
	
	private long mDistance;
	private Toast mToastMessage;
	private ProgressDialog mDialogMessage;
	private FacebookClient mFbClient;
	private Activity mActivity;
	private SharedPreferences mSharedPreferences;
	
	//Our Handler watches for messages sent by threads
	public Handler fbHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// Handler() binds to the Looper of the thread that constructed Facebook, so each case
			// runs there, not on the worker threads that send the messages.
			switch( msg.what ){
				
				case FACEBOOK_CONNECT:{
					fbConnect();
				}break;
				
				case FACEBOOK_PERMISSIONS:{
					fbPermissions();
				}break;
				
				case FACEBOOK_PUBLISH_FEED:{
					fbPublishFeed();
				}break;
				
				case HIDE_PROGRESS_DIALOG:{
					hideDialog();	
				}break;
				
				default:break;
			}
					
		}	
	};
	
	public Facebook(Activity activity){
		mActivity=activity;
	}
	
	public void init(){
		
		mFbClient = new FacebookClient(mActivity);
		
		//Dialog message
		mDialogMessage = new ProgressDialog(mActivity);
		mDialogMessage.setTitle(LOG_TAG);
		mDialogMessage.setMessage("Connecting, please wait....");
		mDialogMessage.setCancelable(false);
		
		//Toast messages
		mToastMessage = Toast.makeText(mActivity, ".....", Toast.LENGTH_SHORT);
		
		// Sent rather than called directly, so fbConnect runs on the handler's thread after init
		// returns.
		Message msg = fbHandler.obtainMessage();
		msg.what = FACEBOOK_CONNECT;
		fbHandler.sendMessage(msg);
		
	}
	
	public void fbConnect(){
		
		//Initialize the client
		mFbClient.init();
		// When ready() is false, no worker thread starts and the Connect activity opens at once.
		boolean init=mFbClient.ready();
		
		println("fbClient init: "+init );
		
		if( init ){
			
			mDialogMessage.show();
			
			new Thread(){

				public void run() {
					
					// Gives this worker thread a Looper, so code run from it that creates a
					// Handler does not throw.
					Looper.prepare();
					
					Message msg;
					
					try {
						
						//Returns true if the user has been authorized/added to Facebook
						if( mFbClient.isAppUser() ){
							
							mFbClient.initCurrentUser();
							
						}else{
							
							//Display Facebooks registration page
							fbRegistration();
						}
						
					} catch (Exception e) {
						
							println( "connect exception: "+e );
						
					}finally{
						
						// Placed in finally so the progress dialog is dismissed even when the user
						// check throws.
						msg = fbHandler.obtainMessage();
						msg.what = HIDE_PROGRESS_DIALOG;
						fbHandler.sendMessage(msg);
					}
					
					// Outside the try, so the permission step is queued on every run, even after
					// an exception or after Connect was launched.
					msg = fbHandler.obtainMessage();
					msg.what = FACEBOOK_PERMISSIONS;
					fbHandler.sendMessage(msg);
				}
				
			}.start();	
			
		}else{ 
			
			//Display Facebook registration page
			fbRegistration();
		}
		
	}
	
	//Validate user permissions
	private void fbPermissions(){

			// If checkPermissions throws, nothing further is posted, so publishing happens only
			// after it returns normally.
			try {

				mFbClient.checkPermissions();
				
				Message msg = fbHandler.obtainMessage();
				msg.what = FACEBOOK_PUBLISH_FEED;
				fbHandler.sendMessage(msg);

			} catch (Exception e) {
				
					println("permission exception: " +e);
					
			}
		
	}
	
	//Display Facebook registration screen
	private void fbRegistration(){
		
		// Connect calls finish once isAppUser returns true.
		Intent fbconnect = new Intent(mActivity, Connect.class);	
		mActivity.startActivityForResult( fbconnect, FACEBOOK_VALIDATION );
	}
	
	//Post information to Facebook	
	public void fbPublishFeed(){
		
		// Read before the thread starts; it is 0 when no distance was saved.
		final String dist = ""+getDistance();
		showToast( "Welcome "+mFbClient.mName+" posting "+dist+"ft to Facebook" );
		
		new Thread(){	

			public void run() {
				
				//Prepare a Looper so this thread can process messages
				Looper.prepare();

				try {

					// A false result opens the publish_stream authorization page in the browser
					// instead of retrying.
					boolean shouldCheckPermission = mFbClient.publishFeed(dist);

					if( !shouldCheckPermission ){

						Intent fbConnectPermission =  new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.facebook.com/authorize.php?api_key=YOUR_FACEBOOK_API_KEY &v=1.0&ext_perm=publish_stream"));
						mActivity.startActivity(fbConnectPermission);
	
					}else{

						try {
							Thread.sleep(1500);
						} catch (Exception e) {
							//Interruption is ignored
						}

					}
				} catch (JSONException e) {
					//Handle exceptions
					println("publishFeed JSONException: " +e);
				} catch (Exception e) {
					//Handle exceptions
					println("publishFeed exception: " +e);
				}
			}

		}.start();
	}

	public void hideDialog(){
		mDialogMessage.dismiss();
	}

	public void showToast(String text){
		
		// Reuses the one Toast made in init, so new text replaces the text of that same Toast
		// instead of building another.
		mToastMessage.setText(text);
		mToastMessage.show();
	}
	
	/* Get the saved distance if there is one to get it back */

	public long getDistance() {

		//Read the saved distance from our preferences
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Returns 0 when nothing has been saved.
		mDistance = mSharedPreferences.getLong(Constants.DISTANCE,0);
		
		return mDistance;
	}
	
	public static void println(String msg){
			Log.i( LOG_TAG, msg  );
	}
}
