/*
 * Plays a video full screen, driven by intent extras. onCreate builds a FrameLayout holding a
 * SurfaceView, and once the surface exists playVideo opens the path as a remote URL, a cache file
 * or an asset and prepares it asynchronously. Playback starts only after both onPrepared and
 * onVideoSizeChanged have fired, in either order, and the view is sized by the scaling mode first.
 * Pausing, stopping or destroying the activity releases the player. The last position read through
 * getCurrentPosition is carried across a configuration change and sought to on the next start.
 */
package com.ixsafen;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.FileInputStream;

public class P31VideoPlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaController.MediaPlayerControl
														
{   
	/**
	 * Compared by ordinal with the "scalingMode" int extra, so 0 is NONE, 1 ASPECT_FIT and 2 FILL;
	 * reordering the constants changes what the callers' numbers mean.
	 */
	private enum ScalingMode
	{
		NONE,
		ASPECT_FIT,
		FILL,
	}
	
	private static final String SAVED_POSITION = "SAVED_POSITION";
	private static final String TAG = "Prime31";
    private SurfaceHolder _holder;
    private SurfaceView _preview;
    private MediaPlayer _mediaPlayer;
    private MediaController _mediaController;
    private int _bufferedPercent;
    private String _path;
	/**
	 * Playback position in milliseconds to resume from. It is set from the retained bundle or by
	 * getCurrentPosition, and cleared once used.
	 */
	private int _savedPositionBeforeRotation = 0;
    private FrameLayout _layout;  
    private int _videoWidth;
    private int _videoHeight;
    private int _scalingMode;
    private boolean _showControls;
    /**
     * These two flags gate playback: each callback sets its own flag and the second to arrive
     * starts the video; doCleanUp resets both.
     */
    private boolean _isVideoSizeKnown = false;
    private boolean _isVideoReadyToBePlayed = false;
    private boolean _isRemoteVideo = false;
    private boolean _closeOnTouch = false;
    

    @Override
    public void onCreate( Bundle icicle )
    {
        setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
        super.onCreate( icicle );

        // see if we have any saved rotation position
        Bundle retainedState = (Bundle) getLastNonConfigurationInstance();
        // The bundle is present only when the activity was recreated after a configuration change,
        // and it carries what onRetainNonConfigurationInstance returned.
        if( retainedState != null )
        {
        	_savedPositionBeforeRotation = retainedState.getInt( SAVED_POSITION );
        	Log.i( TAG, "retrieved saved position: " + _savedPositionBeforeRotation );
        }
        
        _layout = new FrameLayout( this );
        _preview = new SurfaceView( this );
        _layout.addView( _preview );
        setContentView( _layout );
        _holder = _preview.getHolder();
        // surfaceCreated is what calls playVideo, so nothing plays before the surface is ready.
        _holder.addCallback( this );
        _holder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
        
        Bundle extras = getIntent().getExtras();
        _showControls = extras.getBoolean( "showControls" );
       	// closeOnTouch is read only when controls are hidden; with controls shown, a touch goes to
       	// the MediaController instead.
       	if( !_showControls )
       		_closeOnTouch = extras.getBoolean( "closeOnTouch" );
        _path = extras.getString( "path" );
        // Any path beginning with "http" is streamed by URL; every other path is treated as a
        // local file or an asset.
        _isRemoteVideo = _path.startsWith( "http" );
        _layout.setBackgroundColor( extras.getInt( "color" ) );
        _scalingMode = extras.getInt( "scalingMode" );
    }
    
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	
    	Log.i( TAG, "onStop" );
    	
 	   	releaseMediaPlayer();
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {     
      Bundle bundle = new Bundle();
      bundle.putInt( SAVED_POSITION, _savedPositionBeforeRotation );
	      
      // The saved position is whatever getCurrentPosition last recorded or the retained value not
      // yet used, and zero otherwise.
      return( bundle );    	  
    }
    
    
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
    	super.onConfigurationChanged( newConfig );
    }
    

    public void playVideo()
    {
    	Log.e( TAG, "preparing to play video: " + _path );
    	
       	// clean up from previous plays 
        doCleanUp();
        
        try
        {
        	// create media player and set the data source with the path passed from Unity
     	   	_mediaPlayer = new MediaPlayer();
     	   	if( _isRemoteVideo )
     	   	{
     	   		_mediaPlayer.setDataSource( _path );
     	   	}
     	   	else
     	   	{
     	   		// determine if we are playing from the cache or from the assets
     	   		String cachePath = getCacheDir().getAbsolutePath();
     	   		// Paths inside this app's cache directory are opened as files; any other non-URL
     	   		// path is looked up as an asset name.
     	   		if( _path.contains( cachePath ) )
     	   		{
     	   			// play from the caches directory
     	   			Log.i( TAG, "playing video from caches through a FileInputStream" );
     	            FileInputStream fs = new FileInputStream( _path );
     	   			_mediaPlayer.setDataSource( fs.getFD() );
     	   			fs.close();
     	   		}
     	   		else
     	   		{
         	   		// assume we want to play assets
     	   			Log.i( TAG, "playing video from assets" );
     	   			AssetFileDescriptor afd = getAssets().openFd( _path );
     	   			_mediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
     	   			afd.close();
     	   		}
     	   	}
     	   	
        	// prepareAsync returns at once; onPrepared reports readiness later and
        	// onVideoSizeChanged reports the dimensions.
        	_mediaPlayer.setDisplay( _holder );
			_mediaPlayer.prepareAsync();
        	_mediaPlayer.setOnBufferingUpdateListener( this );
        	_mediaPlayer.setOnCompletionListener( this );
        	_mediaPlayer.setOnPreparedListener( this );
        	_mediaPlayer.setOnVideoSizeChangedListener( this );
        	_mediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );

        	// set up the media controller if we are showing controls
    	   	if( _showControls )
    	   	{
		        _mediaController = new MediaController( this );
		        _mediaController.setMediaPlayer( this );
		        _mediaController.setAnchorView( _preview );
        	   	_mediaController.setEnabled( true );
        	   	_mediaController.show();
    	   	}
		} 
        catch( Exception e )
        {
			Log.e( TAG, "error: " + e.getMessage() );
			finish();
		}
    }
    
    
    public void stopAndReleaseVideoPlayer()
    {
    	if( _mediaPlayer != null )
    	{
    		if( _mediaPlayer.isPlaying() )
    			_mediaPlayer.stop();
    		
    		releaseMediaPlayer();
    	}
    }
    
    
    private void adjustVideoSize()
    {
    	// FILL keeps the layout the preview was added with in onCreate. For the other modes the
    	// size is changed only while the player is not yet playing.
    	if( _scalingMode == ScalingMode.FILL.ordinal() )
    	{
    		return;
    	}
    	else if( _mediaPlayer == null || _mediaPlayer.isPlaying() )
    	{
    		return;
    	}

    	WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
    	int frameHeight = wm.getDefaultDisplay().getHeight();
        int frameWidth = wm.getDefaultDisplay().getWidth();
        int calculatedHeight;
        int calculatedWidth;
        
    	if( _scalingMode == ScalingMode.ASPECT_FIT.ordinal() )
    	{
	        // calculate aspect ratio
	        float videoProportion = (float) _videoWidth / _videoHeight;

	        float screenProportion = (float) frameWidth / frameHeight;
	
	        // figure out the new video width and height
	        if( screenProportion > videoProportion )
	        {
	        	// When the screen is wider than the video, full height is kept and the width
	        	// narrowed: a 1280x720 screen and a 640x480 video give 1.78 > 1.33, so the size is
	        	// 960x720.
	        	calculatedWidth = (int)( frameHeight * videoProportion );
	        	calculatedHeight = frameHeight;
	        }
	        else
	        {
	        	// Otherwise full width is kept: a 1920x800 video on the same screen gives
	        	// 1280x533.
	        	calculatedWidth = frameWidth;
	        	calculatedHeight = (int)( frameWidth * ( (float) _videoHeight / _videoWidth ) );
	        }
    	}
    	else if( _scalingMode == ScalingMode.NONE.ordinal() )
    	{
    		// just return the actual size of the video
    		calculatedWidth = _videoWidth;
    		calculatedHeight = _videoHeight;
    	}
    	else
    	{
    		// default to filling the screen
    		calculatedWidth = 0;
    		calculatedHeight = 0;
    	}

        Log.i( TAG, "calculated video width: " + calculatedWidth + ", height: " + calculatedHeight );
        
        // set the final settings
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( calculatedWidth, calculatedHeight, Gravity.CENTER );           
		// Gravity.CENTER centres the resized surface in the frame, with the background from the
		// "color" extra showing around it.
		_layout.updateViewLayout( _preview, layoutParams );
    }

    
	public void onBufferingUpdate( MediaPlayer mp, int percent )
	{
		_bufferedPercent = percent;
	}

	
	public void onCompletion( MediaPlayer mp )
	{
		Log.i( TAG, "onCompletion" );
		
		// With controls shown, the player is kept and the activity stays open after the video
		// ends.
		if( !_showControls )
		{
			// call finish to close the activity as soon as the movie completes
			Log.i( TAG, "video complete. releasing player and finishing" );
			releaseMediaPlayer();
			finish();
		}
	}

	
	public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
	{
        Log.v( TAG, "onVideoSizeChanged called" );
        
        // A zero dimension would break the aspect-fit division, so such reports are ignored and
        // playback keeps waiting for a valid size.
        if( width == 0 || height == 0 )
        {
            Log.e( TAG, "invalid video width(" + width + ") or height(" + height + ")" );
            return;
        }
        
        _isVideoSizeKnown = true;
        _videoWidth = width;
        _videoHeight = height;
        if( _isVideoReadyToBePlayed && _isVideoSizeKnown ) 
        {
        	adjustVideoSize();
        	startVideoPlayback();
        }
	}

	
	public void onPrepared( MediaPlayer mediaplayer )
	{
        Log.d( TAG, "onPrepared called" );
        _isVideoReadyToBePlayed = true;
        if( _isVideoReadyToBePlayed && _isVideoSizeKnown )
        {
        	adjustVideoSize();
        	startVideoPlayback();
        }
	}

	
	public void surfaceChanged( SurfaceHolder surfaceholder, int format, int width, int height )
	{
		Log.d( TAG, "surfaceChanged called" );
	}


	public void surfaceDestroyed( SurfaceHolder surfaceholder )
	{
		Log.d( TAG, "surfaceDestroyed called" );
	}

	
	public void surfaceCreated( SurfaceHolder holder )
	{
		Log.d( TAG, "surfaceCreated called" );
		// Each new surface builds a fresh player, because playVideo resets the size and readiness
		// state first.
		playVideo();
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Releasing again on pause, stop and destroy does no harm, because releaseMediaPlayer
		// nulls the field after the first release.
		releaseMediaPlayer();
		doCleanUp();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		releaseMediaPlayer();
		doCleanUp();
	}

	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Touches go to the controller when one exists. Otherwise, if closeOnTouch is set, a touch
		// while a player exists closes the activity.
		if( _mediaController != null && _mediaPlayer != null )
			_mediaController.onTouchEvent( event );
		else if( !_showControls && _mediaPlayer != null && _closeOnTouch )
		{
			Log.i( TAG, "screen touched and closeOnTouch is true. releasing player and finishing" );
			releaseMediaPlayer();
			finish();
		}
		
	    return super.onTouchEvent( event );
	}


	private void releaseMediaPlayer()
	{
	   if( _mediaPlayer != null ) 
	   {
		   _mediaPlayer.release();
		   _mediaPlayer = null;
	   }
	}


	private void doCleanUp()
	{
		_videoWidth = 0;
	    _videoHeight = 0;
	    _isVideoReadyToBePlayed = false;
	    _isVideoSizeKnown = false;
	}


	private void startVideoPlayback()
	{
	    // Fixes the surface buffer to the video's own resolution, independent of the on-screen
	    // layout size set in adjustVideoSize.
	    _holder.setFixedSize( _videoWidth, _videoHeight );
	    
	    if( _savedPositionBeforeRotation > 0 )
	    {
	    	// Resumes from the position retained across rotation, then clears it so later starts
	    	// do not seek back there.
	    	_mediaPlayer.seekTo( _savedPositionBeforeRotation );
	    	_savedPositionBeforeRotation = 0;
	    }
	   
	    _mediaPlayer.start();
	}

	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// region MediaPlayerControl
	/////
	
	
	public int getBufferPercentage()
	{
		return _bufferedPercent;
	}


	public int getCurrentPosition()
	{
		if( _mediaPlayer == null )
			return 0;
		
		// Besides answering the controller, this records the position so
		// onRetainNonConfigurationInstance can carry it across a rotation.
		_savedPositionBeforeRotation = _mediaPlayer.getCurrentPosition();
		return _savedPositionBeforeRotation;
	}

	
	public int getDuration()
	{
		if( _mediaPlayer == null )
			return 0;

		return _mediaPlayer.getDuration();
	}

	
	public boolean isPlaying()
	{
		if( _mediaPlayer == null )
			return false;

		return _mediaPlayer.isPlaying();
	}

	
	public void pause()
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.pause();
	}

	
	public void seekTo( int pos )
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.seekTo( pos );
	}

	
	public void start()
	{
		if( _mediaPlayer == null )
			return;

		_mediaPlayer.start();
	}

	
	/**
	 * These always return true, so the controller offers pause and seeking in both directions.
	 */
	public boolean canPause()
	{
		return true;
	}
	
	
	public boolean canSeekBackward()
	{
		return true;
	}
	
	
	public boolean canSeekForward()
	{
		return true;
	}
	
	
	public int getAudioSessionId()
	{
		if( _mediaPlayer == null )
			return 0;

		return _mediaPlayer.getAudioSessionId();
	}
	
	/////
	// endregion MediaPlayerControl
	////////////////////////////////////////////////////////////////////////////////////////////////////

}
