/*
 * Runs the online high-score features against a local ScoreServer, with the device id set to 4711
 * before each test. The tests cover the network check and the score list, score submission by a
 * registered player, and nickname registration by an unregistered player followed by a second
 * submission. They also check that the server's best becomes the local high score. @After ends the
 * game and stops the server, so a test that stops the server partway starts a new one before it
 * ends.
 */
package com.ixrorel.kittencannon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixrorel.jci.JCI;
import com.ixrorel.kittencannon.game.Play;
import com.ixrorel.kittencannon.menu.HighScoresActivity;
import com.ixrorel.kittencannon.menu.JCIActivity;
import com.ixrorel.kittencannon.menu.MainMenuActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standins.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    /**
     * The id under which the server must know this device, given the device id 4711 set in
     * serverAndDevice.
     */
    private static final String DEVICE = "HOM_Android_4711";
    /**
     * Appended to each of the eleven other players' names in the first test.
     */
    private static final String LONG_NAME = " of the kitten cannon league, who shoots a kitten every morning before work and all weekend";
    private ScoreServer mServer;

    @Before
    public void serverAndDevice() throws Exception {
        mServer = new ScoreServer();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("4711");
    }

    @After
    public void stop() throws Exception {
        Play.end();
        mServer.stop();
    }

    /**
     * Null means no active network.
     */
    private static void network(NetworkInfo info) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    private static HighScoresActivity highScores(Intent intent) {
        return Robolectric.buildActivity(HighScoresActivity.class, intent).setup().get();
    }

    @Test
    public void highScoresShowTheTopTenAndThePlayersOwnRowOrTheirToasts() throws Exception {
        // names long enough that the top ten take more than one 1024-byte buffer
        for (int i = 1; i <= 11; i++) {
            // Players 1 to 11 get bests of 999 down to 989, so player11 ranks eleventh and falls
            // outside the top ten.
            mServer.addPlayer("device" + i, "player" + i + LONG_NAME, 1000 - i);
        }
        // With a best of 5, "me" ranks twelfth of twelve.
        mServer.addPlayer(DEVICE, "me", 5);
        MainMenuActivity menu = MenuTest.menuShown();
        NetworkInfo connected = ((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        network(null);
        menu.findViewById(R.id.buttonHighScores).performClick();
        // With no network, the click starts nothing and only shows a toast.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());

        network(connected);
        menu.findViewById(R.id.buttonHighScores).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        HighScoresActivity scores = highScores(intent);
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) scores.findViewById(android.R.id.content)).getChildAt(0);
        // The layout has three children once the scores have arrived, with the names list and the
        // bests list at indexes 1 and 2.
        Play.waitUntil(() -> layout.getChildCount() == 3, 10000);
        List<String> names = rows((ListView) layout.getChildAt(1));
        List<String> best = rows((ListView) layout.getChildAt(2));
        // Eleven rows: the top ten, then the player's own row with its rank of 12.
        assertEquals(11, names.size());
        assertEquals("1. player1" + LONG_NAME, names.get(0));
        assertEquals("999ft", best.get(0));
        assertEquals("10. player10" + LONG_NAME, names.get(9));
        assertEquals("12. me", names.get(10));
        assertEquals("5ft", best.get(10));

        // The same Intent against a stopped server must end in the network error toast.
        mServer.stop();
        ShadowToast.reset();
        highScores(intent);
        Play.waitUntil(() -> "Network error, please try again later...".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A new server is started so that @After has one to stop.
        mServer = new ScoreServer();
    }

    private static long localBest() {
        // Reads the game's stored best; 0 if none was stored.
        return PreferenceManager.getDefaultSharedPreferences(Play.activity).getLong("HIGH_SCORE", 0);
    }

    @Test
    public void aRegisteredPlayersSubmittedScoreComesBackAsTheBestAndOpensHighScores() throws Exception {
        mServer.addPlayer(DEVICE, "me", 0);
        Play.start(1);
        Play.shoot();
        Play.tap(300, 100);
        // Registered players go straight to high scores after the shot's score has been submitted.
        assertEquals(HighScoresActivity.class.getName(), Play.nextStarted().getComponent().getClassName());
        assertTrue(localBest() > 0);
        // The best that the server holds must equal the new local best.
        assertEquals(localBest(), mServer.player(DEVICE).best);
    }

    private static void submitNickname(JCIActivity screen, String nickname) {
        ((EditText) screen.findViewById(R.id.edittextNickname)).setText(nickname);
        screen.findViewById(R.id.buttonSubmit).performClick();
    }

    @Test
    public void anUnregisteredPlayerRegistersAFreeNicknameAndTheScoreIsSentAgain() throws Exception {
        // Only another device is registered, so this device must register, and "alice" is already
        // taken.
        mServer.addPlayer("another device", "alice", 50);
        Play.start(1);
        Play.shoot();
        Play.tap(300, 100);
        Intent register = Play.nextStarted();
        assertEquals(JCIActivity.class.getName(), register.getComponent().getClassName());
        // Stopped before the registration screen starts, so its first connection fails.
        mServer.stop();
        ActivityController<JCIActivity> controller = Robolectric.buildActivity(JCIActivity.class, register).setup();
        JCIActivity screen = controller.get();
        JCI first = ReflectionHelpers.getField(screen, "mJci");
        // the server was unreachable: the client is free to connect again
        Play.waitUntil(first::canConnect, 10000);
        mServer = new ScoreServer();
        // The new server starts empty, so alice is added again.
        mServer.addPlayer("another device", "alice", 50);
        submitNickname(screen, "");
        // Checked without waiting, so the empty nickname is rejected before any network call.
        assertEquals("Invalid nickname", ShadowToast.getTextOfLatestToast());
        submitNickname(screen, "alice");
        Play.waitUntil(() -> "The nickname alice is already taken".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // leaving the screen closes its connection; coming back opens a new one
        controller.pause().stop();
        // Stopping the screen must free the client to connect again.
        Play.waitUntil(first::canConnect, 10000);
        controller.restart().resume();
        submitNickname(screen, "bob");
        Play.waitUntil(screen::isFinishing, 10000);
        // The result code and Intent are then handed back to the game as the platform would, which
        // must open high scores.
        assertEquals(1284, shadowOf(screen).getResultCode());
        assertEquals("bob", mServer.player(DEVICE).nickname);
        shadowOf(Play.activity).receiveResult(register, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(HighScoresActivity.class.getName(), Play.nextStarted().getComponent().getClassName());
        // The score was submitted again after registering, under the new nickname.
        assertEquals(localBest(), mServer.player(DEVICE).best);
    }

    @Test
    public void aRegisteredPlayersBestOnTheServerBecomesTheLocalHighScoreWhileTheGameLoads() throws Exception {
        // The server's 900 must become HIGH_SCORE without a shot, just by starting the game.
        mServer.addPlayer(DEVICE, "me", 900);
        Play.start(2);
        Play.waitUntil(() -> localBest() == 900, 10000);
    }
}
