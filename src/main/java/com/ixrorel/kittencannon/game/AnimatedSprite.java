package com.ixrorel.kittencannon.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.ixrorel.kittencannon.Util;

// This is a shell for a  sprite to provide animation capabilities to a Sprite object 
// mWidth is the width of a single frame, the frames are laid out side by side in the bitmap
//mHeight is the height of a frame
//mX mY is the screen position of the animated Sprite 
//mAimationSpeed is the number of heartbeats before the frame is incremented for animation

public class AnimatedSprite extends Sprite{
	/**
	 * One bitmap per frame, cut from a strip laid out left to right in the source image.
	 */
	Bitmap[] mFrames; 
	int mAnimationCount;
	boolean mAnimating;
	int mAnimationFrames;
	int mAnimationSpeed;
	int mCurrentFrame;
	boolean mSingleAnimation;
	boolean mTranslate;
	Matrix mMatrix;
	protected float mRotateDegrees;

	public AnimatedSprite(Bitmap img, int width,int height, int animationFrames){
		// Frame advances every third heartBeat; the position starts at 0,0.
		init( img, width, height, animationFrames, 0,0, 3);
	}
	
	public AnimatedSprite(Bitmap img, int width,int height, int animationFrames, int startX, int startY){
		// With speed 0 the counter meets the limit on its first increment, so the frame advances
		// on every heartBeat.
		init( img, width, height, animationFrames, startX,startY, 0);
	}
	
	public AnimatedSprite(Bitmap img, int width,int height, int animationFrames, int startX, int startY,int animationSpeed){
		init( img, width, height, animationFrames, startX, startY, animationSpeed);
	}
	
	// A sprite of its own that shows the frames of another, so both can be placed and animated apart.
	public AnimatedSprite(AnimatedSprite frames){
		mFrames = frames.mFrames;
		mWidth = frames.mWidth;
		mHeight = frames.mHeight;
		mAnimationFrames = frames.mAnimationFrames;
		mAnimationSpeed = frames.mAnimationSpeed;
		mMatrix = new Matrix();
	}
	
	public void init(Bitmap img, int width,int height, int animationFrames, int startX, int startY, int animationSpeed) {
		int x, y;
		mWidth = width;
		mHeight = height;
		mAnimationFrames = animationFrames;
		mX = startX;
		mY = startY;
		mAnimationSpeed = animationSpeed;
		int i= 0;
		mFrames = new Bitmap[mAnimationFrames];
		
		//Go through the full bitmap and split it into the animation frames
		x = i * mWidth;
		y = 0;
		// Frame i is cut at x = i * width, e.g. width 65 puts frame 2 at x 130. The source must be
		// at least frames * width wide and height tall, or createBitmap throws.
		for (i= 0; i< mAnimationFrames; i++) {
			mFrames[i]= Bitmap.createBitmap(img, x, y, mWidth, mHeight);
			x += mWidth;
		}
		mCurrentFrame = 0;
		mAnimating = false;
		mTranslate = false;
		mMatrix = new Matrix();
	}

	public void heartBeat() {
		if (mAnimating) {
			mAnimationCount ++;
			
			if (mAnimationCount >= mAnimationSpeed) {
				mCurrentFrame++;
				// The counter resets only when a frame advances, so each frame shows for
				// mAnimationSpeed beats.
				mAnimationCount =0;
				if (mCurrentFrame >= mAnimationFrames) {
					if (mSingleAnimation)
					{
						//We are done with the final frame breck out of animation
						mAnimating = false;
						// A single-shot animation holds the last frame instead of wrapping to
						// frame 0.
						mCurrentFrame--;
					} else {
						mCurrentFrame = 0;
					}
				}
			}
		}
	}
	
	public void draw(Canvas c) {
		if (mVisible)
		{
			if ( mTranslate )
			{
				c.save();
				// The rotation pivot is the frame's top-left corner in screen coordinates.
				c.rotate(mRotateDegrees,mX,Util.convertiPhoneY(mY,GameSurface.mCanvasHeight) - mHeight);
				c.drawBitmap(mFrames[mCurrentFrame], mX,Util.convertiPhoneY(mY,GameSurface.mCanvasHeight) - mHeight ,mPaint);
				c.restore();
			}
			else
			{
				c.drawBitmap(mFrames[mCurrentFrame], mX, Util.convertiPhoneY(mY,GameSurface.mCanvasHeight) - mHeight ,mPaint);
			}
		}
	}

	public boolean isAnimating(){
		return( mAnimating);
	}
	
	public void setAngle( float angle ) {
		// Stored as 360 - angle, so an angle of 33 rotates by 327 degrees.
		this.mRotateDegrees = 360.0f - angle;
	}
	
	public Bitmap getFrame(int numFrame) {
		// Indexes at or past the frame count return null.
		if (numFrame < mAnimationFrames ) {
			return( mFrames[numFrame]);
		}
		return null;
	}
	
	public int getFrame() {
		return( mCurrentFrame);
	}
	
	public void setFrame(int frame) {
		// Indexes at or past the frame count are ignored and the current frame is kept.
		if (frame < mAnimationFrames) {
			mCurrentFrame = frame;
		}
	}
		
	public void setTranslate(boolean translate) {
		mTranslate = translate;
	}

	public boolean isTranslated() {
		return( mTranslate);
	}
	
	public void startAnimation() {
		// Always restarts from frame 0 with a fresh beat counter.
		mCurrentFrame = 0;
		mAnimationCount = 0;
		mAnimating = true;
	}
	
	public void stopAnimation() {
		mAnimating = false;
	}
	
	public void setSingleAnimation(){
		mSingleAnimation = true;
	}
	
	public void removeSingleAnimation(){
		mSingleAnimation = false;
	}

	public boolean isVisible()
	{
		return(mVisible);
	}
	
	
}
