/*
 * Turns a broadcast into a status-bar notification. Tapping it opens the activity in this package
 * named by the "contextClassName" extra and passes the "data" extra along as "notificationData".
 * The title, subtitle and ticker text also come from the broadcast extras. The "data" string is
 * first offered to EtceteraPlugin.instance().receivedNotification, and the notification is posted
 * only when that call returns false. Every post uses the fixed id 100, so a later alarm replaces
 * the notification from an earlier one.
 */
package com.ixsafen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AlarmManagerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent receivedIntent )
	{
		// Extracts the intent data from the received intent
		Bundle extras = receivedIntent.getExtras();
		
		Log.i( "Prime31", "Recieved broadcast. Intent wants to open: " + extras.getString( "contextClassName" ) );
		
		// Creates an intent to open the application
		ComponentName compName = new ComponentName( context.getPackageName(), extras.getString( "contextClassName" ) );
		// The class name is resolved inside this app's own package, so it must name a component
		// that exists in this application.
		Intent contextIntent = new Intent().setComponent( compName );
		contextIntent.putExtra( "notificationData", extras.getString( "data" ) );
		contextIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for the same
		// target, so a tap always carries the latest "data" extra.
		PendingIntent appIntent = PendingIntent.getActivity( context, 0, contextIntent, PendingIntent.FLAG_CANCEL_CURRENT );

		// Creates a notification to be displayed in the status bar
		Notification notification = new Notification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.icon = context.getApplicationInfo().icon;
		notification.tickerText = extras.getString( "tickerText" );
		notification.when = System.currentTimeMillis();

		// Sets the notification's title, text and tap action
		notification.setLatestEventInfo( context, extras.getString( "title" ), extras.getString( "subtitle" ), appIntent );
		
		// if the plugin handles the notification while the app is running, don't post it
		if( EtceteraPlugin.instance().receivedNotification( extras.getString( "data" ) ) )
		{
			Log.i( "Prime31",  "got notification while running" );
		}
		else
		{
			( (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE ) ).notify( 100, notification );
		}
	}
}
