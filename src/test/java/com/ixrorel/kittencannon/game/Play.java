package com.ixrorel.kittencannon.game;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: starts the game as CharacterSelectActivity does and plays it by touches. */
public class Play {
    public static GameActivity activity;
    public static GameSurface surface;
    private static ActivityController<GameActivity> controller;

    /** Starts GameActivity for the character, on a 480x320 surface, and waits until it has loaded. */
    public static void start(int character) throws Exception {
        // The canvas size is static: a surface of an earlier game has left it set before loading reads it.
        GameSurface.mCanvasWidth = 480;
        GameSurface.mCanvasHeight = 320;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("character", character);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        surface = (GameSurface) ReflectionHelpers.getField(activity, "mSurface");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, 480, 320);
        loaded(activity);
    }

    /** Waits until the game has loaded and its loading dialog is gone. */
    public static void loaded(GameActivity game) throws Exception {
        waitUntil(() -> !game.mProgressDialog.isShowing() && state() == 0, 10000);
    }

    /** Closes the game, which stops its render thread, as leaving the activity does. */
    public static void end() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The surface's game state: 0 waiting, 1 flying, 2 over, 3 loading. */
    public static int state() {
        return (Integer) ReflectionHelpers.getStaticField(GameSurface.class, "mGameState");
    }

    public static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Fires the cannon and waits until the animal has stopped. */
    public static void shoot() throws Exception {
        tap(430, 300);
        waitUntil(() -> state() == 2, 60000);
    }

    /** Waits for the next activity that the app starts, from any thread. */
    public static Intent nextStarted() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> app.peekNextStartedActivity() != null, 10000);
        return app.getNextStartedActivity();
    }

    public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
