/*
 * Plays a round and shares its distance on Twitter through TwitterServer, a local HTTP server that
 * knows the single account kitty/secret and records the statuses posted. The twitter.api system
 * property points the app at it before each test and is cleared afterwards. The first test goes
 * from the scoreboard's Twitter button through the account screen and its checks, then tweets
 * again with the saved account. The second test maps HTTP error statuses to the exception types
 * Twitter throws, and a refused connection to an IOException cause.
 */
package com.ixrorel.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.game.Play;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.TwitterServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private TwitterServer mServer;

    @Before
    public void server() throws Exception {
        mServer = new TwitterServer(Map.of("kitty", "secret"));
        System.setProperty("twitter.api", mServer.address());
    }

    @After
    public void stop() {
        Play.end();
        mServer.stop();
        // Clearing the property keeps this server's address from reaching later tests after the
        // server has stopped.
        System.clearProperty("twitter.api");
    }

    /**
     * Fills both fields, clicks submit and drains the main looper so the click's work runs.
     */
    private static void submit(TwitterActivity screen, String user, String pass) {
        ((EditText) screen.findViewById(R.id.editUser)).setText(user);
        ((EditText) screen.findViewById(R.id.editPass)).setText(pass);
        screen.findViewById(R.id.buttonSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) throws Exception {
        // Toasts can come after background work, so this polls rather than checking once.
        Play.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void theDistanceIsTweetedAfterAskingForTheAccountThenAtOnceWithTheSavedOne() throws Exception {
        Play.start(2);
        Play.shoot();
        // (385, 157) is the scoreboard's Twitter button; with no saved account it starts
        // TwitterActivity.
        Play.tap(385, 157);
        Intent ask = shadowOf(Play.activity).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), ask.getComponent().getClassName());
        // Robolectric records started activities without running them, so the test builds the
        // screen from the captured intent.
        TwitterActivity screen = Robolectric.buildActivity(TwitterActivity.class, ask).setup().get();
        // The checks run in order: empty user name, then empty password, then wrong credentials.
        submit(screen, "", "");
        toast("Please enter your Twitter user name");
        submit(screen, "kitty", "");
        toast("Please enter your Twitter password");
        submit(screen, "kitty", "wrong");
        toast("Invalid Twitter user name or password");
        ((CheckBox) screen.findViewById(R.id.checkRemember)).setChecked(true);
        submit(screen, "kitty", "secret");
        Play.waitUntil(screen::isFinishing, 10000);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen);
        // The status is built from the user name and the DISTANCE preference that the round
        // stored.
        String status = "kitty: I just shot puppy " + preferences.getLong("DISTANCE", -1) + " feet while playing #KittenCannon for Android.";
        assertEquals(1, mServer.mStatuses.size());
        assertEquals(status, mServer.mStatuses.get(0));
        assertEquals("secret", preferences.getString("TWITTER_PASS", null));

        // Sends the game activity a cancelled result (code 0) for the intent, as if the account
        // screen had returned.
        shadowOf(Play.activity).receiveResult(ask, 0, null);
        Play.tap(385, 157);
        // With the saved account, the second tap tweets at once and shows this toast instead of
        // opening the account screen.
        toast("Tweeting your distance");
        Play.waitUntil(() -> mServer.mStatuses.size() == 2, 10000);
        assertEquals(status, mServer.mStatuses.get(1));
    }

    @Test
    public void errorStatusesAreThrownAsTheirTwitterExceptions() throws Exception {
        // Binds an unused loopback port and answers each request with no body, using the first
        // path segment as its status, so /403 gives 403.
        HttpServer answering = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answering.createContext("/", exchange -> {
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().split("/")[1]), -1);
            exchange.close();
        });
        answering.start();
        Map<Integer, Class<?>> thrown = new LinkedHashMap<>();
        thrown.put(401, TwitterException.class);
        thrown.put(403, TwitterException.E403.class);
        thrown.put(404, TwitterException.E404.class);
        thrown.put(420, TwitterException.RateLimit.class);
        thrown.put(429, TwitterException.RateLimit.class);
        thrown.put(500, TwitterException.E50X.class);
        thrown.put(503, TwitterException.E50X.class);
        try {
            for (Map.Entry<Integer, Class<?>> status : thrown.entrySet()) {
                // The API address carries the status to return as its path.
                System.setProperty("twitter.api", "http://127.0.0.1:" + answering.getAddress().getPort() + "/" + status.getKey());
                try {
                    new Twitter("kitty", "secret").updateStatus("hello");
                    fail("no exception for " + status.getKey());
                } catch (TwitterException e) {
                    // The exact class is compared, so 401 must give the base TwitterException and
                    // not a subclass.
                    assertEquals(status.getValue(), e.getClass());
                }
            }
        } finally {
            answering.stop(0);
        }
        // The server has been stopped, so nothing listens on this port and the connection fails.
        System.setProperty("twitter.api", "http://127.0.0.1:" + answering.getAddress().getPort());
        try {
            new Twitter("kitty", "secret").updateStatus("hello");
            fail("no exception without a server");
        } catch (TwitterException e) {
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
    }
}
