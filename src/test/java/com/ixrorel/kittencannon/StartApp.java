/*
 * Starts the app's main menu under Robolectric with native graphics, draws the window into a
 * bitmap and writes it to target/screen.png. The score, Twitter and Facebook servers run on the
 * local machine, and the twitter.api and facebook.api system properties point the app at them
 * before the activity is built. The servers are stopped after the picture is saved.
 */
package com.ixrorel.kittencannon;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixrorel.kittencannon.menu.MainMenuActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import standins.FacebookServer;
import standins.ScoreServer;
import standins.TwitterServer;

/**
 * The README's start command: runs the app from its launcher activity in Robolectric on a landscape
 * 480x320 screen until the main menu shows, and saves what the screen shows as a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ScoreServer scores = new ScoreServer();
        TwitterServer twitter = new TwitterServer(Map.of("player", "password"));
        System.setProperty("twitter.api", twitter.address());
        FacebookServer facebook = new FacebookServer("Player", "YOUR_FACEBOOK_API_SECRET");
        System.setProperty("facebook.api", facebook.address() + "/restserver.php");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Setup alone may not have put the start button in place yet, so the loop sleeps and
        // drains the main looper until the view is found; there is no time limit on this wait.
        while (menu.findViewById(R.id.buttonStart) == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's own laid-out size, so the picture matches whatever
        // screen size the test runs with.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
        scores.stop();
        twitter.stop();
        facebook.stop();
    }
}
