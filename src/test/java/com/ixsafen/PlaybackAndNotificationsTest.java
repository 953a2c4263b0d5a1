/*
 * Tests the video player activity and scheduled notifications. play sets up a video and a player
 * activity that is prepared and sized, as the device would leave it. The notification tests
 * schedule an RTC alarm through the plug-in and fire it. The posted notification then opens the
 * game, or, when the game is in front, the data goes straight to Unity.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackAndNotificationsTest extends PluginTestBase
{
	// plays a video from the cache as the plug-in asks, with a device that knows every video as 10 seconds long and
	// takes a second to prepare it, which the UI thread does not wait for; then does what the device would do: tells its size
	private ActivityController<P31VideoPlayerActivity> play( boolean showControls, int scalingMode, boolean closeOnTouch ) throws IOException
	{
		File video = new File( activity.getCacheDir(), "movie.3gp" );
		Files.write( video.toPath(), new byte[16] );
		// MediaInfo takes a duration of 10000 ms and a preparation delay of 1000 ms, for every
		// data source.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 10000, 1000 ) );

		EtceteraPlugin.instance().playMovie( video.getAbsolutePath(), Color.BLUE, showControls, scalingMode, closeOnTouch );
		idle();
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		assertEquals( P31VideoPlayerActivity.class.getName(), intent.getComponent().getClassName() );
		ActivityController<P31VideoPlayerActivity> controller = Robolectric.buildActivity( P31VideoPlayerActivity.class, intent ).setup();
		P31VideoPlayerActivity player = controller.get();
		long before = SystemClock.uptimeMillis();
		player.surfaceCreated( null );
		// surfaceCreated must return before the one-second preparation ends, so preparing cannot
		// block the UI thread.
		assertTrue( SystemClock.uptimeMillis() - before < 1000 );
		// Advancing the main looper by one second passes the preparation delay, so the player is
		// prepared and playing.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
		// The reported 200 x 100 size is what the activity uses to size its preview.
		player.onVideoSizeChanged( mediaPlayer( player ), 200, 100 );
		return controller;
	}


	private static MediaPlayer mediaPlayer( P31VideoPlayerActivity player )
	{
		// The private field is read by its name, so renaming it breaks these tests.
		return ReflectionHelpers.getField( player, "_mediaPlayer" );
	}


	private static void touch( Activity activity )
	{
		// Only a single ACTION_DOWN is sent, at (1, 1).
		activity.onTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0 ) );
	}


	@Test
	@Config( qualifiers = "w400dp-h800dp" )
	public void cachedVideoPlaysAspectFitAndClosesAtTheEndWithoutControls() throws IOException
	{
		P31VideoPlayerActivity player = play( false, 1, false ).get();
		assertTrue( mediaPlayer( player ).isPlaying() );
		// a 2:1 video on a 400 x 800 screen
		SurfaceView preview = ReflectionHelpers.getField( player, "_preview" );
		assertEquals( 400, preview.getLayoutParams().width );
		// The width fills the screen at 400, and the height follows the ratio: 400 / 2 = 200.
		assertEquals( 200, preview.getLayoutParams().height );

		player.onCompletion( mediaPlayer( player ) );
		// Without controls, reaching the end closes the player.
		assertTrue( player.isFinishing() );
	}


	@Test
	public void closeOnTouchFinishesWithoutControls() throws IOException
	{
		P31VideoPlayerActivity player = play( false, 0, true ).get();
		touch( player );
		// Without controls and with close-on-touch set, one touch closes the player.
		assertTrue( player.isFinishing() );
	}


	@Test
	public void withControlsNeitherATouchNorTheEndClosesAndTheVideoGoesOnOverARotation() throws IOException
	{
		ActivityController<P31VideoPlayerActivity> controller = play( true, 2, true );
		P31VideoPlayerActivity player = controller.get();
		touch( player );
		player.onCompletion( mediaPlayer( player ) );
		assertFalse( player.isFinishing() );

		player.pause();
		player.seekTo( 4000 );
		idle();
		Configuration landscape = new Configuration( player.getResources().getConfiguration() );
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange( landscape );
		// The same instance survives the rotation, so the activity is not recreated and the
		// position of 4000 ms is kept.
		assertSame( player, controller.get() );
		assertEquals( 4000, player.getCurrentPosition() );
	}


	private void gameIsInFront()
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A single running task whose top activity is Unity's current one is what counts as the
		// game being in front.
		task.topActivity = UnityPlayer.currentActivity.getComponentName();
		shadowOf( activity.getSystemService( ActivityManager.class ) ).setTasks( Collections.singletonList( task ) );
	}


	@Test
	public void scheduledAlarmPostsANotificationThatOpensTheGameWithTheData()
	{
		long before = System.currentTimeMillis();
		// The returned id is the request code of the alarm's PendingIntent, which is what
		// cancelNotification takes.
		int id = EtceteraPlugin.instance().scheduleNotification( 5, "Title", "Sub", "Ticker", "data" );
		AlarmManager alarms = activity.getSystemService( AlarmManager.class );
		ScheduledAlarm alarm = shadowOf( alarms ).peekNextScheduledAlarm();
		assertEquals( AlarmManager.RTC, alarm.type );
		// The trigger time is wall-clock time plus 5 s, so it lies between the time before the
		// call plus 5000 and the time after it plus 5000.
		assertTrue( alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= System.currentTimeMillis() + 5000 );
		assertEquals( id, shadowOf( alarm.operation ).getRequestCode() );

		shadowOf( alarms ).fireAlarm( alarm );
		idle();
		// The notification is posted under id 100, not under the returned id.
		Notification notification = shadowOf( activity.getSystemService( NotificationManager.class ) ).getNotification( 100 );
		assertEquals( "Ticker", notification.tickerText.toString() );
		assertEquals( "Title", notification.extras.getCharSequence( Notification.EXTRA_TITLE ).toString() );
		assertEquals( "Sub", notification.extras.getCharSequence( Notification.EXTRA_TEXT ).toString() );
		Intent open = shadowOf( notification.contentIntent ).getSavedIntent();
		// Tapping the notification opens the game activity's class in com.ixsafen, carrying the
		// data as "notificationData".
		assertEquals( new ComponentName( "com.ixsafen", activity.getClass().getName() ), open.getComponent() );
		assertEquals( "data", open.getStringExtra( "notificationData" ) );
		// With the game not in front, nothing is sent to Unity.
		assertNull( lastSent() );
	}


	@Test
	public void whileTheGameIsInFrontTheDataIsSentInsteadAndCancelRemovesTheAlarm()
	{
		gameIsInFront();
		AlarmManager alarms = activity.getSystemService( AlarmManager.class );
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		int kept = plugin.scheduleNotification( 60, "Kept", "", "", "kept data" );
		// Cancelling by the returned id removes only that alarm, so the one-minute alarm remains.
		plugin.cancelNotification( plugin.scheduleNotification( 5, "Cancelled", "", "", "" ) );
		assertEquals( 1, shadowOf( alarms ).getScheduledAlarms().size() );

		ScheduledAlarm alarm = shadowOf( alarms ).peekNextScheduledAlarm();
		assertEquals( kept, shadowOf( alarm.operation ).getRequestCode() );
		shadowOf( alarms ).fireAlarm( alarm );
		assertEquals( "notificationReceived(kept data)", lastSent() );
		// With the game in front, firing sends the data to Unity and posts no notification.
		assertEquals( 0, shadowOf( activity.getSystemService( NotificationManager.class ) ).size() );
	}


	@Test
	public void checkForNotificationsSendsTheDataThatOpenedTheGame()
	{
		Intent fromNotification = new Intent().putExtra( "notificationData", "opened data" );
		// The game activity is launched as a tap on a notification would launch it, so
		// checkForNotifications finds the data in that activity's intent.
		UnityPlayer.currentActivity = Robolectric.buildActivity( Activity.class, fromNotification ).setup().get();
		gameIsInFront();
		EtceteraPlugin.instance().checkForNotifications();
		assertEquals( "notificationReceived(opened data)", lastSent() );
	}
}
