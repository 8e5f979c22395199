package com.ixrorel.kittencannon;

import java.util.Random;

public class Util {

	public static Random random = null;
	
	/**
     * This method converts from the id coordinate system to and vice versa using the
     * Quartz coordinate system.
     */
    public static int convertiPhoneY(int y, int height) {
        // Flips y within height: y=10, height=480 gives 470, and applying it twice returns the
        // original y.
        return -(y-height);
    }
    
    /**
     * This method converts from the id coordinate system to and vice versa using the
     * Quartz coordinate system.
     */
    public static float convertiPhoneY(float y, int height) {
    	
        return -(y-height);
    }
    
	/**
     * This method converts from the id coordinate system to and vice versa using the
     * Quartz coordinate system.
     */
    public static int convertAndroid(int y, int height) {
    	
		// Same flip as convertiPhoneY: height - y.
		int iphoneY = height - y;
		return iphoneY;
    }
    
	/**
     * This method converts from the id coordinate system to and vice versa using the
     * Quartz coordinate system.
     */
    public static float convertAndroid(float y, int height) {
    	
		float iphoneY = height - y;
		return iphoneY;
    }
    
	/**
	 * Finds a random number between a given max and min values.
	 * @param min
	 * @return random
	 */
	public static int rnd(int min,  int max) {

		if( random == null ){
			random = new Random();
		}
		// Both bounds are inclusive: rnd(3,5) gives n=3 and results 3, 4 or 5.
		int n = max - min + 1;
		// Clearing the sign bit keeps i non-negative, so i % n stays in 0..n-1.
		int i = random.nextInt() & Integer.MAX_VALUE;
		return min + (i % n);
	}
}
