/*
 * Checks game rules on single objects, mostly without a running game: sprite hit rectangles,
 * cannon aim, fire button and power sweep, the animal's speed losses and item effects, scoreboard
 * button answers and the floor's item collisions. Before each test the static canvas size is set
 * to 480x320, because these classes read it. The animal tests build a surface whose collision
 * answer the test sets before each step. The floor test fixes Util.random, and it is set back to
 * null after each test. Collision answers seen here: 0 plant, 1 trampoline, 2 spikes, 3 barrel, 4
 * balloon, 5 floor, 6 no hit.
 */
package com.ixrorel.kittencannon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixrorel.kittencannon.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The collision code that the surface from cat() returns on every check; each test sets it
     * before a step.
     */
    private int mAnswer;

    @Before
    public void screen() {
        GameSurface.mCanvasWidth = 480;
        GameSurface.mCanvasHeight = 320;
    }

    @After
    public void randomAgain() {
        // Util.random is static, so a fixed source set by one test would otherwise carry into
        // later tests.
        Util.random = null;
    }

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * mPower and mSpeed0 are private, so they are read by reflection.
     */
    private static float power(Cannon cannon) {
        return ReflectionHelpers.getField(cannon, "mPower");
    }

    private static float speed() {
        return ReflectionHelpers.getStaticField(Cat.class, "mSpeed0");
    }

    @Test
    public void spriteIsTouchedInsideItsScreenRectangleOnly() {
        // y counts up from the bottom of the 320-high canvas: bottom edge 320 - 175 = 145
        // (exclusive), top 145 - 40 = 105, and x runs from 155 to 155 + 170 - 1 = 324, which the
        // six checks pin from both sides.
        Sprite sprite = new Sprite(Bitmap.createBitmap(170, 40, Bitmap.Config.ARGB_8888), 155, 175);
        assertTrue(sprite.isTouched(155, 105));
        assertTrue(sprite.isTouched(324, 144));
        assertFalse(sprite.isTouched(154, 120));
        assertFalse(sprite.isTouched(325, 120));
        assertFalse(sprite.isTouched(200, 104));
        assertFalse(sprite.isTouched(200, 145));
    }

    @Test
    public void cannonAimsBetweenTenAndSixtyDegreesAndFiresFromItsButton() {
        Cannon cannon = new Cannon(RuntimeEnvironment.getApplication(), new SoundPlayer());
        // A new cannon aims at 33 degrees before any touch.
        assertEquals(33, cannon.getAngle(), 0);
        cannon.followTouchTo(event(MotionEvent.ACTION_MOVE, 200, 150));
        assertEquals(34.2, cannon.getAngle(), 0.1);
        cannon.followTouchTo(event(MotionEvent.ACTION_MOVE, 100, 20));
        // The angle is still 34.2 after these three moves, so none of them changes the aim.
        cannon.followTouchTo(event(MotionEvent.ACTION_MOVE, 470, 230));
        cannon.followTouchTo(event(MotionEvent.ACTION_MOVE, 80, 100));
        assertEquals(34.2, cannon.getAngle(), 0.1);
        assertTrue(cannon.isFireButtonTouched(event(MotionEvent.ACTION_DOWN, 430, 300)));
        assertFalse(cannon.isFireButtonTouched(event(MotionEvent.ACTION_DOWN, 370, 300)));
        // Points 60 to the left of or 50 above (430, 300) miss the fire button.
        assertFalse(cannon.isFireButtonTouched(event(MotionEvent.ACTION_DOWN, 430, 250)));
    }

    @Test
    public void powerSweepsBetweenTwentyAndOneHundredTwentyUntilTheCannonStops() {
        SoundPlayer sound = new SoundPlayer();
        sound.loadSounds(RuntimeEnvironment.getApplication());
        Cannon cannon = new Cannon(RuntimeEnvironment.getApplication(), sound);
        // Each 0.02 step moves the power by 15: up from 20 to 110, capped at 120, then down to 20
        // and up again to 35.
        float[] expected = {35, 50, 65, 80, 95, 110, 120, 105, 90, 75, 60, 45, 30, 20, 35};
        for (float power : expected) {
            cannon.powerAnimation(0.02f);
            assertEquals(power, power(cannon), 0);
        }
        for (int i = 0; i < 5; i++) {
            cannon.powerAnimation(0.02f);
        }
        // Five more steps take it from 35 to 110, and getPower reports 130 at that point.
        assertEquals(110, power(cannon), 0);
        assertEquals(130, cannon.getPower(), 0);
        cannon.stop();
        cannon.powerAnimation(0.02f);
        // After stop the field holds 130, the value getPower gave, and a further animation step
        // leaves it there.
        assertEquals(130, power(cannon), 0);
    }

    private Cat cat() throws Exception {
        // The activity is only created, and Play.loaded waits for its loading to end before a
        // surface is made.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        Play.loaded(activity);
        // The overridden check ignores the rectangle and direction, so each step's collision is
        // whatever mAnswer holds.
        GameSurface surface = new GameSurface(activity, activity) {
            @Override
            public int checkCollisionAtPos(Rect rect, boolean movingDown) {
                return mAnswer;
            }
        };
        Cat cat = new Cat(activity, surface, 1);
        // Launched at 45 degrees with power 100 from (300, 200), which gives a starting speed of
        // 40.
        cat.initWithAngle(45, 100, new Point(300, 200));
        return cat;
    }

    @Test
    public void catLosesAQuarterOfItsSpeedOnEachFloorContactAndStopsBelowFive() throws Exception {
        Cat cat = cat();
        assertEquals(40, speed(), 0.01);
        // Answer 5 is the floor; each new contact keeps three quarters of the speed, so 40 becomes
        // 30.
        mAnswer = 5;
        cat.step(0.01f);
        assertEquals(30, speed(), 0.01);
        cat.step(0.01f);
        // a contact that lasts two steps is one rebound
        assertEquals(1, (int) ReflectionHelpers.getStaticField(Cat.class, "mNbRebounds"));
        int contacts = 2;
        while (!cat.isDead()) {
            // the floor answers every other step while the animal lies on it
            mAnswer = 6;
            cat.step(0.01f);
            mAnswer = 5;
            cat.step(0.01f);
            contacts++;
        }
        // Eight quarter losses give 40 × 0.75^8 ≈ 4.00. After seven it is about 5.34, still not
        // below five.
        assertEquals(8, contacts);
        assertEquals(4, speed(), 0.01);
        // A stopped animal's step returns 0.
        assertEquals(0, cat.step(0.01f));
    }

    @Test
    public void catIsSwallowedByAPlantAndBouncesOnATrampolineOnlyWhenFalling() throws Exception {
        Cat cat = cat();
        // Just after launch the animal is rising, so a trampoline answer leaves the speed at 40.
        mAnswer = 1;
        cat.step(0.01f);
        assertEquals(40, speed(), 0.01);
        mAnswer = 6;
        // A long 1.7 step with no hit carries the animal past its highest point, so it is falling
        // at the next step.
        cat.step(1.7f);
        mAnswer = 1;
        cat.step(0.01f);
        assertTrue(speed() > 40);
        mAnswer = 6;
        cat.step(0.01f);
        // Answer 0, a plant, ends the flight and hides the animal's sprite.
        mAnswer = 0;
        cat.step(0.01f);
        assertTrue(cat.isDead());
        assertFalse(Cat.mSpriteCat.isVisible());
    }

    @Test
    public void scoreboardAnswersTheButtonReleasedOnAndClearsAReleaseElsewhere() {
        Scoreboard board = new Scoreboard(RuntimeEnvironment.getApplication());
        Sprite button = ReflectionHelpers.getStaticField(Scoreboard.class, "mContinue");
        // Pressing continue returns no option yet but switches the button to its on image.
        assertEquals(Scoreboard.OPTION_NONE, board.touchEvent(event(MotionEvent.ACTION_DOWN, 150, 100)));
        assertSame(ReflectionHelpers.getStaticField(Scoreboard.class, "mContinueOn"), button.mImage);
        assertEquals(Scoreboard.OPTION_NONE, board.touchEvent(event(MotionEvent.ACTION_MOVE, 150, 100)));
        assertEquals(Scoreboard.OPTION_CONTINUE, board.touchEvent(event(MotionEvent.ACTION_UP, 150, 100)));
        assertEquals(Scoreboard.OPTION_EXIT_GAME, board.touchEvent(event(MotionEvent.ACTION_UP, 90, 157)));
        assertEquals(Scoreboard.OPTION_FACEBOOK, board.touchEvent(event(MotionEvent.ACTION_UP, 245, 157)));
        assertEquals(Scoreboard.OPTION_SUBMIT_SCORE, board.touchEvent(event(MotionEvent.ACTION_UP, 300, 100)));
        assertEquals(Scoreboard.OPTION_TWITTER, board.touchEvent(event(MotionEvent.ACTION_UP, 385, 157)));
        // A release away from every button returns no option and puts continue back to its off
        // image.
        assertEquals(Scoreboard.OPTION_NONE, board.touchEvent(event(MotionEvent.ACTION_UP, 470, 10)));
        assertSame(ReflectionHelpers.getStaticField(Scoreboard.class, "mContinueOff"), button.mImage);
    }

    /** A random source whose every draw is the given value. */
    private static Random draws(int value) {
        // Only nextInt() is overridden, so only draws made through it are fixed.
        return new Random() {
            @Override
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void floorAnswersEachItemOnceTrampolinesAndSpikesUsedUpOnlyWhenFallenOnAndTheFloorEveryOtherStep() {
        SoundPlayer sound = new SoundPlayer();
        sound.loadSounds(RuntimeEnvironment.getApplication());
        // random draw, height of the animal, answer: trampoline, barrel, spikes, plant, balloon
        int[][] items = {{0, 50, 1}, {20, 60, 3}, {40, 60, 2}, {60, 150, 0}, {70, 200, 4}};
        for (int[] item : items) {
            // A fresh floor for each item, so an earlier item can't answer.
            Floor floor = new Floor(RuntimeEnvironment.getApplication(), sound, 1);
            Util.random = draws(item[0]);
            floor.generateItem(0);
            Rect animal = new Rect(500, item[1], 502, item[1] + 2);
            // A rectangle at x 400 at the same height misses the item and gets 6.
            assertEquals(6, floor.checkCollisionAtPos(new Rect(400, item[1], 402, item[1] + 2), true));
            if (item[2] == 1 || item[2] == 2) {
                // Trampolines and spikes answer a rising animal too, but only a falling contact
                // uses them up.
                assertEquals(item[2], floor.checkCollisionAtPos(animal, false));
            }
            assertEquals(item[2], floor.checkCollisionAtPos(animal, true));
            // Once used up, the same spot answers 6.
            assertEquals(6, floor.checkCollisionAtPos(animal, true));
        }
        Floor floor = new Floor(RuntimeEnvironment.getApplication(), sound, 1);
        Util.random = draws(0);
        floor.generateItem(0);
        // Two generated trampolines must each keep their place: with draw 0, the one at 0 shows at
        // x 490 and the one at 400 shows at 890.
        floor.generateItem(400);
        // Row 1 of the static sprite table holds the trampolines.
        StItem[] trampolines = ReflectionHelpers.<StItem[][]>getStaticField(Floor.class, "mAllSprites")[1];
        Set<Integer> shown = new HashSet<>();
        for (StItem trampoline : trampolines) {
            if (trampoline.mSprite.isVisible()) {
                shown.add(trampoline.mSprite.getX());
            }
        }
        // two trampolines in view keep their own places
        assertEquals(new HashSet<>(Arrays.asList(490, 890)), shown);
        // the floor is hit in the first screen width too
        Rect landing = new Rect(300, 20, 302, 22);
        assertEquals(5, floor.checkCollisionAtPos(landing, true));
        assertEquals(6, floor.checkCollisionAtPos(landing, true));
        // The same landing rectangle answers 5, then 6, then 5 on repeated checks.
        assertEquals(5, floor.checkCollisionAtPos(landing, true));
    }
}
