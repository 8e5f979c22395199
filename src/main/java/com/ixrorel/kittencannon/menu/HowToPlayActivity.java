/*
 * Pages through six help images, shown as the background of one full-screen view. A tap near the
 * left edge goes back and a tap near the right edge goes forward, wrapping at both ends.
 */
package com.ixrorel.kittencannon.menu;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

public class HowToPlayActivity extends Activity {
    private View mView;

    private int HELP_SCREENS = 6;
	private int mCurrentScreen;
	
	/**
	 * These are pixel x thresholds: a tap left of 70 goes back, and a tap right of 410 goes
	 * forward.
	 */
	private int mMotionBack = 70;
	private int mMotionForward = 410;
	
	private static final String[] mHowToPlay = {"help1", "help2", "help3", "help4", "help5", "help6"};
	private int[] mImages = new int[HELP_SCREENS];
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mCurrentScreen = 0;
        // Resolves each drawable name to its resource id at runtime, so mImages follows the order
        // of mHowToPlay.
        for (int i = 0; i < mHowToPlay.length; i++) {
            mImages[i] = getResources().getIdentifier(mHowToPlay[i], 
                "drawable", getPackageName());
		}
		
		mView = new View(getApplicationContext());
	    mView.setBackgroundResource(mImages[mCurrentScreen]);
	    setContentView(mView);
	}
		
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int touchX = (int) event.getX();
		final int touchAction = event.getAction();
		
		if (touchAction == MotionEvent.ACTION_DOWN) {
			if (touchX < mMotionBack) {
				mCurrentScreen--;
				// Wraps from the first screen to the last: on screen 0 a back tap gives -1, which
				// becomes 5.
				if (mCurrentScreen < 0) {
					mCurrentScreen = HELP_SCREENS - 1;
				}
				mView.setBackgroundResource(mImages[mCurrentScreen]);
				return true;
			} else if(touchX > mMotionForward) {
				mCurrentScreen++;
				if (mCurrentScreen >= HELP_SCREENS) {
					mCurrentScreen = 0;
				}
				mView.setBackgroundResource(mImages[mCurrentScreen]);
				return true;
			}
		}
	    
		// Other actions, and taps between the thresholds, return false without being passed on to
		// the view hierarchy.
		return false;
	}
}
