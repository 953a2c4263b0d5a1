/*
 * Tests when the review prompt appears and what each of its buttons does, plus the screen density
 * and low-profile calls. The prompt's state lives in the "RTA" shared preferences. hoursPass makes
 * time pass by moving the stored first-launch and last-asked times back. Each launch call is one
 * start of the game, and the preferences carry the count from one launch to the next.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ReviewAndDisplayTest extends PluginTestBase
{
	// a launch of the game that asks for a review, 24 hours between prompts: the dialog it showed, or null
	private static Dialog launch( int launchesUntilPrompt, int hoursUntilFirstPrompt )
	{
		Dialog before = ShadowDialog.getLatestDialog();
		EtceteraPlugin.instance().askForReview( launchesUntilPrompt, hoursUntilFirstPrompt, 24, "Rate us", "Please" );
		idle();
		Dialog latest = ShadowDialog.getLatestDialog();
		// Only a dialog that is new since the call and still showing counts as a prompt.
		return latest != before && latest.isShowing() ? latest : null;
	}


	// moves the stored first launch and last prompt back by the hours
	private void hoursPass( long hours )
	{
		SharedPreferences prefs = activity.getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		for( String key : new String[] { "RTAFirstLaunchDate", "RTALastTimeAsked" } )
		{
			if( prefs.contains( key ) )
				editor.putLong( key, prefs.getLong( key, 0 ) - hours * 60 * 60 * 1000 );
		}
		// commit writes at once, so the next launch reads the moved times.
		editor.commit();
	}


	// clicks the button of the dialog and returns the activity that it started, if any
	private Intent click( Dialog dialog, String button )
	{
		ArrayList<View> found = new ArrayList<View>();
		// The button is found by its label in the dialog's view tree, and the first match is
		// clicked.
		dialog.getWindow().getDecorView().findViewsWithText( found, button, View.FIND_VIEWS_WITH_TEXT );
		found.get( 0 ).performClick();
		idle();
		assertFalse( dialog.isShowing() );
		return shadowOf( activity ).getNextStartedActivity();
	}


	@Test
	public void reviewWaitsForLaunchesAndHoursThenRateOpensTheMarketForGood()
	{
		assertNull( launch( 3, 2 ) );
		assertNull( launch( 3, 2 ) );
		assertNull( launch( 3, 2 ) );
		// The first three launches show nothing. After 3 hours, which is past the 2 required, the
		// fourth launch shows the prompt.
		hoursPass( 3 );
		Dialog dialog = launch( 3, 2 );
		assertEquals( "Rate us", shadowOf( dialog ).getTitle() );

		Intent market = click( dialog, "Yes, rate it!" );
		assertEquals( "askForReviewWillOpenMarket()", lastSent() );
		// The store link is built from the package name.
		assertEquals( "market://details?id=com.ixsafen", market.getDataString() );
		hoursPass( 100 );
		// Once the user has chosen to rate, even 100 more hours bring no prompt.
		assertNull( launch( 3, 2 ) );
	}


	@Test
	public void remindMeLaterAsksAgainAfterTheHoursBetweenPromptsAndDontAskEndsIt()
	{
		Intent started = click( launch( 1, 0 ), "Remind me later" );
		assertEquals( "askForReviewRemindMeLater()", lastSent() );
		assertNull( started );
		// Right after "Remind me later" nothing shows. Once 25 hours have passed, which is more
		// than the 24 between prompts, the prompt returns.
		assertNull( launch( 1, 0 ) );
		hoursPass( 25 );

		click( launch( 1, 0 ), "Don't ask again" );
		assertEquals( "askForReviewDontAskAgain()", lastSent() );
		hoursPass( 25 );
		assertNull( launch( 1, 0 ) );
	}


	@Test
	public void resetStartsOverAndTheAmazonStoreIsOpenedInPlaceOfTheMarket()
	{
		click( launch( 1, 0 ), "Don't ask again" );
		EtceteraPlugin.instance().resetAskForReview();
		// After the reset, with 2 launches required, the first launch shows nothing, so the launch
		// count started over.
		assertNull( launch( 2, 0 ) );

		// With this field set, the rate button opens the Amazon store link in place of the market
		// link.
		EtceteraPlugin.instance().isAmazonAppStore = true;
		Intent store = click( launch( 2, 0 ), "Yes, rate it!" );
		assertEquals( "amzn://apps/android?p=com.ixsafen", store.getDataString() );
	}


	@Test
	@Config( qualifiers = "xhdpi" )
	public void screenDensityAndLowProfile()
	{
		// xhdpi means a density of 2.0, which comes back as 2.
		assertEquals( 2, EtceteraPlugin.instance().getScreenDensity() );

		View decor = activity.getWindow().getDecorView();
		EtceteraPlugin.instance().setSystemUiVisibilityToLowProfile( true );
		idle();
		// true sets exactly SYSTEM_UI_FLAG_LOW_PROFILE on the decor view, and false clears the
		// flags to 0.
		assertEquals( View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() );
		EtceteraPlugin.instance().setSystemUiVisibilityToLowProfile( false );
		idle();
		assertEquals( 0, decor.getSystemUiVisibility() );
	}
}
