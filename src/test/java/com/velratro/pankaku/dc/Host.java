/*
 * Shared launch and wait helpers. launch clears Unity's messages and checks that the manifest's
 * launcher Intent names ExtendedUnityPlayerActivity. It then builds the activity with that Intent
 * through Robolectric's full setup and drains the main looper, so work posted during startup has
 * run. await polls for results of code running on other threads.
 */
package com.velratro.pankaku.dc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Android's part, as the tests and the example play it: it launches the game by its manifest. */
public class Host {
    public static ExtendedUnityPlayerActivity launch() {
        UnityPlayer.messages.clear();
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (!ExtendedUnityPlayerActivity.class.getName().equals(launcher.getComponent().getClassName())) {
            throw new AssertionError("the manifest launches " + launcher.getComponent());
        }
        ExtendedUnityPlayerActivity activity = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for what another thread does. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 500 checks 10 ms apart. A last check decides the result, so a condition that
        // turns true during the final sleep still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
