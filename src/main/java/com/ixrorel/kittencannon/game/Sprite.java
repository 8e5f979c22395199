package com.ixrorel.kittencannon.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixrorel.kittencannon.Util;

// A bitmap placed in the game's coordinates: mX from the left edge of the canvas, mY from its
// bottom edge up to the bitmap's lower edge, as Util.convertiPhoneY converts them for drawing.
// Sprites are visible until setVisible(false).

public class Sprite {
	Bitmap mImage;
	boolean mVisible = true;
	int mX;
	int mY;
	int mWidth;
	int mHeight;
	Paint mPaint = new Paint();
	int mClipWidth = Integer.MAX_VALUE;	//Pixels of the image drawn from its left edge
	int mStepY;							//Downward shift of the image, wrapping at its height

	public Sprite() {
	}

	public Sprite(Bitmap img) {
		this(img, 0, 0);
	}

	public Sprite(Bitmap img, int x, int y) {
		setImage(img);
		setPosition(x, y);
	}

	public void setImage(Bitmap img) {
		mImage = img;
		mWidth = img.getWidth();
		mHeight = img.getHeight();
	}

	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public void setClipWidth(int width) {
		mClipWidth = width;
	}

	public void incrementStepY() {
		mStepY = (mStepY + 1) % mHeight;
	}

	// x and y are screen (touch) coordinates, y counted down from the top.
	public boolean isTouched(int x, int y) {
		int top = Util.convertiPhoneY(mY, GameSurface.mCanvasHeight) - mHeight;
		return x >= mX && x < mX + mWidth && y >= top && y < top + mHeight;
	}

	public void draw(Canvas c) {
		int width = Math.min(mClipWidth, mWidth);
		if (mVisible && width > 0) {
			int top = Util.convertiPhoneY(mY, GameSurface.mCanvasHeight) - mHeight + mStepY;
			c.drawBitmap(mImage, new Rect(0, 0, width, mHeight), new Rect(mX, top, mX + width, top + mHeight), mPaint);
		}
	}
}
