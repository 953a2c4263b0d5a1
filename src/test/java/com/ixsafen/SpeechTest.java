/*
 * Checks that the plug-in's text-to-speech calls reach Robolectric's shadow TextToSpeech engine,
 * and that the outcomes come back to Unity as messages or as log lines. Every test first gets an
 * engine through initializedEngine. That helper calls initTTS, idles so the posted work runs, and
 * then fires onInit itself with the status the test chooses. Results are read from lastSent, from
 * ShadowLog under the plug-in's tag, and from the engine's own shadow state and private fields.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends PluginTestBase
{
	// the engine that the plug-in made, once the device's speech engine has answered onInit
	private static TextToSpeech initializedEngine( int status )
	{
		EtceteraPlugin.instance().initTTS();
		// Idling lets the work that initTTS posted run before the newest engine is fetched, so the
		// fetch below gets the engine just made.
		idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The status picks the reply: SUCCESS gives ttsInitialized(1) and ERROR gives
		// ttsInitialized(0), as the first test checks.
		shadowOf( tts ).getOnInitListener().onInit( status );
		return tts;
	}


	private static boolean logged( String message )
	{
		// Only an exact match of the whole message counts, so a log line that merely contains the
		// text does not.
		return ShadowLog.getLogsForTag( EtceteraPluginBase.TAG ).stream().anyMatch( item -> item.msg.equals( message ) );
	}


	@Test
	public void initSendsWhetherTheEngineStarted()
	{
		initializedEngine( TextToSpeech.SUCCESS );
		assertEquals( "ttsInitialized(1)", lastSent() );

		// Tearing down first lets initTTS build a second engine, which then receives the ERROR
		// status.
		EtceteraPlugin.instance().teardownTTS();
		initializedEngine( TextToSpeech.ERROR );
		assertEquals( "ttsInitialized(0)", lastSent() );
	}


	@Test
	public void spokenTextsCompleteWithCountingUtteranceIds()
	{
		TextToSpeech tts = initializedEngine( TextToSpeech.SUCCESS );
		EtceteraPlugin.instance().speak( "first", TextToSpeech.QUEUE_FLUSH );
		// The completion is checked right after speak with no idle, so it must arrive during the
		// call; utterance ids count 0, 1 and so on across calls.
		assertEquals( "ttsUtteranceCompleted(0)", lastSent() );
		EtceteraPlugin.instance().speak( "second", TextToSpeech.QUEUE_ADD );
		assertEquals( "ttsUtteranceCompleted(1)", lastSent() );
		assertEquals( "second", shadowOf( tts ).getLastSpokenText() );
		assertEquals( TextToSpeech.QUEUE_ADD, shadowOf( tts ).getQueueMode() );
	}


	@Test
	public void engineThatRefusesSendsFailedToSpeak()
	{
		// A shut-down engine refuses the text, and the plug-in turns that refusal into
		// ttsFailedToSpeak().
		initializedEngine( TextToSpeech.SUCCESS ).shutdown();
		EtceteraPlugin.instance().speak( "nobody hears this", TextToSpeech.QUEUE_FLUSH );
		assertEquals( "ttsFailedToSpeak()", lastSent() );
	}


	@Test
	public void stopSilencePitchRateAndTeardownReachTheEngine()
	{
		TextToSpeech tts = initializedEngine( TextToSpeech.SUCCESS );
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		plugin.setPitch( 1.5f );
		plugin.setSpeechRate( 0.5f );
		// A pitch of 0 is rejected by TextToSpeech, which then logs a failure and leaves the 1.5
		// set before in place.
		plugin.setPitch( 0f );
		plugin.playSilence( 300, TextToSpeech.QUEUE_ADD );
		plugin.stop();
		idle();
		// TextToSpeech keeps pitch and rate in its private mParams bundle as hundredths, so 1.5
		// reads as 150 and 0.5 as 50.
		Bundle params = ReflectionHelpers.getField( tts, "mParams" );
		assertEquals( 150, params.getInt( TextToSpeech.Engine.KEY_PARAM_PITCH ) );
		assertEquals( 50, params.getInt( TextToSpeech.Engine.KEY_PARAM_RATE ) );
		assertTrue( logged( "tts failed to set pitch" ) );
		// this engine is not bound to a speech service, so it answers the silence with an error
		assertTrue( logged( "tts failed to play silence" ) );
		assertTrue( shadowOf( tts ).isStopped() );

		plugin.teardownTTS();
		idle();
		assertTrue( shadowOf( tts ).isShutdown() );
		plugin.initTTS();
		idle();
		// After teardown and a new initTTS the plug-in holds a fresh engine, not the one that was
		// shut down.
		assertNotSame( tts, ShadowTextToSpeech.getLastTextToSpeechInstance() );
	}
}
