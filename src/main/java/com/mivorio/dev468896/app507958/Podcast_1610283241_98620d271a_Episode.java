/*
 * Displays one podcast episode taken from a shared playlist and lets the user play, pause, stop,
 * rewind, stream, download or delete it. onStart picks the playlist and the shown track, binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers, so every path that uses a
 * service must cope with a null service field. The fields playlist and trackIndex select the
 * episode, and getCurrentUri turns them into the key that filters incoming broadcasts and cache
 * queries. Download and delete requests go to the bound cache service when one is connected and
 * otherwise fall back to startService intents with the same action strings, while play, pause and
 * stop are sent as AudioService intents. The screen is rebuilt from service broadcasts and from
 * syncPlaybackState and updateSeekBarState.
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

import com.mivorio.dev468896.app507958.AudioService.PlaybackState;
import com.mivorio.dev468896.app507958.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1610283241_98620d271a_Episode extends MivorioActivity {

    /**
     * Static, so one value is shared by every instance of this activity; when false the context
     * menu omits the download entries and onPrepareOptionsMenu hides the download, cancel and
     * delete items.
     */
    private static boolean downloadsEnabled = true;

	// General options
	int libraryId = -1;

    /**
     * Context-menu item ids. They must stay distinct, because addMenuItem skips an id that is
     * already present and onContextItemSelected dispatches on them before passing unknown ids to
     * the superclass.
     */
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_STREAM = 14;
	private final static int MENU_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;	
	private final static int MENU_REWIND = 18;
	private final static int MENU_DELETE = 19;

	/**
	 * Static, so a single helper serves every instance; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdHelper adGate = new MivorioActivity.AdHelper();

	/**
	 * The episode list being browsed. onServiceConnected may swap it for the service's own
	 * playlist object when both describe the same list, so later isSameAs checks compare against
	 * that shared object.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, -1 while none is shown; showTrack sets it only when the
	 * playlist returns an item for the index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	// UI state variables
	private boolean shareEnabled = true;
	/**
	 * Set only after onServiceConnected receives a non-null service. Together with
	 * serviceBindPending it keeps onStart from binding twice, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindPending;
	/**
	 * Same pairing as serviceBound, for the cache service; cacheBound is set on connection even
	 * when the service reference turns out null.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Flipped on each blinker tick so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible;
	private int accentColor;
	/**
	 * Mode used by the play button and MENU_PLAY; it is reloaded from PodcastPreferences in every
	 * onStart, and STREAM holds only until the first load.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that builds the
	 * activity; it restores the status line a few seconds after a delete.
	 */
	private final Handler uiHandler = new Handler();

	// Menus
	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;

	// Intent receivers
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private LocalBroadcastManager localBroadcastManager;

	// Views
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private ProgressBar downloadProgressBar;
	/**
	 * Foreground color for the play and pause icons and the text views. applyTheme replaces it
	 * with an explicit color or the toolbar theme's text color, and this literal stays in effect
	 * only when applyTheme(-1) finds no toolbar theme.
	 */
	private int toolbarColor = 0xdfffffff;
	
	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Runs when the AudioService binding completes. It reconciles this screen's playlist with the
	 * one the service holds, or, when this screen has none, adopts the service's playlist if it
	 * belongs to this podcast.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() 
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The binder holds a reference whose get() can yield null; in that case the method
            // returns early and serviceBound stays false, so later null checks on audioService
            // remain valid.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;
            
            // Restore the slider
        	updateSeekBarState();

            // Check playlist
            if (playlist != null)
            {
                // Check against the playlist held by the service
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives ours in the else
                // branch; otherwise the two lists are compared before anything is replaced.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Is it the same playlist?
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        // Set our playlist to the service's playlist
                        playlist = audioServicePlaylist;
                    }
                    else
                    {
                        // Should we replace the service's playlist with ours?
                        if (audioServicePlaylist.playbackState != PlaybackState.Preparing &&
                            audioServicePlaylist.playbackState != PlaybackState.Playing &&
                            audioServicePlaylist.playbackState != PlaybackState.Paused)
                        {
                            // Ours replaces the service's playlist only while the service is not
                            // Preparing, Playing or Paused, so active playback of another list
                            // keeps its playlist. Player type 2 is the value the state receiver
                            // treats as the streamer.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else
                {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
                }

		        // The go-to-track and download items depend on the service's playlist, so the
		        // options menu is rebuilt now that it is known.
		        supportInvalidateOptionsMenu();

                // Check for a paused audioService on the current file
                if (audioService != null && 
                	playlist.getCurrentIndex() == trackIndex &&
                	audioService.playbackState == PlaybackState.Paused)
                {
                	// Blink the current time
                	AudioItem audioItem = playlist.getCurrentItem();
                	// Blinking starts only when the service is paused on exactly this item,
                	// checked both by index and by isSameAs on the item itself.
                	if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                		startTitleBlink();
                }
            }
            else
            {
                // Check to see if the service has a valid playlist for us, and load it if we can
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen takes the service's list, but only if
                // the service runs player type 2 and the list belongs to this podcast.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
                {
                    // Is the service running the streamer?
                    if (audioService.getPlayerType() == 2)
                    {
                        String id = getClass().getName();
                        // Ownership test: the class name must equal itemClassName or contain the
                        // part of the playlist id before the first "/"; for an id "abc/7" the
                        // class name must contain "abc", and an id with no "/" is matched whole.
                        if (id.equals(audioServicePlaylist.itemClassName) || id.contains(audioServicePlaylist.id.split("/")[0]))
                        {
                            playlist = audioServicePlaylist;
                            // This local shadows the field; showTrack assigns the field itself
                            // when the index yields an item.
                            int trackIndex = playlist.getCurrentIndex();
                            showTrack(trackIndex);    
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            // Only the binding state is dropped here; the receivers stay registered until onStop.
            serviceBound = false;
            audioService = null;
        }
    };

	/**
	 * Runs when the AudioCacheService binding completes; it selects this podcast's cache file and
	 * then refreshes the status, stored position and menu items for the shown episode.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Make sure the cache file is loaded
            if (audioCacheService != null)
            {
            	// The shared file is merged first and this podcast's file selected second, the
            	// same order onStart uses when already bound, so the status and position lookups
            	// below run against the file chosen here.
            	audioCacheService.mergeAndDelete("audio_cache.dat");
            	audioCacheService.switchTo("Podcast_1610283241_98620d271a_cache.dat");

		        // Check this file
		        if (playlist != null)
		        {
			        // When getItem returns no item, only the menu refresh below runs.
			        AudioItem audioItem = playlist.getItem(trackIndex); 
			        if (audioItem != null)
			        {
			        	String fileName = audioItem.uri;
				        
				        // Find the cache status of this file in the services
				        showCacheStatus(audioItem.uri);

						// Are we the current file?
						boolean isPlaying = false;
						// When the service is on this very track its live position wins; the
						// stored cache position is shown only when the service is unbound or on
						// another track.
						if (audioService != null)
						{
					        Playlist audioServicePlaylist = audioService.getPlaylist();
					        if (playlist.isSameAs(audioServicePlaylist) && 
					        	audioService.currentIndex == trackIndex)
						        isPlaying = true;
				        }
				        
				        if (!isPlaying)
					    	showCachedPosition(fileName);
					}

			        // updateMenuItems needs both audioCacheService and playlist, which are now
			        // set, so the download, cancel and delete items can be decided.
			        updateMenuItems();
		        }
		    }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };
	
	/**
	 * Each tick toggles the current-time text, producing the blink shown while playback is paused;
	 * stopTitleBlink stops it and forces the text visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reacts to cache-service broadcasts. Apart from LOADED, each branch acts only when the
	 * broadcast's file equals getCurrentUri, so events for other episodes and blank or missing
	 * uris are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (cacheName != null)
				{
					// Both the shared file name and this podcast's file name count, since the
					// cache connection works with both.
					if (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast_1610283241_98620d271a_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
		        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
		        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					updateMenuItems();
				}			
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
		        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
		        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
		        	// Cache status: downloaded complete
					hideDownloadProgress();
					updateMenuItems();
					setCacheStatusText(CacheState.DOWNLOADED);
					
					// Update the cache entry
		            if (audioCacheService != null && playlist != null)
		            {
		            	// Is the service playing this file?
		            	int position = -1;
				        // isPlayingCurrentTrack requires the service to hold this playlist at this
				        // index, which also guarantees audioService is non-null for getPosition.
				        if (isPlayingCurrentTrack())
				        	position = audioService.getPosition();
		            	// A position of -1 means the service is not on this episode. In that case only
		            	// the status is recorded, with no position.
		            	if (position != -1)
		            		audioCacheService.setProgress(fromUri, position, CacheState.DOWNLOADED);
		            	else
			            	audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
			        }				
				}
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// Cache status: deleted
					setStatusText(context.getString(R.string.status_deleted));
					
		            // Restore status later
		            if (uiHandler != null)
		            {
						// After 4500 ms the deleted message is replaced: Playing or Paused from
						// the service take priority, otherwise the cache's current status for the
						// episode is shown. If neither service is bound, the message stays, though
						// the menu is still refreshed.
						uiHandler.postDelayed(new Runnable()
						{
							public void run()
							{
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setCacheStatusText(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        setCacheStatusText(CacheState.PAUSED);
                                    else if (audioCacheService != null)
							            setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                else if (audioCacheService != null)
                                    setCacheStatusText(audioCacheService.getStatus(getCurrentUri()));

                                updateMenuItems();
							}
						}, 4500);
					}
					
					Toast.makeText(Podcast_1610283241_98620d271a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action))
			{
		        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
		        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A cancelled download is reported through the CANCELLED label; the progress
					// bar is left as it is in this branch.
					setCacheStatusText(CacheState.CANCELLED);
	
	                updateMenuItems();
				}
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action))
			{
		        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
		        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					// A non-empty message from the service is inserted into the error_message
					// template; otherwise the generic ERROR label from CacheState is used.
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						setCacheStatusText(CacheState.ERROR);
	
	                updateMenuItems();
				}			
			}
			else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Cache status changed
		        String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
		        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
				{
					String statusStr = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATUS");
		            if (statusStr != null)
		            {
						// The STATUS extra must be the exact name of a CacheState constant,
						// otherwise valueOf throws.
						CacheState status = CacheState.valueOf(statusStr);
						// Status changes from the cache service also refresh the download, cancel
						// and delete items, since they depend on this status.
						setCacheStatusText(status);
		                updateMenuItems();
		            }
				}
			}
		}
	}
	
	/**
	 * Attached to the pause button and, while pause is shown, to the whole buttons area;
	 * pausePlayback ignores the click unless the service is on this track.
	 */
	final class PlayPauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Attached to the play button and, while play is shown, to the buttons area; it plays with the
	 * mode chosen in preferences.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);
	        getString(R.string.Podcast_1610283241_98620d271a_activity_title);
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PlayPauseClickListener playPauseClickListener = new PlayPauseClickListener();	

	/**
	 * Reacts to AudioService broadcasts about playback state, position, track changes and errors
	 * for the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Determine action
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action))
			{
				// Get state
				String audioServiceState = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.CURRENT_ITEM");

                // Any state change that is not from player type 2 or not about this episode resets
                // the seek bar, shows the play button and stops the blink; for example the
                // playlist moving on to track 4 while track 3 is shown lands here.
                if (playerType != 2 || // Streamer
                    playlist == null || currentItem == null ||
                    playlist.getCurrentIndex() != trackIndex ||
                    !currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    resetSeekBar();
                    setPlayControlsVisible(false);
                    stopTitleBlink();
                    return;
                }

				if (playerType == 2) // Streamer
					setPlaybackState(PlaybackState.valueOf(audioServiceState));

                // PlaybackState.valueOf throws for a missing or unknown STATE name; a Playing
                // state re-evaluates the go-to-track item.
                if (PlaybackState.valueOf(audioServiceState) == PlaybackState.Playing)
                    updateGotoTrackMenu();
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ensure the right file
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
				// Position updates are matched by file uri rather than by index, so they apply
				// only to broadcasts about the episode on screen.
				if (isCurrentTrack(fromUri))
				{
					// A missing SEEK_POSITION extra reads as 0. The same value moves the seek bar,
					// updates the time text and is written to the cache, where showCachedPosition
					// finds it when the episode is shown again.
					int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					
					if (audioCacheService != null)
						audioCacheService.setProgress(fromUri, position);
				}
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action))
			{
				// Find the track that should now be loaded
				int trackIndex = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", -1);
				// A missing extra gives -1, which also reaches showTrack when a track is shown; an
				// unchanged index is skipped so the same episode is not redrawn.
				if (trackIndex != Podcast_1610283241_98620d271a_Episode.this.trackIndex)
					showTrack(trackIndex);
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action))
			{
				// ERROR is shown as the ERROR cache label without checking which episode it
				// concerns, and only while the service is bound.
				if (audioService != null)
				{
					setCacheStatusText(CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reacts to FileDownloader progress, cancel and error broadcasts for the shown episode's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // Determine action
	        String action = intent.getAction();
	        if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
	            // Ensure the right file
	            String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
	            {
	                long progressBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0);
	                long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0);
	                // With a known total, the text uses the downloaded-of-total template and the
	                // progress bar is updated; a zero or missing total shows only the byte count
	                // and leaves the bar as it is.
	                if (totalBytes > 0)
	                {
	                    String message = TimeFormatter.formatProgress(
	                    		context, 
	                            progressBytes, 
	                            totalBytes, 
	                            context.getString(R.string.downloading_x_of_y_bytesize));
	                    setStatusText(message);

	                    // setDownloadProgressBar hides the bar itself once progress reaches total.
	                    setDownloadProgressBar(
	                            TimeFormatter.toProgressUnits(progressBytes), 
	                            TimeFormatter.toProgressUnits(totalBytes));
	                }
	                else
	                {
	                    String message = TimeFormatter.formatSize(
	                    		context, 
	                            progressBytes, 
	                            context.getString(R.string.downloading_x_bytesize));
	                    setStatusText(message);
	                }
	                
	                updateMenuItems();
	            }
	        }
	        else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	            // Ensure the right file 
	            String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
	            {
	                // Set cache status
	                setCacheStatusText(CacheState.CANCELLED);

	                // Unlike the cache service's CANCELLED broadcast, this one also hides the
	                // progress bar.
	                hideDownloadProgress();
	                updateMenuItems();
	            }
	        }
	        else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action))
	        {
	            // Ensure the right file 
	            String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
	            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
	            {
	                String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
	                if (errorMessage != null && errorMessage.length() > 0)
	                    setStatusText(context.getString(R.string.error_message, errorMessage));
	                else
	                    // Set cache status
	                    setCacheStatusText(CacheState.ERROR);

	                hideDownloadProgress();
	                updateMenuItems();
	            }
	        }
	    }
	}

	/**
	 * Refreshes the seek bar once a second while the service plays. It re-posts itself through the
	 * seek bar only while isPlaying is true, so pausing or stopping ends the loop, and a null
	 * seekBar after onStop ends it too.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null &&
				audioService != null)
			{
				boolean isCurrentItem = false;
				// The position is read only when the service holds this playlist at this index;
				// otherwise the bar is left alone, but the loop still continues while the service
				// plays.
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// Are we the current file?
					if (playlist != null)
					{
				        Playlist audioServicePlaylist = audioService.getPlaylist();
				        if (playlist.isSameAs(audioServicePlaylist) && 
				        	audioService.currentIndex == trackIndex)
					        isCurrentItem = true;
			        }
			        
			        if (isCurrentItem)
			        {
			        	// Check the position
			        	int position = audioService.getPosition();
						// A position of zero or less is shown as 0 and "0:00".
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						}
						else
						{
							// Just set it to zero
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Tints the controls bar and the episode header with the background color, then passes the
	 * foreground color to applyTheme; a background of -1 keeps the current layout colors and
	 * accentColor.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
			accentColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(accentColor);
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(accentColor);
		}
		// The foreground color is passed on unchanged, so -1 here makes applyTheme take the color
		// from the toolbar theme.
		applyTheme(foregroundColor);
	}

	/**
	 * Hooks answering the base activity: a sub-activity of type "Podcast Episode" with this
	 * podcast's title, ads gated by adGate and the audio_episode_main layout.
	 */
	@Override
	protected final boolean isSubActivity() { return true; }
	@Override
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected final String getActivityType() { return "Podcast Episode"; }	
	@Override
	protected final String getActivityTitle() { return getString(R.string.Podcast_1610283241_98620d271a_activity_title); }
	@Override
	protected final boolean shouldShowAds() { return adGate.isEnabled(this, "none"); }
	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_episode_main); }

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// After the base refresh, a banner is loaded into this layout's content ad slot.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast_1610283241_98620d271a_activity_title);

		// The controls stub is inflated with the episode_controls layout; NO_ID lets the inflated
		// root keep the id from its own layout instead of taking the stub's. The play, pause and
		// buttons lookups below find their views only after this inflation.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering for context menus makes a long press on play, pause or the buttons area
			// open onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		
		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(playPauseClickListener);
			registerForContextMenu(pauseButton);
		}
	
		// Buttons
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// -1 means not yet looked up, so the index is resolved once per instance; showTrack later
		// passes it to AppUtils.getAppName.
		if (libraryId == -1)
			libraryId = AppUtils.getActivityIndex(this, "com.mivorio.dev468896.app507958.Podcast_1610283241_98620d271a");
		
		// getInt returns 0 when the key is absent. A restored trackIndex makes onStart show that
		// episode instead of the one named by the launch intent.
		if (savedInstanceState != null)
		{
			// Restore the trackIndex and playlist
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			// Open up this point in the list
			Intent intent = getIntent();
			if (intent != null)
			{				
				int index = intent.getIntExtra("TRACK_INDEX", -1); 

				// Get the active playlist
				playlist = Podcast_1610283241_98620d271a_PlaylistManager.getCurrentPlaylist();
				
				// Show the file
				showTrack(index);
			}
		}

		// Initialize and start ads
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));		

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTheme take its color from the toolbar theme attribute.
        applyTheme(-1);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Options are built only when both the cache service and a playlist are present; otherwise
		// the menu shows just its header. A remote episode that is not yet cached gets download,
		// cancel and stream choices, a local or cached one gets plain play, and rewind and delete
		// are decided for both.
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null)
		{	
			// Determine if this file can be downloaded
			boolean canBeCached = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// canBeCached means the item is remote and the cache has no copy of it.
				if (audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentUri()))
					canBeCached = true;
			}
	
			if (canBeCached)
			{
				// Download choices need downloads enabled and a status other than QUEUED,
				// DOWNLOADING, DOWNLOADED or PLAYING.
				if (downloadsEnabled && isDownloadable(getCurrentUri()))
				{ 
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				// isDownloadable rejects QUEUED and DOWNLOADING, so cancel and the download
				// entries never appear together.
				if (isQueuedOrDownloading(getCurrentUri()))
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
	
				// Determine if the stream option should be enabled
				String fileName = getCurrentUri();
				// Stream is offered unless the episode is already streaming, downloading,
				// downloaded, playing or paused; a QUEUED episode can still be streamed.
				if (isCacheStatusDownloadable(getCacheStatus(fileName)))
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
	
				// Add pause / stop using the current audioService state
				if (isPlayingCurrentTrack() && 
					audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

				// Stop is offered for both playing and paused, pause only for playing.
				if (isPlayingCurrentTrack() && 
					(audioService.isPlaying() || 
					 audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			} 
			else
			{
				// Add default options
				if (audioService == null)
				{
					// With no service, isPlayingCurrentTrack is false, so the condition is true
					// before audioService is touched and Play is added.
					if (!isPlayingCurrentTrack() || 
						!audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				} 
				else
				{
					if (!isPlayingCurrentTrack() || 
						!audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
		
					if (isPlayingCurrentTrack() && 
						audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

					if (isPlayingCurrentTrack() && 
						(audioService.isPlaying() || 
						 audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
				
			}
	
			// Rewind appears whenever the seek bar is past zero, including a position restored
			// from the cache while nothing plays.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			
			// Is this file cached locally?
			if (audioCacheService.isAvailable(getCurrentUri()))
			{
				// Delete needs a cached copy, whichever branch above ran.
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item unless one with the same id is already in the menu, so repeated calls leave a
	 * single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringId)
	{
		if (menu.findItem(menuId) == null)
			menu.add(Menu.NONE, menuId, Menu.NONE, stringId);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
				        // A fresh request code per call keeps PendingIntents built for different
				        // episodes from being treated as the same one.
				        int requestCode = RequestCodes.next();
				        PendingIntent pendingIntent = Podcast_1610283241_98620d271a.buildPlayPendingIntent(
				        		this, 
								playlist, 
				        		trackIndex, 
				        		audioItem.title, 
				        		requestCode);
				        // Without a bound cache service the same request goes out as a DOWNLOAD
				        // intent with AUTOPLAY set and the pending intent attached.
				        if (audioCacheService != null)
				        {
				        	audioCacheService.download(
				        			getCurrentUri(), 
				        			false, 
				        			true,
				        			pendingIntent);
				        }
				        else
				        {
				            // Post a request to download the file and play it
				            Intent cacheIntent = new Intent(
				                    "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", 
				                    null, 
				                    getApplicationContext(), 
				                    AudioCacheService.class);
				            cacheIntent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
				            cacheIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
				            cacheIntent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", pendingIntent);
				            startService(cacheIntent);
				        }
				        getString(R.string.Podcast_1610283241_98620d271a_activity_title);
					}
				}
				return true;
				
			case MENU_DOWNLOAD:
			{
		        // Plain download; the fallback intent sets AUTOPLAY to false explicitly.
		        if (audioCacheService != null)
		        {
		        	audioCacheService.download(getCurrentUri(), false);
		        }
		        else
		        {
			        // Post a request to download the file
			        Intent intent = new Intent(
			                "com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", 
			                null, 
			                getApplicationContext(), 
			                AudioCacheService.class);
			        intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
			        startService(intent);
		        }
				return true;
			}
			
			case MENU_CANCEL_DOWNLOAD:
			{
				// Cancel is sent only through the bound cache service.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			
			case MENU_STREAM:
				// Streaming forces PlayerType.STREAM regardless of the preference held in
				// playMode.
				startPlayback(PlayerType.STREAM);
		        getString(R.string.Podcast_1610283241_98620d271a_activity_title);
				return true;

			case MENU_PLAY:
				startPlayback(playMode);
		        getString(R.string.Podcast_1610283241_98620d271a_activity_title);
				return true;

			case MENU_PAUSE:
			{
				if (isPlayingCurrentTrack())
					pausePlayback();
				
				return true;
			}
			
			case MENU_STOP:
			{
				// Stop is sent whenever the service holds this playlist, even if it is on another
				// episode of it.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(
							"com.mivorio.dev468896.app507958.audio.action.STOP", 
							null, 
							getApplicationContext(), 
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			
			case MENU_REWIND:
			{
				if (isPlaylistActive())
				{
                    // isPlaylistActive guarantees audioService is non-null here. The service seeks
                    // to 0 and the stored position of the playlist's current item is reset to 0.
                    audioService.seekTo(0);
                    
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					
					// The bar is reset only when the service is on the shown episode, so rewinding
					// another track leaves this screen's bar alone.
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
			
			case MENU_DELETE:
			{
				if (audioCacheService != null)
				{
					// The DELETED broadcast from the cache service then updates the status line
					// and menu.
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					// Post a request to delete the file
					Intent intent = new Intent(
							"com.mivorio.dev468896.app507958.AudioCache.action.DELETE", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// References to these items let updateMenuItems and updateGotoTrackMenu toggle them later
		// without rebuilding the menu.
		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);
		
		// With sharing enabled the share item is forced onto the action bar with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled)
		{
            // Set the overflow flag for the share menu
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
	            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Set the share icon
            if (shareMenuItem != null)
            {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}
	
		return super.createOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls return this intent; the manager's current
			// playlist replaces ours only when one exists.
			setIntent(intent);

			// Get the active playlist
			Playlist activePlaylist = Podcast_1610283241_98620d271a_PlaylistManager.getCurrentPlaylist();
			if (activePlaylist != null)
				playlist = activePlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// A TRACK_INDEX of -1 leaves the shown episode unchanged.
			if (index != -1)
				showTrack(index);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case R.id.stop:
			{
				// Same stop rule as MENU_STOP in the context menu.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(
							"com.mivorio.dev468896.app507958.audio.action.STOP", 
							null, 
							getApplicationContext(), 
							AudioService.class);
					startService(intent);
				}
				return true;
			}
			
			case R.id.rewind:
			{
				if (isPlaylistActive())
					{
                    // Same rewind steps as MENU_REWIND; isPlaylistActive guarantees audioService
                    // is set.
                    audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}
					
					if (getSeekBar() != null)
					{
						if (isPlayingCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			}
	
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				}
				else
				{
					// Post a request to download the file
					Intent intent = new Intent(
							"com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
	
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
	
			case R.id.goto_current_track:
			{
				// Are we in the current playlist?
				if (playlist != null)
				{
					// Jumps to the playlist's current index; -1 means nothing is current and a
					// toast says so.
					int playingIndex = playlist.getCurrentIndex();
					if (playingIndex != -1)
						showTrack(playingIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	
				return true;
			}
	
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(getCurrentUri());
				}
				else
				{
					// Post a request to delete the file
					Intent intent = new Intent(
							"com.mivorio.dev468896.app507958.AudioCache.action.DELETE", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			
			case R.id.share:
			{
				// Get the title
				String shareText = "";
				// Without a playlist or an item, the activity title is shared as it is.
				String title = getTitle().toString();
				
				if (playlist != null)
				{
					// Get info about the item
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Get the text fields
						String name = audioItem.title;
						String album = audioItem.album;
						String artist = audioItem.artist;
						String year = audioItem.date;

						// Do we have all or none of the data?
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasYear = (year != null && year.length() > 0);
						// The parenthesis is added only when at least one part exists. Example:
						// title "Ep", album "A", artist "B" and a readable date give "Ep (A, B,
						// <date>) " followed by the uri; with only artist "B" the text is "Ep (B)
						// " plus the uri.
						if (hasAlbum || hasArtist || hasYear)
						{
							// Name
							name = name + " (";
							
							// Album [Artist] (Year)
							if (hasAlbum)
							{
								// Album
								name = name + album;

								// Artist
								if (hasArtist)
									name = name + ", " + artist;
								
								// Year
								if (hasYear)
								{
									// A date that DateParser cannot read is left out; a readable
									// one is formatted as an abbreviated date without time.
									Date newDate = DateParser.parse(year);
									if (newDate != null)
										name = name + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasArtist)
							{
								// Artist
								name = name + artist;

								// Year
								if (hasYear)
								{
									Date newDate = DateParser.parse(year);
									if (newDate != null)
										name = name + ", " + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							// (Year)
							else if (hasYear)
							{
								Date newDate = DateParser.parse(year);
								if (newDate != null)
									name = name + DateUtils.formatDateTime(this, newDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							
							name = name + ")";
						}
						
						// A trailing space separates the name from the uri that ends the text.
						name = name + " ";
						shareText = name + audioItem.uri;
					}
					// With a playlist, the built episode text, if any, replaces the activity title
					// in the shared message.
					if (shareText.length() > 0)
						title = shareText;
				}

				// Make the share intent
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to template and sent as plain text through
				// ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				startActivity(intent);
				return true;
			}
			
			case R.id.preferences:
			{
				// playMode is reloaded from these preferences in onStart when this screen returns.
				Intent i = new Intent(this, PodcastPreferences.class);
				startActivity(i);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackMenuItem != null)
		{
			// Go-to-track is shown only when the service holds this playlist, the playlist has a
			// current index and that index differs from the shown one; playing track 2 while
			// viewing track 5 shows it.
			if (playlist != null &&
				audioService != null)
			{
				// Are we the current playlist?
		        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
		        
		        // Get the current track
		        int playingIndex = playlist.getCurrentIndex();
		        
		        // Decide whether to show the menu
		        gotoTrackMenuItem.setVisible(
		        		isCurrentPlaylist && 
		        		playingIndex != -1 && 
		        		playingIndex != trackIndex);
			}
			else
			{
				gotoTrackMenuItem.setVisible(false);
			}
		}
		
		// Download is shown for a remote, uncached, downloadable episode, cancel for one QUEUED or
		// DOWNLOADING, delete for a cached one; without downloads enabled, the cache service or a
		// playlist all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			// Should we show the download options in the menu?
			String fileName = getCurrentUri();
			boolean canBeCached = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isRemote() && !audioCacheService.isAvailable(fileName))
					canBeCached = true;
			}

			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(canBeCached && isDownloadable(fileName));
			
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(canBeCached && isQueuedOrDownloading(fileName));

			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(audioCacheService.isAvailable(getCurrentUri()));
		}
		else
		{
			if (downloadMenuItem != null)
				downloadMenuItem.setVisible(false);
			
			if (cancelDownloadMenuItem != null)
				cancelDownloadMenuItem.setVisible(false);

			if (deleteMenuItem != null)
				deleteMenuItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    super.onSaveInstanceState(savedInstanceState);
	    // Only the index is saved; the playlist itself is taken again from the playlist manager in
	    // onStart.
	    savedInstanceState.putInt("Track", trackIndex);
	}	
	
	@Override
	public void onStart()
	{
		super.onStart();

		// A playlist kept across stop and start is reused; only a missing one is fetched from the
		// manager.
		if (playlist == null)
			playlist = Podcast_1610283241_98620d271a_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			int index;
			// An index already chosen wins over the launch intent's TRACK_INDEX, so coming back
			// keeps the episode last shown, including one reached through TRACK_CHANGED or
			// go-to-track.
			if (trackIndex != -1)
			{
				index = trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{				
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						showTrack(index);
				}
			}
		}
		
		// Set play mode
		playMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBindPending)
		{
	        // The pending flag is set before binding so another onStart before the connection
	        // arrives does not bind again; the START intent carries player type 2.
	        serviceBindPending = true;
	        Intent intent = new Intent(
        		"com.mivorio.dev468896.app507958.audio.action.START", 
        		null, 
        		getApplicationContext(), 
        		AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            Intent intent = new Intent(
            		"com.mivorio.dev468896.app507958.AudioCache.action.START", 
            		null, 
                    getApplicationContext(), 
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. Adding BIND_AUTO_CREATE and BIND_IMPORTANT combines two distinct flag
            // bits, the same as OR-ing them.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
        	// The same merge-then-switch step as onServiceConnected, so each start works with this
        	// podcast's cache file.
        	audioCacheService.mergeAndDelete("audio_cache.dat");
        	audioCacheService.switchTo("Podcast_1610283241_98620d271a_cache.dat");
        }
		
		// Create and bind to add/remove updates
		// - Create a new receiver if needed
		if (audioReceiver == null)
		{
			// Create the receiver filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create the receiver
			audioReceiver = new AudioServiceReceiver();
			// LocalBroadcastManager delivers only broadcasts sent through it inside this process;
			// onStop unregisters and nulls each receiver so the next onStart registers a new one.
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// - Create the file download receiver
		if (downloaderReceiver == null)
		{
			// Create the receiver filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create the receiver
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		// - Create the cache downloader receiver
		if (cacheReceiver == null)
		{
			// Create the receiver filter
			IntentFilter filter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Create the receiver
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
        // It acts only if audioService is already set; otherwise onServiceConnected makes the same
        // call once the binding completes.
        updateSeekBarState();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

        // The cache is saved before the services are unbound and audioCacheService is nulled
        // below.
        AudioCacheService.saveCache(this, audioCacheService);
		
		// A bind that is still pending is unbound too, and both flags and the service field are
		// reset so the next onStart binds again.
		if (serviceBound || serviceBindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBindPending)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
        if (downloaderReceiver != null)
        {
        	localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear UI
        statusText = null;
        // Dropping these views makes getSeekBar and setStatusText look them up again, and a null
        // seekBar ends any pending progressUpdater run.
        seekBar = null;
	}

	//
	// Implementation
	//
	
	private String getCurrentUri()
	{
		// Returns the shown episode's uri, or an empty string when there is no playlist or item;
		// the receivers reject empty uris, so no broadcast matches while nothing is shown.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		
		return "";
	}
	
	private boolean isPlayingCurrentTrack()
	{
		// True only when the service holds this playlist and its current index is the shown
		// trackIndex; a null service makes it false before any call on it.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && 
				audioService.currentIndex == trackIndex);
	}

	private void setPlayControlsVisible(boolean visible)
	{
		// Look up the views
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// visible=true means playback is shown: pause is visible, play hidden, and a tap on the
		// buttons area pauses; false reverses all three.
		if (buttonsView != null)
			buttonsView.setOnClickListener(visible ? playPauseClickListener : playClickListener);

		// Toggle the controls
		if (playButton != null)
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}
	
	private void stopTitleBlink()
	{
		if (titleBlinker != null &&
			timeCurrentText != null)
		{
			// The text is forced visible so a blink that stopped on an invisible tick does not
			// leave it hidden.
			titleBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the foreground color to the controls, resolving it from the
	 * toolbar theme when -1 is passed
	 */
	private void applyTheme(int color)
	{
		// -1 takes the text color of the toolbar theme attribute, and a theme id of 0 keeps the
		// previous toolbarColor; any other value is used directly.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
				toolbarColor = ThemeUtils.getTextColor(this, themeId);
		}
		else
		{
			toolbarColor = color;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		// SRC_IN paints the color only where the icon has pixels, so the icon keeps its shape.
		if (playView != null)
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(toolbarColor);
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setTextColor(toolbarColor);
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(toolbarColor);
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null)
			trackView.setTextColor(toolbarColor);
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null)
			dateView.setTextColor(toolbarColor);
	}

	private void showTrack(int track)
	{		
		// Display the file
		if (playlist != null)
		{
			// When the playlist has no item at this index nothing changes, not even trackIndex;
			// otherwise text fields, cache status, position, duration, menus and playback controls
			// are all refreshed for the new index.
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null)
			{
				// Store the record index
				trackIndex = track;
				
				// Extract the fields
				String title = audioItem.title;
				String description = audioItem.description;
				
		        String dateStr = "";
		        if (audioItem.date != null && audioItem.date.length() > 0)
				{
		            Date newDate = DateParser.parse(audioItem.date);
		            Date currentDate = new Date();
		            if (newDate != null)
		            {
		            	// The date is shown relative to now with minute resolution and abbreviated
		            	// units and months; a date DateParser cannot read is shown as the raw
		            	// string.
		            	CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(
		            			newDate.getTime(), 
		            			currentDate.getTime(), 
		            			DateUtils.MINUTE_IN_MILLIS,
		            			DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
		            	dateStr = relativeDate.toString();
		            }
		            else
		            	dateStr = audioItem.date;
				}
		
				String author = "";
				
		        // Fill in the view controls
		        //
		
				// Title
				TextView titleView = (TextView)findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				// File position
				TextView positionView = (TextView)findViewById(R.id.track_text);
				if (trackIndex == -1 || playlist == null)
				{
					if (positionView != null)
						positionView.setVisibility(View.GONE);
				}
				else
				{
					// x_of_y receives a one-based position: trackIndex 0 in a 12-item playlist
					// passes 1 and 12.
					String positionStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (positionView != null)
					{
						positionView.setText(positionStr);
						positionView.setVisibility(View.VISIBLE);
					}
				}
		
				// Date
				TextView dateView = (TextView)findViewById(R.id.date_text);
				if (dateStr == null || dateStr.length() == 0)
				{
					// Hide the view
					if (dateView != null)
						dateView.setVisibility(View.GONE);
				}
				else
				{
					if (dateView != null)
					{
						dateView.setText(dateStr);
						dateView.setVisibility(View.VISIBLE);
					}
				}
		
				// Description
				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				// A null description falls back to the no_description string.
				if (descriptionView != null)
					descriptionView.setText(description != null ? description : getString(R.string.no_description));
				
				// Author
				TextView authorHeadingView = (TextView)findViewById(R.id.artist_heading);
				View authorLineView = findViewById(R.id.artist_line);
				TextView authorView = (TextView)findViewById(R.id.artist_text);
				
				if (author.length() > 0)
				{
					// Restore the visibility
					if (authorHeadingView != null)
						authorHeadingView.setVisibility(View.VISIBLE);
					if (authorLineView != null)
						authorLineView.setVisibility(View.VISIBLE);
					if (authorView != null)
					{
						// Set the artist text
						authorView.setText(author);
						authorView.setVisibility(View.VISIBLE);
					}
				}
				else
				{					
					// Hide the views
					if (authorHeadingView != null)
						authorHeadingView.setVisibility(View.GONE);
					if (authorLineView != null)
						authorLineView.setVisibility(View.GONE);
					if (authorView != null)
						authorView.setVisibility(View.GONE);
				}
				
				// Cache status
				String fileName = audioItem.uri;
				showCacheStatus(fileName);
				// The status is read again so a progress bar left from another episode's download
				// is hidden unless this one is DOWNLOADING; with no cache service the status is
				// NONE and the bar is hidden.
				CacheState cacheStatus = getCacheStatus(fileName);
				
				// Has the cacheStatus changed since it was downloading?
				if (cacheStatus != CacheState.DOWNLOADING)
					hideDownloadProgress();
				
				// Restore the cached position
				showCachedPosition(fileName);
				
				// Duration
				if (audioItem.duration > 0)
				{
					// duration is in seconds: the total text uses formatSeconds and the bar
					// maximum is duration times 1000, so 95 seconds gives a maximum of 95000.
					String durationStr = TimeFormatter.formatSeconds(audioItem.duration);
					setTotalTimeText(durationStr);
					
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}

				// Menu items
				updateGotoTrackMenu();
				updateMenuItems();

				// Runs last so the controls, blink and status reflect the service after the cache
				// status above has been written; it returns at once when the service is not bound.
				syncPlaybackState();

		        getString(R.string.Podcast_1610283241_98620d271a_activity_title);
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, libraryId)).append(")");
			}
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
			downloadProgressBar.setVisibility(View.GONE);
	}
	
	private void setDownloadProgressBar(int progress, int total)
	{
		if (downloadProgressBar == null)
			downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgressBar != null)
		{
			downloadProgressBar.setMax(total);
			downloadProgressBar.setProgress(progress);
			// The bar hides itself once progress reaches total, for example 100 of 100.
			downloadProgressBar.setVisibility(progress < total ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setStatusText(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

    private void setCacheStatusText(CacheState cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the status line instead of showing a label; every other
            // state uses its CacheState label.
            if (cacheStatus == CacheState.STOPPED || cacheStatus == CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

	/**
	 * Shows the cache status of the specified file
	 */
	private void showCacheStatus(String fileName)
	{
		if (audioCacheService != null)
			setCacheStatusText(audioCacheService.getStatus(fileName));
	}

	/**
	 * Moves the seek bar to the cached position of the specified file
	 */
	private void showCachedPosition(String fileName)
	{
		if (audioCacheService != null)
		{
			// Only a positive stored position moves the bar; zero or less leaves it where it was.
			int position = audioCacheService.getProgress(fileName);
			if (position > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		// Time
		if (timeCurrentText == null)
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(time);
	}
	
	private void setTotalTimeText(String time)
	{
		if (timeTotalText == null)
			timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(time);
	}
	
	private SeekBar getSeekBar()
	{
		// Lazy lookup, repeated after onStop nulls the field.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The time text is reset even when the seek bar cannot be found.
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void updateSeekBarState() 
	{
        // Match controls to current state
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call. With the service prepared on this track,
        // the bar follows the service's position and duration and the refresh loop starts while
        // playing; otherwise it shows the cached position. The touch listener and play/pause
        // controls are set in both cases.
        if (seekBar != null && 
	        audioService != null) 
	    {
	        boolean isCurrentItem = false;
			if (playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex)
			{
				isCurrentItem = true;
			}
	        if (audioService.isPrepared() && isCurrentItem) 
	        {
	            // The maximum comes from the service's duration here, replacing the one showTrack
	            // derived from the item's metadata.
	            seekBar.setMax(audioService.getDuration());
	            
	        	int position = audioService.getPosition();
	            if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// Just set it to zero
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
            	int duration = audioService.getDuration();
	            if (duration > 0)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");
	            // Starts the one-second refresh loop only while playing; the loop stops itself
	            // once playback stops.
	            if (audioService.isPlaying())
	                seekBar.postDelayed(progressUpdater, 1000);
	        } 
	        else 
	        {
		        // Find the cache status of this file
		        AudioItem audioItem = null;
		        if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				
		        // Without the cache service or an item, the bar goes to zero but the time text is
		        // left untouched.
		        if (audioCacheService != null && audioItem != null)
		        {
			        // Get the cached position
					int position = audioCacheService.getProgress(audioItem.uri);
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Just set it to zero
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
		        }
		        else
	            {
		        	// Just set it to zero
		        	seekBar.setProgress(0);
	            }
	        }
	        
	        seekBar.setOnSeekBarChangeListener(
	            new SeekBar.OnSeekBarChangeListener() 
	            {
	                public void onStopTrackingTouch(SeekBar seekBar) {}
	                public void onStartTrackingTouch(SeekBar seekBar) {}
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) 
	                {
	                    // Only user drags act, since this class's own setProgress calls arrive
	                    // with fromTouch false. A drag seeks the service only when it is on this
	                    // track, but the time text and stored position update either way, so the
	                    // next play sends the dragged point as SEEK_TO.
	                    if (fromTouch && audioService != null) 
	                    {
		       	        	if (playlist != null &&
		       	        		playlist.isSameAs(audioService.getPlaylist()) &&
		       	        		audioService.currentIndex == trackIndex)
		                        audioService.seekTo(progress);
		       	        	
			        		// Update UI
	                        setCurrentTimeText(TimeFormatter.format(progress));
	                        
	                        // Update cache
	                        if (audioCacheService != null)
	                        	audioCacheService.setProgress(getCurrentUri(), progress);
	                    }
	                }
	            }
	        );
	        
            // The pause controls show only when the service is playing this track.
            boolean showButtons = false;
	        if (audioService.isPlaying() && isCurrentItem)
                showButtons = true;
            setPlayControlsVisible(showButtons);
	    } 
	}

    private int getSeekPosition()
    {
        // Returns 0 when the bar cannot be found; startPlayback sends this value as SEEK_TO.
        if (getSeekBar() != null)
            return seekBar.getProgress();
        else
            return 0;
    }

    private void updateMenuItems()
    {
    	// Each item changes only when its visibility differs, and the options menu is invalidated
    	// once at the end and only if something changed, so frequent progress broadcasts do not
    	// rebuild it each time.
    	boolean changed = false;
    	
		if (audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canBeCached = false;
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(fileName))
				canBeCached = true;
			
			// Download
			if (downloadMenuItem != null)
			{
				// Ensure we're getting a visible item
				boolean showItem = downloadMenuItem.isVisible();
				boolean shouldShowItem = canBeCached && isDownloadable(fileName);
				if (showItem != shouldShowItem)
				{
					downloadMenuItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
			
			// Cancel download
			if (cancelDownloadMenuItem != null)
			{
				// Ensure we're getting a visible item
				boolean showItem = cancelDownloadMenuItem.isVisible();
				// Here the cancel item follows isDownloading, which counts DOWNLOADING alone.
				boolean shouldShowItem = canBeCached && isDownloading(fileName);
				if (showItem != shouldShowItem)
				{	
					cancelDownloadMenuItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
			
			// Delete
			if (deleteMenuItem != null)
			{
				// Ensure we're getting a visible item
				boolean showItem = deleteMenuItem.isVisible();
				boolean shouldShowItem = audioCacheService.isAvailable(getCurrentUri());
				if (showItem != shouldShowItem)
				{	
					deleteMenuItem.setVisible(shouldShowItem);
					changed = true;
				}
			}
		}
		else
		{
			if (downloadMenuItem != null && downloadMenuItem.isVisible())
			{	
				downloadMenuItem.setVisible(false);
				changed = true;
			}
			
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible())
			{	
				cancelDownloadMenuItem.setVisible(false);
				changed = true;
			}
			
			if (deleteMenuItem != null && deleteMenuItem.isVisible())
			{	
				deleteMenuItem.setVisible(false);
				changed = true;
			}
        }
		
		if (changed)
			supportInvalidateOptionsMenu();
    }

	/**
	 * Starts the audio service with the intent and binds to it if needed
	 */
	private void startAudioService(Intent intent)
	{
		// The intent both starts the service and, when unbound, is used to bind; while bound the
		// seek bar is synced at once, otherwise onServiceConnected does it after the binding.
		startService(intent);
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updateSeekBarState();
	}
	
	/**
	 * Starts playback of the viewed track in the background audioService,
	 * or starts its download when it should be played from the cache
	 */
	private void startPlayback(PlayerType playerType)
	{
		// Needs a valid trackIndex. Local files and resources play directly; remote items that are
		// not live streams play from the cache when available, stream in STREAM mode, or are
		// downloaded otherwise; items that fit neither case get no action here.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand our playlist to the service
			if (audioService != null)
			{
				// The bound service receives this playlist before the PLAY intent, so the
				// TRACK_INDEX extra refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isLocalFile() || audioItem.isResource())
				{
			        // Make the PLAY intent
			        Intent intent = new Intent(
			        		"com.mivorio.dev468896.app507958.audio.action.PLAY", 
				            null, 
				            getApplicationContext(), 
				            AudioService.class);
			        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			        // Playback resumes from the seek bar's position, which is also stored in the
			        // cache; a bar at 61000 sends SEEK_TO 61000.
			        int seekPosition = getSeekPosition();
			        intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekPosition);
			        if (audioCacheService != null)
			        	audioCacheService.setProgress(audioItem.uri, seekPosition);
			        setCacheStatusText(CacheState.PLAYING);
			        startAudioService(intent);
				}
				else if (!audioItem.trackType.isLiveStream() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// Play the cached copy
						if (audioCacheService.isAvailable(audioItem.uri))
						{
					        Intent intent = new Intent(
					        		"com.mivorio.dev468896.app507958.audio.action.PLAY", 
						            null, 
						            getApplicationContext(), 
						            AudioService.class);
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
					        int seekPosition = getSeekPosition();
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekPosition);
					        audioCacheService.setProgress(audioItem.uri, seekPosition);
					        // The label is STREAMING when the service, already on this uri, is
					        // streaming, and PLAYING otherwise.
					        setCacheStatusText(audioService != null &&
					        		isCurrentTrack(audioService.getCurrentItem().uri) &&
					        		audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
					        startAudioService(intent);
					        return;
						}

						// Stream the file
						if (playerType == PlayerType.STREAM)
						{
					        Intent intent = new Intent(
					        		"com.mivorio.dev468896.app507958.audio.action.PLAY", 
						            null, 
						            getApplicationContext(), 
						            AudioService.class);
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
					        int seekPosition = getSeekPosition();
					        intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekPosition);
					        audioCacheService.setProgress(audioItem.uri, seekPosition);
					        // The reverse test: PLAYING when the service on this uri plays from
					        // the cache, STREAMING otherwise.
					        setCacheStatusText(audioService != null &&
					        		isCurrentTrack(audioService.getCurrentItem().uri) &&
					        		audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
					        startAudioService(intent);
					        return;
						}

						// Download the file and play it afterwards
						if (isDownloadable(audioItem.uri))
						{
							String fileName = audioItem.uri;
							if (fileName != null && fileName.length() > 0)
							{
								if (StorageUtils.isStorageAvailable())
								{
									// The bar's position is stored before the download request,
									// and a false return from download shows the unable-to-start
									// toast.
									audioCacheService.setProgress(audioItem.uri, getSeekPosition());
									if (!audioCacheService.download(fileName, true))
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// A remote item with no bound cache service is not played by this method;
						// a toast reports it.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Pauses playback in the background audioService
	 */
	private void pausePlayback()
	{
		// Acts only when the service is on this track: the cache entry is marked PAUSED, then a
		// PAUSE intent goes to the service.
		if (audioService != null &&
			playlist != null)
		{
			// Are we the current playlist?
	        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
	        
	        // Is this the current file?
	        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;
	        if (isCurrentTrack)
			{
	            if (audioCacheService != null)
	            	audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
				
				// Send the pause intent
				Intent intent = new Intent(
					"com.mivorio.dev468896.app507958.audio.action.PAUSE", 
					null, 
					getApplicationContext(), 
					AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * Determines the cache status of the specified file
	 */
	private CacheState getCacheStatus(String fileName)
	{
		// NONE is returned when no cache service is bound, which isCacheStatusDownloadable treats
		// as streamable.
		if (audioCacheService != null)
			return audioCacheService.getStatus(fileName);
		else
			return CacheState.NONE;
	}
	
	/**
	 * Determines if the specified file can be downloaded
	 */
	private boolean isDownloadable(String fileName)
	{	
		if (audioCacheService == null)
			return false;
		
		CacheState cacheStatus = audioCacheService.getStatus(fileName);
		// Downloadable means not already queued, downloading, downloaded or playing; a CANCELLED
		// or ERROR status allows a new download.
		return 
			cacheStatus != CacheState.QUEUED &&
			cacheStatus != CacheState.DOWNLOADING &&
			cacheStatus != CacheState.DOWNLOADED &&
			cacheStatus != CacheState.PLAYING;
	}

	/**
	 * Determines if the specified file can be streamed using the cached status
	 * @param cacheStatus The cache status to check
	 * @return True if the file can be streamed
	 */
	private boolean isCacheStatusDownloadable(CacheState cacheStatus)
	{	
		// True for any status outside the five listed, such as NONE or QUEUED; the context menu
		// uses it to offer Stream.
		return 
			cacheStatus != CacheState.STREAMING &&
			cacheStatus != CacheState.DOWNLOADING &&
			cacheStatus != CacheState.DOWNLOADED &&
			cacheStatus != CacheState.PLAYING &&
			cacheStatus != CacheState.PAUSED;
	}
	
	/**
	 * Determines if the specified file is queued or downloading
	 */
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState cacheStatus = audioCacheService.getStatus(fileName);
		return 
			cacheStatus == CacheState.QUEUED ||
			cacheStatus == CacheState.DOWNLOADING;
	}
	
	/**
	 * Determines if the specified file is downloading
	 */
	private boolean isDownloading(String fileName)
	{
		if (audioCacheService == null)
			return false;
		
		CacheState cacheStatus = audioCacheService.getStatus(fileName);
		// QUEUED does not count here, unlike isQueuedOrDownloading.
		return 
			cacheStatus == CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack(String fileName)
	{
		// Null or empty names never match, so the empty result of getCurrentUri with nothing shown
		// cannot produce a match.
		return 
			fileName != null &&
			fileName.length() > 0 &&
			fileName.equals(getCurrentUri());
	}

	/**
	 * Determines if our playlist is the one held by the audioService
	 */
	private boolean isPlaylistActive()
	{
		// Compares playlists only, not indices; isPlayingCurrentTrack adds the index check.
		return 
			audioService != null && 
			playlist != null && 
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Determines if the currently playing track is the one being viewed
	 */
	private boolean isSelectedTrackCurrent()
	{
		// Uses the playlist's own current index rather than the service's, so no bound service is
		// needed.
		return 
			playlist != null &&
			playlist.getCurrentIndex() == trackIndex;
	}
	
	/**
	 * Displays a button allowing the user to jump to the current file
	 */
	private void updateGotoTrackMenu()
	{
		if (gotoTrackMenuItem != null)
		{
			boolean showItem = gotoTrackMenuItem.isVisible();
			// Shown when the service holds this playlist and its current index differs from the
			// shown track; the menu is invalidated only when the visibility changes.
			boolean shouldShowItem = 
	            audioService != null && 
	            trackIndex != -1 &&
				isPlaylistActive() && 
				!isSelectedTrackCurrent();
	
			if (showItem != shouldShowItem)
			{
				gotoTrackMenuItem.setVisible(shouldShowItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Configures the UI for a playback state reported by the audioService
	 */
	private void setPlaybackState(PlaybackState state)
	{
		// Play controls
		setPlayControlsVisible(state == PlaybackState.Playing);

		// Playing refreshes the seek bar and stops the blink, Paused starts the blink, and Stopped
		// resets the bar; Playing and Stopped show the cache's own status when it has one.
		if (state == PlaybackState.Playing)
		{
			updateSeekBarState();
			stopTitleBlink();

			// Cache status
			setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheState.PLAYING));
		}
		else if (state == PlaybackState.Paused)
		{
			startTitleBlink();

			// Cache status
			setCacheStatusText(CacheState.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			stopTitleBlink();

			// Cache status
			setCacheStatusText(resolveCacheStatus(getCurrentUri(), CacheState.STOPPED));
		}
		else if (state == PlaybackState.Preparing)
		{
			stopTitleBlink();

			// "Buffering" appears only for a remote item with no cached copy, including when no
			// cache service is bound; otherwise Preparing leaves the status text alone.
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote() &&
					(audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Synchronizes the playback state with the audioService and configures the
	 * UI appropriately
	 */
	private void syncPlaybackState()
	{
    	// Nothing to do if there is no audioService
    	if (audioService == null)
    		return;
		
		// Play controls
        setPlayControlsVisible(audioService.isPlaying());
		
		// Get the current state
		PlaybackState state = audioService.getPlaybackState();
        // Same handling as setPlaybackState, but the state is read from the bound service instead
        // of a broadcast, so an episode opened by showTrack gets the service's current state.
        if (state == PlaybackState.Playing)
		{
			updateSeekBarState();
			stopTitleBlink();

			// Cache status
			String fileName = getCurrentUri();
			CacheState cacheStatus = resolveCacheStatus(fileName, CacheState.PLAYING);
			setCacheStatusText(cacheStatus);
		} 
		else if (state == PlaybackState.Preparing)
		{
        	stopTitleBlink();

            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() &&
                    (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri)))
                    setStatusText(getString(R.string.buffering));
            }
		} 
		else if (state == PlaybackState.Paused)
		{
        	startTitleBlink();

        	// Cache status
        	setCacheStatusText(CacheState.PAUSED);
        } 
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
        	stopTitleBlink();

            // Cache status
			String fileName = getCurrentUri();
			CacheState cacheStatus = resolveCacheStatus(fileName, CacheState.STOPPED);
			setCacheStatusText(cacheStatus);
		}
	}
	
	/**
	 * Resolves the cache status
	 * @param fileName The file to check
	 * @param statusIfNone The stats to use if the file is not in the service
	 * @return The file's cache status
	 */
	private CacheState resolveCacheStatus(String fileName, CacheState statusIfNone)
	{
		// Example: the cache reports NONE while the service plays, giving PLAYING; a DOWNLOADED
		// entry is kept as it is, and with no cache service the fallback is always used.
		CacheState cacheStatus = CacheState.NONE;
		if (audioCacheService != null)
		{
			cacheStatus = audioCacheService.getStatus(fileName);
			
		}
		
		if (cacheStatus == CacheState.NONE)
			cacheStatus = statusIfNone;
		
		return cacheStatus;
	}
}
