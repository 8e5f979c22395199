package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.Util;

/**
 * All flight state is static, so only one flight exists at a time. Creating a new Cat replaces the
 * shared sprites.
 */
public class Cat implements Constants{
	private static boolean mRotating;
	private static int mRotationAngle;

	public static final int CAT_HEIGHT = 57;
	public static final int CAT_WIDTH = 65;
	private static final float GRAVITY = 10;
	private static final float BOUNCE_FACTOR = 0.75f;
	
	private static final float MAX_SPEED = 40;
	private static float mAngle = 0;		//Angle of attack in radians
	private static float mCosAngle;
	private static float mSinAngle;
	private static float mPower = 0;		//The power of the attack
	private static float mT = 0;			//T is the time variable in the physics equations
	private static float mT0 = 0;
	private static float mSpeed0 = 0;
	private static float mRootXSp;
	private static float mRootYSp;
	private static Point mPosition;
	private static Point mPosition0;
	private static boolean mIsInRebound = false;
	private static int mScreenMiddle = 280;
	private static int mNbRebounds = 0;
	
	private static boolean mIsDead = false;
    
    /**
     * 44 pixels per physics unit, used for position and for the altitude label.
     */
    private static final int RATIO_PHYSICS_TO_PIXEL = 44;
    
	public static AnimatedSprite mSpriteCat;
	private static Sprite mSpriteArrow;
	//The arrow is shown while the cat is above the top of the screen
	private static boolean mArrowVisible;
	//The label is showing the altitude of the cat
	private static Label mLabel;
	private GameSurface mGameSurface;
	
    private static final Rect mRect = new Rect();
	
	public Cat(Context context, GameSurface gameSurface, int kittenType) {
		mGameSurface = gameSurface;
		
		Bitmap sourceImage;
		
		if (kittenType == ANIMAL_MONKEY ) {
			sourceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.monkey_sheet);	
		} else if (kittenType == ANIMAL_PUPPY) {
			sourceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.puppy_sheet);
		} else {
			sourceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.cat_sheet);	
		}
		
		mSpriteCat = new AnimatedSprite(sourceImage, CAT_WIDTH, CAT_HEIGHT, 3);
		mSpriteCat.setPosition(-100, -100);
		mSpriteCat.setVisible(false);
		
		sourceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow);						
		mSpriteArrow = new Sprite(sourceImage, mScreenMiddle - 32, GameSurface.mCanvasHeight - sourceImage.getHeight());
		
		mPosition = new Point();
		mPosition.x = 0;
		mPosition.y = 0;
		
		mPosition0 = new Point();
		mPosition0.x = 0;
		mPosition0.y = 0;
		mLabel = new Label("00");
		mLabel.setColor(Color.WHITE);
		mRotating = false;
		mRotationAngle = 0;
	}

	public void init() {
		mIsDead = false;
		mSpriteCat.setPosition(-100, -100);
		mSpriteCat.setVisible(false);
		mPosition.x = 0;
		mPosition.y = 0;
		
		mPosition0.x = 0;
		mPosition0.y = 0;
		mRotating = false;
		mRotationAngle = 0;
		mLabel.setVisible(false);
		mArrowVisible = false;
	}
	
	public void initWithAngle(float angle, float power, Point position) {
		mIsDead = false;
		mAngle = (float) Math.toRadians(angle);
		
		mPower = power;
		// Launch speed scales with power: power 110 gives 44, and the 130 bonus gives 52.
		mSpeed0 = MAX_SPEED * (mPower / 100.0f);
		mRootXSp = (float) (mSpeed0 * Math.cos(mAngle));
		mRootYSp = (float) (mSpeed0 * Math.sin(mAngle));
		mPosition.x = position.x;
		mPosition.y = position.y;
		
		mT = 0.0f;
		prepare();
		mArrowVisible = false;
		mLabel = new Label("00.0");
		mLabel.setPosition(293, 42);
		mIsInRebound = false;
		mNbRebounds = 0;
		
		mSpriteCat.setVisible(true);
		mRotating = true;
	}
	
	public void prepare() {
		mCosAngle = (float) Math.cos(mAngle);
		mSinAngle = (float) Math.sin(mAngle);
		// Each prepare restarts the arc from the current point. Time in step is measured from mT0,
		// so after a rebound the new angle and speed apply from there.
		mT0 = mT;
		
		mPosition0.x = mPosition.x;
		mPosition0.y = mPosition.y;
		mIsInRebound = false;
	}
	
	public int step( float ds) {
		//Calculate next position
		int distance = 0;
		if (mIsDead) {
			return 0;
		}
		mT += ds;
		float t = mT - mT0;
		float x = mSpeed0 * mCosAngle * t;
		// With GRAVITY 10 and v sin = 20, the arc peaks at t = 1 and y = 10 units, which is 440
		// px.
		float y = mSpeed0 * mSinAngle * t - GRAVITY * t * t;
		
		mPosition.x = (int) (mPosition0.x + (x * RATIO_PHYSICS_TO_PIXEL));
		float f = mPosition0.y + (y * RATIO_PHYSICS_TO_PIXEL);
		//True when the cat is moving downwards
		boolean movingDown = mPosition.y >= f;
		mPosition.y = (int) f;
		if (mPosition.y > GameSurface.mCanvasHeight)
		{
			mLabel.setVisible(true);
			if (!mArrowVisible) {
				mArrowVisible = true;
			} 
			// Altitude in feet is pixels / 44, e.g. 880 px shows 20ft.
			int height = mPosition.y/RATIO_PHYSICS_TO_PIXEL;
			String heightString = height+"ft";
			mLabel.setString(heightString);
		}
		else
		{
			mLabel.setVisible(false);
			if( mArrowVisible){
				mArrowVisible = false;
			}
		}
		// Keeps the cat at least 15 px above the bottom.
		if (mPosition.y < 15) {
			mPosition.y = 15;
		}
		
		
		// A 2 x 2 probe offset from the cat position is what collides, not the full sprite.
		mRect.left = mPosition.x - 36;
		mRect.right = mPosition.x - 34;
		
		mRect.top = mPosition.y + 26;
		mRect.bottom = mPosition.y + 28;		
		boolean collision = true; 
		int collisionResult = mGameSurface.checkCollisionAtPos(mRect,movingDown);
		if (collisionResult == kSpriteFlyTrap)
		{
			//Miss! End of journey for cat
			mSpeed0 = 0;
			mSpriteCat.setVisible(false);
		} else if (collisionResult == kSpriteTrampoline && movingDown) {
			//Hit the inclined surface -- and moving  downwards -- bounce a bit harder
			float ymag = mSpeed0 * mSinAngle * 1.2f;
			float xmag = mSpeed0 * mCosAngle;
			mAngle = (float)Math.atan(ymag/xmag);
			mSpeed0 = 	(float) (xmag/Math.cos(mAngle));
		} else if (collisionResult == kSpriteSpikes && movingDown) {
			//Hit the right inclined surface while moving downwards -- stop
			mSpeed0 = 0;
		} else if (collisionResult == kSpriteExplosive){
			// Barrels and balloons add a fixed upward kick of 18 and a forward kick of 5 or 7.
			float ymag =  18 + mSpeed0 * mSinAngle;
			float xmag =  (float) (5 + mSpeed0 * mCosAngle * 1.2);
			mAngle = (float)Math.atan(ymag/xmag);
			mSpeed0 = 	(float) (xmag/Math.cos(mAngle));
		} else if (collisionResult == kSpriteBalloon){
			//If There's a collision move up and out
			float ymag =  18 + mSpeed0 * mSinAngle;
			float xmag =  (float) (7 + mSpeed0 * mCosAngle * 1.2);
			mAngle = (float)Math.atan(ymag/xmag);
			mSpeed0 = 	(float) (xmag/Math.cos(mAngle));
		} else if ( collisionResult == kFloor) {
			//If we hit the floor, bounce at a small loss of kinetic energy
			mSpeed0 *= BOUNCE_FACTOR;
		} else {
			// The rebound flag clears only on a step with no contact, so a contact spanning
			// several steps counts once.
			mIsInRebound = false;
			collision = false;
		}
		if (collision) {
			//We are still in the middle of a rebound -- do nothing
			if (!mIsInRebound) {
				mNbRebounds++;
				mSpriteCat.setFrame(Util.rnd(0, 3));
				//The cat rotates with its distress
				mRotating = true;

				// A contact at speed below 5 ends the flight and stops the spin.
				if( mSpeed0 < 5) {
					mRotating = false;
					mIsDead = true;
				} else {

					prepare();
				}
				// Set after prepare(), which clears it, so the rest of this contact is not a new one.
				mIsInRebound = true;
			}
		}
		
		if (mRotating) {
			// Spins 10 degrees per step, wrapping at 360.
			mRotationAngle += 10;
			if(mRotationAngle >= 360)
				mRotationAngle = 0;
			mSpriteCat.setAngle(360-mRotationAngle);
		}
		// Past x 280 the sprite stays at mid-screen and the excess is returned so the scene can
		// scroll instead.
		if (mPosition.x > mScreenMiddle) {
			//As the cat moves across, the background will eventually need to follow
			mSpriteCat.setPosition(mScreenMiddle, mPosition.y);
			distance = mPosition.x - mScreenMiddle;
		}
		else {
			mSpriteCat.setPosition(mPosition.x, mPosition.y);
		}
		return distance;
	}
		
	public boolean isDead() {
		//Says if the cat has gone splat yet
		return mIsDead;
	}
	
	
	public void draw( Canvas c) {
		c.save();
		// Rotates about the sprite's centre, not the corner pivot AnimatedSprite uses when
		// translating.
		c.rotate(mSpriteCat.mRotateDegrees, mSpriteCat.getX() + mSpriteCat.getWidth()/2, Util.convertiPhoneY(mSpriteCat.getY() + mSpriteCat.getHeight()/2, GameSurface.mCanvasHeight));
		mSpriteCat.draw(c);						
		c.restore();
		if (mArrowVisible) {
			mSpriteArrow.draw(c);
			mLabel.draw(c);
		}
	}	
}
