/*
 * Drives the plug-in's alerts, prompts, toast and progress dialog, and checks the message each
 * user action sends to Unity through lastSent. Dialogs are built on the main looper, so shownAlert
 * idles before taking Robolectric's latest dialog. Each case shows a fresh dialog, because the
 * previous one was dismissed by its click or its cancel.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DialogsTest extends PluginTestBase
{
	private static AlertDialog shownAlert()
	{
		idle();
		// The cast holds only while the latest dialog the plug-in showed is an AlertDialog.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}


	@Test
	public void alertSendsThePositiveButtonOrItsCancellation()
	{
		EtceteraPlugin.instance().showAlert( "Title", "Message", "Yes", "No" );
		AlertDialog dialog = shownAlert();
		assertEquals( "Message", shadowOf( dialog ).getMessage() );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// The positive button reports its label, "Yes", and not its position.
		assertEquals( "alertButtonClicked(Yes)", lastSent() );

		EtceteraPlugin.instance().showAlert( "Title", "Message", "Yes", "No" );
		// Cancelling without any button still sends a message, alertCancelled, so Unity always
		// hears back.
		shownAlert().cancel();
		assertEquals( "alertCancelled()", lastSent() );
	}


	@Test
	public void promptSendsTheTypedTextOrItsCancellation()
	{
		EtceteraPlugin.instance().showAlertPrompt( "Title", "Message", "Hint", "start", "OK", "Cancel" );
		AlertDialog dialog = shownAlert();
		// A one-field prompt's custom view is the EditText itself, carrying the hint argument.
		EditText input = (EditText)shadowOf( dialog ).getView();
		assertEquals( "Hint", input.getHint().toString() );
		input.setText( "typed" );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		assertEquals( "promptFinishedWithText(typed)", lastSent() );

		EtceteraPlugin.instance().showAlertPrompt( "Title", "Message", "Hint", "start", "OK", "Cancel" );
		// In a prompt, the negative button reports promptCancelled rather than its label.
		shownAlert().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		assertEquals( "promptCancelled()", lastSent() );
	}


	@Test
	public void promptWithAnEmptyNegativeButtonHasNoneButStillCancels()
	{
		EtceteraPlugin.instance().showAlertPrompt( "Title", "Message", "Hint", "", "OK", "" );
		AlertDialog dialog = shownAlert();
		// An empty negative label leaves that button GONE, yet cancelling the dialog still sends
		// promptCancelled.
		assertEquals( View.GONE, dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).getVisibility() );
		dialog.cancel();
		assertEquals( "promptCancelled()", lastSent() );
	}


	@Test
	public void twoFieldPromptJoinsBothTextsOrSendsItsCancellation()
	{
		EtceteraPlugin.instance().showAlertPromptWithTwoFields( "Title", "Message", "User", "", "Password", "", "OK", "Cancel" );
		AlertDialog dialog = shownAlert();
		// The two-field prompt's view is a LinearLayout whose children 0 and 1 are the two fields,
		// in argument order.
		LinearLayout fields = (LinearLayout)shadowOf( dialog ).getView();
		( (EditText)fields.getChildAt( 0 ) ).setText( "me" );
		( (EditText)fields.getChildAt( 1 ) ).setText( "secret" );
		dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		// Both texts are joined with "|||", so "me" and "secret" arrive as "me|||secret", which
		// the receiver can split back apart.
		assertEquals( "promptFinishedWithText(me|||secret)", lastSent() );

		EtceteraPlugin.instance().showAlertPromptWithTwoFields( "Title", "Message", "User", "", "Password", "", "OK", "Cancel" );
		shownAlert().getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		// The two-field prompt reports its cancellation under a name of its own,
		// twoFieldPromptCancelled.
		assertEquals( "twoFieldPromptCancelled()", lastSent() );
	}


	@Test
	public void toastShowsTheTextShortOrLong()
	{
		// The second argument true means LENGTH_SHORT and false means LENGTH_LONG.
		EtceteraPlugin.instance().showToast( "short one", true );
		idle();
		assertEquals( "short one", ShadowToast.getTextOfLatestToast() );
		assertEquals( Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration() );

		EtceteraPlugin.instance().showToast( "long one", false );
		idle();
		assertEquals( "long one", ShadowToast.getTextOfLatestToast() );
		assertEquals( Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration() );
	}


	@Test
	public void progressDialogIsShownThenHidden()
	{
		EtceteraPlugin.instance().showProgressDialog( "Title", "Loading" );
		idle();
		ProgressDialog dialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		assertTrue( dialog.isShowing() );

		// The very object that was shown stops showing, so the hide call reaches the dialog that
		// the show call created.
		EtceteraPlugin.instance().hideProgressDialog();
		idle();
		assertFalse( dialog.isShowing() );
	}
}
