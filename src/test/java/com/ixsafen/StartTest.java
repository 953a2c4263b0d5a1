/*
 * Shows a two-button alert through the plug-in's singleton, clicks the negative button and checks
 * that Unity hears alertButtonClicked with that button's label.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends PluginTestBase
{
	@Test
	public void unityCallsTheInstanceAndHearsTheClickedButton()
	{
		EtceteraPlugin.instance().showAlert( "Title", "Message", "Yes", "No" );
		idle();

		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// The negative button carries the second label given, No.
		dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();

		assertEquals( "alertButtonClicked(No)", lastSent() );
	}
}
