/*
 * Runs the Facebook share flow end to end against a local FacebookServer, and checks call signing
 * on its own. The @Before starts the server and points FacebookClient at it through the
 * "facebook.api" property. The @After ends the game, stops the server and clears the property. The
 * flow test shoots, connects on the Connect screen with a code read from the server's page, then
 * taps share twice: the first tap may only send the user to authorize publish_stream, and the
 * second must post the distance.
 */
package com.ixrorel.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.ixrorel.kittencannon.R;
import com.ixrorel.kittencannon.game.Play;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standins.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private FacebookServer mServer;

    @Before
    public void server() throws Exception {
        // The server gets the same API_SECRET that FacebookClient.sign appends, so the signatures
        // it checks can match.
        mServer = new FacebookServer("Kitty Owner", FacebookClient.API_SECRET);
        // FacebookClient reads this property on every call, so setting it before the game starts
        // is enough to redirect all calls.
        System.setProperty("facebook.api", mServer.address() + "/restserver.php");
    }

    @After
    public void stop() {
        Play.end();
        mServer.stop();
        // Cleared so that later tests in the same JVM fall back to the default API address.
        System.clearProperty("facebook.api");
    }

    /** Opens, on the stand-in, a page that the app sent to the browser. */
    private String open(Intent view) throws Exception {
        Uri page = view.getData();
        // Only the path and query of the browser Intent are kept and put on the server's address;
        // spaces are escaped by hand because URL does no encoding.
        try (InputStream in = new URL(mServer.address() + page.getPath() + "?" + page.getQuery().replace(" ", "%20")).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void validate(Connect connect, String code) {
        ((EditText) connect.findViewById(R.id.token)).setText(code);
        // Typing the code and pressing validate is what makes Connect call getSession with it.
        connect.findViewById(R.id.validate).performClick();
    }

    @Test
    public void aFirstShareConnectsWithACodeThenTheDistanceIsPostedOncePublishingIsAllowed() throws Exception {
        Play.start(1);
        Play.shoot();
        // With no stored session, this share tap must open Connect, as the next assertion
        // requires.
        Play.tap(245, 157);
        Intent connectScreen = Play.nextStarted();
        assertEquals(Connect.class.getName(), connectScreen.getComponent().getClassName());
        Connect connect = Robolectric.buildActivity(Connect.class, connectScreen).setup().get();
        connect.findViewById(R.id.getCode).performClick();
        // The code page shows the code inside <b>...</b>, and \w+ captures it.
        Matcher code = Pattern.compile("<b>(\\w+)</b>").matcher(open(Play.nextStarted()));
        assertTrue(code.find());
        // An extra X makes the code wrong, so an "Invalid code" toast must come before the real
        // code is tried.
        validate(connect, code.group(1) + "X");
        Play.waitUntil(() -> "Invalid code".equals(ShadowToast.getTextOfLatestToast()), 10000);
        validate(connect, code.group(1));
        Play.waitUntil(connect::isFinishing, 10000);
        // Hands Connect's result back to the game activity, as the platform would once Connect
        // finishes.
        shadowOf(Play.activity).receiveResult(connectScreen, 0, null);

        // A default of -1 cannot match a real distance, so a missing DISTANCE would make both
        // later assertions fail.
        long distance = PreferenceManager.getDefaultSharedPreferences(connect).getLong("DISTANCE", -1);
        String welcome = "Welcome Kitty Owner posting " + distance + "ft to Facebook";
        Play.tap(245, 157);
        Play.waitUntil(() -> welcome.equals(ShadowToast.getTextOfLatestToast()), 10000);
        Intent authorize = Play.nextStarted();
        assertEquals("/authorize.php", authorize.getData().getPath());
        assertTrue(open(authorize).contains("publish_stream"));
        // Publishing was not yet allowed, so publishFeed returned false and nothing reached the
        // server.
        assertEquals(0, mServer.mPosts.size());

        // Reset so that the toast checked at the end must come from the third tap.
        ShadowToast.reset();
        Play.tap(245, 157);
        Play.waitUntil(() -> mServer.mPosts.size() == 1, 10000);
        assertTrue(mServer.mPosts.get(0).contains(" " + distance + " feet"));
        assertEquals(welcome, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsAreSignedWithTheMd5OfTheSortedPairsAndTheSecret() throws Exception {
        // TreeMap sorts the keys as api_key, method, uids, so sign hashes
        // "api_key=Kmethod=users.getInfouids=100001" followed by API_SECRET, and formats the MD5
        // as 32 zero-padded hex digits.
        TreeMap<String, String> params = new TreeMap<>();
        params.put("uids", "100001");
        params.put("method", "users.getInfo");
        params.put("api_key", "K");
        assertEquals("a307ef827733d4a059de17642390a821", FacebookClient.sign(params));
    }
}
