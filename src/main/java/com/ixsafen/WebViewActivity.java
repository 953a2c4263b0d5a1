package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint( "DefaultLocale" )
public class WebViewActivity extends Activity
{
	private final static String TAG = "Prime31-WVA";
	private ProgressDialog _spinner;
	private boolean _disableBackButton;
	private WebView _webView;


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		_spinner = new ProgressDialog( this );
		_spinner.requestWindowFeature( Window.FEATURE_NO_TITLE );
		_spinner.setMessage( "Loading..." );
		_disableBackButton = getIntent().getExtras().getBoolean( "disableBackButton", false );

		if( getIntent().getExtras().getBoolean( "disableTitle", false ) )
		{
			Log.i( TAG, "disabling title in web view window" );
			// This must run before setContentView, which happens later in setUpWebView, because
			// the platform rejects window features requested after the content is set.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
		}

		String url = getIntent().getExtras().getString( "url" );

		// setup the web view and make the user agent the Droid browser if we are making a web request to Twitter
		setUpWebView( url.toLowerCase().contains( "twitter" ) );
		_webView.loadUrl( url );

	}


	/**
	 * Needs only a Context and leaves the WebViewClient to the caller, as setUpWebView does.
	 */
	@SuppressLint( "SetJavaScriptEnabled" )
	public static WebView createWebView( Context context )
	{
		WebView webView = new WebView( context );
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setPluginsEnabled( true );
		webView.getSettings().setAllowFileAccess( true );
		webView.getSettings().setGeolocationEnabled( true );
		webView.getSettings().setSupportZoom( true );
		webView.getSettings().setSaveFormData( true );
		webView.getSettings().setSavePassword( false );
		webView.getSettings().setAppCacheEnabled( true );
		webView.getSettings().setDatabaseEnabled( true );			
		webView.setWebChromeClient( new WebChromeClient() );

		return webView;
	}


	@SuppressWarnings( "deprecation" )
	private void setUpWebView( boolean isTwitter )
	{
		_webView = createWebView( this );
		_webView.setWebViewClient( new P31WebViewClient() );
	
		// isTwitter is true when the lower-cased URL contains "twitter", and only then is this
		// fixed user agent set.
		if( isTwitter )
			_webView.getSettings().setUserAgentString( "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17" );

		setContentView( _webView );
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the activity window it belongs to.
		_spinner.dismiss();
	}


	@Override
	public void onBackPressed()
	{
		if( _disableBackButton )
			return;

		// Sent before super.onBackPressed, which finishes the activity by default.
		EtceteraPlugin.instance().UnitySendMessage( "EtceteraAndroidManager", "webViewCancelled", "" );
		super.onBackPressed();
	}


	private class P31WebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url )
		{
			if( url.startsWith( "close://" ) )
			{
				Log.d( TAG, "found close:// link. getting out of here and dismissing web view" );
				finish();
				return true;
			}

			return false;
		}


		@Override
		public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
		{
			super.onReceivedError( view, errorCode, description, failingUrl );
			// The spinner is dismissed here as well as in onPageFinished.
			_spinner.dismiss();

			// without a back button the user could not leave an error page, so close the web view
			if( _disableBackButton )
			{
				Log.i( TAG, "received error with the back button disabled. Closing web view: " + description );
				WebViewActivity.this.finish();
			}
		}


		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon )
		{
			super.onPageStarted( view, url, favicon );
			_spinner.show();
		}


		@Override
		public void onPageFinished( WebView view, String url )
		{
			super.onPageFinished( view, url );
			_spinner.dismiss();
		}

	}

}
