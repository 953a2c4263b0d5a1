/*
 * Tests the full-screen WebViewActivity and the inline web view that the plug-in opens. For the
 * full-screen view, the plug-in only asks for an activity. startWebViewActivity takes that intent
 * from the shadow activity, builds the activity with Robolectric and picks out its web view. The
 * inline view is instead added to the host activity's content inside a wrapping layout. Since the
 * plug-in posts its work to the UI thread, each check idles first. fromUnitysThread also runs
 * calls on a separate thread, to prove they take effect in the order made.
 */
package com.ixsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class WebViewsTest extends PluginTestBase
{
	/**
	 * Both fields are set by startWebViewActivity and are null until a test calls it.
	 */
	private WebViewActivity webViewActivity;
	private WebView webView;


	// starts the WebViewActivity that the plug-in asked for
	private void startWebViewActivity()
	{
		idle();
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		// Checking the target first makes a wrong start fail here rather than at the cast or
		// lookup below.
		assertEquals( WebViewActivity.class.getName(), intent.getComponent().getClassName() );
		webViewActivity = Robolectric.buildActivity( WebViewActivity.class, intent ).setup().get();
		// The web view is expected as the first child of the activity's content view.
		webView = (WebView)( (ViewGroup)webViewActivity.findViewById( android.R.id.content ) ).getChildAt( 0 );
	}


	@Test
	public void webViewLoadsTheUrlAndACloseLinkFinishesIt()
	{
		EtceteraPlugin.instance().showWebView( "https://example.com/page" );
		startWebViewActivity();
		assertEquals( "https://example.com/page", shadowOf( webView ).getLastLoadedUrl() );
		// Saving passwords must be off for pages shown this way.
		assertFalse( webView.getSettings().getSavePassword() );

		assertFalse( shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, "https://example.com/next" ) );
		assertTrue( shadowOf( webView ).getWebViewClient().shouldOverrideUrlLoading( webView, "close://" ) );
		assertTrue( webViewActivity.isFinishing() );
	}


	@Test
	public void backSendsWebViewCancelled()
	{
		EtceteraPlugin.instance().showCustomWebView( "https://example.com", false, false );
		startWebViewActivity();
		webViewActivity.onBackPressed();
		// Back here both reports the cancel to Unity and closes the activity.
		assertEquals( "webViewCancelled()", lastSent() );
		assertTrue( webViewActivity.isFinishing() );
	}


	@Test
	public void withBackDisabledBackDoesNothingAndAnErrorCloses()
	{
		EtceteraPlugin.instance().showCustomWebView( "https://example.com", true, true );
		startWebViewActivity();
		// With both flags true, back is ignored: nothing is sent and the activity stays open.
		webViewActivity.onBackPressed();
		assertNull( lastSent() );
		assertFalse( webViewActivity.isFinishing() );

		// A load error, here -2 (WebViewClient.ERROR_HOST_LOOKUP), closes the activity even though
		// back cannot.
		shadowOf( webView ).getWebViewClient().onReceivedError( webView, -2, "host lookup", "https://example.com" );
		assertTrue( webViewActivity.isFinishing() );
	}


	@Test
	public void twitterUrlGetsTheGivenUserAgent()
	{
		// A host written with a capital T still counts as Twitter and gets the fixed user agent.
		EtceteraPlugin.instance().showWebView( "https://Twitter.com/someone" );
		startWebViewActivity();
		assertTrue( webView.getSettings().getUserAgentString().contains( "Droid Build/ESD20" ) );
	}


	@Test
	@Config( qualifiers = "hdpi" )
	public void inlineWebViewIsShownMovedAndClosedAtTheScaledFrame()
	{
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		plugin.inlineWebViewShow( "https://example.com/a", 10, 20, 100, 50 );
		idle();
		WebView inline = shownInlineWebView();
		ViewGroup layout = (ViewGroup)inline.getParent();
		// The hdpi density is 1.5, so the frame 10, 20, 100, 50 becomes 15, 30, 150, 75; later 2,
		// 4, 6, 8 becomes 3, 6, 9, 12.
		assertFrame( inline, 15, 30, 150, 75 );
		assertEquals( "https://example.com/a", shadowOf( inline ).getLastLoadedUrl() );

		plugin.inlineWebViewSetUrl( "https://example.com/b" );
		plugin.inlineWebViewSetFrame( 2, 4, 6, 8 );
		idle();
		assertEquals( "https://example.com/b", shadowOf( inline ).getLastLoadedUrl() );
		assertFrame( inline, 3, 6, 9, 12 );

		plugin.inlineWebViewClose();
		idle();
		// Closing removes the wrapping layout from the content and the web view from the layout.
		assertNull( layout.getParent() );
		assertNull( inline.getParent() );
	}


	// Unity calls the plug-in from a thread of its own: what the calls post runs once the UI thread idles
	private static void fromUnitysThread( Runnable calls ) throws InterruptedException
	{
		Thread unity = new Thread( calls );
		unity.start();
		// Joining before idling makes sure every post from the thread is queued, so idle runs them
		// all in their order.
		unity.join();
		idle();
	}


	@Test
	public void inlineWebViewCallsFromUnitysThreadTakeEffectInTheirOrder() throws InterruptedException
	{
		EtceteraPlugin plugin = EtceteraPlugin.instance();
		ViewGroup content = activity.findViewById( android.R.id.content );
		fromUnitysThread( () ->
		{
			plugin.inlineWebViewShow( "https://example.com/a", 0, 0, 10, 10 );
			plugin.inlineWebViewShow( "https://example.com/b", 0, 0, 10, 10 );
			plugin.inlineWebViewClose();
		} );
		// Two shows then a close leave no child, so the close undoes all that the shows added.
		assertEquals( 0, content.getChildCount() );

		fromUnitysThread( () -> plugin.inlineWebViewShow( "https://example.com/c", 0, 0, 10, 10 ) );
		assertEquals( 1, content.getChildCount() );
		fromUnitysThread( () ->
		{
			plugin.inlineWebViewClose();
			// A second close, and a URL or frame change with no view shown, must be harmless and
			// add nothing.
			plugin.inlineWebViewClose();
			plugin.inlineWebViewSetUrl( "https://example.com/d" );
			plugin.inlineWebViewSetFrame( 1, 1, 1, 1 );
		} );
		assertEquals( 0, content.getChildCount() );
	}


	// the inline web view that the plug-in added last to the activity's content
	private WebView shownInlineWebView()
	{
		ViewGroup content = activity.findViewById( android.R.id.content );
		// The last child of the content is the wrapping layout, and its first child is the web
		// view.
		return (WebView)( (ViewGroup)content.getChildAt( content.getChildCount() - 1 ) ).getChildAt( 0 );
	}


	private static void assertFrame( WebView view, int left, int top, int width, int height )
	{
		// The frame is kept as the margins and size of RelativeLayout params, so a view without
		// them fails this cast.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		assertEquals( left, params.leftMargin );
		assertEquals( top, params.topMargin );
		assertEquals( width, params.width );
		assertEquals( height, params.height );
	}


	@Test
	public void pageMessagesThroughTheBridgeReachUnity() throws Exception
	{
		EtceteraPlugin.instance().inlineWebViewShow( "https://example.com", 0, 0, 100, 100 );
		idle();
		WebView inline = shownInlineWebView();
		// Pages reach the bridge under the name UnityBridge.
		Object bridge = shadowOf( inline ).getJavascriptInterface( "UnityBridge" );

		// a page reaches only the methods marked @JavascriptInterface
		for( String name : new String[] { "sendMessage", "call" } )
		{
			Method method = bridge.getClass().getMethod( name, String.class );
			assertTrue( name, method.isAnnotationPresent( JavascriptInterface.class ) );
			// setAccessible lets invoke work even when the bridge's class is not public.
			method.setAccessible( true );
			method.invoke( bridge, "from " + name );
			// Both methods forward their one argument unchanged as the inlineWebViewJSCallback
			// message.
			assertEquals( "inlineWebViewJSCallback(from " + name + ")", lastSent() );
		}
	}
}
