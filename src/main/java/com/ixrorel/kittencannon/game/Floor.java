/*
 * Scrolls a two-tile grass floor, spawns random obstacles ahead of the view and resolves
 * collisions against them. The constructor loads one template sprite per item type, and
 * makeSprites clones them into a pool of three per type. translate is then called with the scroll
 * distance: it repositions the tiles, calls generateItem once the distance since the last item
 * exceeds mGenOffset, and ticks every pooled sprite. checkCollisionAtPos tests a rectangle against
 * pooled hit zones and the floor, and draw renders everything shifted by the scroll. All state is
 * static, so every Floor instance shares the same pool, tiles and counters.
 */
package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.ixrorel.kittencannon.Constants;
import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.Util;

public class Floor implements Constants{

	private static Sprite mSpriteFloor1;                    // 2 sprites scrolling like a rolling background
	private static Sprite mSpriteFloor2;
	private static int mSpriteWidth;
	private static Point mPosition;							// current viewport scrolling
	/**
	 * Gap in scroll units that must pass after mLastItemHere before translate spawns the next
	 * item; it starts at one tile width.
	 */
	private static int mGenOffset;                          // when to generate a new item
	/**
	 * Latch so that one landing counts as a single floor hit; checkCollisionAtPos sets it on a
	 * floor hit and clears it on any later call that finds no item and no floor contact.
	 */
	private static boolean mFloorHit;
	
	
	private static final int MAX_BLOOD = 10;
	private static int mBloodCount = 0;						// used to cycle through the blood sprites
	private static AnimatedSprite [] mSpriteBlood = new AnimatedSprite[MAX_BLOOD];
	private static int BLOODY_WIDTH = 30;					// effect on hitting floor
	private static int BLOODY_HEIGHT = 13;
	
	
	private static int  FLY_TRAP_WIDTH  = 120;				// fly trap objects
	private static int  FLY_TRAP_HEIGHT = 147;
	private static final int  FLY_TRAP_HEAD_WIDTH = 80;	 //use this to make it a bit harder
	
	private static int TRAMPOLINE_WIDTH  = 100;				// trampoline jumps for fun
	private static int TRAMPOLINE_HEIGHT = 48;
	
	private static int SPIKES_WIDTH  = 225;					// spikes wound for fun
	private static int SPIKES_HEIGHT = 88;
	private static int SPIKES_WIDTH_NO_BLOOD  = 90;			// make it a bit harder
	
	private static int EXPLOSIVE_WIDTH  = 210;				// explosive barrels cause explosion
	private static int EXPLOSIVE_HEIGHT = 100;
	/**
	 * Width of the explosive hit zone, narrower than the 210-pixel frame.
	 */
	private static int EXPLOSIVE_BARREL_WIDTH  = 140;
	
	private static int BALLOON_WIDTH  = 120;				// balloons make you float up a bit
	private static int BALLOON_HEIGHT = 160;
	/**
	 * Width of the balloon hit zone, narrower than the 120-pixel frame.
	 */
	private static int BALLOON_ROCKET_WIDTH  = 60;

	private static int mNumItems = 5;						// number of different objects 

	private static int mCanvasWidth;						// width of drawing viewport
	private static int mCanvasHeight;						// height of drawing viewport
	private static int mMaxItemsInMemory = 3;				// max number of items per type to keep in memory (randomly generated)

	private static int mNbSectionsItems = 10;				// how many distinct sections to divide the screen into for item generation

	private static int mMaxItemsPerScreen = 2;				// items per screen width

	public static SoundPlayer mSound;						// sound object passed by constructor
	private static int mSectionNumber;
	/**
	 * Scroll value passed to the last generateItem call; translate measures the next gap from it.
	 */
	private static int mLastItemHere;						// used increment generation offset for next item
	
	private static StItem [][] mItems = new StItem[mNbSectionsItems][mMaxItemsPerScreen];
	private static StItem [] mSprites = new StItem[mMaxItemsPerScreen];
	
	/**
	 * Pool indexed by item type constant and slot; makeSprites fills every slot, and generateItem
	 * reuses the slots of each type in turn.
	 */
	private static StItem [][] mAllSprites = new StItem[mNumItems][mMaxItemsInMemory];      // keep references to all sprites
	
	/**
	 * For each type, the slot index last handed out by generateItem, so the next one is (value +
	 * 1) % 3.
	 */
	private static int [] mSpriteCounter = new int[mNumItems];    // need to know how many of each type were generated
	private static int mDistanceBetweenItems;
	private static int mHalfDistanceBetweenItems;
	private static int mCurrentSlice;
	private AnimatedSprite [] mObjects;					// holds the objects for the floor
	
	
	/**
	 * Reads the viewport size from GameSurface, so its static canvas size must already be set. The
	 * character picks which fly-trap sheet is loaded, and any value other than monkey or puppy
	 * gets the kitten sheet.
	 */
	public Floor(Context context, SoundPlayer sound, int character){
		 mCanvasWidth = GameSurface.mCanvasWidth;
		 mCanvasHeight = GameSurface.mCanvasHeight;
		 mFloorHit = false;
		 
	     Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.grass);
	     
		 mSpriteFloor1 = new Sprite(temp);
		 mSpriteWidth = mSpriteFloor1.getWidth();
		 // The first item becomes due once the scroll passes one tile width.
		 mGenOffset = mSpriteWidth;
		 
		 mSpriteFloor1.setPosition(0,0);
		 mPosition = new Point(0,0);
		 
		 
		 temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.grass);  
		 mSpriteFloor2 = new Sprite(temp);
		 // The second tile starts where the first ends, so together the two cover two tile widths
		 // side by side.
		 mSpriteFloor2.setPosition(mSpriteWidth, 0);
		 
		 temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.blood_sheet);
		 for(int i=0;i<MAX_BLOOD;i++){
			 // All ten splats share one decoded sheet and stay hidden until a floor hit shows one.
			 mSpriteBlood[i] = new AnimatedSprite(temp,BLOODY_WIDTH,BLOODY_HEIGHT,3);
			 mSpriteBlood[i].setVisible(false);
		 }
		 
		 mSound = sound;
		 
		 mDistanceBetweenItems = mCanvasWidth / mMaxItemsPerScreen;
		 mHalfDistanceBetweenItems = mDistanceBetweenItems / 2;
		 mCurrentSlice = 0;
		 
		 for(int i=0;i<mNbSectionsItems;i++)
		 for(int j=0;j<mMaxItemsPerScreen;j++){
			 mItems[i][j] = new StItem();
			 mItems[i][j].mSpriteNature = kSpriteNone; 
		 }
		 
		 // load all the different objects
		 // we also need to init the hit zones as well
		 
		 mObjects = new AnimatedSprite[mNumItems];
		 
		 if(character==ANIMAL_MONKEY) temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.flytrap_sheet_monkey);
		 else	if(character==ANIMAL_PUPPY) temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.flytrap_sheet_puppy);
		 else temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.flytrap_sheet_kitten);

		 // mObjects holds one template per type, indexed by the kSprite constants, for makeSprites
		 // to clone.
		 mObjects[kSpriteFlyTrap] = new AnimatedSprite(temp,FLY_TRAP_WIDTH,FLY_TRAP_HEIGHT,8);
		 mObjects[kSpriteFlyTrap].mAnimationSpeed = 5;
		 
		 
		 
		 temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.trampoline_sheet);
		 mObjects[kSpriteTrampoline] = new AnimatedSprite(temp,TRAMPOLINE_WIDTH,TRAMPOLINE_HEIGHT,8);
		 
		 
         temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.spikes_sheet);
		 mObjects[kSpriteSpikes] = new AnimatedSprite(temp,SPIKES_WIDTH,SPIKES_HEIGHT,8);
		 
		 temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.explosive_sheet);
		 mObjects[kSpriteExplosive] = new AnimatedSprite(temp,EXPLOSIVE_WIDTH,EXPLOSIVE_HEIGHT,3);
		 
		 temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.balloon_sheet);
		 mObjects[kSpriteBalloon] = new AnimatedSprite(temp,BALLOON_WIDTH,BALLOON_HEIGHT,3);
		 
		 // Must run after every template above is loaded, since each pooled sprite is built from
		 // mObjects.
		 makeSprites();
		 
		 temp.recycle();
		 
	}
	/* restart a game just reinit some values 
	 */
	
	public void restart(){
		 // Resets the scroll and spawn state; mSpriteCounter and mFloorHit keep their values from
		 // the last game.
		 mGenOffset = mSpriteWidth;
		 mLastItemHere =0;
		 mSpriteFloor1.setPosition(0,0);
		 mSpriteFloor2.setPosition(mSpriteWidth, 0);
		 mPosition = new Point(0,0);
		 mCurrentSlice = 0;
		 mBloodCount=0;
		 for(int i=0;i<MAX_BLOOD;i++){
			 mSpriteBlood[i].setVisible(false);
		 }
		 
		 for(int i=0;i<mNumItems;i++){
			 for(int j=0;j<mMaxItemsInMemory;j++){
			    mAllSprites[i][j].mSprite.setVisible(false); 
			 }
		 }
		 // Rebuilds the whole pool with fresh, hidden, uncollided items, replacing the ones just
		 // hidden.
		 makeSprites();
	}
	
	
	/* creates the list of sprites and their hit zones; each item has a sprite of its own
	 */
	
	public void makeSprites(){
		
		// Each slot gets its own AnimatedSprite built from the type's template, plus a hit zone
		// with left at 0. generateItem later moves left and right into world x but keeps top and
		// bottom, except for the balloon.
		for(int i=0;i<mNumItems;i++)for(int j=0;j<mMaxItemsInMemory;j++){
			
			  mAllSprites[i][j] = new StItem();
		
		      switch(i){
		         case kSpriteFlyTrap: mAllSprites[i][j].mSpriteNature = kSpriteFlyTrap;
		             mAllSprites[i][j].mSprite = new AnimatedSprite(mObjects[kSpriteFlyTrap]);
		             mAllSprites[i][j].mSprite.setVisible(false);
		             mAllSprites[i][j].mSprite.setSingleAnimation();
		             mAllSprites[i][j].mHitZone.left = 0;
		             // The fly trap zone covers only the head: top is 147 - 34 = 113, bottom is
		             // 113 + 73 = 186, and it is 80 wide against a 120-pixel frame.
		             mAllSprites[i][j].mHitZone.top = FLY_TRAP_HEIGHT - 34;
		             mAllSprites[i][j].mHitZone.right = mAllSprites[i][j].mHitZone.left + FLY_TRAP_HEAD_WIDTH;
		             mAllSprites[i][j].mHitZone.bottom = mAllSprites[i][j].mHitZone.top +   73;
		        	break;
		         case kSpriteTrampoline: mAllSprites[i][j].mSpriteNature = kSpriteTrampoline;
		             mAllSprites[i][j].mSprite = new AnimatedSprite(mObjects[kSpriteTrampoline]);
		             mAllSprites[i][j].mSprite.setVisible(false);
		             mAllSprites[i][j].mSprite.setSingleAnimation();
		             mAllSprites[i][j].mHitZone.left = 0;
		             mAllSprites[i][j].mHitZone.top = 15;
		             mAllSprites[i][j].mHitZone.right = mAllSprites[i][j].mHitZone.left + TRAMPOLINE_WIDTH;
		             mAllSprites[i][j].mHitZone.bottom = mAllSprites[i][j].mHitZone.top + 48;
		        	break;
		         case kSpriteSpikes: mAllSprites[i][j].mSpriteNature = kSpriteSpikes;
		             mAllSprites[i][j].mSprite = new AnimatedSprite(mObjects[kSpriteSpikes]);
		             mAllSprites[i][j].mSprite.setVisible(false);
		             mAllSprites[i][j].mSprite.setSingleAnimation();
		             mAllSprites[i][j].mHitZone.left = 0;
		             mAllSprites[i][j].mHitZone.top = 30 ;
		             mAllSprites[i][j].mHitZone.right = mAllSprites[i][j].mHitZone.left + SPIKES_WIDTH_NO_BLOOD;
		             // The spikes zone runs from 30 to 30 + 88 - 14 = 104 and is 90 wide against a
		             // 225-pixel frame.
		             mAllSprites[i][j].mHitZone.bottom = mAllSprites[i][j].mHitZone.top + SPIKES_HEIGHT - 14; // allow the peak to show
		        	break;
		         case kSpriteExplosive: mAllSprites[i][j].mSpriteNature = kSpriteExplosive;
		         	mAllSprites[i][j].mSprite = new AnimatedSprite(mObjects[kSpriteExplosive]);
		         	mAllSprites[i][j].mSprite.setVisible(false);
		         	mAllSprites[i][j].mSprite.setSingleAnimation();
		         	mAllSprites[i][j].mHitZone.left = 0;
		         	mAllSprites[i][j].mHitZone.top = 15;
		         	mAllSprites[i][j].mHitZone.right = mAllSprites[i][j].mHitZone.left + EXPLOSIVE_BARREL_WIDTH; // ignore the rest as it is to large
		         	mAllSprites[i][j].mHitZone.bottom = mAllSprites[i][j].mHitZone.top + EXPLOSIVE_HEIGHT;
		        	break;
		         case kSpriteBalloon: mAllSprites[i][j].mSpriteNature = kSpriteBalloon;
		         	mAllSprites[i][j].mSprite = new AnimatedSprite(mObjects[kSpriteBalloon]);
		         	mAllSprites[i][j].mSprite.setVisible(false);
		         	mAllSprites[i][j].mSprite.setSingleAnimation();
		         	mAllSprites[i][j].mHitZone.left = 0;
		         	// The balloon zone here is 100 to 153; generateItem overwrites top and bottom
		         	// with a random height.
		         	mAllSprites[i][j].mHitZone.top = BALLOON_HEIGHT - 60;
		         	mAllSprites[i][j].mHitZone.right = mAllSprites[i][j].mHitZone.left + BALLOON_ROCKET_WIDTH; 
		         	mAllSprites[i][j].mHitZone.bottom = mAllSprites[i][j].mHitZone.top + 53;
		        	break;
		      }
		}
	}
	
	/*generate some random items
	*/
	public void generateItem(int where){
		// Recording the spawn point makes translate wait another mGenOffset before the next item.
		mLastItemHere = where;
		int r;
		// Items appear one canvas width ahead of the current scroll, past the right edge of the
		// view; for example, with an 800 canvas and where at 1500, d is 2300.
		int d = where + mCanvasWidth;
		// The roll picks the type by band: below 20 trampoline, below 40 explosive, below 60
		// spikes, below 70 fly trap, and up to 80 balloon.
		r = Util.rnd(0,80);    // ideally should be global on the number of all possible random events
		int ind;
		int h;
		
		if(r < 20){
		    // Takes the slot after the last one used, so with three slots the oldest item of that
		    // type is moved and reused; for example, a counter of 2 gives slot 0.
		    ind = (mSpriteCounter[kSpriteTrampoline]+1) % mMaxItemsInMemory;
			mAllSprites[kSpriteTrampoline][ind].mCollided = false;
			mAllSprites[kSpriteTrampoline][ind].mSprite.setFrame(0);
			mAllSprites[kSpriteTrampoline][ind].mHitZone.left = d - 10;
			// The zone spans d - 10 to d + 80, while the sprite is drawn from d + 10.
			mAllSprites[kSpriteTrampoline][ind].mHitZone.right = mAllSprites[kSpriteTrampoline][ind].mHitZone.left + TRAMPOLINE_WIDTH - 10; // about fair (to many savings like that
			mAllSprites[kSpriteTrampoline][ind].mSprite.setPosition(d+10,15); 
			mAllSprites[kSpriteTrampoline][ind].mSprite.setVisible(true);
			mSpriteCounter[kSpriteTrampoline] = (mSpriteCounter[kSpriteTrampoline]+1) % mMaxItemsInMemory;
		}
		else if(r < 40){
			 ind = (mSpriteCounter[kSpriteExplosive]+1)% mMaxItemsInMemory;
			 mAllSprites[kSpriteExplosive][ind].mCollided = false;								   
			 mAllSprites[kSpriteExplosive][ind].mSprite.setFrame(0);                                 
			 mAllSprites[kSpriteExplosive][ind].mHitZone.left = d ;                                 
			 mAllSprites[kSpriteExplosive][ind].mHitZone.right = mAllSprites[kSpriteExplosive][ind].mHitZone.left + EXPLOSIVE_BARREL_WIDTH ;
			 mAllSprites[kSpriteExplosive][ind].mSprite.setPosition(d,15); 
			 mAllSprites[kSpriteExplosive][ind].mSprite.setVisible(true); 
			 mSpriteCounter[kSpriteExplosive] = (mSpriteCounter[kSpriteExplosive]+1)% mMaxItemsInMemory;
		}
		else if(r < 60){
			ind = (mSpriteCounter[kSpriteSpikes]+1)  % mMaxItemsInMemory;
			mAllSprites[kSpriteSpikes][ind].mCollided = false;
			mAllSprites[kSpriteSpikes][ind].mSprite.setFrame(0);
			mAllSprites[kSpriteSpikes][ind].mHitZone.left = d + 5;
			mAllSprites[kSpriteSpikes][ind].mHitZone.right = mAllSprites[kSpriteSpikes][ind].mHitZone.left + SPIKES_WIDTH_NO_BLOOD - 10;   // about fair (to many savings like that
			mAllSprites[kSpriteSpikes][ind].mSprite.setPosition(d,30); 
			mAllSprites[kSpriteSpikes][ind].mSprite.setVisible(true);
			mSpriteCounter[kSpriteSpikes] = (mSpriteCounter[kSpriteSpikes]+1) % mMaxItemsInMemory;
		}
		else if(r < 70){
			ind = (mSpriteCounter[kSpriteFlyTrap]+1) % mMaxItemsInMemory;
			mAllSprites[kSpriteFlyTrap][ind].mCollided = false;
			mAllSprites[kSpriteFlyTrap][ind].mSprite.setFrame(0);
			mAllSprites[kSpriteFlyTrap][ind].mHitZone.left = d - 15;
			mAllSprites[kSpriteFlyTrap][ind].mHitZone.right = mAllSprites[kSpriteFlyTrap][ind].mHitZone.left + FLY_TRAP_HEAD_WIDTH ;
			mAllSprites[kSpriteFlyTrap][ind].mSprite.setPosition(d,30); 
			mAllSprites[kSpriteFlyTrap][ind].mSprite.setVisible(true); 
			mSpriteCounter[kSpriteFlyTrap] = (mSpriteCounter[kSpriteFlyTrap]+1) % mMaxItemsInMemory;
		}
		else if(r <= 80){
			ind = (mSpriteCounter[kSpriteBalloon]+1) % mMaxItemsInMemory;
			// Random lift for the balloon, applied as h + 100 to both its hit zone and its sprite
			// y.
			h = Util.rnd(0,200);
			mAllSprites[kSpriteBalloon][ind].mCollided = false;                 
		    mAllSprites[kSpriteBalloon][ind].mSprite.setFrame(0);                 
		    mAllSprites[kSpriteBalloon][ind].mHitZone.left = d ;                 
		    mAllSprites[kSpriteBalloon][ind].mHitZone.right = mAllSprites[kSpriteBalloon][ind].mHitZone.left + BALLOON_ROCKET_WIDTH ;
		    mAllSprites[kSpriteBalloon][ind].mHitZone.top = h + 100;
		    mAllSprites[kSpriteBalloon][ind].mHitZone.bottom = mAllSprites[kSpriteBalloon][ind].mHitZone.top + 53;                
		    mAllSprites[kSpriteBalloon][ind].mSprite.setPosition(d,h + 100); 
		    mAllSprites[kSpriteBalloon][ind].mSprite.setVisible(true); 
			mSpriteCounter[kSpriteBalloon] = (mSpriteCounter[kSpriteBalloon]+1) % mMaxItemsInMemory;
		 }
		 // The next gap is the canvas width plus or minus up to 100; for example, a width of 800
		 // and a roll of 150 give 750.
		 mGenOffset = mCanvasWidth - (Util.rnd(0,200) - 100);// make sure there are no overlaps 			
	}
	
	
	/*Scroll the 2 images as we pan. ( TBD: bg is rather too static, give it a nicer look,nice solution is to have 
	 *a large image and just scroll it and keep going left to right and right to left.... 
	 */
	
	public void translate(int d){
		
		// Negated so that draw can shift the canvas left by d.
		mPosition = new Point(-d,0);
		int lastPosition;
		 
		int p = Math.abs(mPosition.x);
		// Index of the tile under the left edge of the view; for example, a tile width of 480 and
		// d of 1000 give 2.
		lastPosition = p / mSpriteWidth;
		
        // The tiles leapfrog: floor1 always takes the even tile and floor2 the odd one, so the
        // pair sits at lastPosition and lastPosition + 1 without swapping bitmaps.
        if (lastPosition % 2 == 0 )
        {
            mSpriteFloor1.setPosition(mSpriteWidth * lastPosition, 0);
            mSpriteFloor2.setPosition(mSpriteWidth * (lastPosition + 1), 0);         
        } else {
            mSpriteFloor1.setPosition(mSpriteWidth * (lastPosition + 1), 0);
            mSpriteFloor2.setPosition(mSpriteWidth * lastPosition, 0);        
        }
        
        // Spawns when the scroll has moved more than mGenOffset past the last spawn point.
        if(d - mLastItemHere > mGenOffset) generateItem(d);
       
        // heartBeat is called on every pooled sprite, visible or not, once per translate.
        for(int i=0;i<mNumItems;i++){
        	for(int j=0;j<mMaxItemsInMemory;j++){
        		mAllSprites[i][j].mSprite.heartBeat();
        	}
        }
	}
	
	/* returns the type of the item that was hit, kFloor when the floor itself was hit, kSpriteNone for nothing
	 * 
	 */

	public int  checkCollisionAtPos(Rect kittenpos, boolean movingDown)
	{
		// kittenpos must use the same scrolled x coordinates as the hit zones that generateItem
		// sets; its left and top also place the blood splat.
		int x = kittenpos.left; // to calculate where the blood will appear
		int y = kittenpos.top;
		int rand;

		// A top above the canvas height skips both the item and floor checks and returns
		// kSpriteNone without touching mFloorHit.
		if(y > mCanvasHeight)  return kSpriteNone;

		// Scans types in index order and returns on the first unused zone that intersects, so at
		// most one item is reported per call.
		for(int i = 0;i<mNumItems;i++){
			for(int j=0;j<mMaxItemsInMemory;j++){
				if(mAllSprites[i][j].mCollided == false && mAllSprites[i][j].mSpriteNature != kSpriteNone){
					if(Rect.intersects(mAllSprites[i][j].mHitZone,kittenpos)){
						// Marking the item as used stops it firing again on later frames while the
						// rectangle still overlaps.
						mAllSprites[i][j].mCollided = true;
						switch(mAllSprites[i][j].mSpriteNature){
						case kSpriteFlyTrap:
							mSound.playSound(SoundPlayer.SOUND_PLANT_GULP);
							mAllSprites[i][j].mSprite.startAnimation(); 
							break;
						case kSpriteTrampoline:
							if(movingDown){
								mSound.playSound(SoundPlayer.SOUND_TRAMPOLINE);
								mAllSprites[i][j].mSprite.startAnimation(); 
							}else{
								// When moving up, the item is left usable for a later downward
								// pass, yet its type is still returned below.
								mAllSprites[i][j].mCollided = false;
							}
							break;
						case kSpriteSpikes:
							if(movingDown){
								mSound.playSound(SoundPlayer.SOUND_SPIKE);
								mAllSprites[i][j].mSprite.startAnimation();
							}else{
								mAllSprites[i][j].mCollided = false;
							}
							break;
						case kSpriteExplosive:
							mSound.playSound(SoundPlayer.SOUND_EXPLOSION);
		    				mAllSprites[i][j].mSprite.startAnimation();
							break;
						case kSpriteBalloon:
							mSound.playSound(SoundPlayer.SOUND_BALLOON);
		    				mAllSprites[i][j].mSprite.startAnimation();	             //popit
							break;
						}
						return mAllSprites[i][j].mSpriteNature;
					}
				}
			}
		}
        
		
		// A top below FLOOR_LEVEL counts as floor contact, but only once per landing because of
		// mFloorHit.
		if(y < FLOOR_LEVEL && !mFloorHit){
		    	rand =  Util.rnd(SoundPlayer.SOUND_SPLAT1,SoundPlayer.SOUND_SPLAT4);// there are 4 splat sounds...
		    	mSound.playSound(rand);
		    	mFloorHit = true;
		    	rand = Util.rnd(0,3);
		    	// Splats reuse a ring of ten sprites, so the eleventh overwrites the first; the
		    	// frame is a random pick from rnd(0, 3).
		    	mSpriteBlood[mBloodCount].setPosition(x + 32, y - 5);
		    	mSpriteBlood[mBloodCount].setFrame(rand);
		    	mSpriteBlood[mBloodCount].setVisible(true);
		    	mBloodCount++;
		    	if(mBloodCount >= MAX_BLOOD)mBloodCount = 0;
		    	return kFloor;
		}
		// Clears the latch whenever no item or floor contact was found, so the next landing splats
		// again.
		mFloorHit = false;

		return kSpriteNone;
	}
	
	/* draw the floor, all the item sprites and the blood splats,
	   shifted by the current scrolling position
 	*/
	
	public void draw(Canvas canvas){
        // Save and restore keep the scroll shift confined to the floor layer.
        canvas.save();
        canvas.translate(mPosition.x,0);
        
        mSpriteFloor1.draw(canvas);
		mSpriteFloor2.draw(canvas);
		
		
		// Drawn after the tiles and before the splats, so blood appears on top of items.
		for(int i = 0;i<mNumItems;i++)
			for(int j=0;j<mMaxItemsInMemory;j++)
			  mAllSprites[i][j].mSprite.draw(canvas);

		for(int i=0;i<MAX_BLOOD;i++) mSpriteBlood[i].draw(canvas);
		
		canvas.restore();		 
	}
}
