/*
 * Builds and runs the end-of-round score panel: the constructor decodes the panel image and the
 * on/off bitmaps for five buttons, then places the panel, two text labels and the button sprites.
 * Callers push numbers in through setScore and setHighScore, call draw each frame, and route
 * touches to touchEvent, which lights a button on press and reports the button released over as an
 * OPTION_ code. Every sprite, label and bitmap is static, so each new Scoreboard replaces what all
 * instances draw, and the constructor must run before any other method.
 */
package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;

public class Scoreboard implements Constants {
  private static Bitmap mContinueOn;
  private static Bitmap mContinueOff;
  private static Bitmap mFacebookOn;
  private static Bitmap mFacebookOff;
  private static Bitmap mTwitterOn;
  private static Bitmap mTwitterOff;
  private static Bitmap mSubmitOn;
  private static Bitmap mSubmitOff;
  private static Bitmap mExitOn;
  private static Bitmap mExitOff;
  private static Sprite mSpriteScoreboard;
  /**
   * Starting size only; the constructor overwrites both with the decoded panel bitmap's width and
   * height.
   */
  private static int mScoreboardWidth = 315;
  private static int mScoreboardHeight = 225;
  private static Label mScore;
  private static Label mHighScore;
  private static Sprite mContinue;
  private static Sprite mFacebook;
  private static Sprite mTwitter;
  private static Sprite mSubmit;
  private static Sprite mExit;
  
  /**
   * Vertical offset advanced by step, seeded from the panel's Y in the constructor.
   */
  private static float mTranslateY;
  
  /**
   * Return codes of touchEvent; OPTION_NONE means no button was released over.
   */
  public static final int OPTION_NONE = -1;
  public static final int OPTION_CONTINUE = 0;
  public static final int OPTION_SUBMIT_SCORE = 1;
  public static final int OPTION_EXIT_GAME = 2;
  public static final int OPTION_FACEBOOK = 3;
  public static final int OPTION_TWITTER = 4;
  
  
  public Scoreboard( Context context ) {
	  Resources res;
	  
	  res = context.getResources();
	  
	  // Create scoreboard sprite and position it in the center horizontally.
      mSpriteScoreboard = new Sprite( BitmapFactory.decodeResource( res, R.drawable.scoreboard ) );
      mScoreboardWidth = mSpriteScoreboard.getWidth();
      mScoreboardHeight = mSpriteScoreboard.getHeight();
      // Reads GameSurface.mCanvasWidth, so it must already hold the canvas width. With a 480-pixel
      // canvas and a 315-pixel panel, x = (480 - 315) / 2 = 82 after integer division; Y is fixed
      // at 60.
      mSpriteScoreboard.setPosition( ( GameSurface.mCanvasWidth - mScoreboardWidth ) / 2, 60 );
      mTranslateY = mSpriteScoreboard.getY();    	  
      
      // Create label which displays the score (distance in feet).
      mScore = new Label( "0000ft" );
      mScore.setPosition( 240, 45 );
      mScore.setRGB( 0,  0,  0 );
      mScore.setTextSize( 40 );
      mScore.setVisible( true );
      
      
      // Create label which displays the high score.
      mHighScore = new Label( "Your High Score: 0ft" );
      mHighScore.setPosition( 240, 70 );
      mHighScore.setRGB( 0,  0,  0 );
      mHighScore.setTextSize( 20 );
      mHighScore.setVisible( true );      
      
      // Load images for all buttons (ON and OFF).
      mContinueOn = BitmapFactory.decodeResource( res, R.drawable.continue_on );
      mContinueOff = BitmapFactory.decodeResource( res, R.drawable.continue_off );
      mExitOn = BitmapFactory.decodeResource( res, R.drawable.exit_to_menu_on );
      mExitOff = BitmapFactory.decodeResource( res, R.drawable.exit_to_menu_off );
      mFacebookOn = BitmapFactory.decodeResource( res, R.drawable.facebook_on );
      mFacebookOff = BitmapFactory.decodeResource( res, R.drawable.facebook_off );
      
      mSubmitOn = BitmapFactory.decodeResource( res, R.drawable.submit_score_on );
      mSubmitOff = BitmapFactory.decodeResource( res, R.drawable.submit_score_off );
      
      mTwitterOn = BitmapFactory.decodeResource( res, R.drawable.twitter_on );
      mTwitterOff = BitmapFactory.decodeResource( res, R.drawable.twitter_off );
      

      
      // Create buttons and position them.
      mContinue = new Sprite( mContinueOff );
      mContinue.setPosition( 90, 195 );
      mContinue.setVisible( true );
      
      mSubmit = new Sprite( mSubmitOff );
      mSubmit.setPosition( 235, 195 );
      mSubmit.setVisible( true );
      
      mExit = new Sprite( mExitOff );
      mExit.setPosition( 25, 140 );
      mExit.setVisible( true );
      
      mFacebook = new Sprite( mFacebookOff );
      mFacebook.setPosition( 180, 140 );
      mFacebook.setVisible( true );
      
      mTwitter = new Sprite( mTwitterOff );
      mTwitter.setPosition( 320, 140 );
      mTwitter.setVisible( true );      
  }
  
  
  /**
   * Puts every button back to its OFF image, for example after touchEvent returned a choice and
   * left that button lit.
   */
  public void resetButtons() {
	  mContinue.setImage( mContinueOff );
	  mExit.setImage( mExitOff );
	  mFacebook.setImage( mFacebookOff );
	  mSubmit.setImage( mSubmitOff );
	  mTwitter.setImage( mTwitterOff );
  }
  
  
  // External method to update the displayed score.
  public void setScore( int count ) {
	  // No zero padding, so 42 shows as "42ft", unlike the "0000ft" placeholder.
	  mScore.setString( String.valueOf( count ) + "ft" );
  }
  
  
  public void setHighScore( long highscore ) {
	  mHighScore.setString( "Your High Score: " + highscore + "ft" );
  }
  
  
  public void step( float deltaTime ) {
      float y;
    
      // Moves the offset by 10 per call but caps it at 50, whatever deltaTime is. Starting from
      // the panel Y of 60, the first call gives min(50, 70) = 50, and it stays there.
      y = Math.min( 50, mTranslateY + 10 );
      mTranslateY = y;
  }

  
  public void draw( Canvas canvas ) {
    // Draw order sets the layering: the panel goes first, so the labels and buttons paint over it.
    mSpriteScoreboard.draw( canvas );
    mScore.draw( canvas );
    mHighScore.draw( canvas );
    mContinue.draw( canvas );
    mExit.draw( canvas );
    mFacebook.draw( canvas );
    mSubmit.draw( canvas );
    mTwitter.draw( canvas );
  }
  
  
  public int touchEvent( MotionEvent event ) {
	  int x;
	  int y;
	  
	  // Extract the coordinates from the touch event.
      x = (int) event.getX();
      y = (int) event.getY();
      
      // Only presses and releases matter; any other action, such as a move, falls through to
      // OPTION_NONE with no change.
      switch ( event.getAction() ) {

        // Detection of when user touches the screen.
        case MotionEvent.ACTION_DOWN: {
        	// Checks the buttons in a fixed order and lights only the first hit, so overlapping
        	// bounds favor Continue, then Exit, Facebook, Submit and Twitter.
        	if( mContinue.isTouched( x, y )) {
        		mContinue.setImage( mContinueOn );
        	} else if( mExit.isTouched( x, y )) {
        		mExit.setImage( mExitOn );
        	} else if( mFacebook.isTouched( x, y )) {
        		mFacebook.setImage( mFacebookOn );
        	} else if( mSubmit.isTouched( x, y )) {
        		mSubmit.setImage( mSubmitOn );
        	} else if( mTwitter.isTouched( x, y )) {
        		mTwitter.setImage( mTwitterOn );
        	}
            break;
        }

        case MotionEvent.ACTION_UP: {
			// Returns as soon as the release lands on a button and leaves that button's ON image
			// in place. The button released over need not be the one pressed down.
			if( mContinue.isTouched( x,  y )) {
				return OPTION_CONTINUE;
			} else if( mExit.isTouched( x, y )) {
				return OPTION_EXIT_GAME;
			} else if( mFacebook.isTouched( x, y )) {
				return OPTION_FACEBOOK;
			} else if( mSubmit.isTouched( x, y )) {
				return OPTION_SUBMIT_SCORE;
			} else if( mTwitter.isTouched( x, y )) {
				return OPTION_TWITTER;
			}
        
        	// Reached only when the release is off every button, so dragging away from a lit
        	// button cancels it by resetting all images.
        	mContinue.setImage( mContinueOff );
        	mExit.setImage( mExitOff );
        	mFacebook.setImage( mFacebookOff );
        	mSubmit.setImage( mSubmitOff );
        	mTwitter.setImage( mTwitterOff );

            break;
        }
      }
      
      return OPTION_NONE;
  }
  
  
} // Scoreboard
