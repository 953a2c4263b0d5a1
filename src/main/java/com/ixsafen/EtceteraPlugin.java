/*
 * Exposes Android features to a caller that invokes these public methods and gets results back
 * through UnitySendMessage: dialogs, toasts, prompts, web views, email and SMS composers, local
 * notifications, camera/album/video capture, gallery saving, text-to-speech, a review prompt and
 * an inline WebView. Most methods hop to the UI thread with runOnUiThread. They report outcomes by
 * calling UnitySendMessage on the "EtceteraAndroidManager" receiver with a method name and a
 * string argument. Capture requests store the target size and file name in fields, and the later
 * callbacks photoAlbumItemChosen and cameraPhotoTaken read those fields to resize into the cache
 * directory. The TextToSpeech engine, progress dialog and inline WebView live in fields touched
 * only inside UI-thread runnables, and review-prompt counters persist in the "RTA" shared
 * preferences file.
 */
package com.ixsafen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Implements both TextToSpeech listeners itself, so the engine created in tts() reports init and
 * utterance completion back to onInit and onUtteranceCompleted.
 */
@SuppressLint("DefaultLocale")
public class EtceteraPlugin extends EtceteraPluginBase implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
	/**
	 * Holds the indeterminate progress dialog between showProgressDialog and hideProgressDialog;
	 * null when none is stored.
	 */
	private ProgressDialog _dialog;
	/**
	 * Lazily created by tts() and set back to null by teardownTTS, so any TTS call after teardown
	 * builds a fresh engine.
	 */
	private TextToSpeech _tts;
	/**
	 * Next utterance id; starts at 0 and only grows, and teardownTTS does not reset it, so ids
	 * stay distinct across engine instances.
	 */
	private int _utteranceId = 0;
	/**
	 * Source of notification ids in scheduleNotification.
	 */
	private Random random = new Random();
	/**
	 * Target size for the next photo or album image; resizeImageAtPath reads these, and 0 for both
	 * means keep the decoded size.
	 */
	private int _desiredWidth = 512;
    private int _desiredHeight = 512;
	/**
	 * File name under the cache directory where the resized image or recorded video is written;
	 * replaced by each prompt call.
	 */
	private String _desiredFileName = "image.jpg";
	/**
	 * The inline WebView and its wrapper layout; both are non-null only between inlineWebViewShow
	 * and inlineWebViewClose.
	 */
	private WebView _webView;
	private RelativeLayout _webViewLayout;
	
	// ARAA (AskForReviewAndroid) defaults
    private final String DONT_SHOW_AGAIN_KEY = "RTADontShowAgain";
    /**
     * Keys in the "RTA" preferences file: a launch counter, plus first-launch and last-prompt
     * times in milliseconds since the epoch, where 0 means not yet set.
     */
    private final String LAUNCH_COUNT_KEY = "RTALaunchCount";
    private final String FIRST_LAUNCH_DATE_KEY = "RTAFirstLaunchDate";
    private final String LAST_TIME_ASKED = "RTALastTimeAsked";
    public boolean isAmazonAppStore = false;
	
	
	/**
	 * Creates the engine on first use and registers this object for utterance completion. The
	 * constructor starts initialization, which ends later in onInit rather than before this method
	 * returns.
	 */
	private TextToSpeech tts()
	{
		if( _tts == null )
		{
			_tts = new TextToSpeech( getActivity(), this );
			_tts.setOnUtteranceCompletedListener( this );	
		}
		
		return _tts;
	}
	
	
	/**
	 * Builds the params map that tags a speak or playSilence request with an utterance id, so
	 * onUtteranceCompleted can say which request finished. The first call gives "0", the second
	 * "1", and so on.
	 */
	private HashMap<String,String> getTtsUtteranceIdHashMap()
	{
		HashMap<String,String> params = new HashMap<String,String>();
        params.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString( _utteranceId ) );
        _utteranceId++;
        
        return params;
	}
    
	
	/**                                                                                            
	* Method that will tell you if your app is currently the active app                                          
	*/                                                                                               
	private boolean isAppInForeground( Context context )                                                          
	{                                                                                         
		// A null context counts as not in the foreground.
		if( context == null )
			return false;

		try                                                                                         
		{                                                                                         
			ActivityManager manager = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );                                                                      
            // Compares the package of the top activity in the most recent task with this app's
            // package. Any exception, such as an empty task list, makes the method return false.
            String currentPackage = manager.getRunningTasks( 1 ).get( 0 ).topActivity.getPackageName();

            if( context.getPackageName().equals( currentPackage ) ) 
                return true;                                                                      
		}                                                                                         
		catch( Exception e )                                                                          
		{                                                                                         
			return false;                                                                         
		}
		
		return false;
	}
	
	
	/**
	 * Returns the density scale truncated to an int: 1.5 becomes 1 and 0.75 becomes 0.
	 */
	public int getScreenDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return (int)( metrics.density );
	}
	
	
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public void setSystemUiVisibilityToLowProfile( final boolean set )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			@Override
			public void run() 
			{
				try 
				{
					// getMethod throws NoSuchMethodException rather than returning null when the
					// method is absent, so older versions land in the catch below and only log.
					if( View.class.getMethod("setSystemUiVisibility", int.class ) != null )
					{
						// LOW_PROFILE dims the system bars; VISIBLE clears the flags.
						if( set )
							getActivity().getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE );
						else
							getActivity().getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_VISIBLE );
					}
				}
				catch( Exception e ) 
				{
					Log.i( TAG, "error locating setSystemUiVisibility. API not available on this Android OS version: " + e.getMessage() );
				}
			}
		});
	}
	

	public void playMovie( final String path, final int bgColor, final boolean showControls, final int scalingMode, final boolean closeOnTouch )
	{
		// Options go to P31VideoPlayerActivity as bundle extras under these key names, which the
		// player has to read with the same keys.
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				Bundle bundle = new Bundle();
				bundle.putString( "path", path );
				bundle.putBoolean( "showControls", showControls );
				bundle.putInt( "color", bgColor );
				bundle.putInt( "scalingMode", scalingMode );
				bundle.putBoolean( "closeOnTouch", closeOnTouch );
				
				Intent videoIntent = new Intent( getActivity().getApplicationContext(), P31VideoPlayerActivity.class );
				videoIntent.putExtras( bundle );
				getActivity().startActivity( videoIntent );
			}
		});
	}
	

	/**
	 * Forwards notification data only while this app's package is on top and returns whether it
	 * did; otherwise the data goes nowhere from here.
	 */
	public boolean receivedNotification( String notificationData )
	{
		if( isAppInForeground( getActivity() ) )
		{
			UnitySendMessage( "EtceteraAndroidManager", "notificationReceived", notificationData );
			return true;
		}
		
		return false;
	}
	

	public int scheduleNotification( long timeOffset, String title, String subtitle, String tickerText, String data )
	{
		Activity activity = getActivity();
        // The extras carry the notification text and the activity class name to
        // AlarmManagerReceiver, which gets the broadcast when the alarm fires.
        Intent intent = new Intent( activity, AlarmManagerReceiver.class );
        intent.putExtra( "title", title );
        intent.putExtra( "subtitle", subtitle );
        intent.putExtra( "tickerText", tickerText );
        intent.putExtra( "data", data );
        intent.putExtra( "contextClassName", getActivity().getClass().getName() );
        // The random id doubles as the PendingIntent request code, so each alarm gets its own
        // PendingIntent instead of replacing another aimed at the same component.
        // FLAG_UPDATE_CURRENT only refreshes the extras when an id repeats.
        int notificationId = random.nextInt();

        PendingIntent senderIntent = PendingIntent.getBroadcast( activity, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager manager = (AlarmManager)activity.getSystemService( Context.ALARM_SERVICE );

        // timeOffset is in seconds: an offset of 90 fires at now plus 90000 ms. RTC uses
        // wall-clock time and does not wake the device.
        manager.set( AlarmManager.RTC, System.currentTimeMillis() + (timeOffset * 1000), senderIntent );

		// The caller has to keep this id to cancel the alarm later.
		return notificationId;
	}
	
	
	public void cancelNotification( int notificationId )
	{
		// PendingIntent matching ignores extras, so an intent for the same component with the
		// request code from scheduleNotification finds the same PendingIntent and cancels that
		// alarm.
		Intent intent = new Intent( getActivity(), AlarmManagerReceiver.class );
		PendingIntent senderIntent = PendingIntent.getBroadcast( getActivity(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager manager = (AlarmManager)getActivity().getSystemService( Context.ALARM_SERVICE );
		manager.cancel( senderIntent );
	}
	
	
	public void checkForNotifications()
	{
		// Reads "notificationData" from the intent that launched the activity; the data only goes
		// on if receivedNotification finds the app in the foreground.
		Intent intent = getActivity().getIntent();
    	Bundle extras = intent.getExtras();

    	if( extras != null )
			receivedNotification( extras.getString( "notificationData" ) );
	}
	

	public void showToast( final String text, final boolean shortDuration )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// shortDuration true picks LENGTH_SHORT, false picks LENGTH_LONG.
				Toast toast = Toast.makeText( getActivity(), text, shortDuration == true ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG );
				toast.show();
			}
		});
	}
	
	
	public void showAlert( final String title, final String message, final String positiveButton, final String negativeButton )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// Each button reports its own label as the argument, so the receiver tells the two
				// apart by their text.
				new AlertDialog.Builder( getActivity() )
					.setTitle( title )
					.setMessage( message )
					.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which )
						{
							UnitySendMessage( "EtceteraAndroidManager", "alertButtonClicked", positiveButton );
						}
					})
					.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
					{
						public void onClick( DialogInterface dialog, int which ) 
						{
							UnitySendMessage( "EtceteraAndroidManager", "alertButtonClicked", negativeButton );							
						}		
					})
					.setOnCancelListener( new Dialog.OnCancelListener()
					{
						// Because of setCancelable(false), back presses and outside touches do not
						// cancel, so this fires only on a programmatic cancel.
						public void onCancel( DialogInterface dialog )
						{
							UnitySendMessage( "EtceteraAndroidManager", "alertCancelled", "" );
						}
						
					})
					.setCancelable( false )
					.show();
			}
		});
	}


	public void showAlertPrompt( final String title, final String message, final String promptHint, final String promptText, final String positiveButton, final String negativeButton )
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				 Context context = getActivity();

				 // The EditText is final so the click listener can read its text when the positive
				 // button is pressed.
				 final EditText input = new EditText( context );
				 input.setHint( promptHint );
				 input.setText( promptText );

				 AlertDialog.Builder builder = new AlertDialog.Builder( context );
				 builder.setTitle( title )
					 	.setMessage( message )
					 	.setView( input )
					 	.setPositiveButton( positiveButton, new DialogInterface.OnClickListener() 
					 	{
							public void onClick( DialogInterface dialog, int whichButton ) 
							{
								 UnitySendMessage( "EtceteraAndroidManager", "promptFinishedWithText", input.getText().toString() );
							}
					 	})
					 	.setOnCancelListener( new Dialog.OnCancelListener() 
					 	{
					 		public void onCancel( DialogInterface dialog ) 
					 		{
								 UnitySendMessage( "EtceteraAndroidManager", "promptCancelled", "" );
					 		}
					 	});
				 
				 // An empty negativeButton leaves the dialog with only the positive button; the
				 // value must not be null. The negative button and a cancel both send
				 // promptCancelled with an empty argument.
				 if( negativeButton.length() > 0 )
				 {
					 builder.setNegativeButton( negativeButton, new DialogInterface.OnClickListener() 
					 	{
							public void onClick( DialogInterface dialog, int which ) 
							{
								 UnitySendMessage( "EtceteraAndroidManager", "promptCancelled", "" );
							}
					 	});
				 }
				 
				 builder.setCancelable( false )
			 			.show();
			}
		});
	}
	
	
	public void showAlertPromptWithTwoFields( final String title, final String message, final String promptHintOne, final String promptTextOne, final String promptHintTwo, final String promptTextTwo, final String positiveButton, final String negativeButton )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				LinearLayout layout = new LinearLayout( getActivity() );
				layout.setOrientation(LinearLayout.VERTICAL );
				layout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
				// Two stacked EditTexts in a vertical LinearLayout form the dialog's custom view.
				final EditText input1 = new EditText( getActivity() );
				final EditText input2 = new EditText( getActivity() );
				
				input1.setHint( promptHintOne );
				input1.setText( promptTextOne );
				input2.setHint( promptHintTwo );
				input2.setText( promptTextTwo );
				
				layout.addView( input1 );
				layout.addView( input2 );

				new AlertDialog.Builder( getActivity() )
					.setTitle( title )
					.setMessage( message )
					.setView( layout )
					.setPositiveButton( positiveButton, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								// Both values are joined with "|||": "a" and "b" arrive as
								// "a|||b", and the receiver splits on that marker.
								UnitySendMessage( "EtceteraAndroidManager", "promptFinishedWithText", input1.getText().toString() + "|||" + input2.getText().toString() );
							}
						})
					.setNegativeButton( negativeButton, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								UnitySendMessage( "EtceteraAndroidManager", "twoFieldPromptCancelled", "" );
							}
						})
					.setOnCancelListener( new Dialog.OnCancelListener() 
					 	{
					 		public void onCancel( DialogInterface dialog ) 
					 		{
								 UnitySendMessage( "EtceteraAndroidManager", "twoFieldPromptCancelled", "" );
					 		}
					 	})
					.setCancelable( false )
					.show();
			}
		});
	}
	
	
	public void showProgressDialog( final String title, final String message )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				 // The fourth argument makes the dialog indeterminate; the reference is kept so
				 // hideProgressDialog can dismiss it.
				 _dialog = ProgressDialog.show( getActivity(), title, message, true );
			}
		});
	}
	
	
	public void hideProgressDialog()
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// Does nothing when no dialog is stored, so repeated hides are harmless.
				if( _dialog != null )
				{
					_dialog.dismiss();
					_dialog = null;
				}
			}
		});
	}


	public void showWebView( final String url )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// fire up our WebViewActivity and feed it the url
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				// WebViewActivity reads the page address from the "url" extra.
				intent.putExtra( "url", url );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	public void showCustomWebView( final String url, final boolean disableTitle , final boolean disableBackButton )
	{
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// fire up our WebViewActivity and feed it the url
				Intent intent = new Intent( getActivity(), WebViewActivity.class );
				intent.putExtra( "url", url );
				// Extra flags for WebViewActivity under the keys it reads; showWebView leaves them
				// unset.
				intent.putExtra( "disableBackButton", disableBackButton );
				intent.putExtra( "disableTitle", disableTitle );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	public void showEmailComposer( final String toAddress, final String subject, final String text, final boolean isHTML, final String attachmentFilePath )
	{
		Runnable runnable = new Runnable() 
		{
			public void run() 
			{
		        Log.i( TAG, "preparing ACTION_SEND Intent" );
		        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
		        
		        // HTML mode converts the markup with Html.fromHtml and sends the resulting styled
		        // text; plain mode sends the string unchanged.
		        if( isHTML )
		        {
		        	emailIntent.setType( "text/html" );
		        	emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml( text ) );
		        }
		        else
		        {
		        	emailIntent.setType( "plain/text" );
		        	emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, text );
		        }
		        
		        emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { toAddress } );
		        emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, subject );
		        
				if( attachmentFilePath != null && attachmentFilePath.length() > 0 )
		        {
					emailIntent.putExtra( android.content.Intent.EXTRA_STREAM, Uri.fromFile( new File( attachmentFilePath ) ) );
					Log.i( TAG, "added attachment to intent" );
		        }
		        
		        Log.i( TAG, "starting Activity with Intent chooser" );
		        // The chooser lets the user pick the handling app each time.
		        getActivity().startActivity( Intent.createChooser( emailIntent, "Send mail..." ) );
			}
		};
		
    	getActivity().runOnUiThread( runnable );
	}
	
	
	public boolean isSMSComposerAvailable()
	{
		// Treats telephony hardware as the sign that SMS can be sent.
		return getActivity().getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );
	}
	
	
	public void showSMSComposer( final String recipientDataUri, final String text )
	{
		// Returns without reporting anything to the caller when the device has no telephony
		// feature.
		if( !isSMSComposerAvailable() )
		{
			Log.i( TAG, "SMS is not available on this device" );
			return;
		}
		
		Runnable runnable = new Runnable() 
		{
			public void run() 
			{
				try
				{
					Intent sendIntent = new Intent( Intent.ACTION_VIEW );
					sendIntent.setType( "vnd.android-dir/mms-sms" );
					sendIntent.putExtra( "sms_body", text );
					
					// Recipient strings of 10 characters or fewer are ignored. Intent.setData
					// clears the type set above, so with a recipient the intent resolves by its
					// URI rather than the mms-sms type.
					if( recipientDataUri != null && recipientDataUri.length() > 10 )
						sendIntent.setData( Uri.parse( recipientDataUri ) );
					
					getActivity().startActivity( sendIntent );
				}
				catch( ActivityNotFoundException ex )
				{
					// A missing handler is only logged; nothing is sent back to the caller.
					Log.e( TAG, "no SMS actvity found: " + ex.getMessage() );
				}
			}
		};
		
		getActivity().runOnUiThread( runnable );
	}

	
	public void promptToTakePhoto( final int width, final int height, String fileName )
	{
		// Stored before the proxy starts so cameraPhotoTaken can resize the result; 0 for both
		// width and height keeps the original size.
		_desiredWidth = width;
		_desiredHeight = height;
		_desiredFileName = fileName;
		
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// fire up our proxy and ask for a photo
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "camera" );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	public void promptToTakeVideo( String fileName )
	{
		// make sure we have a 3gp extension so our video player can play it
		if( !fileName.endsWith( "3gp" ) )
		{
			if( fileName.contains( "." ) )
			{
				// "clip.mp4" keeps everything up to and including the last dot, "clip.", and
				// becomes "clip.3gp"; "clip" becomes "clip.3gp". The check is on the suffix "3gp"
				// without a dot, so a name such as "clip3gp" is kept unchanged.
				String newName = fileName.substring( 0, fileName.lastIndexOf( "." ) + 1 );
				fileName = newName + "3gp";
			}
			else
			{
				fileName += ".3gp";
			}
		}
		
		_desiredFileName = fileName;
		
		getActivity().runOnUiThread( new Runnable() 
		{
			public void run() 
			{
				// fire up our proxy and ask for a video
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "video" );
				
				// we pass the path as well to save the video to the correct spot
				String path = getActivity().getCacheDir().getAbsolutePath() + "/" + _desiredFileName;
				intent.putExtra( "path", path );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	public void promptForPictureFromAlbum( final int width, final int height, String fileName )
	{
		// Same as promptToTakePhoto, but photoAlbumItemChosen consumes these values.
		_desiredWidth = width;
        _desiredHeight = height;
		_desiredFileName = fileName;
		
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				Intent intent = new Intent( getActivity(), EtceteraProxyActivity.class );
				intent.putExtra( "type", "album" );
				getActivity().startActivity( intent );
			}
		});
	}
	
	
	/**
	 * Copies src to dst through FileChannels in one transferFrom over the source's full size;
	 * opening the output stream truncates any existing dst. Both channels are closed in the
	 * finally block even when the copy throws.
	 */
	public static void copyFile( File src, File dst ) throws IOException
    {
		if( !dst.exists() )
			dst.createNewFile();
		
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		
		try
		{
			inChannel = new FileInputStream( src ).getChannel();
			outChannel = new FileOutputStream( dst ).getChannel();
			outChannel.transferFrom( inChannel, 0, inChannel.size() );
		}
		finally
		{
			if( inChannel != null )
				inChannel.close();
	
			if( outChannel != null )
				outChannel.close();
		}
    }
	
	
	/**
	 * resizes a file. srcPath and dstPath can be the same.
	 */
	private void resizeImageAtPath( String srcPath, String dstPath) throws FileNotFoundException
	{
		// decode the stream to a bitmap
		Bitmap image = BitmapFactory.decodeFile( srcPath );
		Log.i( TAG, "found image: " + image );

		// see if the image exists
		if ( image == null )
		{
				// When the file cannot be decoded as an image, it is copied unchanged to dstPath
				// so the caller still gets a file at the expected path.
				File fromFile = new File( srcPath );
				File toFile = new File( dstPath );
				
				try
				{
					copyFile( fromFile, toFile );
				} 
				catch ( IOException e )
				{
					Log.e( TAG, "failed to perform fallback copy of file: " + e.getMessage() );
					// Any copy failure is rethrown as FileNotFoundException, the one exception the
					// callers catch to report a cancellation.
					throw new FileNotFoundException();				
				}
				
				// the file could not be decoded so the plain copy is all we can do
				return;
		}

		Log.i( TAG, "resizing image at path: " + srcPath );

		// we need to resize the file according to the specs we were passed in
		// down in Unity. aspect ratio and scaling are ignored. the image is resized
		// to the dimensions using the matrix
        int width = image.getWidth();
        int height = image.getHeight();
		Log.i( TAG, "raw image size: " + width + " x " + height );

		// if both width and height were passed as 0, the user wants full size images
		if (_desiredWidth == 0 && _desiredHeight == 0)
		{
			// These writes change the shared fields, so after a 0 by 0 request they hold this
			// image's size until the next prompt call sets them again.
			_desiredWidth = width;
			_desiredHeight = height;
		}

        // calculate the scale
        float scaleWidth = ( (float)_desiredWidth ) / width;
        // Each axis scales on its own and the aspect ratio is not kept: a 1024x768 image with a
        // 512x512 target gives factors 0.5 and about 0.667 and a 512x512 result.
        float scaleHeight = ( (float)_desiredHeight ) / height;

        // createa matrix for the manipulation
        Matrix matrix = new Matrix();

        // resize the bit map
        matrix.postScale( scaleWidth, scaleHeight );

        // recreate the new Bitmap and set it back
        Bitmap resizedBitmap = Bitmap.createBitmap( image, 0, 0, width, height, matrix, true );

		// save the image to disk
		FileOutputStream out = new FileOutputStream( dstPath );
		// Always written as JPEG at quality 70, whatever the source format or the file name's
		// extension.
		resizedBitmap.compress( Bitmap.CompressFormat.JPEG, 70, out );
		try
		{
			out.close();
		}
		catch ( IOException e )
		{
			Log.e( TAG, "failed to write the resized image: " + e.getMessage() );
			// A close failure is also turned into FileNotFoundException, so the caller reports the
			// operation as cancelled.
			throw new FileNotFoundException();
		}
	}


	/**
	 * Scales both axes by the same factor and overwrites the file at path as JPEG quality 70: an
	 * 800x600 image with scale 0.5 becomes 400x300. Decode and write failures are logged, and the
	 * method returns without telling the caller.
	 */
	public void scaleImageAtPath( String path, float scale )
	{
		// yank the image into a Bitmap
		Bitmap image = BitmapFactory.decodeFile( path );
		if( image == null )
		{
			Log.e( TAG, "could not find image at path: " + path );
			return;
		}
		
		// grab the width and height of the image
		int width = image.getWidth();
		int height = image.getHeight();
				
		// resize the bit map
        Matrix matrix = new Matrix();
        matrix.postScale( scale, scale );
        Bitmap resizedImage = Bitmap.createBitmap( image, 0, 0, width, height, matrix, true );
        
        // save the image back to the disk overwriting the original image
        try 
        {
	        FileOutputStream out = new FileOutputStream( path );
			resizedImage.compress( Bitmap.CompressFormat.JPEG, 70, out );
			out.close();
		} 
        catch( IOException e ) 
		{
			Log.i( TAG, "error saving image to disk: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Scans a saved image once both the scanner connection is set and it has connected.
	 */
	public class P31MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
	{
		/**
		 * The file to scan, the connection that scans it, and whether onMediaScannerConnected has
		 * already run.
		 */
		private File _file;
		private MediaScannerConnection _scanner;
		private boolean _scannerConnected;

		public P31MediaScanner( File file )
		{
			_file = file;
		}

		// we need to wait untill the scanner is set before calling the scanner
		public void setScanner( MediaScannerConnection newScanner )
		{
			Log.i( TAG, "scanner set" );
			// setScanner and onMediaScannerConnected can come in either order. Whichever runs
			// second sees the other's state and starts the scan, so scanFile is called once.
			_scanner = newScanner;

			// check if the scanned has already connected.
			if( _scannerConnected )
					_scanner.scanFile( _file.getAbsolutePath(), "image/png" );
		}

		@Override
		public void onMediaScannerConnected()
		{
			Log.i( TAG, "scanner connected" );
			// this method gets called before the scanner is set so we need to
			// check for null
			if( _scanner != null )
				_scanner.scanFile( _file.getAbsolutePath(), "image/png" );

			_scannerConnected = true;
		}

		@Override
		public void onScanCompleted( String path, Uri uri )
		{
			Log.i( TAG, "scanner finished for file: " + path );
			// Disconnects once the single scan completes, ending the connection opened in
			// saveImageToGallery.
			_scanner.disconnect();
		}
	}
	
	
	@SuppressLint("DefaultLocale")
	public boolean saveImageToGallery( String temporaryPath, String title )
	{
		// Inserts a MediaStore row that points at the existing file through "_data" and does not
		// copy its bytes, then asks the media scanner to scan that file. The three dates are new
		// Date().getTime() in milliseconds.
		ContentValues image = new ContentValues();
		image.put( MediaStore.Images.Media.TITLE, title );
		image.put( MediaStore.Images.Media.DATE_ADDED, (new Date()).getTime() );
		image.put( MediaStore.Images.Media.DATE_TAKEN, (new Date()).getTime() );
		image.put( MediaStore.Images.Media.DATE_MODIFIED, (new Date()).getTime() );
		image.put( MediaStore.Images.ImageColumns.MIME_TYPE, "image/png" );

		try
		{
        	File file = new File( temporaryPath );
        	File parent = file.getParentFile();
			String path = parent.toString().toLowerCase();
			String name = parent.getName().toLowerCase();
			// The bucket id is the hash of the lower-cased parent directory path, and the bucket
			// name is that directory's lower-cased name. A path with no parent makes getParentFile
			// return null, and the resulting exception returns false.
			image.put( MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode() );
			image.put( MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name );
			image.put( "_size", file.length() );
			image.put( "_data", temporaryPath );
			ContentResolver resolver = getActivity().getContentResolver();
			Uri uri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image );

			P31MediaScanner scanner = new P31MediaScanner( file );
        	MediaScannerConnection conn = new MediaScannerConnection( getActivity(), scanner );
        	// The scanner is set before connect so the connection callback has something to call
        	// scanFile on; setScanner also handles the reverse order.
        	scanner.setScanner( conn );
        	conn.connect();

        	Log.i( TAG, " saved to gallery with uri: " + uri );
        	// true means the insert and connect calls returned without throwing; the scan itself
        	// finishes later.
        	return true;
		}
		catch( Exception e )
		{
			Log.i( TAG, "saveImageToGallery failed: " + e.getMessage() );
        	return false;
		}
	}
	
	
	public void photoAlbumItemChosen( String path )
	{
		// A null path means the album picker returned nothing, which is reported as a
		// cancellation.
		if( path == null )
		{
			UnitySendMessage( "EtceteraAndroidManager", "albumChooserCancelled", "" );
			return;
		}

		Log.i( TAG, "going to resize the file at path: " + path );

		
		// used internally to store the resized image
        String cacheDir = getActivity().getCacheDir().getAbsolutePath();
        // The result always lands in the cache directory under the name given to
        // promptForPictureFromAlbum, so a repeat call with the same name overwrites the earlier
        // image.
        String dstPath = cacheDir + "/" + _desiredFileName;

		try
		{
			resizeImageAtPath( path, dstPath );
			// The argument is the resized file's path, not the source path.
			UnitySendMessage( "EtceteraAndroidManager", "albumChooserSucceeded", dstPath );
		}
		catch( FileNotFoundException exception )
		{
			Log.i( TAG, "file could not be found to resize it: " + path );
			// Fallback copy failures and write failures both end here and are reported as a
			// cancellation.
			UnitySendMessage( "EtceteraAndroidManager", "albumChooserCancelled", "" );
		}
	}
	
	
	public void cameraPhotoTaken( String path )
	{
		// Mirrors photoAlbumItemChosen with the photoChooser messages; a null path means no photo
		// came back.
		if( path == null )
		{
			UnitySendMessage( "EtceteraAndroidManager", "photoChooserCancelled", "" );
			return;
		}

		Log.i( TAG, "going to resize the file at path: " + path );

		// used internally to store the resized image
        String cacheDir = getActivity().getCacheDir().getAbsolutePath();
        String dstPath = cacheDir + "/" + _desiredFileName;

		try
		{
			resizeImageAtPath( path, dstPath );
			UnitySendMessage( "EtceteraAndroidManager", "photoChooserSucceeded", dstPath );
		}
		catch( FileNotFoundException exception )
		{
			Log.i( TAG, "file could not be found to resize it: " + path );
			UnitySendMessage( "EtceteraAndroidManager", "photoChooserCancelled", "" );
		}
	}
	
	
	public void videoTaken( String path )
	{
		// A null path is reported as a cancellation; otherwise the recorded file's path is sent
		// unchanged.
		if( path == null )
			UnitySendMessage( "EtceteraAndroidManager", "videoRecordingCancelled", "" );
		else
			UnitySendMessage( "EtceteraAndroidManager", "videoRecordingSucceeded", path );
	}
	
	
	public void initTTS()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				// Only creates the engine; readiness is reported later through onInit as
				// ttsInitialized.
				tts();
			}
		});
	}
	
	
	public void teardownTTS()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				if( _tts != null )
				{
					// stop, then shutdown to release the engine; nulling the field lets tts()
					// build a new one on the next call.
					_tts.stop();
					_tts.shutdown();
					_tts = null;
				}
			}
		});
	}
	
	
	public void speak( final String text, final int queueMode )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				HashMap<String,String> callbackMap = getTtsUtteranceIdHashMap();
				
		        // An ERROR result from speak is the only TTS failure sent to the caller; stop,
		        // playSilence, setPitch and setSpeechRate failures are only logged.
		        if( tts().speak( text, queueMode, callbackMap ) == TextToSpeech.ERROR )
		        	UnitySendMessage( "EtceteraAndroidManager", "ttsFailedToSpeak", "" );
		    }
		});
	}
	
	
	public void stop()
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				// Goes through tts(), so calling stop before initTTS creates an engine.
				if( tts().stop() == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to stop" );
			}
		});
	}
	
	
	public void playSilence( final long durationInMs, final int queueMode )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				HashMap<String,String> callbackMap = getTtsUtteranceIdHashMap();
				
				// The silence gets its own utterance id, so its completion is reported through
				// onUtteranceCompleted just like speech.
				if( tts().playSilence( durationInMs, queueMode, callbackMap ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to play silence" );
			}
		});
	}
	
	
	public void setPitch( final float pitch )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				if( tts().setPitch( pitch ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set pitch" );
			}
		});
	}
	
	
	public void setSpeechRate( final float speechRate )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			public void run() 
			{
				if( tts().setSpeechRate( speechRate ) == TextToSpeech.ERROR )
					Log.i( TAG, "tts failed to set speech rate" );
			}
		});
	}

	
	public void onInit( int errorCode )
	{
		// Reports "1" on SUCCESS and "0" for any other status.
		if( errorCode == TextToSpeech.SUCCESS )
			UnitySendMessage( "EtceteraAndroidManager", "ttsInitialized", "1" );
		else
			UnitySendMessage( "EtceteraAndroidManager", "ttsInitialized", "0" );
	}
	
	
	public void onUtteranceCompleted( String utteranceId )
	{
		// utteranceId is the decimal string that getTtsUtteranceIdHashMap put in the params map.
		UnitySendMessage( "EtceteraAndroidManager", "ttsUtteranceCompleted", utteranceId );
	}
	
	
	/// ARAA (Ask for reviewAndroid) methods
	public void askForReview( int launchesUntilPrompt, int hoursUntilFirstPrompt, int hoursUntilPrompt, final String title, final String message )
	{
		// A stored don't-show flag ends the method before anything is counted, so launches are no
		// longer tracked once it is set.
		SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return;
		
		// get the editor and increment the launch count
		SharedPreferences.Editor editor = prefs.edit();
		// Each call counts as one launch. With launchesUntilPrompt 3, the third call is the first
		// that can prompt.
		long launchCount = prefs.getLong( LAUNCH_COUNT_KEY, 0 ) + 1;
		editor.putLong( LAUNCH_COUNT_KEY, launchCount );
		
		// check if we have our first launch date in the prefs. if not, set it
		long firstLaunchDate = prefs.getLong( FIRST_LAUNCH_DATE_KEY, 0 );
		// 0 marks an unset first launch, so the first call stores the current time as the start of
		// the waiting period.
		if( firstLaunchDate == 0 )
		{
			Log.i( TAG, "first launch date not set in prefs. setting it now" );
			firstLaunchDate = System.currentTimeMillis();
			editor.putLong( FIRST_LAUNCH_DATE_KEY, firstLaunchDate );
		}
		
		if( launchCount >= launchesUntilPrompt )
		{
			Log.i( TAG, "launch count > launchesUntilPrompt. checking to see if first launch was greater than hoursUntilPrompt" );
			// The 60L makes the product a long, so large hour counts do not overflow int. With 24
			// hours the prompt waits until 86,400,000 ms after the first launch.
			if( System.currentTimeMillis() >= firstLaunchDate + (hoursUntilFirstPrompt * 60L * 60 * 1000) )
			{
				Log.i( TAG, "hoursUntilFirstPrompt have expired so we are clear to proceed" );
				
				// if we have passed all the checks and made it this far we need to record that we are prompting againt. get the
				// lastPromptDate
				long lastTimeAsked = prefs.getLong( LAST_TIME_ASKED, 0 );
				
				// if lastTimeAsked == 0 then we have never asked. if we have asked before we need to check the last time versus hoursUntilPrompt
				if( lastTimeAsked == 0 || System.currentTimeMillis() >= lastTimeAsked + (hoursUntilPrompt * 60L * 60 * 1000 ) )
				{
					// LAST_TIME_ASKED is recorded before the dialog appears, so any answer,
					// including remind me later, waits hoursUntilPrompt before the next prompt.
					Log.i( TAG, "lastPromptDate is either 0 or enough time has elapsed to prompt again" );
					editor.putLong( LAST_TIME_ASKED, System.currentTimeMillis() );
					// askForReviewNow checks the don't-show flag again and posts the dialog to the
					// UI thread, so it shows after this method returns.
					askForReviewNow( title, message );
				}
			}
		}
		
		// One commit saves the launch count, first launch date and ask time together; it runs on
		// every path past the don't-show check.
		editor.commit();
	}
	
	
    public void askForReviewNow( final String title, final String message )
    {
    	// Reads the same "RTA" file; both the rate button and the don't-ask button set
    	// DONT_SHOW_AGAIN_KEY in it.
    	final SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
		if( prefs.getBoolean( DONT_SHOW_AGAIN_KEY, false ) )
			return;
		
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog dialog = new Dialog( getActivity() );
				dialog.setTitle( title );
				// With both cancel options off, the dialog closes only through one of its three
				// buttons.
				dialog.setCancelable( false );
				dialog.setCanceledOnTouchOutside( false );
				
				LinearLayout linearLayout = new LinearLayout( getActivity() );
				linearLayout.setPadding( 5, 0, 5, 0 );
				linearLayout.setOrientation( LinearLayout.VERTICAL );
				
				// add a label
				TextView tv = new TextView( getActivity() );
				tv.setIncludeFontPadding( true );
				tv.setText( message );
				tv.setWidth( 500 );
				linearLayout.addView( tv );
				
				View spacer = new View( getActivity() );
				spacer.setLayoutParams( new ViewGroup.LayoutParams( 10, 10 ) );
				linearLayout.addView( spacer );
				
				// add the button that sends us to the store
				Button linkButton = new Button( getActivity() );
				linkButton.setText( "Yes, rate it!" );
				linkButton.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View view )
					{
						// set the RTADontShowAgain to true
						SharedPreferences.Editor editor = prefs.edit();
						// The flag is committed before leaving for the store, so later
						// askForReview calls stop at their first check.
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();
						
						UnitySendMessage( "EtceteraAndroidManager", "askForReviewWillOpenMarket", "" );
						
						if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
						{
							Log.i( TAG, "we have Honeycomb so redirect to the webpage instead of the Market" );
						}
						
						String appPackageName = getActivity().getPackageName();

						if (isAmazonAppStore == true)
						{
							// The app's own package name identifies the listing in either store
							// link.
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appPackageName)));
						} 
						else 
						{
							getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						}

						dialog.dismiss();
					}
				});
				linearLayout.addView( linkButton );

				// add the reset prompt timer button
				Button remindLaterButton = new Button( getActivity() );
				remindLaterButton.setText( "Remind me later" );
				remindLaterButton.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View view )
					{
						// Only reports and dismisses; the ask time stored by askForReview provides
						// the delay before the next prompt.
						UnitySendMessage( "EtceteraAndroidManager", "askForReviewRemindMeLater", "" );
						dialog.dismiss();
					}
				});
				linearLayout.addView( remindLaterButton );

				// add the button that allows us to turn the dialog off
				Button noLinkButton = new Button( getActivity() );
				noLinkButton.setText( "Don't ask again" );
				noLinkButton.setOnClickListener( new View.OnClickListener()
				{
					public void onClick( View view )
					{
						UnitySendMessage( "EtceteraAndroidManager", "askForReviewDontAskAgain", "" );
						
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean( DONT_SHOW_AGAIN_KEY, true );
						editor.commit();
						
						dialog.dismiss();
					}
				});
				linearLayout.addView( noLinkButton );

				dialog.setContentView( linearLayout );

				// The width is set after show on the dialog window's attributes; copyFrom keeps
				// the other attributes as they were.
				dialog.show();

				// size the dialog: a fraction of the screen width, or a fixed width on API level 11 and up
				// we don't use the screen based width unless we know we are <API Level 11
				float width = getActivity().getWindowManager().getDefaultDisplay().getWidth() * 0.80f;
				
				// Before Honeycomb the width is 80% of the display, for example 384 px on a 480 px
				// display; from Honeycomb on it is a fixed 450 px.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				{
					width = 450f;
				}
				
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				lp.copyFrom( dialog.getWindow().getAttributes() );
				lp.width = (int)(width);
				dialog.getWindow().setAttributes( lp );
			}
		} );
    }

    
    /**
     * Clears every key in the "RTA" file, including the don't-show flag, so counting restarts and
     * the prompt can appear again.
     */
    public void resetAskForReview()
    {
        // clear the data in RTASharedPrefs
    	SharedPreferences prefs = getActivity().getSharedPreferences( "RTA", Context.MODE_PRIVATE );
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.clear();
    	editor.commit();
    }
    
    
    // Inline WebView
	public void inlineWebViewShow( final String url, final int x, final int y, final int width, final int height )
	{
		// destroy any preexisting WebView
		inlineWebViewClose();
		
		// inlineWebViewClose posts its own runnable first, so on the UI thread the old view is
		// removed before this one creates the new view.
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// get the screen density scale factor since we use pixels for everything
				float screenDensityScale = getActivity().getResources().getDisplayMetrics().density;
				
				// Coordinates and size are in density-independent units converted to pixels: width
				// 300 at density 2.0 gives 600 px.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int)( width * screenDensityScale ), (int)( height * screenDensityScale ) );
				params.leftMargin = (int)( x * screenDensityScale );
				params.topMargin = (int)( y * screenDensityScale );
				
				_webView = WebViewActivity.createWebView( getActivity() );
				_webView.setWebViewClient( new WebViewClient() );
				
				// This object's methods are exposed to page scripts under the name "UnityBridge";
				// on newer platform versions only methods marked @JavascriptInterface can be
				// called. sendMessage and call forward their string the same way.
				_webView.addJavascriptInterface( new Object()
				{
					@JavascriptInterface
					public void sendMessage( String message )
					{
						Log.i( TAG, "received a message from JS: " + message );
						UnitySendMessage( "EtceteraAndroidManager", "inlineWebViewJSCallback", message );
					}
					
					@JavascriptInterface
					public void call( String message )
					{
						Log.i( TAG, "received a message from JS to the call method: " + message );
						UnitySendMessage( "EtceteraAndroidManager", "inlineWebViewJSCallback", message );
					}
					
					@JavascriptInterface
					public void test()
					{
						Log.i( TAG, "received a message from JS to the test method" );
					}
				}, "UnityBridge" );
				
				// The web view sits at its margins inside a full-screen RelativeLayout that is
				// added over the activity's content.
				_webViewLayout = new RelativeLayout( getActivity() );
				_webView.setLayoutParams( params );
				_webViewLayout.addView( _webView, params );
								
				getActivity().addContentView( _webViewLayout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				_webView.loadUrl( url );

				Log.i( TAG, "webview is created and in the view hierarchy. javascript listener added." );
			}
		});
	}
	
	
	public void inlineWebViewClose() 
	{
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( _webViewLayout == null)
					return;

				_webViewLayout.removeAllViews();

				// The cast relies on addContentView having placed the layout inside a FrameLayout.
				FrameLayout frame = (FrameLayout)_webViewLayout.getParent();
				if( frame != null )
					frame.removeView( _webViewLayout );

				_webViewLayout.removeAllViews();
				// Clearing both fields makes inlineWebViewSetUrl and inlineWebViewSetFrame do
				// nothing until the next show.
				_webViewLayout = null;
				_webView = null;
			}
		});
	}
	
	
	public void inlineWebViewSetUrl( final String url )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Ignored when no inline web view exists.
				if( _webView == null )
					return;
				
				Log.i( TAG, "webview url changing to: " + url );
				_webView.loadUrl( url );
			}
		});
	}
	
	
	public void inlineWebViewSetFrame( final int x, final int y, final int width, final int height )
	{
		getActivity().runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if( _webView == null )
					return;
				
				float screenDensityScale = getActivity().getResources().getDisplayMetrics().density;
				
				// These are the RelativeLayout.LayoutParams installed by inlineWebViewShow. They
				// are changed in place and set again so the view lays out with the new frame,
				// converted to pixels the same way as in show.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)_webView.getLayoutParams();
				params.leftMargin = (int)( x * screenDensityScale );
				params.topMargin = (int)( y * screenDensityScale );
				params.width = (int)( width * screenDensityScale );
				params.height = (int)( height * screenDensityScale );
				
				_webView.setLayoutParams( params );
			}
		});
	}

}
