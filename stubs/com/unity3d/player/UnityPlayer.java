// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt): it holds the current
// activity and, in place of the game's scripts, prints and keeps each message sent to them.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "object.method(message)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        System.out.println("Unity <- " + line);
        messages.add(line);
    }
}
