/*
 * Collects a user name and password, posts a status built from the saved animal choice and
 * distance through a Twitter object, and can store the credentials in the default shared
 * preferences. The submit listener checks the input on the main thread and hands the work to
 * updateStatus. Its worker thread reports back by sending message codes to twitterHandler, which
 * runs on the main thread and shows toasts or hides the progress dialog. init must run before any
 * click or message, since it creates the views, dialog and toast those paths use.
 */
package com.ixrorel.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;

public class TwitterActivity extends Activity implements Constants
{
	/**
	 * Message codes for twitterHandler; each value selects one case in handleMessage.
	 */
	static final int HIDE_PROGRESS_DIALOG   = 0;
	static final int SHOW_TOAST_INVALID     = 1;
	static final int TWEET_POSTED           = 2;
	static final int INPUT_USER             = 3;
	static final int INPUT_PASSWORD         = 4;
	private SharedPreferences mSharedPreferences;
	private ProgressDialog mDialogMessage;
	private Toast mToastMessage;
	private EditText mEditUser;
	private EditText mEditPass;
	private Button mButtonSubmit;
    /**
     * Static, so it is shared by all instances; each getDistance call refreshes it from
     * preferences.
     */
    private static long mDistance = 0;
    private Twitter mTwitter;
    private CheckBox mCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
        
        // Set the view
        setContentView(R.layout.twitter);
        
        // Initialize all of the variables/views
        init();
    }
    
    private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			if (v.getId() == R.id.buttonSubmit)
			{
				 String user = mEditUser.getText().toString();

	  		     String pass = mEditPass.getText().toString();
	
	  		     // The user name is checked first, so with both fields empty only the user prompt
	  		     // is shown; the prompt goes through the handler like the other toasts.
	  		     if (user.length() == 0)
	  		     {
	  		        	Message msg  = twitterHandler.obtainMessage();
	    					msg.what     = INPUT_USER; 
	    					twitterHandler.sendMessage(msg);
	  		        } 
	  		        else if (pass.length() == 0)
	  		        {
	  		        	Message msg  = twitterHandler.obtainMessage();
	    					msg.what     = INPUT_PASSWORD; 
	    					twitterHandler.sendMessage(msg);
	  		        }
	  		        else
	  		        {
	  		        	// The dialog is shown before the worker starts, and that worker later
	  		        	// dismisses it with a HIDE_PROGRESS_DIALOG message.
	  		        	try
	      				{
	  		        		// show the loading dialog
	      				    mDialogMessage.show();
	  		        		  
	      				    // Connect to twitter
	  		        	  mTwitter = new Twitter(user, pass);
	      				    
	  		        	  // Have twitter send a status (tweet)
	  		        	  updateStatus();
	      				}
	      				catch(Exception e)
	      				{
	      					// Exceptions thrown while building the Twitter object or starting the
	      					// thread are only logged here.
	      					Log.i("Twitter", "submit exception: " + e);
	      				}
	  		        }
			}
		}
	};
	
	/**
	 * Created during construction on the main thread, so it is bound to that thread's Looper and
	 * its cases run on the UI thread even when the worker sends the message; codes with no case
	 * are ignored.
	 */
	public Handler twitterHandler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg)
		{
        	switch (msg.what)
        	{
        		case HIDE_PROGRESS_DIALOG:
        		{
        			hideDialog();
        			
        			break;
        		}
        		
        		case SHOW_TOAST_INVALID:
        		{
        			showToast(getResources().getString(R.string.twitter_invalid));
        			
        			break;
        		}
        		
        		case TWEET_POSTED:
        		{
        			String status = getResources().getString(R.string.tweet_score);
        			
        			showToast(status);
        			
        			break;
        		}
        		
        		case INPUT_USER:
        		{
        			showToast(getResources().getString(R.string.twitter_enter_user));
        			
        			break;
        		}
        		
        		case INPUT_PASSWORD:
        		{
        			showToast(getResources().getString(R.string.twitter_enter_pass));
            
        			break;
        		}
        	}
		}
	};

    public void init()
    {  
       // Find out the views
       mEditUser      = (EditText) findViewById(R.id.editUser);
       mEditPass      = (EditText) findViewById(R.id.editPass);
       mButtonSubmit  = (Button)   findViewById(R.id.buttonSubmit);
       mCheckBox      = (CheckBox) findViewById(R.id.checkRemember);
   				
       // Add click listener
       mButtonSubmit.setOnClickListener(mClickListener);
       
       // Create the dialog
       mDialogMessage = new ProgressDialog(this);
       mDialogMessage.setTitle(getResources().getString(R.string.twitter));
       mDialogMessage.setMessage(getResources().getString(R.string.posting_tweet));
       // Not cancelable, so the back key cannot close it; hideDialog dismisses it.
       mDialogMessage.setCancelable(false);
       
       // Create the toast message
       mToastMessage = Toast.makeText(this, ".....", Toast.LENGTH_SHORT);
    }

    /** Get saved twitter username */
    public String getTwitterUser()
    {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Returns "-1" when no user name has been saved.
    	String user = mSharedPreferences.getString(TWITTER_USER, "-1");
		return user;
	}

    /** Set saved twitter username */
    public void setTwitterUser(String user) 
    {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = mSharedPreferences.edit();
    	editor.putString(TWITTER_USER, user);
    	// commit writes synchronously; its boolean result is not checked.
    	editor.commit();
    }

    /** Get saved twitter password */
    public String getTwitterPass()
    {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// Same "-1" default as the user name when nothing is stored.
    	String pass = mSharedPreferences.getString(TWITTER_PASS, "-1");
		return pass;
	}

    /** Set saved twitter password */
    public void setTwitterPass(String pass)
    {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = mSharedPreferences.edit();
    	editor.putString(TWITTER_PASS, pass);
    	editor.commit();
    }
    
    /** Get last distance */
    public long getDistance()
    {
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 0 when no distance is stored; the value is also cached in the static
		// mDistance.
		mDistance = mSharedPreferences.getLong(DISTANCE, 0);
		
		return mDistance;
	}
    
    /** Returns the name of the current selected animal */
    public String getAnimalDisplayName()
    {
    	// Kitten is kept when the stored value is ANIMAL_KITTEN, is missing or matches neither
    	// other constant, and also when reading the preference throws, for example if ANIMAL was
    	// saved with a type other than int.
    	String animalName = "kitten";
    	
    	try
    	{
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    		int currentAnimal  = mSharedPreferences.getInt(ANIMAL, ANIMAL_KITTEN);
    		
    		if (currentAnimal == ANIMAL_PUPPY)
    		{
    			animalName = "puppy";
    		}
    		
    		if (currentAnimal == ANIMAL_MONKEY)
    		{
    			animalName = "monkey";
    		}
    	}
    	catch(Exception e)
    	{
    		// Fall back to the default animal
    	}
       
    	return animalName;
    }

	/** Posts a tweet with the current animal and distance */
    public void updateStatus()
    {
        // Runs the post off the main thread; each UI change it needs is sent to twitterHandler as
        // a message code.
        Thread updateThread = new Thread()
        {
        	@Override
         public void run()
        	{
        		// Gives this worker thread a Looper of its own.
        		Looper.prepare();
        		 
        	  try{
                    // Send the tweet
            	  mTwitter.updateStatus("I just shot "+ getAnimalDisplayName() + " " +  getDistance() + " feet while playing #KittenCannon for Android.");
            	  
                  // Dismiss the dialog
            	 Message msg  = twitterHandler.obtainMessage();
				 msg.what     = HIDE_PROGRESS_DIALOG; 
				 // Queued before TWEET_POSTED, so the handler hides the dialog first and then
				 // shows the confirmation toast.
				 twitterHandler.sendMessage(msg);
						
				 // Set the toast message
				 Message msgd  = twitterHandler.obtainMessage();
					msgd.what     = TWEET_POSTED; 
					twitterHandler.sendMessage(msgd);
					
                // Wait a moment before closing the activity
          		try 
          		{
          			// A one-second pause before saving and finishing; an interrupt only shortens
          			// it, which is why the catch is empty.
          			Thread.sleep(1000);
          		} 
          		catch (Exception e) 
          		{
          			// If the thread was interrupted here, that's ok.
          		}
          		
                // Save the credentials
                if (mCheckBox.isChecked()) 
	            {
              	  String user = mEditUser.getText().toString();
      	  		  String pass = mEditPass.getText().toString();
              	  
                  saveCredentials(user,pass);
	            }

                // End this activity
                finish();
          	} 
        	  	catch (Exception e) 
        	  	{  
        	  		// Dismiss
        	  		Message msg  = twitterHandler.obtainMessage();
        	  		msg.what     = HIDE_PROGRESS_DIALOG; 
        	  		twitterHandler.sendMessage(msg);

        	  		// Set toast message
        	  		Message msgd  = twitterHandler.obtainMessage();
        	  		msgd.what     = SHOW_TOAST_INVALID; 
        	  		twitterHandler.sendMessage(msgd);
        	  	}
          }
      };

      updateThread.start();
  }
    
    /** Saves the twitter username and password */
    public void saveCredentials(String user, String pass)
    {
	    // Each setter commits on its own, so the two values are written in two separate steps.
	    setTwitterUser(user);
	    setTwitterPass(pass);
	}
    
    /** Hides the progress message box */
    public void hideDialog()
    {
    	mDialogMessage.dismiss();
    }

    /** Shows a toast message */
    public void showToast(String text)
    {
    	mToastMessage.setText(text);
  		mToastMessage.show();
    }
}
