/*
 * Holds the single EtceteraPlugin that is made on first use, and passes the current activity and
 * outgoing messages straight to UnityPlayer's static members.
 */
package com.ixsafen;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

// the plug-in's link to Unity: the one instance that Unity calls, its current activity and its messages
public class EtceteraPluginBase
{
	protected static final String TAG = "ixsafen";
	/**
	 * The tests set this to null before each test so that the next instance() call builds a fresh
	 * plug-in.
	 */
	protected static EtceteraPlugin _instance;


	public static EtceteraPlugin instance()
	{
		if( _instance == null )
			_instance = new EtceteraPlugin();

		return _instance;
	}


	public Activity getActivity()
	{
		return UnityPlayer.currentActivity;
	}


	public void UnitySendMessage( String gameObject, String methodName, String message )
	{
		UnityPlayer.UnitySendMessage( gameObject, methodName, message );
	}
}
