package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Region;
import android.view.MotionEvent;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.Util;

/**
 * Draws the cannon, sweeps its firing power up and down, and maps touches to aim and fire.
 */
public class Cannon implements Constants {
	
	private static final int CANNON_BASE_X = 10;
	private static final int CANNON_BASE_Y = 10;
	private static final int CANNON_LENGTH = 220;
	private static final int CANNON_MAX_POWER = 110;
	private static final int CANNON_MIN_POWER = 25;
	private static final int CANNON_PIECE_HEIGHT = 70;
	private static final int CANNON_PIECE_WIDTH = 310;
	private static final int CANNON_POS_X = 75;
	private static final int CANNON_POS_Y = 40;
	private static final int DEFAULT_ANGLE = 33;
	
	/**
	 * Divisor that scales the projection in isTouching to the 0..1 range along the barrel.
	 */
	private static final int CANNON_LENGTH_SQUARE = CANNON_LENGTH * CANNON_LENGTH;
	
	/**
	 * Derived positions: power bar at 65,62 and stripes at 25,120.
	 */
	private static final int CANNON_POWER_Y = CANNON_POS_Y + 22;
	private static final int CANNON_POWER_X = CANNON_POS_X - 10;
	
	private static final int CANNON_STRIPES_Y = CANNON_POS_Y + 80;
	private static final int CANNON_STRIPES_X = CANNON_POS_X - 50;					
	
	private static final int INDICATOR_Y = 103;
	private static final int INDICATOR_X = 170;
	private static final int FIRE_Y = 0;
	private static final int FIRE_X = 380;
	
	Sprite mFireOn;		//Fire button, pressed state
	Sprite mFireOff;
	Sprite mSpriteCannon;		//The Cannon
	AnimatedSprite mSpritePieces; //CAnnon pieces, to use when the cannon "breaks apart"
	Sprite mSpriteIndicator;		//Traingel indicating the angle of shot to user
	Sprite mSpriteStripes;	//Green power indicator over the cannon body
	Sprite mSpriteCannonBackGrey;	//The back of the cannon body (inside the canon) -- grey color
	Sprite mSpriteCannonBackRed;	//The back of the cannon body (inside the canon) -- red color part
	float mAngle;							//The angle at which the cannon is set
	float mPower;							//The "firing" power of the cannon
	float mDeltaPower;						//The rate the power is increasing or decreasing while firing
	boolean mIsStopped;						//This variable is used to "freeze" the cannon firing
	private SoundPlayer mSound;
	private int mTranslateX = 0;
	
	public Cannon(Context context, SoundPlayer sound) {
		mSound = sound;
		
		//Create the various Sprites associated with the cannon
		//The CANNON_POS_X, CANNON_POS_Y number is therefore approximately the position of the cannons wheels
		mSpriteCannon = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.cannon),
								CANNON_BASE_X, CANNON_BASE_Y);
		mSpriteStripes = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.cannon_green_stripes), 
								CANNON_STRIPES_X, CANNON_STRIPES_Y);
		mSpriteCannonBackGrey = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.cannon_back_grey), 
								CANNON_POWER_X, CANNON_POWER_Y);
		mSpriteCannonBackRed = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.cannon_back_red), 
								CANNON_POWER_X, CANNON_POWER_Y);
		mSpritePieces = new AnimatedSprite(BitmapFactory.decodeResource(context.getResources(),R.drawable.cannon_sheet_pieces), 
								CANNON_PIECE_WIDTH, CANNON_PIECE_HEIGHT, 7, CANNON_POS_X, CANNON_POS_Y, 2);
		mSpriteIndicator = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.movement_indicator), 
								INDICATOR_X, INDICATOR_Y);
		mSpriteIndicator.setVisible(true);
		mFireOn = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.fire_on), 
								FIRE_X, FIRE_Y);
		mFireOn.setVisible(false);
		mFireOff = new Sprite(BitmapFactory.decodeResource(context.getResources(), R.drawable.fire_off), 
				FIRE_X, FIRE_Y);
		mFireOff.setVisible(true);
		//We start at 33 degrees -- could have been 45
		mAngle = DEFAULT_ANGLE;
		//Initialize the various parameters
		restart();
	}
	
	
	/**
	 * Power bounces between 20 and 120, stepping by mDeltaPower per call. Once stopped, only the
	 * pieces animate.
	 */
	public void powerAnimation(float ds) {
		if (!mIsStopped) {
			mPower += mDeltaPower;
			//Normalize the power
			if( mPower > CANNON_MAX_POWER + 10) {
				//If the cannon is as high then well we decrement the power.
				mDeltaPower *= -1;
				// Clamp to the upper limit and reverse direction so the sweep turns back down.
				mPower = CANNON_MAX_POWER + 10;
			}
			else if ((mPower < CANNON_MIN_POWER -5)) {
				//If the power is going low but to the limits of
				//the cannon then we increment the power
				mDeltaPower *= -1;
				mPower = CANNON_MIN_POWER -5;
			}
			//Keep the cannon stripes moving with the changing power
			mSpriteStripes.incrementStepY();
			// Red fill is clipped in proportion to (power - 25) / 85 of its width. For example,
			// power 68 with a 170 px bitmap gives 170 * 43 / 85 = 86 px.
			int clp = (int) ((((float) mSpriteCannonBackRed.getWidth()) * ((mPower-CANNON_MIN_POWER)/(CANNON_MAX_POWER-CANNON_MIN_POWER))));
			
			mSpriteCannonBackRed.setClipWidth( clp );
		} else {
			//The cannon is stopped -- now we animate only the pieces
			mSpritePieces.heartBeat();
		}
	}

	/**
	 * A touch counts when its projection falls within the barrel (alpha in 0..1) and its signed
	 * perpendicular distance is between -20 and 10 pixels.
	 */
	public boolean isTouching(MotionEvent event) {
		//use the touch point to determine if we are clicking on the cannon
		
		//Find distance from end of cannon to touch point by finding the normal
		// d(s,t) = {[P0 - Ps] - <[P0 - Ps], u> u}
		
		int Ps_x, Ps_y, P0_x, P0_y;
		int Pt_x, Pt_y;
		
		//the base of the cannon is the start of the line segment
		Ps_x = CANNON_POS_X;
		Ps_y = Util.convertiPhoneY(CANNON_POS_Y,GameSurface.mCanvasHeight);
		
		//use angle to determine end point of cannon
		P0_x = (int)(CANNON_POS_X + (CANNON_LENGTH*Math.cos(Math.toRadians(mAngle))));
		P0_y = (int)(Ps_y + (CANNON_LENGTH*Math.sin(Math.toRadians(mAngle))));
		
		Pt_x = (int)event.getX();
		Pt_y = (int)Util.convertiPhoneY(event.getY(), GameSurface.mCanvasHeight);
		
		float alpha = (float)(((Ps_y - Pt_y) * (Ps_y - P0_y)) - 
				((Ps_x - Pt_x) * (P0_x - Ps_x)));
		
		alpha /= CANNON_LENGTH_SQUARE;
		
		if((alpha < 0.0f) || (alpha > 1.0f))
		{
			return false;
		}
		
		float beta = (float)(((Ps_y - Pt_y) * (P0_x - Ps_x) - 
				((Ps_x - Pt_x) * (P0_y - Ps_y))));
		
		// Dividing the cross product by the barrel length gives the perpendicular distance in
		// pixels.
		beta /= CANNON_LENGTH;

		if((beta < 10.0f) && (beta > -20.0f)) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isFireButtonTouched(MotionEvent event){
		int x  = (int) event.getX();
		int y  = (int) event.getY();
		// The fire area is x >= 380 and below the converted button height. A hit also switches to
		// the pressed image.
		if(x< FIRE_X || y < Util.convertiPhoneY(mFireOn.getHeight() , GameSurface.mCanvasHeight)) {
			return false;
		} else {
			mFireOff.setVisible(false);
			mFireOn.setVisible(true);
			return true;
		}
	}
	
	public void followTouchTo(MotionEvent event) {
		float op, ad;
		
		// The rise is measured from y 235 and the run from the cannon's x position.
		op = Util.convertiPhoneY(event.getY(), GameSurface.mCanvasHeight) - Util.convertiPhoneY(235, GameSurface.mCanvasHeight);			
		ad = event.getX() - CANNON_POS_X;			
		//angle of shot is a tangent between oposite of angle and adjacent,
		//so top of screen or above can be ignored
		if (ad > 10) {
			double angle = Math.toDegrees( StrictMath.atan(op/ad));
			// Angles outside 10..60 degrees leave the current aim unchanged.
			if ((angle >= 10) && (angle <= 60)){
				mAngle = (float)angle;	
				mSpritePieces.setAngle(mAngle);
			}
		}
		// The hint triangle is hidden after the first drag, whether or not the angle changed.
		mSpriteIndicator.setVisible(false);
	}
	
	public void restart() {
		mIsStopped = false;
		
	
		mTranslateX = 0;
		
		//Set the starting point, instead of creating a new object, we just initialize the pieces above
		mSpritePieces.setFrame(0);
		mSpritePieces.setAngle(mAngle);
		mSpritePieces.setTranslate(true);
		mSpritePieces.setSingleAnimation();
		
		mIsStopped = false;
		
		// When both canvas sides are at most 480, the power sweeps faster (15 instead of 10 per
		// step).
		if (GameSurface.mCanvasWidth <= 480 && GameSurface.mCanvasHeight <= 480)
		{
			mDeltaPower = 15.0f;
		} else {
			mDeltaPower = 10.0f;
		}
		// Power starts at the lower bounce limit of 20.
		mPower = CANNON_MIN_POWER - 5;
		mSpritePieces.setPosition(CANNON_POS_X, CANNON_POS_Y);
	}

	public void stop() {
		mIsStopped = true;
		//Explode!
		mSpritePieces.startAnimation();
		// A kitten plays a meow and a puppy a woof; any other animal plays the explosion.
		int soundSelected = SoundPlayer.SOUND_EXPLOSION;
		if (GameSurface.mAnimalType == ANIMAL_KITTEN) {
			soundSelected = Util.rnd(SoundPlayer.SOUND_MEOW1, SoundPlayer.SOUND_MEOW5);
		}
		else if (GameSurface.mAnimalType == ANIMAL_PUPPY) {
			soundSelected = Util.rnd(SoundPlayer.SOUND_WOOF1, SoundPlayer.SOUND_WOOF5);				
		}
		mSound.playSound(soundSelected);
		mFireOff.setVisible(true);
		mFireOn.setVisible(false);
	}
	
	public void translate(int translateX) {
		//The cannon moves as the cat rises up the screen
		mTranslateX = -translateX;
	}
		
	public float getAngle() {
		//Used for natvigating the cat
		return( mAngle);
	}
	
	public float getPower() {
		//Used by the cat to perform physics calculations 
		//A shot at exactly CANNON_MAX_POWER gets a bonus boost
		if(mPower == CANNON_MAX_POWER) {
			mPower += 20;
		}
		return(mPower);
	}
	
	public Point getPosition() {
		Point point = new Point();
		// The barrel tip is in game coordinates (y up). At 33 degrees this gives about 75 + 184 =
		// 259 and 40 + 119 = 159.
		point.x = (int) (CANNON_POS_X + CANNON_LENGTH*Math.cos(Math.toRadians(mAngle)));
		point.y = (int) (CANNON_POS_Y + CANNON_LENGTH*Math.sin(Math.toRadians(mAngle)));
		return point;
		
	}
	
	public void draw(Canvas c) {
		//Back goes first
		if (mTranslateX <= mSpritePieces.getWidth()) {
			c.save();
			//Need to scroll the canvas screen to simulate going up
			c.translate(mTranslateX, 0);
			mSpritePieces.draw(c);
			c.save();
			// REPLACE confines the stripes to a 20 x 20 window. The inner save/restore drops that
			// clip before the remaining sprites draw.
			c.clipRect(CANNON_STRIPES_X,Util.convertiPhoneY(CANNON_STRIPES_Y, GameSurface.mCanvasHeight), 
					CANNON_STRIPES_X + 20, Util.convertiPhoneY(CANNON_STRIPES_Y + 20, GameSurface.mCanvasHeight), Region.Op.REPLACE);
			mSpriteStripes.draw(c);
			c.restore();
			// Draw order matters: grey back, then the red fill over it, then the body on top.
			mSpriteCannonBackGrey.draw(c);
			mSpriteCannonBackRed.draw(c);
			mSpriteCannon.draw(c);
			mSpriteIndicator.draw(c);
			mFireOn.draw(c);
			mFireOff.draw(c);
			
			c.restore();
		}
	}
}
