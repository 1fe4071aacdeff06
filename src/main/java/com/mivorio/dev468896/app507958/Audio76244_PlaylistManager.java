/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through in-process broadcasts. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so activities can read the latest
 * state with readStatus even when they missed the broadcast. A load opens a file with
 * PlaylistLoader, rejects it if its timestamp is older than the requested maximum age, and on
 * success stores it in the static currentPlaylist. An expand needs that current playlist: it
 * rebuilds it from four resource string arrays with PlaylistBuilder, hands the result to
 * AudioService, replaces currentPlaylist and can then save it. Cancel intents are handled in
 * onStartCommand, so they take effect while a long request is still running.
 */
package com.mivorio.dev468896.app507958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev468896.app507958.Playlist.PlaylistBuilder;
import com.mivorio.dev468896.app507958.Playlist.PlaylistLoader;


import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76244_PlaylistManager extends IntentService
{

	/**
	 * Static, so it is shared by every service instance and by the static accessors below, and it
	 * outlives a stopped service while the class stays loaded.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;  // for use both while loading and while saving.
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	// Set by a cancel request; stops both loading and expanding.
	private volatile boolean cancelled;

	/**
	 * Name of the shared preferences file that holds the status, and the base of the prefix
	 * returned by getKeyPrefix.
	 */
	private static final String KEY_PREFS =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev468896.app507958.Audio76244.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras shared by request intents and by outgoing broadcasts, so receivers read results with
	 * the same keys.
	 */
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts sent through this manager reach only receivers registered in this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// The loader is not cancelled while the status is SAVING, so destroying the service does
		// not cut off a write in progress.
		if ( status != PlaylistStatus.SAVING  &&  loader != null )
		{
			if ( loader.isLoading()  ||  loader.isSaving() )
			{
				loader.cancel();
			}
		}
		if ( expander != null )
		{
			if ( expander.isRunning()  ||  expander.isPending() )
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public static String getKeyPrefix()
	{
		// Returns the preferences name followed by a dot, for building further keys under the same
		// name.
		return KEY_PREFS + '.';
	}

	@Override
	public int onStartCommand( Intent intent,
	                           int flags,
	                           int startId )
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or builder at once instead of waiting behind the request being handled. stopSelf()
		// without a start id ends the service even if other intents are still queued.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.cancel();
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent,
		                             flags,
		                             startId );
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when maxAge
	 * > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent( Context context,
	                                String fileName )
	{
		final Intent intent = new Intent( ACTION_LOAD,
		                                  null,
		                                  context,
		                                  Audio76244_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME,
		                 fileName );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS,
		                 0L );
		return intent;
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// The default applies only when the extra is absent: 86400 * 1000 = 86,400,000 ms,
				// which is one day.
				final long maxAgeMs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
				                                           (long) 86400 * 1000 );  // 1 day default.
				// A null or empty file name skips loading and reports ERROR_LOADING.
				if ( fileName != null && !"".equals( fileName ) )
				{
					Playlist playlist = loadPlaylist( fileName,
					                                  maxAgeMs );
					// Cancellation takes priority over any result. The expander can be left over
					// from an earlier EXPAND, and its cancelled state also turns this load into
					// CANCELLED_LOADING.
					if ( cancelled  ||
							( loader != null  &&  loader.isCancelled() )  ||
							( expander != null  &&  expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendErrorBroadcast( fileName,
						                    null );
					}
					else if ( playlist == null )
					{	// Notify that it has not done anything.
						// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING if the loader reported a failure without
						// throwing.
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( EXTRA_STATUS,
						                    status.name() );
						broadcast.putExtra( EXTRA_FILENAME,
						                    fileName );
						broadcastManager.sendBroadcast( broadcast );
					}
					else
					{
						// Notify.
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// The field is set before the broadcast goes out, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_FILENAME,
							                    fileName );
							broadcast.putExtra( EXTRA_PLAYLIST_ID,
							                    playlist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					sendErrorBroadcast( fileName,
					                    null );
				}

			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// The playlist is read once here, so a later setCurrentPlaylist call does not
				// change which playlist this request expands.
				final Playlist preExpanded = currentPlaylist;
				String preExpandedId = null;
				if ( preExpanded != null )
				{
					preExpandedId = preExpanded.id;
					// Missing extras default to 0, which is not a valid resource id.
					// getStringArray then throws Resources.NotFoundException, which is not caught
					// here.
					final int fileNamesId =
							intent.getIntExtra( EXTRA_FILES_RES_ID,
							                    0 );
					final int titlesId =
							intent.getIntExtra( EXTRA_TITLES_RES_ID,
							                    0 );
					final int descriptionsId =
							intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID,
							                    0 );
					final int trackTypesId =
							intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,
							                    0 );
					String filename =
							intent.getStringExtra( EXTRA_FILENAME );
					boolean saveAfterExpanding = false;
					// A null file name passes this test. If saving was requested, savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if ( !"".equals( filename ) )
					{
						saveAfterExpanding =
								intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
								                        false );
					}
					Playlist playlist = null;
					// A cancel that arrived before building starts ends the request without
					// touching the builder.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null,
						                    preExpanded.id );
						return;
					}
					else if ( preExpanded != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// The new builder keeps the source playlist's id and title, and the
							// lines below copy its owner, repeat, shuffle and item settings.
							expander = new PlaylistBuilder( preExpanded.id,
							                                preExpanded.title );
							if ( expander != null )
							{
								final String[]
										fileNames =
										resources.getStringArray( fileNamesId ),
										titles = resources.getStringArray( titlesId ),
										descriptions = resources.getStringArray( descriptionsId ),
										trackTypes =
												resources.getStringArray( trackTypesId );
								// Pass on settings from the pre-expanded playlist.
								expander.ownerClassName = preExpanded.ownerClassName;
								expander.repeatMode = preExpanded.repeatMode;
								expander.shuffleMode = preExpanded.shuffleMode;
								expander.itemClassName = preExpanded.itemClassName;
								// addTracks returns the builder, so build() runs on the same
								// builder after the tracks are added.
								playlist = expander.addTracks( fileNames,
								                               titles,
								                               descriptions,
								                               trackTypes ).build();
							}
						}
					}
					// A cancel during the build outranks any playlist it returned.
					if ( expander != null  &&  expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null,
						                    preExpandedId );
					}
					else if ( playlist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// The service is given the expanded playlist. The current
						// playlist is replaced only after this call.
						AudioService.onPlaylistExpanded( playlist );
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = playlist;
							broadcast.putExtra( EXTRA_PLAYLIST_ID,
							                    playlist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
						// Saving comes after the expanded broadcast. savePlaylist moves the status
						// to SAVING and then to SAVED or ERROR_SAVING, and sends its own
						// broadcast.
						if ( saveAfterExpanding )
						{
							savePlaylist( playlist,
							              filename );
						}
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendErrorBroadcast( null,
						                    preExpandedId );
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error carries
					// no id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast( null,
					                    preExpandedId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever currentPlaylist holds now, which can be a loaded playlist, an
				// expanded one or one supplied through setCurrentPlaylist.
				savePlaylist( currentPlaylist,
				              intent.getStringExtra( EXTRA_FILENAME) );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Dealt with in onStartCommand().
			}
		}
	}

	/**
	 * Updates the in-memory status and the persisted copy together, so broadcasts and readStatus
	 * report the same value.
	 */
	private void setStatus( PlaylistStatus value )
	{
		status = value;
		writeStatusPref( KEY_STATUS,
		                 value );
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
	 * the file is fresh enough. Every other path returns null and leaves the reason in status.
	 * Example: with maxAge 86,400,000, a request at 1,000,000,000 and a timestamp of 900,000,000,
	 * the age is 100,000,000 ms, so the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist( String fileName,
	                               long maxAge )
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if ( loader != null )
		{
			try
			{
				// Age is measured from the time of the request. A timestamp later than this gives
				// a negative age, which also counts as stale.
				final long requestedTime = System.currentTimeMillis();
				loader.open( this,
				             fileName );
				// It may have been cancelled while loading, so check before using the result.
				if ( !loader.isCancelled()  &&  !loader.hasFailed() )
				{
					final long age = requestedTime - loader.timestamp;
					if ( maxAge > 0  &&  ( age < 0  ||  age > maxAge ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.read( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException extends IOException, so this clause must come before the
				// IOException one for a missing file to be reported as NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * The early return on success is the only way to skip the error at the end. Null or empty
	 * arguments and write failures all end in ERROR_SAVING.
	 */
	private void savePlaylist( Playlist playlist,
	                           String filename )
	{
		if ( playlist != null  &&  filename != null  &&  !"".equals( filename ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// This replaces the loader created for loading, so cancel requests and onDestroy now
			// act on the saving loader.
			loader = new PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.write( this,
					             filename );
					setStatus( PlaylistStatus.SAVED );
					sendSavedBroadcast( filename );
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		sendErrorBroadcast( filename,
		                    null );
	}

	/**
	 * The status name tells receivers whether this was a cancel or a failure. The file name and id
	 * extras are added only when they are non-null.
	 */
	private void sendErrorBroadcast( String filename,
	                                 String playlistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS,
		                    status.name() );
		if ( filename != null )
		{
			broadcast.putExtra( EXTRA_FILENAME,
			                    filename );
		}
		if ( playlistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID,
			                    playlistId );
		}
		broadcastManager.sendBroadcast( broadcast );
	}

	private void sendSavedBroadcast( String filename )
	{
		// Unlike the error broadcast, this one carries no status extra, only the file name.
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME,
		                    filename );
		broadcastManager.sendBroadcast( broadcast );
	}

	private void writeStatusPref( String key,
	                              PlaylistStatus value )
	{
		// Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, which blocks only the
		// worker thread here.
		final SharedPreferences prefs = getSharedPreferences( KEY_PREFS,
		                                                      0 /* private */);
		if ( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key,
				                  value.name() );
				editor.commit();
			}
		}
	}

	/**
	 * For use by activities which want to show the current status when they first start.
	 * @param context The context of the activity or application.
	 * @return The current status of the playlist.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		// Returns UNKNOWN when no status has been stored yet. valueOf throws
		// IllegalArgumentException if the stored string does not name a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( KEY_PREFS,
		                                                              0 /* private */);
		if ( prefs != null  &&  prefs.contains( KEY_STATUS ) )
		{
			status = PlaylistStatus.valueOf( prefs.getString( KEY_STATUS,
			                                                  PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		// Lets callers supply the playlist that later EXPAND and SAVE requests will use, without
		// loading one from a file.
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		// This reflects the last persisted status, not whether the service is running. A process
		// that dies while SAVING leaves SAVING stored until the next status write.
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.EXPANDING;
	}

	public Audio76244_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio76244_PlaylistManager" );
	}

}
