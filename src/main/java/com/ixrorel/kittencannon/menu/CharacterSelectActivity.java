/*
 * Offers three radio buttons. A click on any of them shows a loading dialog and launches the game
 * activity. The character's constant goes both as an extra and as the request code. When the game
 * activity returns a result, this screen finishes, so the player goes back to whatever started it
 * rather than to the selection.
 */
package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.game.GameActivity;

/**
 * Lets the player pick a character and starts the game with it.
 *
 *	1: kitten
 *	2: puppy
 *	3: monkey
 */

public class CharacterSelectActivity extends Activity implements Constants{
	private RadioButton mRadioKitten;
	private RadioButton mRadioPuppy;
	private RadioButton mRadioMonkey;
	
	private ProgressDialog mProgressDialog;
	
	
	/**
	 * Maps each radio button's view id to its animal constant; a click on any other view does
	 * nothing.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.radioKitten) {
				startGame(ANIMAL_KITTEN);
			} else if (v.getId() == R.id.radioPuppy) {
				startGame(ANIMAL_PUPPY);
			} else if (v.getId() == R.id.radioMonkey) {
				startGame(ANIMAL_MONKEY);
			}
		}
	};
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.character_select);
		setupView();
	}

	public void setupView() {
		mRadioKitten = (RadioButton)findViewById(R.id.radioKitten);
		mRadioPuppy = (RadioButton)findViewById(R.id.radioPuppy);
		mRadioMonkey = (RadioButton)findViewById(R.id.radioMonkey);

		mRadioKitten.setOnClickListener(mClickListener);
		mRadioPuppy.setOnClickListener(mClickListener);
		mRadioMonkey.setOnClickListener(mClickListener);

		// Placeholder until showDialog replaces it with a dialog that is actually shown.
		mProgressDialog = new ProgressDialog(this);
	}

	public void showDialog(String title, String message) {
		mProgressDialog = ProgressDialog.show(CharacterSelectActivity.this, title, message);
	}

    /**
     * The launching thread dismisses the dialog right after startActivityForResult returns, not
     * when the game finishes loading.
     */
    public void startGame(final int character) {
        showDialog("Kitten Cannon", "Loading......");
    	final Intent launch = new Intent(this, GameActivity.class);
    	launch.putExtra(CHARACTER, character);
    	Thread startGame = new Thread() {
    		public void run() {
    			startActivityForResult(launch, character);
    			mProgressDialog.dismiss();
    		}
    	};
    	startGame.start();
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		finish();
    }
}
