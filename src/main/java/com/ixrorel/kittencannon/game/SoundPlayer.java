/*
 * Wraps one SoundPool holding the game's effects. loadSounds looks up each name in mSounds as a
 * raw resource of the app package and loads it, playSound and stopSound start and halt playback by
 * numeric index, and releaseSounds frees the pool. loadSounds creates the pool, so it must run
 * before any play or stop. The pool field is static and is shared by every SoundPlayer.
 */
package com.ixrorel.kittencannon.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
  private static SoundPool mSoundPool;
  /**
   * Order matters: the name at position i is loaded into mPoolId[i].
   */
  private static final String[] mSounds = {"spike", "plantgulp", "trampoline", "explosion", "splat1", "splat2", "splat3",
	                                       "splat4", "meow1", "meow2", "meow3", "meow4", "meow5", "woof1", "woof2", "woof3",
	                                       "woof4", "woof5"};
  
  public static final int mNumSounds = mSounds.length;
  public static int SOUND_SPIKE = 1;
  public static int SOUND_PLANT_GULP = 2;
  public static int SOUND_TRAMPOLINE = 3;
  public static int SOUND_BALLOON = 4;
  public static int SOUND_EXPLOSION = 4;
  public static int SOUND_SPLAT1 = 5;
  public static int SOUND_SPLAT2 = 6;
  public static int SOUND_SPLAT3 = 7;
  public static int SOUND_SPLAT4 = 8;
  public static int SOUND_MEOW1 = 9;
  public static int SOUND_MEOW2 = 10;
  public static int SOUND_MEOW3 = 11;
  public static int SOUND_MEOW4 = 12;
  public static int SOUND_MEOW5 = 13;
  public static int SOUND_WOOF1 = 14;
  public static int SOUND_WOOF2 = 15;
  public static int SOUND_WOOF3 = 16;
  public static int SOUND_WOOF4 = 17;
  public static int SOUND_WOOF5 = 18;
  
  private int[] mPoolId;
  /**
   * Sized one past the sound count so indexes 1 through 18, as the SOUND_ constants use, fit.
   */
  private int[] mStreamId = new int[ mNumSounds + 1 ];	// the stream that each sound played last
  
  
  public void loadSounds( Context context ) {
	  int id;
	  
	  mPoolId = new int[ mNumSounds ];
	  
	  // Allows as many simultaneous streams as there are sounds.
	  mSoundPool = new SoundPool( mNumSounds, AudioManager.STREAM_MUSIC, 0 );
	  for( int i = 0; i < mNumSounds; i++ ) {
	      id = context.getResources().getIdentifier( mSounds[ i ], "raw", "com.ixrorel.kittencannon" );
		  // Loads at priority 1; load returns the pool's sample ID for that sound.
		  mPoolId[ i ] = mSoundPool.load( context, id, 1 );
	  }
  }
  
  
  public void playSound( int index ) {
	  // Passes index straight to play as the sample ID, at full volume on both channels with no
	  // loop and normal rate. The returned stream ID is kept so stopSound can halt it.
	  mStreamId[ index ] = mSoundPool.play( index, 1f, 1f, 0, 0, 1f );
  }
  
  
  public void stopSound( int index ) {
	  // SoundPool.stop acts on a stream ID, the value play returned for this sound.
	  mSoundPool.stop( mStreamId[ index ] );
  }
  
  
  /**
   * After release the pool cannot play again until loadSounds builds a new one.
   */
  public void releaseSounds() {
	  mSoundPool.release();
  }
  
}  // SoundPlayer
