// A plain stand-in for Unity's player, which hosts this plug-in inside a Unity game and is not rebuilt here:
// only what the plug-in calls. UnitySendMessage logs each call under the tag "Unity" instead of reaching a game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	/**
	 * This stub never assigns this field, unlike Unity's player, which sets it to its hosting
	 * activity.
	 */
	public static Activity currentActivity;


	public static void UnitySendMessage( String gameObject, String methodName, String message )
	{
		Log.i( "Unity", gameObject + "." + methodName + "(" + message + ")" );
	}
}
