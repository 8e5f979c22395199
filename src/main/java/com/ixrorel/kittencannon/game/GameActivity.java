/*
 * Hosts the game surface, keeps the chosen animal, high score and last distance in the default
 * shared preferences, and shares scores to Twitter or Facebook. onCreate builds the GameSurface,
 * stores the character from the launching intent, and loads assets on a background thread behind a
 * progress dialog. The surface calls back into the score, toast and sharing methods, and the
 * lifecycle callbacks pause or shut down the surface. Twitter credentials are read from
 * preferences; without them, the login screen is started for a result handled in onActivityResult.
 */
package com.ixrorel.kittencannon.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.ixrorel.facebook.Facebook;
import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.twitter.Twitter;
import com.ixrorel.twitter.TwitterActivity;

public class GameActivity extends Activity implements Constants {

    private GameSurface mSurface;
    private static long mDistance = 0;
    private static long mHighscore;
    private SharedPreferences mSharedPreferences;

    public Toast mNetworkToast;
    public ProgressDialog mProgressDialog;

    private Facebook mFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mNetworkToast = Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT);

        mSurface = new GameSurface(this, getApplicationContext());
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);

        // The intent extra chooses the animal, defaulting to kitten, and is also saved so that
        // getAnimalDisplayName can read it later.
        GameSurface.mAnimalType = getIntent().getIntExtra(CHARACTER, ANIMAL_KITTEN);
        setAnimal(GameSurface.mAnimalType);

        mProgressDialog = new ProgressDialog(this);
        Thread loading = new Thread() {

            public void run() {
                mSurface.init();
                hideDialog();
            }
        };
        // The dialog is shown before the thread starts, so hideDialog, called when init finishes,
        // dismisses the dialog actually on screen rather than the unshown one built above.
        showDialog("Please wait", "loading assets");
        loading.start();

        setContentView(mSurface);

    }

    public void showDialog(String title, String str) {
        mProgressDialog = ProgressDialog.show(this, title, str);
    }

    public void hideDialog() {
        mProgressDialog.dismiss();
    }

    public void showToast() {
        mNetworkToast.show();
    }

    public void showToast(String str) {
        Log.i(LOG_TAG, "showToast text: " + str);
        // Reuses the single no-connection toast, replacing its text.
        mNetworkToast.setText(str);
        mNetworkToast.show();
    }

    public long getHighScore() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Caches the stored score, defaulting to 0, in the static field that setHighScore compares
        // against.
        mHighscore = mSharedPreferences.getLong(HIGH_SCORE, 0);
        return mHighscore;
    }

    public void setHighScore(long score) {
        // Compares only with the cached value, so getHighScore must run first, or a lower score
        // could overwrite the stored best.
        if (score > mHighscore) {
            mHighscore = score;
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putLong(HIGH_SCORE, mHighscore);
            // commit writes synchronously before returning.
            editor.commit();
        }
    }

    public void setAnimal(int a) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(ANIMAL, a);
        editor.commit();
    }

    public void setDistance(long score) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(DISTANCE, score);
        editor.commit();
    }

    public long getDistance() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mDistance = mSharedPreferences.getLong(DISTANCE, 0);
        return mDistance;
    }

    public void launchFacebook() {
        mFacebook = new Facebook(this);
        mFacebook.init();
        GameSurface.mScoreboard.resetButtons();
    }

    public void launchTwitter() {
        // Stored credentials post straight away; otherwise TwitterActivity is opened, and its
        // result comes back through onActivityResult with TWITTER_SCREEN.
        if (savedTwitterInfo()) {
            postTweet();
        } else {
            Intent tAct = new Intent(GameActivity.this, TwitterActivity.class);
            startActivityForResult(tAct, TWITTER_SCREEN);
        }
    }

    public void postTweet() {
        Resources res = this.getResources();
        showToast(res.getString(R.string.tweet_score));
        // The tweet runs on its own thread with a prepared Looper, and the score buttons are reset
        // without waiting for it.
        new Thread() {
            public void run() {
                Looper.prepare();
                Twitter t = new Twitter(getTwitterUser(), getTwitterPass());
                // The text uses the saved animal and distance read from preferences.
                t.updateStatus("I just shot " + getAnimalDisplayName() + " " + getDistance() + " feet while playing #KittenCannon for Android.");
                return;
            }
        }.start();
        GameSurface.mScoreboard.resetButtons();

    }

    public String getAnimalDisplayName() {
        try {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            int s = mSharedPreferences.getInt(ANIMAL, ANIMAL_KITTEN);
            if (s == ANIMAL_PUPPY) {
                return "puppy";
            } else if (s == ANIMAL_MONKEY) {
                return "monkey";
            }
        } catch (Exception e) {
            // Any failure reading the preference, and any animal other than puppy or monkey,
            // yields kitten.
            return "kitten";
        }
        return "kitten";
    }

    public boolean savedTwitterInfo() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String s = mSharedPreferences.getString(TWITTER_USER, "-1");
        // "-1" is the default meaning no user was saved; as a pattern it matches only that exact
        // string.
        if (s.matches("-1")) return false;
        return true;
    }

    public String getTwitterUser() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String s = mSharedPreferences.getString(TWITTER_USER, "-1");
        return s;
    }

    public String getTwitterPass() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String s = mSharedPreferences.getString(TWITTER_PASS, "-1");
        return s;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the surface pause the game whenever the activity loses the foreground.
        mSurface.pauseGame();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {

        if (mSurface != null) {
            // Surface shutdown runs before the reference is dropped and the activity is destroyed.
            mSurface.exit();
        }

        mSurface = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen hides the progress dialog and resets the scoreboard buttons; any
        // other result resends the score unless it came from the Twitter login screen.
        if (resultCode == RESULT_CANCELED) {
            hideDialog();
            GameSurface.mScoreboard.resetButtons();

        } else {
            if (requestCode != TWITTER_SCREEN) {
                mSurface.resendScore();
            }
        }
        // The submitting flag is cleared for every result, cancelled or not.
        mSurface.mSubmittingScore = false;
    }

}
