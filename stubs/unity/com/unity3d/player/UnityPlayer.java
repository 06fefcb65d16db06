// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which only a Unity build has:
// the members this plug-in calls. UnitySendMessage logs what Unity would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnityPlayer", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
