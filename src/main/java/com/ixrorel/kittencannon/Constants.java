/*
 * Shared constants: preference keys, screen, character and sprite identifiers, floor height, time
 * spans and game states.
 */
package com.ixrorel.kittencannon;

public interface Constants 
{

	public static final String TWITTER_USER = "TWITTER_USER";
	public static final String TWITTER_PASS = "TWITTER_PASS";
	
	//Used to identify application
	public static final String LOG_TAG = "KittenCannon";
	public static final int NULL_STATE = -1;

	//Character state names
	public static final String CHARACTER = "character";

	//Game Screen Constants
	public static final int MAIN_MENU_SCREEN = 3;
	/**
	 * Screen identifiers run from 2 to 10, each distinct, and MAIN_MENU_SCREEN is 3.
	 */
	public static final int KITTEN_SPLASH_SCREEN = 2;
	public static final int HOW_TO_PLAY_SCREEN = 4;
	public static final int HIGH_SCORES_SCREEN = 5;
	public static final int ABOUT_SCREEN = 6;
	public static final int MORE_GAMES = 7;
	public static final int FACEBOOK_SCREEN = 8;
	public static final int TWITTER_SCREEN = 9;
	public static final int CHARACTER_SELECT_SCREEN = 10;

	//Used for preferences
	public static final String ANIMAL = "ANIMAL";
	public static final String HIGH_SCORE = "HIGH_SCORE";
	/**
	 * Facebook.getDistance reads this key with getLong and a default of 0, so the stored value
	 * must be a long.
	 */
	public static final String DISTANCE = "DISTANCE";

	//Used for identifying characters
	public static final int ANIMAL_KITTEN = 1;
	public static final int ANIMAL_PUPPY = 2;
	public static final int ANIMAL_MONKEY = 3;
	
	//Object identifiers
	public static final int kSpriteFlyTrap = 0;
    /**
     * Sprite identifiers run from 0 to 6 with no gaps, and kSpriteNone comes last.
     */
    public static final int kSpriteTrampoline = 1;
    public static final int kSpriteSpikes = 2;
    public static final int kSpriteExplosive = 3;
    public static final int kSpriteBalloon = 4;
    public static final int kFloor = 5;
    public static final int kSpriteNone = 6;

    //Height of the floor
    public static final  int FLOOR_LEVEL = 50;

	public static final long ONE_SECOND = 1000L;
	public static final long TEN_MILLIS = 10L;

	/**
	 * Game states run from 400 to 404, apart from the screen identifiers.
	 */
	public static final int GAME_INIT = 400;
	public static final int GAME_RUNNING = 401;
	public static final int GAME_OVER = 402;
	public static final int GAME_COMPLETE = 403;	
	public static final int GAME_LEVEL_TRANSITION = 404;
	
}
