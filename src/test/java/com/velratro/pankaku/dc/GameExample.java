/*
 * Launches the activity the way the tests do and prints a readable picture of the result. It
 * prints whether Unity's current activity points at it, then the whole view tree with each view's
 * size, position and hidden flag, then the messages Unity received during launch. It asserts
 * nothing.
 */
package com.velratro.pankaku.dc;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Android (Robolectric) launches the game's activity; this prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void start() {
        ExtendedUnityPlayerActivity activity = Host.launch();
        System.out.println("Launched " + activity.getClass().getSimpleName()
                + ", UnityPlayer.currentActivity set: " + (UnityPlayer.currentActivity == activity));
        print((View) activity.getWindow().getDecorView(), "");
        System.out.println("Unity received " + UnityPlayer.messages.size() + " message(s): " + UnityPlayer.messages);
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + view.getLeft() + "," + view.getTop()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // A WebView is a ViewGroup, but its children are skipped, so only the WebView's own line
        // is printed.
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
