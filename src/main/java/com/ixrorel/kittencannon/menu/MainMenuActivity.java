/*
 * Runs two timed splash screens and then the main menu inside one RelativeLayout, and launches the
 * other screens from the menu buttons. Background timer threads sleep and then post a message to
 * viewHandler, which swaps the views on the UI thread. The first splash step starts the second
 * timer, so the menu appears about six seconds after onCreate. Each button press shows its pressed
 * image and opens a screen. The images return to their unpressed state on onStart and onResume.
 * High scores opens only when a network is available.
 */
package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;

public class MainMenuActivity extends Activity implements Constants {
    /**
     * Message codes for viewHandler, one for each splash step.
     */
    static final int SHOW_SPLASH_KITTEN = 100;
    static final int SHOW_MAIN_MENU = 101;
    
    /**
     * Milliseconds that each splash stays up.
     */
    private static final long SPLASH_SCREEN_TIME = 3000;
  
    private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Each branch first swaps in the button's pressed image, which resetButtons undoes
			// when this activity comes back into view.
			if (v.getId() == R.id.buttonStart) {
                mButtonStart.setBackgroundResource(R.drawable.start_on);
				// Launches use the screen's number as request code.
				switchView(CHARACTER_SELECT_SCREEN);
            } else if (v.getId() == R.id.buttonHowToPlay) {
            	mButtonHowToPlay.setBackgroundResource(R.drawable.how_to_on);
				switchView(HOW_TO_PLAY_SCREEN);
            } else if (v.getId() == R.id.buttonHighScores) {
            	mButtonHighScores.setBackgroundResource(R.drawable.high_score_on);
				switchView(HIGH_SCORES_SCREEN);
            } else if (v.getId() == R.id.buttonAbout) {
            	mButtonAbout.setBackgroundResource(R.drawable.about_on);
				switchView(ABOUT_SCREEN);
            } else if (v.getId() == R.id.buttonMoreGames) {
            	mButtonMoreGames.setBackgroundResource(R.drawable.more_games_on);
            	switchView(MORE_GAMES);
            }
		}
	};
	    
    private RelativeLayout mLayout;
    private RelativeLayout.LayoutParams mLayoutParams;
    private View mSplashKitten;
    private View mSplashHom;
    private View mMainMenu;
    
    private Button mButtonStart;
    private Button mButtonHowToPlay;
    private Button mButtonHighScores;
    private Button mButtonAbout;
    private Button mButtonMoreGames;
    
    private ConnectivityManager mConnectivityManager;
   	private NetworkInfo mNetworkInfo;
   	private Toast mNetworkToast;
	
    /**
     * Created on the activity's thread, so handleMessage runs on the UI thread even though the
     * timer threads send the messages.
     */
    public Handler viewHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SPLASH_KITTEN:
				switchView(KITTEN_SPLASH_SCREEN);
				break;
			case SHOW_MAIN_MENU:
				switchView(MAIN_MENU_SCREEN);
				break;
			}
		}
	};
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Read once here, and read again before each high scores check.
    	mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    	
    	// All three screens are inflated up front and moved in and out of mLayout as whole views.
    	mSplashKitten = View.inflate(this, R.layout.splash_kitten, null);
    	mSplashHom = View.inflate(this, R.layout.splash_hom, null);
    	mMainMenu = View.inflate(this, R.layout.mainmenu, null);
    	
    	// Must run after mMainMenu is inflated, since the buttons are looked up inside it.
    	setupViewComponents();
    	
    	// Setup layout
    	mLayout = new RelativeLayout(getApplicationContext());
        mLayout.setBackgroundColor(0xDDEEFFFF);
        mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        mLayout.addView(mSplashHom);
        setContentView(mLayout);
        // Starts the chain: after SPLASH_SCREEN_TIME the kitten splash replaces this one.
        startHomTimer();
    }
    
	@Override
    public void onStart() {
    	super.onStart();
    	
    	// onStart and onResume both clear any pressed image left from the last button tap.
    	resetButtons();
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	
    	resetButtons();
    }
    
    public void setupViewComponents() {
        mNetworkToast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT);
    	
    	mButtonStart = (Button)mMainMenu.findViewById(R.id.buttonStart);
    	mButtonHowToPlay = (Button)mMainMenu.findViewById(R.id.buttonHowToPlay);
    	mButtonHighScores = (Button)mMainMenu.findViewById(R.id.buttonHighScores);
    	mButtonAbout = (Button)mMainMenu.findViewById(R.id.buttonAbout);
    	mButtonMoreGames = (Button)mMainMenu.findViewById(R.id.buttonMoreGames);
        	
        mButtonStart.setOnClickListener(mClickListener);
        mButtonHowToPlay.setOnClickListener(mClickListener);
        mButtonHighScores.setOnClickListener(mClickListener);
        mButtonAbout.setOnClickListener(mClickListener);
        mButtonMoreGames.setOnClickListener(mClickListener);
    }

    /**
     * The splash and menu cases swap views in place. The other cases either start an activity,
     * with the screen constant as request code, or open the store search.
     */
    private void switchView(int newScreen) {
		switch (newScreen) {
		// Kitten splash screen
		case KITTEN_SPLASH_SCREEN:
			// The next timer starts here, so the kitten splash lasts SPLASH_SCREEN_TIME before the
			// menu replaces it.
			startKittenTimer();
			mLayout.addView(mSplashKitten);
			mLayout.removeView(mSplashHom);
			break;
		// Main menu
		case MAIN_MENU_SCREEN:
			mLayout.addView(mMainMenu);
			mLayout.removeView(mSplashKitten);
			break;
		// How to play
		case HOW_TO_PLAY_SCREEN:
			Intent howToPlay = new Intent(this, HowToPlayActivity.class);
			startActivityForResult(howToPlay, HOW_TO_PLAY_SCREEN);
			break;
		// High scores, only with an available network
		case HIGH_SCORES_SCREEN:
			boolean connection = false;
			// getActiveNetworkInfo returns null when no network is active. The call on it then
			// throws, the catch leaves connection false, and the toast is shown instead.
			mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			
			try {
    	    	connection = mNetworkInfo.isAvailable();
        	} catch (Exception e) { }
        	
			if(connection) {
				Intent highScores = new Intent(this, HighScoresActivity.class);
				startActivityForResult(highScores, HIGH_SCORES_SCREEN);
			} else {
				showToast();
			}
			break;
		// About
		case ABOUT_SCREEN:
			Intent about = new Intent(this, AboutActivity.class);
			startActivityForResult(about, ABOUT_SCREEN);
			break;
		// More games
		case MORE_GAMES:
			launchMoreGames();
			break;
		// Character select
		case CHARACTER_SELECT_SCREEN:
			Intent characterSelect = new Intent(this, CharacterSelectActivity.class);
			startActivityForResult(characterSelect, CHARACTER_SELECT_SCREEN);
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled = false;

    	// Back finishes the menu at once; any other key returns false and is not handled here.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    	    finish();
    	    handled = true;
    	}

    	return handled;
    }
    
    public void resetButtons() {
    	mButtonStart.setBackgroundResource(R.drawable.start_off);
		mButtonHowToPlay.setBackgroundResource(R.drawable.how_to_off);
		mButtonHighScores.setBackgroundResource(R.drawable.high_score_off);
		mButtonAbout.setBackgroundResource(R.drawable.about_off);
		mButtonMoreGames.setBackgroundResource(R.drawable.more_games_off);
    }
    
    public void showToast() {
    	mNetworkToast.show();
		// Also clears the pressed high scores image, since no screen was opened that would lead to
		// a reset.
		mButtonHighScores.setBackgroundResource(R.drawable.high_score_off);
    }
    
    public void launchMoreGames() {
    	// Opens the store's search for the query in the URI through an ACTION_VIEW intent.
    	Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=com.ixrorel"));
    	startActivity(i);
    }
    
    public void startHomTimer() {
    	// Sleeps off the UI thread, then hands the view change to viewHandler; an interrupt skips
    	// the message and leaves the splash in place.
    	Thread timer = new Thread() {
			public void run() {
				try {
					sleep(SPLASH_SCREEN_TIME);
					Message msg = viewHandler.obtainMessage();
					msg.what = SHOW_SPLASH_KITTEN;
					viewHandler.sendMessage(msg);
				} catch (Exception e) {
				
				}
			}
		};
		timer.start();
    }
    
    public void startKittenTimer() {
		// Same as startHomTimer, but the message it sends brings up the main menu.
		Thread timer = new Thread() {
			public void run() {
				try {
					sleep(SPLASH_SCREEN_TIME);
					Message msg = viewHandler.obtainMessage();
					msg.what = SHOW_MAIN_MENU;
					viewHandler.sendMessage(msg);
				} catch (Exception e) {
				
				}
			}
		};
		timer.start();
	}
}
