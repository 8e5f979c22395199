/*
 * Plays whole games through Play, touching the game surface at screen positions and reading
 * private fields by reflection. The tests cover an aimed shot that scores and stores its distance,
 * the pause menu reached by its button or the back key, the scoreboard's continue and exit
 * buttons, the share buttons with no network, and drawing the surface into a bitmap. Play.end
 * after each test closes the activity, which stops its render thread, before the next test starts
 * another game.
 */
package com.ixrorel.kittencannon.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @After
    public void end() {
        Play.end();
    }

    /**
     * mPaused is private to the surface, so it is read by reflection.
     */
    private static boolean paused() {
        return (Boolean) ReflectionHelpers.getField(Play.surface, "mPaused");
    }

    private static Sprite scoreboardButton(String name) {
        return ReflectionHelpers.getStaticField(Scoreboard.class, name);
    }

    @Test
    public void aimedShotFliesStopsAndScoresItsDistance() throws Exception {
        Play.start(1);
        Cannon cannon = ReflectionHelpers.getStaticField(GameSurface.class, "mCannon");
        Play.touch(MotionEvent.ACTION_DOWN, 100, 200);
        Play.touch(MotionEvent.ACTION_MOVE, 200, 150);
        Play.touch(MotionEvent.ACTION_UP, 200, 150);
        assertEquals(34.2, cannon.getAngle(), 0.1);
        Play.shoot();
        int score = (Integer) ReflectionHelpers.getField(Play.surface, "mScore");
        Label label = ReflectionHelpers.getStaticField(Scoreboard.class, "mScore");
        assertEquals(score + "ft", ReflectionHelpers.getField(label, "mText"));
        assertTrue(score > 0);
        // Robolectric starts each test with empty preferences, so this first round's score is also
        // the stored high score.
        assertEquals(score, PreferenceManager.getDefaultSharedPreferences(Play.activity).getLong("HIGH_SCORE", 0));
    }

    @Test
    public void pauseMenuResumesRestartsTheRoundAndExits() throws Exception {
        Play.start(2);
        // (20, 20) is the pause button; in the pause menu, (240, 125) resumes, (240, 175) restarts
        // the round and (240, 225) exits.
        Play.tap(20, 20);
        assertTrue(paused());
        Play.tap(240, 125);
        assertFalse(paused());
        Play.surface.requestFocus();
        // The back key pauses the game instead of finishing the activity, which the next two
        // checks show.
        Play.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(paused());
        assertFalse(Play.activity.isFinishing());
        Play.tap(240, 125);
        // (430, 300) is the fire button, so the game is in its flying state (1) when the restart
        // is chosen.
        Play.tap(430, 300);
        assertEquals(1, Play.state());
        Play.tap(20, 20);
        Play.tap(240, 175);
        assertEquals(0, Play.state());
        assertFalse(paused());
        Play.tap(20, 20);
        Play.tap(240, 225);
        assertTrue(Play.activity.isFinishing());
    }

    @Test
    public void scoreboardContinuesWithANewRoundOrExits() throws Exception {
        Play.start(3);
        Play.shoot();
        // On the scoreboard, (150, 100) continues with a new round and (90, 157) exits the game.
        Play.tap(150, 100);
        assertEquals(0, Play.state());
        Play.shoot();
        Play.tap(90, 157);
        assertTrue(Play.activity.isFinishing());
    }

    @Test
    public void withoutANetworkTheScoreboardSharesShowTheToastAndResetTheButtons() throws Exception {
        Play.start(1);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Play.shoot();
        // Each row names a scoreboard button field, the field of its off image, and the x and y to
        // tap it.
        String[][] buttons = {{"mSubmit", "mSubmitOff", "300", "100"}, {"mTwitter", "mTwitterOff", "385", "157"}, {"mFacebook", "mFacebookOff", "245", "157"}};
        for (String[] button : buttons) {
            ShadowToast.reset();
            Play.tap(Integer.parseInt(button[2]), Integer.parseInt(button[3]));
            assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
            // After the toast the button shows its off image again, and no share screen has been
            // started.
            assertSame(ReflectionHelpers.getStaticField(Scoreboard.class, button[1]), scoreboardButton(button[0]).mImage);
            assertNull(shadowOf(Play.activity).getNextStartedActivity());
        }
        assertFalse(Play.surface.mSubmittingScore);
    }

    /**
     * Draws the surface straight into a bitmap of the 480x320 size that Play.start gives it.
     */
    private static Bitmap screen() {
        Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        Play.surface.onDraw(new Canvas(screen));
        return screen;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSurfaceDrawsTheWaitingCannonAndTheScoreboard() throws Exception {
        Play.start(1);
        assertEquals(Color.rgb(170, 200, 255), screen().getPixel(470, 265));
        Play.shoot();
        // The scoreboard frame is only drawn here, and it passes as long as drawing does not
        // throw.
        screen();
    }
}
