package com.ixrorel.kittencannon.game;

import android.graphics.Rect;

public class StItem {
  public int mSpriteNature;    // kind of item being drawn
  public AnimatedSprite mSprite;
  public Rect mHitZone;        // area dealing with collisions
  public boolean mCollided;    // this object's collision has been acknowledged
  
  
  public StItem() {
	  // -1 marks an item with no kind assigned yet.
	  mSpriteNature = -1;
	  mSprite = null;
	  mHitZone = new Rect();
	  // Stays set once a collision is handled, so it is acknowledged only once.
	  mCollided = false;
  }
  
}  // StItem
