/*
 * Runs a single camera, album or video request on behalf of EtceteraPlugin and then finishes.
 * onCreate reads the "type" extra and starts the matching system activity for a result.
 * onActivityResult sends the outcome to the plugin's cameraPhotoTaken, photoAlbumItemChosen or
 * videoTaken callback, with null on cancel or failure. The camera target path is an instance field
 * saved across recreation, while the type and the video destination are static and so outlive a
 * recreated instance in the same process.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

// this class can be invoked to take a photo, choose one from the album or take a video.
// the action to perform is passed in via the "type" extra.
//
public class EtceteraProxyActivity extends Activity
{	
	private final int	RESULT_CAMERA = 111;
	private final int	RESULT_ALBUM = 222;
	private final int	RESULT_VIDEO = 333;
	
	public static final String PROXY_CAMERA = "camera";
	public static final String PROXY_ALBUM = "album";
	public static final String PROXY_VIDEO = "video";
	
	/**
	 * These two fields are static, so they survive this activity being recreated while another app
	 * is in front, as long as the process stays alive.
	 */
	private static String _type;
	private static String _destinationFilePath; // used for video transfers
	/**
	 * Absolute path of the file the camera was told to write to; null when no camera request is
	 * pending or the file could not be created.
	 */
	private String _currentPhotoPath;

	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// recreated while the camera, album or video app is in front: its result comes to this instance
		if( savedInstanceState != null )
		{
			_currentPhotoPath = savedInstanceState.getString( "currentPhotoPath" );
			// Returning here keeps a recreated instance from launching a second picker; it only
			// waits for the pending result.
			return;
		}
		
		// get the action to perform from the extras
		_type = getIntent().getExtras().getString( "type" );
		Log.i( "Prime31-Proxy", "proxy received action: " + _type );
		
		// react to the type
		if( _type.equals( PROXY_ALBUM ) )
		{
			// let the user pick an image
			Intent intent = new Intent();
			// Accepts any image MIME type; the chooser lets the user pick the app that serves
			// ACTION_GET_CONTENT, and that app's answer arrives under RESULT_ALBUM.
			intent.setType( "image/*" );
			intent.setAction( Intent.ACTION_GET_CONTENT );			
			startActivityForResult( Intent.createChooser( intent, "Select Picture" ), RESULT_ALBUM );
		}
		else if( _type.equals( PROXY_CAMERA ) )
		{
			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );

			try
			{
				// The camera app writes the full-size image to this file through EXTRA_OUTPUT, so
				// the path is known before the result comes back.
				File file = createImageFile();
				_currentPhotoPath = file.getAbsolutePath();
				intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( file ) );
				startActivityForResult( intent, RESULT_CAMERA );
			}
			catch( IOException e )
			{
				_currentPhotoPath = null;
				Log.i( "Prime31-Proxy", "error creating or taking photo: " + e.getMessage() );
				EtceteraPlugin.instance().cameraPhotoTaken( null );
				finish();
			}
		}
		else if( _type.equals( PROXY_VIDEO ) )
		{
			// The recorded video is copied to this path in handleVideo; only the video flow reads
			// it.
			_destinationFilePath = getIntent().getExtras().getString( "path" );
			
		    Intent intent = new Intent( MediaStore.ACTION_VIDEO_CAPTURE );
		    startActivityForResult( intent, RESULT_VIDEO );
		}
	}

	
	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		// Without this the camera path would be lost if the activity is destroyed while the camera
		// app runs, and handleCamera would then report a null path.
		outState.putString( "currentPhotoPath", _currentPhotoPath );
	}

	
	// creates the file to use as the image upload from the camera
	private File createImageFile() throws IOException
	{
		// Each file name starts with a "yyyyMMdd_HHmmss" time stamp plus an underscore.
		// createTempFile then appends its own unique part and ".jpg", so two photos taken in the
		// same second still get different files.
		String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date( System.currentTimeMillis() ) );
		String imageFileName = timeStamp + "_";
		// albumF is null when external storage is not mounted or the folder cannot be made, and
		// createTempFile then uses the default temporary-file directory.
		File albumF = getAlbumDir();
		File imageF = File.createTempFile( imageFileName, ".jpg", albumF );
		
		_currentPhotoPath = imageF.getAbsolutePath();
		Log.i( "Prime31-Proxy", "using temp image path: " + _currentPhotoPath );
		return imageF;
	}


	// creates the folder used to store the photos in the gallery
	private File getAlbumDir()
	{
		File storageDir = null;
		
		if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			storageDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "photos" );
			
			// mkdirs returns false both on failure and when the folder already exists, so exists()
			// decides which of the two cases this is.
			if( !storageDir.mkdirs() )
			{
				if( !storageDir.exists() )
				{
					Log.d( "Prime31-Proxy", "failed to create directory to save image" );
					
					return null;
				}
			}
		}
		else
		{
			Log.v( "Prime31-Proxy", "External storage is not mounted READ/WRITE." );
		}
		
		return storageDir;
	}
	
	
	/**
	 * Resolves a content URI to a file path from the MediaStore DATA column of the first row. It
	 * returns null for a null URI, a null cursor, an empty result or a missing column.
	 */
	public String getPath( Uri uri )
	{
		if( uri == null )
			return null;
		
		Cursor cursor = managedQuery( uri, new String[]{ MediaStore.Images.Media.DATA }, null, null, null );
		if( cursor != null )
		{
			int columnIndex = cursor.getColumnIndex( MediaStore.Images.Media.DATA );
			if( columnIndex >= 0 && cursor.moveToFirst() )
				return cursor.getString( columnIndex );
		}
		
		return null;
	}
	

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
        
        // Any exception from a handler, such as a null data intent in the album flow, is reported
        // as a null result to the callback for that request code.
        try
        {
	        if( requestCode == RESULT_ALBUM )
			{
				Log.i( "Prime31-Proxy", "processing ALBUM result" );
				handleAlbum( resultCode, data );
			}
			else if( requestCode == RESULT_CAMERA )
			{
				Log.i( "Prime31-Proxy", "processing CAMERA result" );
				handleCamera( resultCode, data );
			}	
			else if( requestCode == RESULT_VIDEO )
			{
				Log.i( "Prime31-Proxy", "processing VIDEO result" );
				handleVideo( resultCode, data );
			}
        }
        catch( Exception e )
        {
          Log.e( "Prime31-Proxy", "fatal error retrieving image: " + e.getMessage() );
          
          if( requestCode == RESULT_ALBUM )
  			EtceteraPlugin.instance().photoAlbumItemChosen( null );
  		  else if( requestCode == RESULT_CAMERA )	
  			EtceteraPlugin.instance().cameraPhotoTaken( null );
  		  else if( requestCode == RESULT_VIDEO )
  			EtceteraPlugin.instance().videoTaken( null );
        }
        
		// done. tear down this activity
		finish();
	}
	
	
	private void handleCamera( int resultCode, Intent data )
	{
		// we have to manually put the taken photo into the Gallery 
		// as well as get the path to the photo back to Unity to
		// further process it. this logic is disconnected and can
		// fail at several points	
		Log.i( "Prime31-Proxy", "camera completed. going to try to find the image after checking result" );
		
		// On RESULT_OK the path is reported whether or not the MediaStore insert below worked; a
		// FileNotFoundException there is only logged.
		if( resultCode == Activity.RESULT_OK )
		{
			if( _currentPhotoPath != null )
			{
				Log.i( "Prime31-Proxy", "found image. going to insert into the MediaStore" );
				try
				{
					// insertImage copies the file into the MediaStore so that it appears in the
					// gallery; the returned URI is only logged.
					String imageUrl = MediaStore.Images.Media.insertImage( getContentResolver(), _currentPhotoPath, null, null );
					Log.i( "Prime31-Proxy", "MediaStore insertImage result: " + imageUrl );
				}
				catch( FileNotFoundException e )
				{
					Log.i( "Prime31-Proxy", "camera failed to write image to disk location: " + _currentPhotoPath  );
				}
			}
			
			EtceteraPlugin.instance().cameraPhotoTaken( _currentPhotoPath );
		}
		else
		{
			EtceteraPlugin.instance().cameraPhotoTaken( null );
		}
		
		// tear down and done
		_currentPhotoPath = null;
	}


	private void handleAlbum( int resultCode, Intent data )
	{
		if( resultCode == Activity.RESULT_OK )
		{
			// There are two candidate paths: the MediaStore DATA column from getPath, which is
			// preferred, and the URI's own path as a fallback. The plugin gets null only when both
			// are missing.
			Uri imageUri = data.getData();
			Log.i( "Prime31-Proxy", "getting Intents extra data. imageUri: " + imageUri );
			
			// getPath often returns null but should if there is a real string path
			String fileManagerPath = imageUri.getPath();
			String selectedImagePath = getPath( imageUri ); 
			Log.i( "Prime31-Proxy", "selectedImagePath: " + selectedImagePath );
			Log.i( "Prime31-Proxy", "fileManagerPath: " + fileManagerPath );

			if( selectedImagePath != null )
			{
				EtceteraPlugin.instance().photoAlbumItemChosen( selectedImagePath );
			}
			else if( fileManagerPath != null )
			{
				EtceteraPlugin.instance().photoAlbumItemChosen( fileManagerPath );
			}
			else
			{
				EtceteraPlugin.instance().photoAlbumItemChosen( null );
			}
		}
		else
		{
			EtceteraPlugin.instance().photoAlbumItemChosen( null );
		}
	}


	private void handleVideo( int resultCode, Intent data )
	{
		if( resultCode == Activity.RESULT_OK )
		{
			FileInputStream inputStream = null;
			
		    try
		    {
		    	// Opens the URI the camera app returned through the content resolver and copies
		    	// its bytes to _destinationFilePath in 1 KB chunks.
		    	inputStream = getContentResolver().openAssetFileDescriptor( data.getData(), "r" ).createInputStream();
		    	
			    // Open output stream to the destination file
			    File tempFile = new File( _destinationFilePath );
			    FileOutputStream out = new FileOutputStream( tempFile );
			    
			    // Copy the bits from input stream to output stream
			    byte[] buf = new byte[1024];
		        int len;
		        // read returns -1 at the end of the stream, and the > 0 test stops the loop there.
		        while( ( len = inputStream.read( buf ) ) > 0 )
		        {
		            out.write( buf, 0, len );
		        }

		        inputStream.close();
			    out.close();
			    
			    Log.i( "Prime31", "wrote file to: " + _destinationFilePath );
				// The plugin hears of the video only after both streams are closed, so the
				// destination file is complete by then.
				EtceteraPlugin.instance().videoTaken( _destinationFilePath );
		    }
		    catch( IOException e )
		    {
		    	Log.i( "Prime31-Proxy", "error saving video: " + e.getMessage() );
		    	EtceteraPlugin.instance().videoTaken( null );
		    }
		    
		}
		else
		{
			EtceteraPlugin.instance().videoTaken( null );
		}		
	}
	
}
