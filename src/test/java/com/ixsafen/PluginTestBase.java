/*
 * Before each test, clears the plug-in singleton and makes a fresh Robolectric activity Unity's
 * current one, so no state carries over between tests. lastSent idles the main looper, then takes
 * the last log line tagged "Unity" with its "EtceteraAndroidManager." prefix removed.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Unity's part in the tests: a current activity, a new plug-in instance, and what reached Unity from the stand-in's log
@RunWith( RobolectricTestRunner.class )
public abstract class PluginTestBase
{
	protected Activity activity;


	@Before
	public void makeUnityActivityCurrent()
	{
		// Without this reset, the plug-in would keep dialogs, settings and other state from the
		// previous test.
		EtceteraPluginBase._instance = null;
		activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;
	}


	protected static void idle()
	{
		shadowOf( Looper.getMainLooper() ).idle();
	}


	// the last message that reached Unity, as "method(message)", or null
	protected static String lastSent()
	{
		idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag( "Unity" );
		// A line such as "EtceteraAndroidManager.alertCancelled()" comes back as
		// "alertCancelled()".
		return logs.isEmpty() ? null : logs.get( logs.size() - 1 ).msg.replace( "EtceteraAndroidManager.", "" );
	}
}
