// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer: the Activity the game runs in, and
// UnitySendMessage, which prints each message and keeps it so tests and the example can read it back.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, in order, as {object, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage(" + obj + ", " + method + ", " + msg + ")");
        sentMessages.add(new String[]{obj, method, msg});
    }
}
