// Stand-in for com.unity3d.player.UnityPlayer of the Unity Android player (the engine is not served by any
// registry). Only what the SDK uses: the current game activity; UnitySendMessage, which here prints each message as
// one line "UnitySendMessage <object> <method> <json>" and keeps it for readers; pause/resume of rendering, which
// here only records whether the game would be rendering.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The game's activity, set by the host when its main activity is created. */
    public static Activity currentActivity;

    /** Every message sent so far, in order, each as {object, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    private boolean rendering = true;

    public void pause() {
        rendering = false;
    }

    public void resume() {
        rendering = true;
    }

    public boolean isRendering() {
        return rendering;
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, methodName, message});
        }
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
