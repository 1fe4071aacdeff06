/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming and
 * download through two bound services. onStart settles the playlist and track, binds an audio
 * service and a cache service, and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers, so service and receiver references
 * are live only between those two calls. Buttons, menus and seek-bar drags send commands to the
 * services, directly when bound or as started-service intents when not. The receivers push state,
 * position, download progress and cache status back into the views. trackIndex picks the episode
 * within playlist, and getCurrentUri derives from both the key that every cache lookup and
 * broadcast check compares against.
 */
package com.mivorio.dev468896.app507958;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast_1610283819_3ea11d6ab4_Episode extends MivorioActivity 
{
	/**
	 * Static, so it is shared by all instances. When false, the options menu hides download,
	 * cancel and delete, and the context menu leaves out its two download entries.
	 */
	private static boolean autoDownloadEnabled = true;

	/**
	 * Static helper whose isEnabled answer, asked with this activity and the string "none",
	 * decides what shouldShowAds reports for this screen.
	 */
	private static MivorioActivity.AdHelper licenseChecker = new MivorioActivity.AdHelper();
	
	@Override
	protected boolean shouldShowAds()
	{
		return licenseChecker.isEnabled(this, "none");
	}
	
	@Override
	protected String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
	}
	
	/**
	 * Index of this screen in the app's activity list. -1 is the initial value, so the lookup in
	 * onCreate runs once per instance.
	 */
	int activityKey = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A Binding flag marks a bindService call that is in flight; a Connected flag marks a live
	 * connection. onStop unbinds when either flag is set, then clears both flags and the service
	 * reference.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceConnected;
	private AudioService audioService;
	private boolean cacheServiceBinding;
	private boolean cacheServiceConnected;
	private AudioCacheService audioCacheService;

	/**
	 * The playlist being viewed. When the audio service already holds a playlist that isSameAs
	 * this one, this field is replaced by the service's own object, so current-index reads then
	 * come from the service's copy.
	 */
	private Playlist playlist;
	/**
	 * Position of the shown episode in playlist, or -1 when none is shown. onCreate restores it
	 * from the saved Track value; otherwise only loadTrack sets it, and only once the playlist
	 * yields an item.
	 */
	private int trackIndex = -1;	
	private boolean showShareOption = true;
	 
	/**
	 * Mode used by the play button and the plain play context item. It is reloaded from
	 * preferences on every onStart.
	 */
	private PlayerType streamSetting = PlayerType.STREAM;
	
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	private final Handler handler = new Handler();

	// Toggles the current time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick flips the current time view between visible and invisible; blinkVisible
		// carries the phase into the next tick. Nothing happens before the time view has been
		// looked up.
		@Override
		public void run()
		{
			if(currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;	
	
	private int themeColor = -536870913;
	/**
	 * Last header background passed to applyColors. It is kept when a later call passes -1.
	 */
	private int headerColor;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	
	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every method that toggles them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
		
	/**
	 * A backColor of -1 leaves both header backgrounds unchanged. The text color is always passed
	 * on, and -1 there makes applyTextColor use the toolbar theme's color.
	 */
	@Override
	protected void applyColors(int backColor, int textColor)
	{
		if(backColor != -1)
		{
			headerColor = backColor;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null) layout.setBackgroundColor(headerColor);
	
			layout = (LinearLayout)findViewById(R.id.episode_header);
			if(layout != null) layout.setBackgroundColor(headerColor);
		}
		
		applyTextColor(textColor);
	}

	@Override
	protected boolean isSubActivity()
	{
		return true;
	}
	
	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public String[] getActivityClasses() 
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	public void refreshAds()
	{
		// Besides the base refresh, the banner is reloaded into this layout's content ad slot.
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
        
        // Swaps the controls stub for the episode_controls layout. With NO_ID, ViewStub leaves the
        // inflated root with the id it has in that layout instead of giving it the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            
       		if (inflated == null) stub.setVisibility(View.GONE);        
        }
        
        // Views are cached in fields that several helpers also fill lazily, so each lookup runs
        // only while its field is null. Both buttons and the button strip get a context menu, so a
        // long press on any of them opens the same play, download and cache actions.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
	        playButton.setOnClickListener(playClickListener);
	        registerForContextMenu(playButton);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
	        registerForContextMenu(pauseButton);
        }

        if(controlsView == null) controlsView = (View)findViewById(R.id.buttons);
        if(controlsView != null) 
        {
	        registerForContextMenu(controlsView);
        }
        
        if(activityKey == -1)
        {
        	activityKey = AppUtils.getActivityIndex(this, "com.mivorio.dev468896.app507958.Podcast_1610283819_3ea11d6ab4");
        }
        
        // The Track value comes from onSaveInstanceState. A saved -1 loads nothing here, and
        // onStart then falls back to the intent's TRACK_INDEX extra.
        if(icicle != null)
        {
        	// Restore trackIndex and load the appropriate track
        	trackIndex = icicle.getInt("Track");

        	if(playlist != null && trackIndex != -1)
        	{
        		loadTrack(trackIndex);        		
        	}
        }
        
		// There is no saved instance to restore so attempt to load track, if necessary
        if(playlist != null && trackIndex == -1)
        {
        	Intent intent = getIntent();
        	if(intent != null)
        	{
        		int track = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getLastPlaylist();
        		loadTrack(track);        		
        	}        	
        }
        
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);    
        // -1 makes the play and pause tint and the header text colors follow the toolbar theme.
        applyTextColor(-1);
    }	
   
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
    }

    @Override
    public void onResume()
    {
        super.onResume();
    	
    	// The activity has become visible (it is now "resumed").
    }

    @Override
    public void onPause()
    {
        super.onPause();
    	
    	// Another activity is taking focus (this activity is about to be "paused").
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
        super.onSaveInstanceState(savedInstanceState);
        
        // Save which track is currently being viewed
        savedInstanceState.putInt("Track", trackIndex);        
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        
        // The activity is about to become visible.
        
        if(playlist == null) playlist = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getLastPlaylist();
        // The playlist and track are settled before any binding, because both connection callbacks
        // read playlist and trackIndex to decide what to restore. A saved trackIndex takes
        // priority over the intent. With neither, nothing is loaded here, and the audio connection
        // may later adopt the service's playlist.
        if(playlist != null) 
        {
        	int track = -1;
        	
        	if(trackIndex != -1) 
        	{
        		track = trackIndex;
        		loadTrack(track);	        		
        	}
        	else
        	{
        		Intent intent = getIntent();
        		if(intent != null)
        		{
	        		track = intent.getIntExtra("TRACK_INDEX", -1);
	        		if(track != -1) loadTrack(track);
        		}
        	}
        }
        
        // Read on every start, so a mode changed in the preferences screen applies as soon as the
        // user returns here.
        streamSetting = PodcastPreferences.getPlayerType(this);
        
        // The binding flag stops a second bindService while an earlier bind is still pending.
        // onStop clears both flags when a bind was requested.
        if (!audioServiceConnected && !audioServiceBinding)
        {
        	audioServiceBinding = true;

        	// BIND_AUTO_CREATE creates the service if it is not running. The binding is
        	// asynchronous, and audioService stays null until the connection callback fills it.
        	Intent serviceIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, getApplicationContext(), AudioService.class);
    		serviceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
    		bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceConnected && !cacheServiceBinding)
        {
        	cacheServiceBinding = true;
        	
        	// A started service keeps running after onStop unbinds from it, until it is stopped,
        	// so the cache service does not end with this screen's binding.
        	Intent serviceIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Start the AudioCacheService before binding to it
			startService(serviceIntent);			
			bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheServiceConnected && audioCacheService != null)
    	{
        	// The CacheService was already connected so just load the cache files
        	audioCacheService.mergeAndDelete("audio_cache.dat");            	
        	audioCacheService.switchTo("Podcast_1610283819_3ea11d6ab4_cache.dat");
    	}
        	
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field back to null, so one start and stop cycle never registers the same
		// receiver twice.
		if(audioServiceReceiver == null)
		{
			// Audio service broadcasts: state, now-playing text, position, track change and error,
			// all handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
        
		if(fileDownloaderReceiver == null)
		{
			// File downloader broadcasts. The receiver handles progress, cancel and error, and
			// only for the shown episode's URI.
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if(audioCacheServiceReceiver == null)
		{
			// Cache service broadcasts. Each handler acts only when the event's URI, or for LOADED
			// the cache file name, concerns this screen.
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null) localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		
        // Returns early while audioService is still null; the audio connection callback calls it
        // again once the service is bound.
        updateSeekBar();                
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        
        // The activity is no longer visible (it is now "stopped")
        
        AudioCacheService.saveCache(this, audioCacheService);
        
        // The cache is saved before this unbinding, while audioCacheService still holds the bound
        // instance; after the next block it is null.
        if(audioServiceConnected || audioServiceBinding)
        {
        	unbindService(audioServiceConnection);
        	audioServiceConnected = false;
        	audioServiceBinding = false;
        	audioService = null;
        }
        
        if(cacheServiceConnected || cacheServiceBinding)
        {
        	unbindService(cacheServiceConnection);
        	cacheServiceConnected = false;
        	cacheServiceBinding = false;
        	audioCacheService = null;        	
        }
        
        if(audioServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if(fileDownloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }
               
        // Cached views are forgotten so the next start looks them up again. setStatusText and
        // getSeekBar refill these fields lazily.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        // The activity is about to be destroyed.
    }

    @Override 
    public void onNewIntent(Intent intent) 
    {
    	// setIntent makes later onStart calls read the new TRACK_INDEX. The latest playlist
    	// replaces the current one only when it is not null, and a missing TRACK_INDEX leaves the
    	// shown episode unchanged.
    	if(intent != null)
    	{
    		setIntent(intent);
	    	
			Playlist playlist = Podcast_1610283819_3ea11d6ab4_PlaylistManager.getLastPlaylist();
			if(playlist != null) this.playlist = playlist;
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if(track != -1) loadTrack(track);
    	}
    }
    
    @Override 
    public void onBackPressed() 
    {
    	this.finish();
		super.onBackPressed();
	}
    	
    /**
     * Routed through pausePlayback, which returns early unless the service is playing this
     * playlist at the shown track.
     */
    final class PauseClickListener implements View.OnClickListener 
    {
    	public void onClick(View v) 
    	{
    		pausePlayback();
    	}
   }
    
    /**
     * Starts the shown episode in the mode read from preferences; see playWithMode for how that
     * mode is applied.
     */
    final class PlayClickListener implements View.OnClickListener 
    {
        public void onClick(View v) 
        {
        	playWithMode(streamSetting);
        
        	getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
        }
  }
	
  /**
   * Items depend on the services and the episode. With a bound cache service and a playlist, a
   * remote episode the cache lacks gets download, cancel and stream choices by cache state.
   * Otherwise plain play, pause and stop are offered. addContextItem skips ids the menu already
   * holds.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
  {
    super.onCreateContextMenu(menu, v, menuInfo);   
    
    if(menu == null) return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    if(audioCacheService != null && playlist != null)
    {
        AudioItem ai = playlist.getItem(trackIndex);
        if(ai != null && ai.isRemote() && !audioCacheService.isAvailable(getCurrentUri()))
        {
	      	// Download entries need the static flag and canDownload, which rejects a URI that is
	      	// already queued, downloading, downloaded or playing.
	      	if(autoDownloadEnabled && canDownload(getCurrentUri()))
	      	{
	      		addContextItem(menu, CONTEXT_ACTION_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
	      		addContextItem(menu, CONTEXT_ACTION_DOWNLOAD, R.string.audio_context_menu_download);
	      	}
	      	
	      	if(isQueuedOrDownloading(getCurrentUri())) 
	      	{
	      		addContextItem(menu, CONTEXT_ACTION_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	      	}
	      	
	      	if(audioCacheService != null)
	      	{
	      		CacheItem.CacheState status = audioCacheService.getStatus(getCurrentUri());
	      		// Streaming is offered only when the cache state is none of streaming,
	      		// downloading, downloaded, playing or paused, for example NONE or CANCELLED.
	      		if(status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
	      				&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
	      				&& status != CacheItem.CacheState.PAUSED)
	      		{
	      			addContextItem(menu, CONTEXT_ACTION_PLAY_STREAM, R.string.audio_context_menu_stream);
	      		}
	      	}
 	      	
      		// isPlayingCurrentTrack is false when audioService is null, and it is evaluated first,
      		// so isPlaying only runs on a bound service.
      		if(isPlayingCurrentTrack() && audioService.isPlaying())
      		{
      			addContextItem(menu, CONTEXT_ACTION_PAUSE, R.string.audio_context_menu_pause);
      		}
     		
      		if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) 
      		{
      			addContextItem(menu, CONTEXT_ACTION_STOP, R.string.audio_context_menu_stop);
      		}
        }
        else 
        {
        	// With audioService null, isPlayingCurrentTrack is false, so the negated test
        	// short-circuits and play is always added without calling the service.
        	if(audioService == null)
        	{
        		if(!isPlayingCurrentTrack() || !audioService.isPlaying()) addContextItem(menu, CONTEXT_ACTION_PLAY, R.string.audio_context_menu_play);
        	}
        	else
        	{
        		if(!isPlayingCurrentTrack() || !audioService.isPlaying()) addContextItem(menu, CONTEXT_ACTION_PLAY, R.string.audio_context_menu_play);
        		if(isPlayingCurrentTrack() && audioService.isPlaying()) addContextItem(menu, CONTEXT_ACTION_PAUSE, R.string.audio_context_menu_pause);
        		if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) addContextItem(menu, CONTEXT_ACTION_STOP, R.string.audio_context_menu_stop);
        	}
        }

	    // Rewind appears only after the seek bar has moved past 0.
	    if(seekBar != null && seekBar.getProgress() > 0)
	    {
	      	addContextItem(menu, CONTEXT_ACTION_REWIND, R.string.audio_context_menu_rewind);      	
	    }
	    
	    // Delete is offered whenever the cache reports the shown episode's URI as available.
	    if(audioCacheService.isAvailable(getCurrentUri()))
	    {
	    	addContextItem(menu, CONTEXT_ACTION_DELETE, R.string.audio_context_menu_delete);
	    }
    }
  } 

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) 
  {
	  // Every handled id returns true; unknown ids go to the base class. Cache actions call the
	  // bound cache service when present, and otherwise send the same request as an intent to
	  // AudioCacheService.
	  Intent intent = null;
	  
	  switch(item.getItemId()) 
	  {
	      case CONTEXT_ACTION_PLAY_STREAM:
	      	playWithMode(PlayerType.STREAM);
	      	getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
	      	return true;
		      
		  case CONTEXT_ACTION_DOWNLOAD_AND_PLAY:
		  {
			  if(playlist != null)
			  {
				  AudioItem ai = playlist.getItem(trackIndex);
				  if(ai != null)
				  {
					  // The PendingIntent for this playlist and track goes with the download
					  // request. The intent fallback sends it as the AUTOPLAY_INTENT extra, with
					  // AUTOPLAY true.
					  int requestCode = RequestCodes.next();
					  PendingIntent playIntent = Podcast_1610283819_3ea11d6ab4.buildPlayPendingIntent(this, playlist, trackIndex, ai.title, requestCode);
					  if(audioCacheService != null)
					  {
						  audioCacheService.download(getCurrentUri(), false, true, playIntent);
					  }
					  else
					  {
				      	  intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				      	  intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
				      	  intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
				      	  intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", playIntent);
				      	  startService(intent);
					  }
					  getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
				  }
			  }

			  return true;
		  }

		  case CONTEXT_ACTION_CANCEL_DOWNLOAD: 
		  {
		      if(audioCacheService != null)
		      {
		     	 audioCacheService.cancelDownload(getCurrentUri());
		      }
		      
		      return true;
		  }
		      
		  case CONTEXT_ACTION_PAUSE:
			  if(isPlayingCurrentTrack()) pausePlayback();
			  return true;
		  
		  // STOP goes to the service as a started-service intent, and only while the service holds
		  // this playlist.
		  case CONTEXT_ACTION_STOP: 
		  {
			  if(isPlayingPlaylist())
			  {
				  intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				  startService(intent);
			  }
			  
			  return true;
		  }
		  
		  // Seeks the service to 0 and clears the stored progress of the playlist's current item.
		  // The seek bar and time text are reset only when the service is on the shown track.
		  case CONTEXT_ACTION_REWIND:
		  {
			  if(isPlayingPlaylist())
			  {
				  audioService.seekTo(0);
				  if(audioCacheService != null && playlist != null)
				  {
					  AudioItem ai = playlist.getCurrentItem();
					  if(ai != null)
					  {
						  audioCacheService.setProgress(ai.uri, 0);
					  }
				  }
				  if(getSeekBar() != null && isPlayingCurrentTrack())
				  {
					  seekBar.setProgress(0);
					  setCurrentTimeText("0:00");
				  }	
			  }
			  
			  return true;
		  }
		  
		  case CONTEXT_ACTION_PLAY: 
		  {
		      playWithMode(streamSetting);
		      getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
		      return true;
		  }

		  case CONTEXT_ACTION_DOWNLOAD:
		  {
			  // The bound path passes false where the download-and-play path passes true, and the
			  // intent fallback matches it with AUTOPLAY false.
			  if(audioCacheService != null)
			  {
				  audioCacheService.download(getCurrentUri(), false);
			  }
			  else
			  {
		      	  intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		      	  intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
		      	  intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
		      	  startService(intent);
			  }
		      return true;
		  }
		  
		  case CONTEXT_ACTION_DELETE:
		  {
			  if(audioCacheService != null)
			  {
				  audioCacheService.deleteCache(getCurrentUri());
			  }
			  else
			  {
				  intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				  intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());				  
				  startService(intent);
			  }
			  
			  return true;
		  }
      }
      
      return super.onContextItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
      // Keeps four items so onPrepareOptionsMenu and the update helpers can toggle them later.
      // With showShareOption set, the share item is pinned to the action bar with its share icon;
      // otherwise it is removed from the menu.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      
      goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	  downloadItem = menu.findItem(R.id.download);
	  cancelDownloadItem = menu.findItem(R.id.cancel_download);
	  deleteItem = menu.findItem(R.id.delete);

  	  if(showShareOption)
  	  {
  		  MenuItem shareItem = menu.findItem(R.id.share);
  		
  		  if(shareItem != null)
  		  {
	  		  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	  		  if(shareItem != null)
	  		  {
	  			  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	  			  shareItem.setIcon(R.drawable.ic_share_black_24dp);
	  		  }
  		  }
  	  }
  	  else
  	  {      	
  		  menu.removeItem(R.id.share);
  	  }
      
	  return super.createOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
	  // Visibility is recomputed each time the menu is prepared. Go-to-current-track shows only
	  // when the service holds the same playlist and its current index is set and differs from the
	  // shown track. For example, current index 3 with trackIndex 5 shows it; 3 with 3 hides it.
	  if(goToCurrentTrackItem != null)
	  {
		  if(playlist != null && audioService != null)
		  {
			  boolean playing = playlist.isSameAs(audioService.getPlaylist());
			  int track = playlist.getCurrentIndex();
			  goToCurrentTrackItem.setVisible(playing && track != -1 && track != trackIndex);
		  }
		  else
		  {
			  goToCurrentTrackItem.setVisible(false);
		  }
	  }

      // Download, cancel and delete need the static flag, a bound cache service and a playlist;
      // without any one of these, all three are hidden.
      if(autoDownloadEnabled && audioCacheService != null && playlist != null)
      {
    	  String currentUri = getCurrentUri();
          AudioItem ai = playlist.getItem(trackIndex);
          // isDownloadable means a remote item the cache does not yet hold. Download additionally
          // needs canDownload, and cancel needs a queued or running download.
          boolean isDownloadable = ai != null && ai.isRemote() && !audioCacheService.isAvailable(currentUri);
          
		  if(downloadItem != null)
		  {
			  downloadItem.setVisible(isDownloadable && canDownload(currentUri));
		  }
    	  
		  if(cancelDownloadItem != null)
		  {
			  cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
		  }
		  
		  if(deleteItem != null)
		  {
			  deleteItem.setVisible(ai != null && ai.isRemote() && audioCacheService.isAvailable(currentUri));
		  }
      }
      else
      {
		  if(downloadItem != null) downloadItem.setVisible(false);
		  if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
		  if(deleteItem != null) deleteItem.setVisible(false);
      }
      
	  return super.onPrepareOptionsMenu(menu);
  }
   
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
		Intent intent = null;
		
		switch (item.getItemId()) 
		{
			// Same download request as the context menu's plain download, without autoplay.
			case R.id.download:
			{
			    if(audioCacheService != null)
			    {
		      	  audioCacheService.download(getCurrentUri(), false);
			    }
			    else
			    {
			      intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			      intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
			      intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
			      startService(intent);
			    }
		    
			    return true;
			}
			
			case R.id.cancel_download:
				if(audioCacheService != null)
			    {
					audioCacheService.cancelDownload(getCurrentUri());
			    }
			    
			    return true;
			
			case R.id.delete:
				if(audioCacheService != null)
			    {
					audioCacheService.deleteCache(getCurrentUri());
			    }
				else
				{
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
			    
			    return true;
			
			case R.id.goto_current_track:
				// Loads the playlist's current track. A toast explains when there is no playlist
				// or its current index is -1.
				int toastId = 0;
				if(playlist != null)
				{
					int track = playlist.getCurrentIndex();
					if(track != -1)
					{
						loadTrack(track);
						return true;
					}
					else
					{
						toastId = R.string.no_current_track;
					}
				}
				else
				{
					toastId = R.string.error_no_playlist;
				}
				
				Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
				return true;
			
			case R.id.share:
			{
                // Builds "title (venue, location, date) uri" from the item's artist, album and
                // date fields, leaving out empty parts. For example, title Ep 7, artist Hall, an
                // empty album and a parseable date give "Ep 7 (Hall, short date) uri". With no
                // item, the subject stays the activity title.
                String shareText = "";
                String subject = getTitle().toString();

	  		  	if(playlist != null)
	  		  	{
	  		  		AudioItem track = playlist.getItem(trackIndex);
	  		  		if(track != null)
	  		  		{
	  		  			String trackTitle = track.title;
	  		  			
		  		  		String venue = track.artist;
		  		  		String location = track.album;
		  		  		String date = track.date;
		  		  		
		  		  		boolean hasVenue = venue != null && venue.length() > 0;
		  		  		boolean hasLocation = location != null && location.length() > 0;
		  		  		boolean hasDate = date != null && date.length() > 0;
		  		  		
		  		  		if(hasVenue || hasLocation || hasDate) trackTitle += " (";
		  		  		
		  		  		if(hasVenue)
		  		  		{
		  		  			trackTitle += venue;
		  		  			if(hasLocation) trackTitle += ", " + location;
		  		  			
		  		  			if(hasDate) 
		  		  			{
		  		  				// The date is shown with the date only and all names abbreviated;
		  		  				// it is appended only when DateParser returns a Date.
		  		  				Date d = DateParser.parse(date);
		  		  				if(d != null) trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		  		  			}
		  		  		}
		  		  		else if(hasLocation)
		  		  		{
	  		  				trackTitle += location;
	  		  				
	  		  				if(hasDate) 
		  		  			{
	  		  					Date d = DateParser.parse(date);
		  		  				if(d != null) trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		  		  			}
		  		  		}
		  		  		else if(hasDate)
	  		  			{
	  		  				Date d = DateParser.parse(date);
	  		  				if(d != null) trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);  		  				
	  		  			}
		  		  		
		  		  		if(hasVenue || hasLocation || hasDate) trackTitle += ")";
		  		  		
		  		  		shareText = trackTitle + " " + track.uri;
	  		  		} 

	  		  		if(shareText.length() > 0) subject = shareText;
	  		  	}
	  		  	
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The chosen text is wrapped in the listening_to string and sent as plain text
                // through ACTION_SEND.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

	      		startActivity(shareIntent);
                return true;
            }
            
      		case R.id.rewind: 
      		{
      			  // Same steps as the context menu's rewind: service seek to 0, stored progress
      			  // cleared, and the bar reset only for the shown track.
      			  if(isPlayingPlaylist())
				  {
					  audioService.seekTo(0);
					  if(audioCacheService != null && playlist != null)
					  {
						  AudioItem ai = playlist.getCurrentItem();
						  if(ai != null)
						  {
							  audioCacheService.setProgress(ai.uri, 0);
						  }
					  }
					  
					  if(getSeekBar() != null && isPlayingCurrentTrack())
					  {
						  seekBar.setProgress(0);
						  setCurrentTimeText("0:00");
					  }	
				  }
	      		  
	      		  return true;
      		}
      		
      		case R.id.stop:
      		  if(isPlayingPlaylist())
			  {
				  intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				  startService(intent);
			  }
      		  
      		  return true;
      		  
      		case R.id.preferences:
      		  intent = new Intent(this, PodcastPreferences.class);
      		  startActivity(intent);
      		  return true;
		}
		
		return super.onOptionsItemSelected(item);
  }
  
  /**
   * Context menu item ids 11 to 19. addContextItem uses them to avoid duplicates, and
   * onContextItemSelected switches on them.
   */
  private static final int CONTEXT_ACTION_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_ACTION_DOWNLOAD = 12;
  private static final int CONTEXT_ACTION_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_ACTION_PLAY_STREAM = 14;
  private static final int CONTEXT_ACTION_PLAY = 15;
  private static final int CONTEXT_ACTION_PAUSE = 16;
  private static final int CONTEXT_ACTION_STOP = 17;
  private static final int CONTEXT_ACTION_REWIND = 18;
  private static final int CONTEXT_ACTION_DELETE = 19;
  
  private static void addContextItem(ContextMenu menu, int id, int titleResId)
  {
	  // The findItem guard means two calls with the same id add one item.
	  if(menu.findItem(id) == null) menu.add(0, id, 0, titleResId);
  }
  
  private void applyTextColor(int color)
  {
	  // -1 asks for the toolbar theme's text color. If that attribute resolves to 0, themeColor
	  // keeps its previous value.
	  if(color == -1)
	  {
		  int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		  if(toolbarTheme != 0)
		  {
			  int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
			  
			  color = textColor;
			  themeColor = color;
		  }
	  }
	  else
	  {
		  themeColor = color;
	  }
	  
	  ImageView iv = (ImageView)findViewById(R.id.play);
	  if(iv != null)
	  {
		  // SRC_IN draws the filter color only where the image has pixels, so the icon keeps its
		  // shape but takes the theme color.
		  iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	  }

	  iv = (ImageView)findViewById(R.id.pause);
	  if(iv != null)
	  {
		  iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	  }
	  
	  TextView tv = (TextView)findViewById(R.id.time_current);
	  if(tv != null) tv.setTextColor(themeColor);

	  tv = (TextView)findViewById(R.id.status_text);
	  if(tv != null) tv.setTextColor(themeColor);
	  
	  tv = (TextView)findViewById(R.id.time_total);
	  if(tv != null) tv.setTextColor(themeColor);

	  tv = (TextView)findViewById(R.id.track_text);
	  if(tv != null) tv.setTextColor(themeColor);

	  tv = (TextView)findViewById(R.id.date_text);
	  if(tv != null) tv.setTextColor(themeColor);	  
  }
  
  private void loadTrack(int track)
  {
	  // Does nothing when playlist is null or getItem returns null for track. Otherwise track
	  // becomes trackIndex, and the header, date, description, cache status, progress, duration,
	  // menus and play state are refreshed from that item.
	  if(playlist != null)
	  {
		  AudioItem ai = playlist.getItem(track);
		  if(ai != null)
		  {
			  trackIndex = track;
			  
			  String title = ai.title;
			  String desc = ai.description;
	
			  String timeEstimate = "";
			  
			  // A parseable date is shown as an abbreviated span relative to now, measured to the
			  // minute. An unparseable one is shown as stored. A null or empty date hides the date
			  // view.
			  if(ai.date != null && ai.date.length() > 0)
			  {
				  Date date = DateParser.parse(ai.date);
				  Date now = new Date();
				  
				  if(date != null)
				  {
					  int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
					  CharSequence cs = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags);
					  if(cs != null) timeEstimate = cs.toString();				  
				  }
				  else
				  {
					  timeEstimate = ai.date;
				  }
			  }			  
			  
			  TextView tv = (TextView)findViewById(R.id.title_text);
			  if(tv != null) tv.setText(title);
			  
			  tv = (TextView)findViewById(R.id.track_text);
			  if(trackIndex != -1 && playlist != null)
			  {
				  // x_of_y gets the one-based position and the size: trackIndex 4 in a 12-item
				  // playlist gives 5 and 12.
				  String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				  if(tv != null)
				  {
					  tv.setText(trackText);
					  tv.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if(tv != null) tv.setVisibility(View.GONE);
			  }

			  tv = (TextView)findViewById(R.id.date_text);
			  if(timeEstimate != null && timeEstimate.length() > 0)
			  {
				  if(tv != null)
				  {
					  tv.setText(timeEstimate);
					  tv.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if(tv != null) tv.setVisibility(View.GONE);
			  }

			  tv = (TextView)findViewById(R.id.description_text);
			  if(tv != null)
			  {
				  // A null description shows the no_description string instead.
				  tv.setText(desc == null ? getString(R.string.no_description) : desc);
			  }

			  TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			  View artistLine = findViewById(R.id.artist_line);
			  TextView artistText = (TextView)findViewById(R.id.artist_text);	  
			  // artist starts empty, so the else branch runs and the artist heading, line and text
			  // are hidden.
			  String artist = "";
			  if(artist.length() > 0)
			  {
				  if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				  if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
				  if(artistText != null)
				  {
					  artistText.setText(artist);
					  artistText.setVisibility(View.VISIBLE);
				  }
			  }
			  else
			  {
				  if(artistHeading != null) artistHeading.setVisibility(View.GONE);
				  if(artistLine != null) artistLine.setVisibility(View.GONE);
				  if(artistText != null) artistText.setVisibility(View.GONE);
			  }

			  // The cache status is set first. The download bar is then hidden unless the cache
			  // says DOWNLOADING, and the stored progress moves the seek bar. With no cache
			  // service, getCacheStatus reports NONE, so the bar is hidden.
			  refreshCacheStatus(ai.uri);
			  
			  if(getCacheStatus(ai.uri) != CacheItem.CacheState.DOWNLOADING)
			  {
				  hideDownloadProgress();
			  }
			  
			  updateProgressFromCache(ai.uri);
			  
			  // duration goes to formatSeconds and is multiplied by 1000 for the bar, so 95 gives
			  // a max of 95000. A duration of 0 leaves the total text and the max unchanged.
			  if(ai.duration > 0)
			  {
				  setTotalTimeText(TimeFormatter.formatSeconds(ai.duration));
				  if(getSeekBar() != null) seekBar.setMax(ai.duration * 1000);
			  }
		  
			  updateGoToTrackItem();
			  updateMenuItems();
			  
			  // Runs after the cache status is shown, so when the service is bound its play state
			  // can replace that status text.
			  syncPlayerState();
			  
			  getString(R.string.Podcast_1610283819_3ea11d6ab4_activity_title);
			  new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityKey)).append(")");
		  }
	  }
  }
  
  private boolean canDownload(String fromUri)
  {
	  // False with no cache service. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED
	  // and PLAYING allows a download, including NONE, CANCELLED, ERROR and PAUSED.
	  if(audioCacheService == null) return false;
	  
      CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
      return !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
  }

  private boolean isQueuedOrDownloading(String fromUri)
  {
	  // Covers both a download waiting in the queue and one in progress; isDownloading below
	  // matches only the latter.
	  if(audioCacheService == null) return false;
	  
      CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
      return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
  }
  
  private boolean isDownloading(String fromUri)
  {
	  if(audioCacheService == null) return false;
	  
      CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
      return status == CacheItem.CacheState.DOWNLOADING;
  }

  private boolean isCurrentUri(String uri)
  {
	  // Null and empty URIs never match, so the empty string getCurrentUri returns when there is
	  // no item matches nothing.
	  return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
  }

  private boolean isPlayingPlaylist()
  {
	  // isSameAs compares this playlist with the service's, so a bound service holding another
	  // list does not count as playing this one.
	  return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
	  
  private boolean isCurrentTrack()
  {
	  // Compares the playlist's own current index with trackIndex, without consulting the service.
	  return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }
  
  private boolean isPlayingCurrentTrack()
  {
	  // Adds the service's currentIndex to isPlayingPlaylist: the service must hold this playlist
	  // and be at the shown track.
	  return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
  }
  
  private void pausePlayback()
  {
	  // The cache entry is marked PAUSED before the PAUSE intent is sent, so the cache state reads
	  // PAUSED before the service's state broadcast arrives.
	  if(audioService == null || playlist == null || !isPlayingCurrentTrack()) return;

	  if(audioCacheService != null)
	  {
		  audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
	  }

	  Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	  startService(intent);
  }
  

  private void startAudioService(Intent intent)
  {
	  // Always starts the service with the command intent. When not yet connected, it also binds
	  // with that intent and sets audioServiceBinding so that onStop unbinds. When already
	  // connected, the seek bar is refreshed at once instead of waiting for a connection callback.
	  startService(intent);
	  if(!audioServiceConnected)
 	  {
		  audioServiceBinding = true;
		  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
 	  }
	  else
	  {
		  updateSeekBar();
	  }
  }
  
  private void playWithMode(PlayerType mode)
  {
	  // Needs a playlist and a valid trackIndex. A bound service first receives this playlist and
	  // player type 2 and is made active. Local files and resources play at once. A remote,
	  // non-live item plays from the cache if cached, else streams when mode is STREAM, else
	  // downloads when canDownload allows it and storage is available.
	  if(playlist != null && playlist.isValidIndex(trackIndex))
      {
		  if(audioService != null)
		  {
			  audioService.setPlaylist(playlist);
			  audioService.playerType = 2;
			  audioService.setActive(true);
		  }

		  AudioItem ai = playlist.getItem(trackIndex);
		  if(ai == null) return;

		  if(!ai.isLocalFile() && !ai.isResource())
		  {
			  if(!ai.trackType.isLiveStream() && ai.isRemote())
			  {
				  if(audioCacheService != null)
				  {
					  if(audioCacheService.isAvailable(ai.uri))
					  {
						  Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
						  // The seek bar position goes into the play intent and is also stored in
						  // the cache, so playback starts where the bar stands and loadTrack later
						  // restores the same point.
						  int msec = getSeekProgress();
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", msec);
						  audioCacheService.setProgress(ai.uri, msec);
						  // STREAMING only when the service is already on this URI and streaming
						  // it; otherwise PLAYING for the cached file.
						  setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
						  startAudioService(intent);
						  return;
					  }

					  if(mode == PlayerType.STREAM)
					  {
						  Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
						  int msec = getSeekProgress();
						  intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", msec);
						  audioCacheService.setProgress(ai.uri, msec);
						  // The reverse of the cached case: PLAYING only when the service is
						  // already on this URI and playing it from the cache; otherwise
						  // STREAMING.
						  setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
						  startAudioService(intent);
						  return;
					  }

					  if(canDownload(ai.uri))
					  {
						  String uri = ai.uri;
						  if(uri != null && uri.length() > 0)
						  {
							  if(StorageUtils.isStorageAvailable())
							  {
								  audioCacheService.setProgress(ai.uri, getSeekProgress());
								  // A false result from download means the download did not start,
								  // and a toast reports it. Missing external storage gets its own
								  // toast.
								  if(!audioCacheService.download(uri, true))
								  {
									  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								  }
								  return;
							  }

							  Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						  }
						  return;
					  }
				  }
				  else
				  {
					  Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				  }
			  }
		  }
		  else
		  {
			  Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			  intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
			  intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			  int msec = getSeekProgress();
			  intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", msec);
			  if(audioCacheService != null) audioCacheService.setProgress(ai.uri, msec);
			  setStatusText(CacheItem.CacheState.PLAYING);
			  startAudioService(intent);
		  }
      }
  }
  
  private int getSeekProgress()
  {
	  // Returns the bar's progress, which is in the units the service reports positions in, or 0
	  // when the bar is not in the layout.
	  if(getSeekBar() != null)
	  {
		  return seekBar.getProgress();
	  }
	  
	  return 0;
  }
  
  private String getCurrentUri()
  {
	  // Returns an empty string, never null, when there is no playlist or no item at trackIndex.
	  if(playlist != null)
	  {
		  AudioItem ai = playlist.getItem(trackIndex);
		  if(ai != null) return ai.uri;
	  }

	  return "";
  }
  
  private CacheItem.CacheState getCacheStatus(String fromUri)
  {
	  // NONE is reported when no cache service is bound.
	  if(audioCacheService != null)
	  {
		  return audioCacheService.getStatus(fromUri);
	  }
	  
	  return CacheItem.CacheState.NONE;
  }
  
  private void setStatusText(CacheItem.CacheState state)
  {
	  if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
	  if(statusText == null) return;
	  
	  // STOPPED and READY clear the status line; every other state shows its label.
	  if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
	  {
		  statusText.setText("");
	  }
	  else
	  {
		  statusText.setText(state.getLabel(this));
	  }
  }
  
  private void setStatusMessage(String message)
  {
	  // Free-text form of setStatusText, used for buffering, byte counts, errors and deletion
	  // notices. It shares the lazily found statusText view.
	  if(statusText == null) statusText = (TextView)findViewById(R.id.status_text);
	  if(statusText == null) return;
	  
	  statusText.setText(message);
  }
  
  private void refreshCacheStatus(String fromUri)
  {
	  if(audioCacheService != null)
	  {
		  setStatusText(audioCacheService.getStatus(fromUri));
	  }
  }
  
  private void updateProgressFromCache(String uri)
  {
	  if(audioCacheService == null) return;
	  
	  int position = audioCacheService.getProgress(uri);
	  // A stored position of 0 leaves the bar and time text as they are.
	  if(position > 0 && getSeekBar() != null)
	  {
		  seekBar.setProgress(position);
		  setCurrentTimeText(TimeFormatter.format(position));
	  }	  
  }

  private void setPlayPauseVisibility(boolean isPlaying)
  {
	  if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
      if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
      
      if(controlsView == null) controlsView = (View)findViewById(R.id.buttons);
      // Taps on the button strip go to pause while playing and to play otherwise, matching the
      // button that is visible.
      if(controlsView != null) controlsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
      
	  if(playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	  if(pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  }
  
  private void resetProgress()
  {
	  if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
	  if(seekBar != null) seekBar.setProgress(0);
	  setCurrentTimeText("0:00");
  }  

  private void hideDownloadProgress()
  {
	  if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	  if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);	  
  }

  private void setTotalTimeText(String timeString)
  {
	  if(totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
	  if(totalTimeText != null) totalTimeText.setText(timeString);	  
  }

  private void setCurrentTimeText(String timeString)
  {
	  if(currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
	  if(currentTimeText != null) currentTimeText.setText(timeString);	  
  }
 
  private SeekBar getSeekBar()
  {
	  // Caches the bar in seekBar. Callers read that field directly right after a non-null
	  // getSeekBar() call.
	  if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
	  return seekBar;
  }

  private void stopBlinking()
  {
	  // Stops the timer and makes the time visible again, so a blink phase cannot leave it hidden.
	  // This is skipped if the time view was never looked up.
	  if(blinker != null && currentTimeText != null)
	  {
		  blinker.stop();
		  currentTimeText.setVisibility(View.VISIBLE);
	  }
  }

  private void startBlinking()
  {
	  if(blinker != null) blinker.start();
  }
  
  private void syncPlayerState()
  {
    	// Reads the bound service's state directly and applies the same view changes as the
    	// STATE_CHANGED broadcast, so a freshly loaded track matches the player. Play and pause
    	// visibility follow isPlaying rather than the state.
    	if(audioService == null) return;
      
        setPlayPauseVisibility(audioService.isPlaying());
        
        AudioService.PlaybackState state = audioService.getPlaybackState();        
        
        if(state == AudioService.PlaybackState.Playing)
        {
      	  updateSeekBar();
    	  
      	  stopBlinking();

      	  // A cache state other than NONE, such as DOWNLOADED, is shown instead of the plain
      	  // PLAYING label.
      	  CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
      	  setStatusText(status);
        }
        else if(state == AudioService.PlaybackState.Paused)
        {
    	  // While paused the time display blinks; the other states call stopBlinking to restore
    	  // it.
    	  startBlinking();

    	  CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
    	  setStatusText(status);
        }
        else if(state == AudioService.PlaybackState.Stopped)
        {
      	  resetProgress();
    	  
    	  stopBlinking();
    	  
    	  CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
    	  setStatusText(status);      	  
        }
        else if(state == AudioService.PlaybackState.Preparing)
        {
      	  stopBlinking();
      	  
      	  if(playlist != null)
      	  {
      		  AudioItem ai = playlist.getItem(trackIndex);
      		  if(ai != null)
      		  {
      			  if(ai.isRemote())
      			  {
      				  // Buffering is shown only for a remote item the cache cannot serve;
      				  // otherwise the current status text stays.
      				  if(audioCacheService == null || !audioCacheService.isAvailable(ai.uri))
          			  {
      					  setStatusMessage(getString(R.string.buffering));
	          		  }
      			  }
      		  }
      	  }
        }
  }

  private CacheItem.CacheState resolveCacheStatus(String fromUri, CacheItem.CacheState activeState)
  {
	  // For example, cache DOWNLOADED with activeState PLAYING gives DOWNLOADED, while cache NONE,
	  // or no cache service, gives PLAYING.
	  CacheItem.CacheState status = CacheItem.CacheState.NONE;
      if(audioCacheService != null) status = audioCacheService.getStatus(fromUri);
  	  return status != CacheItem.CacheState.NONE ? status : activeState;
  }
  
  private void updateSeekBar()
  {
	  // Looks the bar up again on every call. When the service is prepared and on the shown track,
	  // duration and position come from the service, and a one-second refresh is posted while it
	  // plays. Otherwise the bar shows this episode's cached position. The change listener is
	  // reinstalled on every call.
	  seekBar = (SeekBar)findViewById(R.id.seekbar);
	  if(seekBar == null || audioService == null) return;
    
	  boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
      boolean isCurrent = playing && audioService.currentIndex == trackIndex;
	  
      if(audioService.isPrepared() && isCurrent) 
      {
        seekBar.setMax(audioService.getDuration());
        
        int position = audioService.getPosition();
        if(position > 0) 
        {
        	seekBar.setProgress(position);
        	setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
        	seekBar.setProgress(0);
        	setCurrentTimeText("0:00");
        }
        
        int totalTime = audioService.getDuration();
        setTotalTimeText(totalTime > 0 ? TimeFormatter.format(totalTime) : "0:00");
        if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      } 
      else
      {
    	  AudioItem ai = null;
    	  if(playlist != null) ai = playlist.getItem(trackIndex);
    	  
     	 if(audioCacheService != null && ai != null)
     	 {
    		 int position = audioCacheService.getProgress(ai.uri);
   	         if(position > 0) 
   	         {
   	        	seekBar.setProgress(position);
   	        	setCurrentTimeText(TimeFormatter.format(position));
   	         }
   	         else
   	         {
   		        seekBar.setProgress(0);
   		        setCurrentTimeText("0:00");
   	         }
     	 }
     	 else
     	 {
     		 seekBar.setProgress(0);
     	 }
      }
      
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        {
      	  // Only user drags act. The service seeks only when it is on the shown track, but the
      	  // position is stored for this URI either way, so a later play starts from where the bar
      	  // was left.
      	  if(audioService != null && fromUser) 
      	  {
		        boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
		        boolean isCurrent = playing && audioService.currentIndex == trackIndex; 
      		  
		        if(isCurrent) audioService.seekTo(progress);
		        
		        setCurrentTimeText(TimeFormatter.format(progress));
		        
		        if(audioCacheService != null)
		        {
		          	// Store the current playback progress.
		          	audioCacheService.setProgress(getCurrentUri(), progress);
		        }
      	  }
        }
        
        public void onStartTrackingTouch(SeekBar seekBar) { }
        public void onStopTrackingTouch(SeekBar seekBar) { }
      });

      // isCurrent is false when the service holds another playlist or track, which leaves the play
      // button showing.
      boolean showPause = isCurrent && audioService.isPlaying();
      setPlayPauseVisibility(showPause);
  }
  
  private Runnable progressUpdater = new Runnable() 
  {
      public void run() 
      {
        // Reposts itself each second while the service plays and stops once it is paused or
        // stopped. The bar moves only while the service is on the shown track, but the loop keeps
        // running while another track plays.
        if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
        {
        	int position;
        	
        	boolean playing = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        	boolean isCurrent = playing && audioService.currentIndex == trackIndex;
        	if(isCurrent) 
        	{
        		position = audioService.getPosition();
        		if (position > 0) 
        		{
        			seekBar.setProgress(position);
        			setCurrentTimeText(TimeFormatter.format(position));
        		} 
        		else 
        		{
        			seekBar.setProgress(0);
        			setCurrentTimeText("0:00");
        		}
        	}
        
        	if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
      }}
  };
  
  private ServiceConnection audioServiceConnection = new ServiceConnection() 
  {
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
      	// The binder hands over a reference to the service. When get() yields null, the connection
      	// is not marked as connected and nothing else runs.
      	ServiceBinder binder = (ServiceBinder) service;
      	audioService = (AudioService) binder.serviceReference.get();
      	if(audioService == null) return;      	
      	audioServiceConnected = true;

        // Runs before the playlist checks, so the bar reflects the service even before a playlist
        // is set.
        updateSeekBar();
        
        // Check to see if a playlist was specified
        if(playlist != null)
        {
      	  // Check a playlist was previously playing
      	  Playlist svcPlaylist = audioService.getPlaylist();
      	  if(svcPlaylist != null && svcPlaylist.size() != 0)
      	  {
	        	// If the playlists match just use the one from the audioService
	        	if(playlist.isSameAs(svcPlaylist))
	        	{
	        		playlist = svcPlaylist;  
	        	}
	        	// Otherwise replace it unless it is preparing, playing or paused
	        	else if(svcPlaylist.playbackState != AudioService.PlaybackState.Preparing && svcPlaylist.playbackState != AudioService.PlaybackState.Playing && svcPlaylist.playbackState != AudioService.PlaybackState.Paused)
	        	{
	        		// Overwrite the current playlist with the one being viewed
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        	}
        	}
        	else
        	{
        		// Overwrite the current playlist with the one being viewed
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 2;
        	}
      	  
        	// The menu is invalidated so go-to-current-track is recomputed against the service's
        	// playlist, which is now known.
        	supportInvalidateOptionsMenu();
        	
        	// If the current track is playing and paused we should flash the time display
        	if(audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == AudioService.PlaybackState.Paused)
        	{
        		AudioItem ai = playlist.getCurrentItem();
        		if(ai != null)
        		{
		        	if(ai.isSameAs(audioService.getCurrentItem()))
		        	{
		        		startBlinking();
		        	}
        		}
        	}
        }
        else
        {
        	// No playlist yet, so take the one from the service
        	Playlist svcPlaylist = audioService.getPlaylist();
      	  	// With no playlist of its own, the screen adopts the service's playlist. This happens
      	  	// only for player type 2 and only when its episode class equals this class, or this
      	  	// class name contains the screen name its id starts with.
      	  	if(svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2)
      	  	{
	      	  	// See if we should display this activity based on the playlist type
	      	  	String thisClass = Podcast_1610283819_3ea11d6ab4_Episode.this.getClass().getName();
	      	  	if(thisClass.equals(svcPlaylist.itemClassName) || thisClass.contains(svcPlaylist.id.split("/")[0]))
	      	  	{
		      	  	// Load the playlist
		      	  	playlist = svcPlaylist;
		      	  	// loadTrack sets trackIndex from the adopted playlist's current index and
		      	  	// fills every view from it.
		      	  	loadTrack(playlist.getCurrentIndex());
	      	  	}
      	  	}
        }
      }

      public void onServiceDisconnected(ComponentName className) 
      {
      	// Called when the connection to the service is lost. audioServiceBinding keeps its value,
      	// so onStop still unbinds.
      	audioServiceConnected = false;
        audioService = null;
      }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection() 
  {
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
      	ServiceBinder binder = (ServiceBinder) service;
      	audioCacheService = (AudioCacheService) binder.serviceReference.get();
      	// cacheServiceConnected is set even when get() yields null; the cache work below runs only
      	// with a real service.
      	cacheServiceConnected = true;
      	
      	if(audioCacheService != null)
      	{
        	// Load the cache from file
        	audioCacheService.mergeAndDelete("audio_cache.dat");            	
        	// The same two calls onStart makes when the cache service is already bound, so both
        	// paths load the cache the same way.
        	audioCacheService.switchTo("Podcast_1610283819_3ea11d6ab4_cache.dat");
        	
    		// Restore the status and saved position of the current track
    		if(playlist != null)
    		{
    			AudioItem ai = playlist.getItem(trackIndex);
    			if(ai != null)
    			{
    				refreshCacheStatus(ai.uri);
    				
    				// Stored progress is applied only when the audio service is not on the shown
    				// track; otherwise updateSeekBar already shows the live position.
    				if(audioService == null || !playlist.isSameAs(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)
    				{
    					updateProgressFromCache(ai.uri);
    				}
    			}
    			
    	    	updateMenuItems();
    		}
      	}
      }

      public void onServiceDisconnected(ComponentName className) 
      {
      	cacheServiceConnected = false;
        audioCacheService = null;
      }
  };
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  		String action = intent.getAction();
  		// STATE_CHANGED acts only for player type 2, when the playlist's current index is the
  		// shown track and the broadcast's item matches it. Any other change, including one for a
  		// different episode, resets the bar, shows play and stops blinking. newState must be a
  		// PlaybackState constant name, since Enum.valueOf throws for anything else.
  		if("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action))
  		{
  			String newState = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
  			int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
  			
  			// Check the playerType and currently playing URI
  			AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.CURRENT_ITEM");
  			if(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
  			{
  				setPlayPauseVisibility(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing);

  		        if(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
  		        {
  		      	  updateSeekBar();
  		    	  
  		      	  stopBlinking();

  		      	  CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
  		      	  setStatusText(status);
  		        }
  		        else if(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Paused)
  		        {
  		    	  startBlinking();

  		    	  CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
  		    	  setStatusText(status);
  		        }
  		        else if(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Stopped)
  		        {
  		      	  resetProgress();
  		    	  
  		    	  stopBlinking();
  		    	  
  		    	  CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
  		    	  setStatusText(status);      	  
  		        }
  		        else if(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Preparing)
  		        {
  		      	  stopBlinking();
  		      	  
  		      	  if(playlist != null)
  		      	  {
  		      		  AudioItem ai = playlist.getItem(trackIndex);
  		      		  if(ai != null)
  		      		  {
  		      			  if(ai.isRemote())
  		      			  {
  		      				  if(audioCacheService == null || !audioCacheService.isAvailable(ai.uri))
  		          			  {
  		      					  setStatusMessage(getString(R.string.buffering));
  			          		  }
  		      			  }
  		      		  }
  		      	  }
  		        }
  		        
  		        // Update the go-to-current-track menu item once playback starts
  		        if(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
  		        {
  		        	updateGoToTrackItem();
  		        }
  			}
  			else
  			{
  				// Stop the timer and reset the state
  				resetProgress();
  				setPlayPauseVisibility(false);
  				stopBlinking();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action))
  		{
  			String uri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
  			// POSITION_CHANGED is matched by URI rather than by index. The position drives the bar
  			// and becomes this episode's stored progress.
  			if(isCurrentUri(uri))
	        {
				int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
	        
				if(getSeekBar() != null)
	            {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
	            }
	          
				if(audioCacheService != null)
	          	{
	          		// Store the current playback progress.
	          		audioCacheService.setProgress(uri, position);
	          	}
	        }
  		}
  		else if("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
  		{
  			// Not handled on this screen
  		}
  		else if("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action))
  		{
  			int newTrack = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", -1);
  			// The screen reloads only when the service reports an index different from the shown
  			// one.
  			if(newTrack != trackIndex)
  			{
  				loadTrack(newTrack);
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action))
  		{
  			// Show the error status
  			if(audioService == null) return;

  			setStatusText(CacheItem.CacheState.ERROR);
  		}
  	}
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  		String action = intent.getAction();
  		if("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action))
  		{
  			String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
  			// LOADED matters for the shared cache file and for this screen's own file; menu items
  			// are refreshed after either one loads.
  			if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1610283819_3ea11d6ab4_cache.dat")))
  			{
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING".equals(action))
  		{
  			String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
  			{
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
  		{
  			String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
  			{
  				hideDownloadProgress();
  				updateMenuItems();
  				setStatusText(CacheItem.CacheState.DOWNLOADED);
  		  		
  				if(audioCacheService != null && playlist != null)
  		      	{
  					// -1 marks "not the service's track". In that case only the status is set, and
  					// the stored position is left as it was.
  					int position = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
	          		if(position != -1)
	          		{
	          			audioCacheService.setProgress(fromUri, position, CacheItem.CacheState.DOWNLOADED);
	          		}
	          		else
	          		{
	          			audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
	          		}
  		      	}
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action))
  		{
  			String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
  			{
  				// The deleted message stays for 4.5 seconds. After that the status is rebuilt:
  				// PLAYING or PAUSED from a bound service, or else the cache state of whichever
  				// episode is shown by then.
  				setStatusMessage(context.getString(R.string.status_deleted));
  				if(handler != null)
  				{
	  				handler.postDelayed(new Runnable()
	  				{
	  					@Override
	  					public void run()
	  					{
	  						if(audioService != null)
	  						{
	  							if(audioService.isPlaying())
	  							{
	  								setStatusText(CacheItem.CacheState.PLAYING);
	  							}
	  							else if(audioService.isPaused())
	  							{
	  								setStatusText(CacheItem.CacheState.PAUSED);
	  							}
	  							else if(audioCacheService != null)
	  							{
	  								setStatusText(audioCacheService.getStatus(getCurrentUri()));
	  							}
	  						}
	  						else if(audioCacheService != null)
	  						{
	  							setStatusText(audioCacheService.getStatus(getCurrentUri()));
	  						}
	  						
	  						updateMenuItems();
	  					}
	  				}, 4500L);
  				}
  				
  				// The toast appears at once, alongside the status message that the delayed task
  				// later replaces.
  				Toast.makeText(Podcast_1610283819_3ea11d6ab4_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action))
  		{
  			String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
  			{
  				// Only cancels for the shown episode change the status; menus update so download
  				// is offered again where canDownload allows it.
  				setStatusText(CacheItem.CacheState.CANCELLED);
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action))
  		{
  			String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
  			{
  				String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
  				if(errorMessage != null && errorMessage.length() > 0)
  				{
  					// An error message from the service is shown inside the error_message string;
  					// without one, the generic ERROR label is used.
  					setStatusMessage(context.getString(R.string.error_message, errorMessage));
  				}
  				else
  				{
  					setStatusText(CacheItem.CacheState.ERROR);
  				}
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action))
  		{
  			String from = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
  			if(from != null && from.length() > 0 && from.equals(getCurrentUri()))
  			{
  				// STATUS_CHANGE carries its URI under FILE and the state name under STATUS.
  				// valueOf throws for a name that is not a CacheState.
  				String value = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATUS");
  				if(value != null)
  				{
  					CacheItem.CacheState status = CacheItem.CacheState.valueOf(value);
  					setStatusText(status);
  					updateMenuItems();
  				}
  			}
  		}
  	}
  }
  
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
  	@Override
  	public void onReceive(Context context, Intent intent)
  	{
  		String action = intent.getAction();
  		if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action))
  		{
  			String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(key != null && key.length() > 0 && key.equals(getCurrentUri()))
  			{
  				long numBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0L);
  				long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0L);
  				
  				// With a known total, the text shows bytes done of total, and the bar uses
  				// toProgressUnits of both. The bar hides once the two unit counts are equal; for
  				// example, 512 of 512 units hides it. Without a total, only the downloaded size is
  				// shown.
  				if(totalBytes > 0)
  				{
  					setStatusMessage(TimeFormatter.formatProgress(context, numBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
  					
  					int numKB = TimeFormatter.toProgressUnits(numBytes);
  					int totalKB = TimeFormatter.toProgressUnits(totalBytes);
  					
  					if(downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
  					if(downloadProgress != null)
  					{
  			            downloadProgress.setMax(totalKB);
  			            downloadProgress.setProgress(numKB);
  			            downloadProgress.setVisibility(numKB < totalKB ? View.VISIBLE : View.GONE);
  					}
  				}
  				else
  				{
  					setStatusMessage(TimeFormatter.formatSize(context, numBytes, context.getString(R.string.downloading_x_bytesize)));
  				}
  				
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action))
  		{
  			String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(key != null && key.length() > 0 && key.equals(getCurrentUri()))
  			{
  				// A cancelled download also hides the progress bar, since no more progress
  				// broadcasts will update it.
  				setStatusText(CacheItem.CacheState.CANCELLED);
  				hideDownloadProgress();
  				updateMenuItems();
  			}
  		}
  		else if("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action))
  		{
  			String key = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
  			if(key != null && key.length() > 0 && key.equals(getCurrentUri()))
  			{
  				String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
  				if(errorMessage != null && errorMessage.length() > 0)
  				{
  					setStatusMessage(context.getString(R.string.error_message, errorMessage));
  				}
  				else
  				{
  					setStatusText(CacheItem.CacheState.ERROR);
  				}
  				
  				hideDownloadProgress();
  				updateMenuItems();
  			}
  		}
  	}
  }

  private void updateGoToTrackItem()
  {
	  // Invalidates the menu only when visibility changes. The item is visible when the service
	  // holds this playlist, a track is shown, and the playlist's current index is a different
	  // track.
	  if(goToCurrentTrackItem == null) return;
  
	  boolean visible = goToCurrentTrackItem.isVisible();
	  boolean newVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
	  if(visible != newVisible)
	  {
		  goToCurrentTrackItem.setVisible(newVisible);
		  supportInvalidateOptionsMenu();
	  }
  }
  
  private void updateMenuItems()
  {
      // Follows the same rules as onPrepareOptionsMenu, except that cancel shows only for
      // DOWNLOADING, not QUEUED, and the static flag is not consulted. A single invalidate covers
      // any number of changes, and none is made when nothing changed.
      boolean menuChanged = false;
      
  	  if(audioCacheService != null && playlist != null)
      {
    	  String currentUri = getCurrentUri();
          AudioItem ai = playlist.getItem(trackIndex);
          boolean isDownloadable = ai != null && ai.isRemote() && !audioCacheService.isAvailable(currentUri);
          
		  if(downloadItem != null)
		  {
			  boolean visible = downloadItem.isVisible();
			  boolean newVisible = isDownloadable && canDownload(currentUri);
			  if(visible != newVisible)
			  {
				  downloadItem.setVisible(newVisible);
				  menuChanged = true;
			  }
		  }
    	  
		  if(cancelDownloadItem != null)
		  {
			  boolean visible = cancelDownloadItem.isVisible();
			  boolean newVisible = isDownloadable && isDownloading(currentUri);
			  if(visible != newVisible)
			  {
				  cancelDownloadItem.setVisible(newVisible);
				  menuChanged = true;
			  }
		  }
			  
		  if(deleteItem != null)
		  {
			  boolean visible = deleteItem.isVisible();
			  boolean newVisible = ai != null && ai.isRemote() && audioCacheService.isAvailable(currentUri);
			  if(visible != newVisible)
			  {
				  deleteItem.setVisible(newVisible);
				  menuChanged = true;
			  }
		  }
      }
      else
      {
		  if(downloadItem != null && downloadItem.isVisible())
		  {
			  downloadItem.setVisible(false);
			  menuChanged = true;
		  }
		  
		  if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
		  {
			  cancelDownloadItem.setVisible(false);
			  menuChanged = true;
		  }
		  
		  if(deleteItem != null && deleteItem.isVisible())
		  {
			  deleteItem.setVisible(false);
			  menuChanged = true;
		  }
      }
	  
	  if(menuChanged)
	  {
		  supportInvalidateOptionsMenu();
	  }
  }
}
