/*
 * Draws one line of bold sans-serif text, centred horizontally on x with y as the baseline, in
 * white at size 14 until changed. A new label starts hidden because mVisible defaults to false, so
 * callers must set its position and call setVisible(true) before draw shows anything.
 */
package com.ixrorel.kittencannon.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Label {
	private boolean mVisible;
	private int mX;
	private int mY;
	private String mText;
	private Paint mPaint;
	private Typeface mTypeface;

	public Label(String initstring) {
		mText = initstring;
		mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mPaint = new Paint();

		mPaint.setTextSize(14);
		mPaint.setTypeface(mTypeface);
		mPaint.setAntiAlias(true);
		mPaint.setDither(false);

		mPaint.setColor(0xffffffff);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void draw(Canvas canvas) {
		if (mVisible) {
			canvas.drawText(mText, mX, mY, mPaint);
		}
	}

	public void setPosition(int x, int y) {
		mX = x;
		mY = y;
	}

	public void setString(String text) {
		mText = text;
	}

	public void setRGB(int r, int g, int b) {
		// Alpha is forced to 255 here; translucent text needs setColor with an alpha value.
		mPaint.setARGB(255, r, g, b);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setTextSize(int textsize) {
		mPaint.setTextSize(textsize);
	}
}
