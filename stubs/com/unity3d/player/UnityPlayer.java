// Stand-in for Unity's UnityPlayer, which only a Unity Android build holds: the members the
// plug-in calls, for building and running it without Unity. Left out of the plug-in's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

	// The activity the Unity game runs in, set by its host
	public static Activity currentActivity;

	// Unity calls methodName on gameObject with message; here that call is printed
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Unity logs an error for missing game objects; this stub never checks.
		System.out.println(gameObject + "." + methodName + "(" + message + ")");
	}
}
