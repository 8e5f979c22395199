/*
 * Drives the main menu and the screens it opens under Robolectric: the two splashes before the
 * menu, back closing it, help paging, the About version, the market link and the character choice
 * that starts the game. menuShown waits for the menu the way a user would. OnlineTest reuses it.
 * Each screen is then built from the Intent that the menu click started, so each button is checked
 * by what it starts.
 */
package com.ixrorel.kittencannon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrorel.kittencannon.game.GameActivity;
import com.ixrorel.kittencannon.game.Play;
import com.ixrorel.kittencannon.menu.AboutActivity;
import com.ixrorel.kittencannon.menu.CharacterSelectActivity;
import com.ixrorel.kittencannon.menu.HowToPlayActivity;
import com.ixrorel.kittencannon.menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Starts the app from its launcher activity and waits, as a user does, until the menu shows. */
    static MainMenuActivity menuShown() throws InterruptedException {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Polls up to 500 times, 20 ms apart, about 10 seconds in all, and returns once the start
        // button exists; after that the menu is returned as it is.
        for (int wait = 0; wait < 500 && menu.findViewById(R.id.buttonStart) == null; wait++) {
            Thread.sleep(20);
            // Lets main-thread work queued by the splash sequence run between sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return menu;
    }

    @Test
    public void startShowsBothSplashesThenTheMenuAndBackClosesIt() throws Exception {
        long start = System.currentTimeMillis();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The splash views are read by field name, because they are removed from the layout once
        // they have been shown.
        View publisher = ReflectionHelpers.getField(menu, "mSplashHom");
        View kitten = ReflectionHelpers.getField(menu, "mSplashKitten");
        assertNotNull(publisher.getParent());
        Play.waitUntil(() -> kitten.getParent() != null, 5000);
        long second = System.currentTimeMillis() - start;
        // The second splash must appear 3000 to 4500 ms after start, and by then the first one has
        // been removed.
        assertTrue("second splash after " + second + " ms", second >= 3000 && second < 4500);
        assertNull(publisher.getParent());
        Play.waitUntil(() -> menu.findViewById(R.id.buttonStart) != null, 5000);
        long shown = System.currentTimeMillis() - start;
        // The menu then follows the second splash by about another 3 seconds: 6000 to 8000 ms from
        // start.
        assertTrue("menu after " + shown + " ms", shown >= 6000 && shown < 8000);
        assertNull(kitten.getParent());
        for (int id : new int[] {R.id.buttonStart, R.id.buttonHowToPlay, R.id.buttonHighScores, R.id.buttonAbout, R.id.buttonMoreGames}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(menu.isFinishing());
    }

    private static Intent clickInMenu(int button) throws InterruptedException {
        MainMenuActivity menu = menuShown();
        menu.findViewById(button).performClick();
        // Returns the Intent that the click started, or null if it started none.
        return shadowOf(menu).getNextStartedActivity();
    }

    private static int shownHelp(View view) {
        // Tells which drawable resource the view's background was created from, that is, which
        // help screen is shown.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void howToPlayStepsThroughTheSixHelpScreensBothWaysAndWraps() throws Exception {
        Intent intent = clickInMenu(R.id.buttonHowToPlay);
        HowToPlayActivity help = Robolectric.buildActivity(HowToPlayActivity.class, intent).setup().get();
        View view = ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.help1, shownHelp(view));
        long now = SystemClock.uptimeMillis();
        // A touch near the left edge steps back and wraps from the first screen to the sixth; one
        // near the right edge (x 460) steps forward and wraps back to the first.
        assertTrue(help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 100, 0)));
        assertEquals(R.drawable.help6, shownHelp(view));
        assertTrue(help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 460, 100, 0)));
        assertEquals(R.drawable.help1, shownHelp(view));
        help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 460, 100, 0));
        assertEquals(R.drawable.help2, shownHelp(view));
        // A touch in the middle is not consumed and leaves the screen unchanged.
        assertFalse(help.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240, 100, 0)));
        assertEquals(R.drawable.help2, shownHelp(view));
    }

    @Test
    public void aboutShowsTheVersionName() throws Exception {
        Intent intent = clickInMenu(R.id.buttonAbout);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }

    @Test
    public void moreGamesOpensTheMarketSearch() throws Exception {
        Intent intent = clickInMenu(R.id.buttonMoreGames);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=com.ixrorel", intent.getDataString());
    }

    @Test
    public void eachCharacterStartsTheGameWithItsNumber() throws Exception {
        Intent select = clickInMenu(R.id.buttonStart);
        int[] radios = {R.id.radioKitten, R.id.radioPuppy, R.id.radioMonkey};
        for (int i = 0; i < radios.length; i++) {
            // A new select screen is built from the same Intent for each character, so earlier
            // choices cannot carry over.
            CharacterSelectActivity characters = Robolectric.buildActivity(CharacterSelectActivity.class, select).setup().get();
            ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
            characters.findViewById(radios[i]).performClick();
            // Waits up to 100 × 20 ms for the click to start the game.
            for (int wait = 0; wait < 100 && shadow.peekNextStartedActivity() == null; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent game = shadow.getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
            // Characters are numbered from 1 in the order kitten, puppy, monkey.
            assertEquals(i + 1, game.getIntExtra("character", 0));
            // The select screen's loading dialog is only waited on after the game activity has
            // been created for Play.
            Play.loaded(Robolectric.buildActivity(GameActivity.class, game).create().get());
            ProgressDialog loading = ReflectionHelpers.getField(characters, "mProgressDialog");
            Play.waitUntil(() -> !loading.isShowing(), 10000);
            // Default 0 is no character number, so a missing ANIMAL write fails.
            assertEquals(i + 1, PreferenceManager.getDefaultSharedPreferences(characters).getInt("ANIMAL", 0));
        }
    }
}
