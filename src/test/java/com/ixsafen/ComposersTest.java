/*
 * Checks the email and SMS composers by reading the intents the plug-in starts on the current
 * activity. Email goes out as a chooser that wraps an ACTION_SEND intent. sentEmail idles the main
 * looper first, so that a start the plug-in posted has already happened. SMS composing is offered
 * only when the device reports the telephony feature.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spanned;

import org.junit.Test;

public class ComposersTest extends PluginTestBase
{
	// the ACTION_SEND intent inside the chooser that the plug-in started
	private Intent sentEmail()
	{
		idle();
		Intent chooser = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
		// The intent the user picks an app for travels inside the chooser as EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
		assertEquals( Intent.ACTION_SEND, email.getAction() );
		return email;
	}


	@Test
	public void emailCarriesAddressSubjectHtmlBodyAndAttachment()
	{
		EtceteraPlugin.instance().showEmailComposer( "a@b.com", "Subject", "<b>bold</b> text", true, "/tmp/shot.png" );
		Intent email = sentEmail();
		assertEquals( "text/html", email.getType() );
		assertArrayEquals( new String[] { "a@b.com" }, email.getStringArrayExtra( Intent.EXTRA_EMAIL ) );
		assertEquals( "Subject", email.getStringExtra( Intent.EXTRA_SUBJECT ) );
		CharSequence body = email.getCharSequenceExtra( Intent.EXTRA_TEXT );
		assertTrue( body instanceof Spanned );
		assertEquals( "bold text", body.toString() );
		assertEquals( Uri.parse( "file:///tmp/shot.png" ), email.getParcelableExtra( Intent.EXTRA_STREAM ) );
	}


	@Test
	public void plainEmailWithoutAttachment()
	{
		EtceteraPlugin.instance().showEmailComposer( "a@b.com", "Subject", "<b>as typed</b>", false, "" );
		Intent email = sentEmail();
		// Without the HTML flag, the type is "plain/text" and the body is the raw string, tags
		// included. An empty attachment path adds no EXTRA_STREAM at all.
		assertEquals( "plain/text", email.getType() );
		assertEquals( "<b>as typed</b>", email.getStringExtra( Intent.EXTRA_TEXT ) );
		assertFalse( email.hasExtra( Intent.EXTRA_STREAM ) );
	}


	@Test
	public void smsComposerNeedsTelephonyThenSendsBodyAndRecipient()
	{
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		// The Robolectric device has no telephony by default, so the composer is unavailable and
		// the call starts nothing.
		assertFalse( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "sms:5551234567", "hello" );
		idle();
		assertNull( shadowOf( activity ).getNextStartedActivity() );

		// Once telephony is reported, the same call starts ACTION_VIEW with the sms URI as its
		// data and the text under "sms_body".
		shadowOf( activity.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_TELEPHONY, true );
		assertTrue( plugin.isSMSComposerAvailable() );
		plugin.showSMSComposer( "sms:5551234567", "hello" );
		idle();
		Intent sms = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_VIEW, sms.getAction() );
		assertEquals( "hello", sms.getStringExtra( "sms_body" ) );
		assertEquals( Uri.parse( "sms:5551234567" ), sms.getData() );
	}
}
