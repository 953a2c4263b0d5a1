/*
 * Tests the photo, album, video and image helpers from end to end. The plug-in starts
 * EtceteraProxyActivity on the game activity. startProxy builds that proxy from the started intent
 * and returns the request the proxy then made for a result, such as the camera or a chooser.
 * answer feeds a result back and requires the proxy to finish. Each prompt must be followed by
 * exactly one startProxy. Results are checked as files under the activity's cache directory and as
 * the message sent to Unity.
 */
package com.ixsafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

public class MediaTest extends PluginTestBase
{
	/**
	 * The controller is kept so that a test can recreate the proxy in the middle of a flow.
	 */
	private ActivityController<EtceteraProxyActivity> proxyController;
	private EtceteraProxyActivity proxy;


	// starts the proxy that the plug-in asked for and returns what the proxy asked the device for
	private IntentForResult startProxy()
	{
		idle();
		// getNextStartedActivity consumes the intent, so a second startProxy without a new prompt
		// would find nothing.
		Intent intent = shadowOf( activity ).getNextStartedActivity();
		proxyController = Robolectric.buildActivity( EtceteraProxyActivity.class, intent ).setup();
		proxy = proxyController.get();
		// setup runs the proxy through create and resume, which is where it makes its request for
		// a result.
		return shadowOf( proxy ).getNextStartedActivityForResult();
	}


	// the device's app answers the proxy
	private void answer( IntentForResult asked, int resultCode, Intent data )
	{
		// Robolectric matches the result to the request by the very intent the proxy started.
		shadowOf( proxy ).receiveResult( asked.intent, resultCode, data );
		assertTrue( proxy.isFinishing() );
	}


	private static File writeImage( File file, int width, int height ) throws IOException
	{
		try( FileOutputStream out = new FileOutputStream( file ) )
		{
			// The source is written as PNG, so a JPEG on the output side shows that the plug-in
			// re-encoded the image.
			Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		return file;
	}


	// the camera app writes a 200 x 100 photo where the proxy asked it to
	private static void cameraWritesAPhoto( IntentForResult asked ) throws IOException
	{
		// The camera is expected to write to the path of the EXTRA_OUTPUT URI, so the proxy reads
		// the photo from there.
		writeImage( new File( ( (Uri)asked.intent.getParcelableExtra( MediaStore.EXTRA_OUTPUT ) ).getPath() ), 200, 100 );
	}


	private static void assertJpeg( String path, int width, int height )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// decodeFile fills outMimeType, outWidth and outHeight in the options, and those are all
		// this check reads.
		BitmapFactory.decodeFile( path, options );
		assertEquals( "image/jpeg", options.outMimeType );
		assertEquals( width, options.outWidth );
		assertEquals( height, options.outHeight );
	}


	// whether this process still holds the file open as a FileOutputStream does, for writing only (its flags end in 1)
	private static boolean isOpenForWriting( String path ) throws IOException
	{
		// This relies on Linux /proc. Each fd link is resolved and compared by canonical path, and
		// line two of the matching fdinfo file is its "flags:" line.
		for( File fd : new File( "/proc/self/fd" ).listFiles() )
			if( fd.getCanonicalPath().equals( new File( path ).getCanonicalPath() )
				&& Files.readAllLines( new File( "/proc/self/fdinfo", fd.getName() ).toPath() ).get( 1 ).matches( "flags:\\s*\\d*1" ) )
				return true;
		return false;
	}


	private String cached( String name )
	{
		// The resulting path is the absolute path in the cache directory, which is the same string
		// that the Unity message carries.
		return new File( activity.getCacheDir(), name ).getAbsolutePath();
	}


	@Test
	public void cameraPhotoEndsResizedInTheCache() throws IOException
	{
		// The 200 x 100 shot written below must come out as a 64 x 32 JPEG.
		EtceteraPlugin.instance().promptToTakePhoto( 64, 32, "photo.jpg" );
		IntentForResult asked = startProxy();
		assertEquals( MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction() );
		cameraWritesAPhoto( asked );
		answer( asked, Activity.RESULT_OK, null );

		assertEquals( "photoChooserSucceeded(" + cached( "photo.jpg" ) + ")", lastSent() );
		// The output stream must be closed by the time the message is sent.
		assertFalse( isOpenForWriting( cached( "photo.jpg" ) ) );
		assertJpeg( cached( "photo.jpg" ), 64, 32 );
	}


	@Test
	public void cameraPhotoIsFoundByAProxyRecreatedWhileTheCameraIsInFront() throws IOException
	{
		EtceteraPlugin.instance().promptToTakePhoto( 64, 32, "kept.jpg" );
		IntentForResult asked = startProxy();
		cameraWritesAPhoto( asked );
		// recreate replaces the proxy with a new instance, as the system may do while the camera
		// is in front. The new instance must still know the photo's path.
		proxy = proxyController.recreate().get();
		// The result is given straight to the recreated proxy, with the original request code.
		proxy.onActivityResult( asked.requestCode, Activity.RESULT_OK, null );
		assertEquals( "photoChooserSucceeded(" + cached( "kept.jpg" ) + ")", lastSent() );
		assertJpeg( cached( "kept.jpg" ), 64, 32 );
	}


	@Test
	public void cameraKeepsTheImagesSizeAtZeroAndSendsItsCancellationAndAStorageFailure() throws IOException
	{
		// mounted storage where the album folder's name is taken by a file, so no photo file can be made there
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		File album = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), "photos" );
		album.getParentFile().mkdirs();
		// createNewFile returning true means a plain file now takes the album folder's name.
		assertTrue( album.createNewFile() );
		EtceteraPlugin.instance().promptToTakePhoto( 64, 32, "failed.jpg" );
		startProxy();
		// With nowhere to put the photo, the proxy finishes at once without asking the camera and
		// reports a cancellation.
		assertTrue( proxy.isFinishing() );
		assertEquals( "photoChooserCancelled()", lastSent() );
		album.delete();

		// A size of 0 x 0 keeps the photo's own 200 x 100, though the output is still a JPEG.
		EtceteraPlugin.instance().promptToTakePhoto( 0, 0, "full.jpg" );
		IntentForResult asked = startProxy();
		cameraWritesAPhoto( asked );
		answer( asked, Activity.RESULT_OK, null );
		assertJpeg( cached( "full.jpg" ), 200, 100 );

		EtceteraPlugin.instance().promptToTakePhoto( 64, 32, "none.jpg" );
		// RESULT_CANCELED with no data sends photoChooserCancelled.
		answer( startProxy(), Activity.RESULT_CANCELED, null );
		assertEquals( "photoChooserCancelled()", lastSent() );
	}


	@Test
	public void albumFileIsResizedIntoTheCacheAndAFileThatIsNoImageIsCopied() throws IOException
	{
		File picked = writeImage( new File( activity.getFilesDir(), "picked.png" ), 200, 100 );
		EtceteraPlugin.instance().promptForPictureFromAlbum( 50, 25, "album.jpg" );
		IntentForResult asked = startProxy();
		// The album prompt asks through a chooser that wraps ACTION_GET_CONTENT.
		assertEquals( Intent.ACTION_GET_CONTENT, ( (Intent)asked.intent.getParcelableExtra( Intent.EXTRA_INTENT ) ).getAction() );
		answer( asked, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( picked ) ) );
		assertEquals( "albumChooserSucceeded(" + cached( "album.jpg" ) + ")", lastSent() );
		// The 200 x 100 PNG becomes a 50 x 25 JPEG.
		assertJpeg( cached( "album.jpg" ), 50, 25 );

		File notes = new File( activity.getFilesDir(), "notes.txt" );
		Files.write( notes.toPath(), "no image".getBytes() );
		EtceteraPlugin.instance().promptForPictureFromAlbum( 50, 25, "copy.txt" );
		// A file that cannot be decoded as an image is copied byte for byte under the requested
		// name, and success is still reported.
		answer( startProxy(), Activity.RESULT_OK, new Intent().setData( Uri.fromFile( notes ) ) );
		assertEquals( "albumChooserSucceeded(" + cached( "copy.txt" ) + ")", lastSent() );
		assertArrayEquals( "no image".getBytes(), Files.readAllBytes( new File( cached( "copy.txt" ) ).toPath() ) );
	}


	@Test
	public void albumMediaStoreItemIsFoundByItsPathAndCancelSends() throws IOException
	{
		// Registering the provider for "media" makes content URIs of the media store resolve to
		// rows here, whose _data column holds the file path.
		MediaStoreStandIn store = Robolectric.setupContentProvider( MediaStoreStandIn.class, "media" );
		ContentValues row = new ContentValues();
		row.put( MediaStore.Images.Media.DATA, writeImage( new File( activity.getFilesDir(), "gallery.png" ), 30, 30 ).getAbsolutePath() );
		Uri item = store.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row );

		EtceteraPlugin.instance().promptForPictureFromAlbum( 10, 20, "item.jpg" );
		answer( startProxy(), Activity.RESULT_OK, new Intent().setData( item ) );
		assertEquals( "albumChooserSucceeded(" + cached( "item.jpg" ) + ")", lastSent() );
		// The 30 x 30 source becomes 10 x 20, so the requested size is used as given and the
		// aspect ratio is not kept.
		assertJpeg( cached( "item.jpg" ), 10, 20 );

		EtceteraPlugin.instance().promptForPictureFromAlbum( 10, 20, "none.jpg" );
		answer( startProxy(), Activity.RESULT_CANCELED, null );
		assertEquals( "albumChooserCancelled()", lastSent() );
	}


	@Test
	public void recordedVideoIsCopiedIntoTheCacheUnderAThreeGpName() throws IOException
	{
		EtceteraPlugin.instance().promptToTakeVideo( "clip.mp4" );
		IntentForResult asked = startProxy();
		assertEquals( MediaStore.ACTION_VIDEO_CAPTURE, asked.intent.getAction() );
		File recorded = new File( activity.getFilesDir(), "recorded.mp4" );
		Files.write( recorded.toPath(), "video bytes".getBytes() );
		answer( asked, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( recorded ) ) );
		// The requested "clip.mp4" is saved as "clip.3gp", because the extension is replaced.
		assertEquals( "videoRecordingSucceeded(" + cached( "clip.3gp" ) + ")", lastSent() );
		assertArrayEquals( "video bytes".getBytes(), Files.readAllBytes( new File( cached( "clip.3gp" ) ).toPath() ) );

		EtceteraPlugin.instance().promptToTakeVideo( "take2" );
		idle();
		// A name without an extension, "take2", gets ".3gp" added, and the path reaches the proxy
		// as its "path" extra. peek leaves the intent in place for startProxy.
		assertEquals( cached( "take2.3gp" ), shadowOf( activity ).peekNextStartedActivity().getStringExtra( "path" ) );
		answer( startProxy(), Activity.RESULT_CANCELED, null );
		assertEquals( "videoRecordingCancelled()", lastSent() );
	}


	@Test
	public void imagesAreScaledInPlaceAndCopied() throws IOException
	{
		File image = writeImage( new File( activity.getFilesDir(), "scale.png" ), 200, 100 );
		// A factor of 0.5 turns 200 x 100 into 100 x 50, written back over the same file as a
		// JPEG.
		EtceteraPlugin.instance().scaleImageAtPath( image.getAbsolutePath(), 0.5f );
		assertFalse( isOpenForWriting( image.getAbsolutePath() ) );
		assertJpeg( image.getAbsolutePath(), 100, 50 );

		File copy = new File( activity.getFilesDir(), "copy.jpg" );
		EtceteraPlugin.copyFile( image, copy );
		// The copy must be identical byte for byte.
		assertArrayEquals( Files.readAllBytes( image.toPath() ), Files.readAllBytes( copy.toPath() ) );
	}


	@Test
	public void savedImageGetsAMediaStoreRowAndAScan() throws Exception
	{
		MediaStoreStandIn store = Robolectric.setupContentProvider( MediaStoreStandIn.class, "media" );
		String path = writeImage( new File( activity.getFilesDir(), "saved.png" ), 20, 20 ).getAbsolutePath();

		assertTrue( EtceteraPlugin.instance().saveImageToGallery( path, "My shot" ) );
		// The inserted row carries the given title as TITLE and the file path as DATA.
		assertEquals( "My shot", store.rows.get( 0 ).getAsString( MediaStore.Images.Media.TITLE ) );
		assertEquals( path, store.rows.get( 0 ).getAsString( MediaStore.Images.Media.DATA ) );
		// the media scanner scans on a thread of its own
		for( int i = 0; i < 250 && store.scans.isEmpty(); i++ )
			Thread.sleep( 20 );
		// The polling above waits up to 250 x 20 ms = 5 s for the scan, which is recorded as
		// "scan_file" followed by the path.
		assertEquals( "scan_file " + path, store.scans.get( 0 ) );
	}
}
