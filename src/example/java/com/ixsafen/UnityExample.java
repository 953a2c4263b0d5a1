/*
 * Runs one plug-in method, chosen by system properties, against a Robolectric activity that is
 * made Unity's current one, and prints what came of it. run finds the first public EtceteraPlugin
 * method whose name and parameter count match. It converts each string argument to that
 * parameter's type with convert and invokes the method on the shared instance. It then drains the
 * main looper so that posted UI work has run, and only after that reads the return value, any
 * showing dialog and any started activity.
 */
package com.ixsafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// The example: plays Unity's part under Robolectric. It makes an activity Unity's current one, calls the public
// method -Dcall= on EtceteraPlugin.instance() with the arguments of -Dargs= (split on |) and prints the log,
// in which the Unity stand-in shows what reached Unity. See the README for the command.
@RunWith( RobolectricTestRunner.class )
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		// Sending Robolectric's log to stdout is what makes the messages meant for Unity appear in
		// the printed output.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		UnityPlayer.currentActivity = activity;

		String call = System.getProperty( "call", "" );
		String joined = System.getProperty( "args", "" );
		// The limit -1 keeps trailing empty fields, so "a|" gives the two arguments "a" and "". An
		// empty property gives no arguments rather than one empty argument.
		String[] args = joined.isEmpty() ? new String[0] : joined.split( "\\|", -1 );

		for( Method method : EtceteraPlugin.class.getMethods() )
		{
			// Overloads are told apart only by their parameter count, and getMethods returns
			// methods in no fixed order. Of two overloads with equal counts, whichever comes first
			// is called.
			if( !method.getName().equals( call ) || method.getParameterCount() != args.length )
				continue;

			Class<?>[] types = method.getParameterTypes();
			Object[] values = new Object[args.length];
			for( int i = 0; i < args.length; i++ )
				values[i] = convert( types[i], args[i] );

			Object result = method.invoke( EtceteraPlugin.instance(), values );
			// The looper must be idled before the dialog and the started intent are read, or work
			// the call posted would not have happened yet.
			shadowOf( Looper.getMainLooper() ).idle();

			System.out.println( call + " returned: " + result );
			Dialog dialog = ShadowDialog.getLatestDialog();
			if( dialog != null && dialog.isShowing() )
				System.out.println( "showing a dialog: " + shadowOf( dialog ).getTitle() );
			Intent started = shadowOf( activity ).getNextStartedActivity();
			if( started != null )
				System.out.println( "started: " + started );
			return;
		}

		throw new IllegalArgumentException( "EtceteraPlugin has no public method " + call + " with " + args.length + " arguments" );
	}


	/**
	 * Only int, long, float and boolean are parsed; every other parameter type receives the string
	 * as it is. Bad numbers throw NumberFormatException, and parseBoolean gives false for anything
	 * but "true" in any case.
	 */
	private static Object convert( Class<?> type, String value )
	{
		if( type == int.class )
			return Integer.parseInt( value );
		if( type == long.class )
			return Long.parseLong( value );
		if( type == float.class )
			return Float.parseFloat( value );
		if( type == boolean.class )
			return Boolean.parseBoolean( value );

		return value;
	}
}
