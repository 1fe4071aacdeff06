/*
 * Shows a podcast episode list in a RecyclerView and ties it to two bound services: AudioService
 * for playback and AudioCacheService for downloads and saved listening progress. The playlist is
 * built straight from resource arrays, or, when it is expandable, it comes from the playlist
 * manager service, which loads or expands it and answers with local broadcasts that
 * PlaylistManagerReceiver turns into list refreshes and service hand-overs. onStart binds both
 * services and registers the receivers, and onStop saves state, unbinds and unregisters them, so
 * the service fields are null until the connections report in. Row context menus drive play,
 * stream, download, pause, stop, rewind, delete, share and info actions. The info action fetches
 * metadata in a background task behind a progress dialog, and ringtone requests pass through
 * write-settings and storage permission checks while the pending request waits in fields.
 */
package com.mivorio.dev468896.app507958;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev468896.app507958.AudioService.PlaybackState;
import com.mivorio.dev468896.app507958.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast_1610283143_9b9fa2c168
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener,
				   PlaylistAdapter2.AdapterContextListener, PlaylistAdapter2.ContextMenuListener
{
	/**
	 * Bundle keys for the activity's saved state; onSaveInstanceState writes each of them and
	 * onCreate reads them back, so a new key must be added in both places or its value is lost on
	 * recreation.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Group ids for the row context menu. onCreateItemContextMenu adds every entry with one of
	 * these as the group id and the row position as the item id, and onContextItemSelected
	 * switches on the group id and reads the track index back from the item id, so the values only
	 * need to differ from each other.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE           = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND        = 3;
	private static final int CONTEXT_MENU_SHARE                  = 4;
	private static final int CONTEXT_MENU_INFO                   = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY      = 11;
	private static final int CONTEXT_MENU_DOWNLOAD               = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD        = 13;
	private static final int CONTEXT_MENU_STREAM                 = 14;
	private static final int CONTEXT_MENU_PLAY                   = 15;
	private static final int CONTEXT_MENU_PAUSE                  = 16;
	private static final int CONTEXT_MENU_STOP                   = 17;
	private static final int CONTEXT_MENU_REWIND                 = 18;
	private static final int CONTEXT_MENU_DELETE                 = 19;

	/**
	 * -1 means the index has not been resolved yet; onCreate fills it from
	 * AppUtils.getActivityIndex, and the share paths pass it to AppUtils.getAppName for their
	 * fallback text.
	 */
	int appTheme = -1;
	/**
	 * Static, so the value is shared by every instance of this activity; it controls whether
	 * onCreateItemContextMenu offers the download entries for remote tracks.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * Holds a ringtone request while the user passes through the permission dialogs or the system
	 * settings screen. -1 in either field means nothing is pending; the request types 1, 2 and 3
	 * stand for ringtone, notification sound and alarm sound and double as the permission request
	 * code.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex  = -1;
	/**
	 * Track whose info is being fetched: it is set before showDialog(3), onPrepareDialog reads it
	 * to pick the lookup task, and onSaveInstanceState stores it so a recreated activity knows a
	 * lookup was underway.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The list shown on screen. It is replaced when the playlist manager reports a loaded or
	 * expanded playlist, and it is swapped for the service's own instance on connection when the
	 * two match, so both sides then share one current index and playback state.
	 */
	private Playlist playlist;
	private int lastPosition;
	/**
	 * Last text passed to setTrackTitle, such as an audio service error; it is saved in the bundle
	 * and shown again by onCreate.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Service instances taken from the binders in the connection callbacks; they stay null until
	 * each connection reports in, and onStop clears the cache service and onDestroy clears the
	 * audio service.
	 */
	private AudioService      audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver   audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver       ringtoneReceiver;
	private PlaylistManagerReceiver   playlistReceiver;

	private Toast toast = null;

	private int emptyFlagsA = 0xdfffffff;
	private int emptyFlagsB = 0xdfffffff;
	private static AdHelper adHelper = new AdHelper();

	/**
	 * Whether the playlist comes from the playlist manager rather than straight from resources;
	 * onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	private boolean autoStartPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once, either on service connection or by refreshList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheList         cacheList;
	/**
	 * The most recently started cache sync pass; each new start replaces the reference, and onStop
	 * cancels whichever one is current.
	 */
	private CacheSyncTask     cacheTask;
	/**
	 * cacheStarted is set when onStart issues the start and bind calls, and cacheBound is set once
	 * the connection arrives; either flag makes onStop unbind, and both are cleared there.
	 */
	private boolean           cacheBound;
	private boolean           cacheStarted;
	/**
	 * The refresh menu item, or null when onCreateOptionsMenu removed it or the menu is not built
	 * yet; the refresh animation methods depend on it.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation that was requested before the menu existed, so
	 * onCreateOptionsMenu can start it once refreshItem is known.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; onCreate sets it for expandable playlists, and
	 * it survives recreation through the bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * serviceBinding marks a bind call that is still waiting for its connection, so onStart does
	 * not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound   = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification and alarm handlers in onContextItemSelected;
	 * with a flag false the menu event is still reported as handled but does nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean showShareAction = true;
	private boolean shareEnabled = true;

	/**
	 * Running metadata lookup started by onPrepareDialog(3); cancelling the progress dialog or
	 * destroying the activity cancels it.
	 */
	InfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata lookup returned empty metadata; volatile so a
	 * write made on one thread is seen by reads on another, and it is saved in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Text shown in the track info dialog (id 2); showTrackInfo fills these, onPrepareDialog
	 * renders them, and the bundle preserves them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's scroll view; it is read live when state is saved
	 * and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Looked up lazily by setTrackTitle; playTrack and onStop reset it to null so the next call
	 * searches the current layout again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService; it reconciles the activity's playlist with the one the service
	 * already holds and then runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service, and its get() result can be null,
			// which the check below handles.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					// If the service already holds an equivalent playlist, the activity adopts the
					// service's instance so both show the same current track; if the service holds
					// no tracks, it receives this playlist; a different non-empty playlist in the
					// service is left alone.
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every path in this activity writes player type 2, and the same value
						// travels as the PLAYER_TYPE extra in its intents.
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// Runs a cache sync pass now that the audio service is known, so the cache states
				// of the current track follow the service's playing, paused or streaming status.
				cacheTask = new CacheSyncTask();
				if(cacheTask != null) cacheTask.execute(new Void[0]);
				// An explicit track from the launch intent takes priority over the generic
				// auto-start of track 0; both flags are cleared so the play happens only once.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if(autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			// Rebuilds the options menu so the "go to current track" item can become visible now
			// that a service is available.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it points the service at this activity's cache
	 * file and gives the adapter the cache so rows can show download state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			// Merges entries from the shared "audio_cache.dat" into the service and then switches
			// to this activity's own cache file; onStart repeats the same pair when the service is
			// still bound.
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.switchTo("Podcast_1610283143_9b9fa2c168_cache.dat");
			if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheList(audioCacheService);
			}
			// Starts a sync pass so cache entries match the files on disk and the current
			// playback.
			cacheTask = new Podcast_1610283143_9b9fa2c168.CacheSyncTask();
			if(cacheTask != null) cacheTask.execute(new Void[0]);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Clearing the adapter's cache list keeps rows from reading a cache whose service has
			// gone.
			cacheBound = false;
			cacheList = null;
			PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCacheList((CacheList) null);
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, so two ticks make one
	 * full blink; nothing happens until that label has been found.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label. A position of -1 means there
	 * is none: the bar receives -1 and the label shows "0:00". The runnable reposts itself every
	 * 1000 ms only while the service is playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position    = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						if(currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if(currentTimeView != null)
							currentTimeView.setText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						if(currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if(currentTimeView != null)
							currentTimeView.setText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sends the manager a SAVE action for this activity's playlist file; the manager answers with
	 * PLAYLIST_SAVED, which the receiver ignores.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.action.SAVE",
				null, this, Podcast_1610283143_9b9fa2c168_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
						"Podcast_1610283143_9b9fa2c168_playlist.json");
		// The playlist manager reads the playlist from its static field rather than from the intent.
		Podcast_1610283143_9b9fa2c168_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Wraps the play intent in a service PendingIntent for the cache service to fire after a
	 * download. The caller supplies a fresh request code, because with flags 0 an existing
	 * PendingIntent with the same code and an equal intent would be returned with its old extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
												 final String title, int requestCode)
	{
		Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the PLAY intent for AudioService: track index, player type 2, playlist id when there
	 * is a playlist, the manager's action prefix, an optional title, and a PendingIntent that
	 * starts the manager's load of the saved playlist file under its own request code from
	 * RequestCodes.next().
	 */
	private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
										   final String title)
	{
		Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);

		if(playlist != null)
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1610283143_9b9fa2c168_PlaylistManager.getActionPrefix());

		// The title extra is left out when the title is null or empty.
		if(title != null && !title.isEmpty())
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);

		Intent loadIntent = Podcast_1610283143_9b9fa2c168_PlaylistManager.createLoadIntent(context,
				"Podcast_1610283143_9b9fa2c168_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	/**
	 * Builds share text for one track and always returns it wrapped in the listening_to string.
	 * With a title, the artist, album and date go in parentheses and the uri follows, e.g. title
	 * "Ep 1", artist "A", no album, a date → "Ep 1 (A, <short date>) <uri>". Without a title the
	 * uri alone is used, or an empty string if the uri is empty too.
	 */
	private String describeItem(final AudioItem item)
	{
		String text = "";
		if(item != null) {
			text = item.title;
			if(text == null || text.length() <= 0) {
				text = item.uri;
				if(text != null && text.length() > 0)
					text = item.uri;
				else
					text = "";
			} else {
				String part1 = item.artist;
				String part2 = item.album;
				String dateText = item.date;
				boolean hasPart1 = part1 != null && part1.length() > 0;
				boolean hasPart2 = part2 != null && part2.length() > 0;
				boolean hasDate  = dateText  != null && dateText.length() > 0;
				// The parenthesised part appears only when at least one of artist, album and date
				// is non-empty, and its parts are joined by ", " in that fixed order.
				if(hasPart1 || hasPart2 || hasDate) {
					text = text + " (";
					if(hasPart1) {
						text = text + part1;
						if(hasPart2) text = text + ", " + part2;
						if(hasDate) {
							// The parsed date is used at once; the date is shown with abbreviated
							// month in the device's format.
							Date date = DateParser.parse(dateText);
							text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else if(hasPart2) {
						text = text + part2;
						if(hasDate) {
							Date date = DateParser.parse(dateText);
							text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					} else { // hasDate
						Date date = DateParser.parse(dateText);
						text = text + DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					text = text + ")";
				}
				// The title is non-empty on this branch, so a space always separates it from the
				// uri.
				text = (text.length() > 0 ? text + " " : text) + item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to load the saved playlist file if it is newer than the given age. onCreate
	 * passes 0 while a track info dialog was showing or pending and 86400000 (24 × 60 × 60 × 1000
	 * ms, one day) otherwise, and onRestart passes one day. The outcome arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.action.LOAD",
				null, this, Podcast_1610283143_9b9fa2c168_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
						"Podcast_1610283143_9b9fa2c168_playlist.json");
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives cache broadcasts through the LocalBroadcastManager; onStart registers it and onStop
	 * unregisters it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Any status change just redraws the list, and the adapter reads the fresh states from
			// the cache list it holds.
			if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)     {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String trackId = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (trackId != null && trackId.length() > 0 && playlist != null) {
					playlist.indexOf(trackId);
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
				String trackId = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if(trackId != null && trackId.length() > 0) {
					if(playlist != null) {
						// The deletion toast appears only when the deleted uri belongs to this
						// playlist, since the cache service is shared with other screens.
						if(playlist.indexOf(trackId) != -1) {
							Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				// Reacts only to loads of the shared cache file or this activity's own file; it
				// then reruns the sync pass and redraws.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1610283143_9b9fa2c168_cache.dat"))) {
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) cacheTask.execute(new Void[0]);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)     {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
				// No action required
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
				// Errors with an empty or missing message are dropped without a toast.
				String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1610283143_9b9fa2c168.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Audio service broadcasts are ignored unless the service holds a playlist equivalent to this
	 * one, so playback of another playlist never touches this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayerActiveForPlaylist()) return;

			if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
				intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)     {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing, so the bar and label
					// go to the start.
					int position = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// No action required
			} else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
				// No action required
			} else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
				// setTrackTitle also stores the text in statusText, so the error is shown again
				// after recreation.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Turns the manager's result broadcasts into playlist swaps, list refreshes and
	 * refresh-animation updates.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the old one; a service without a playlist also counts as active.
				boolean playerActive = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// The loaded playlist's repeat mode is forced to OFF and its shuffle mode comes
				// from getPlayOrder, overriding whatever the saved file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist newPlaylist = Podcast_1610283143_9b9fa2c168_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the list refresh so the restored current index
					// and playback state show at once; the playlist is then written back through
					// the manager.
					syncServicePlaylist(playlist);

					refreshList();

					savePlaylist();
					if(playerActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed or too-old load falls back to building the playlist from the resource
				// arrays through an EXPAND request.
				expandPlaylist();
			} else if ("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Handled like PLAYLIST_LOADED, except that nothing is saved here (the EXPAND
				// request already asked the manager to save after expanding), and the refresh
				// animation is stopped.
				boolean playerActive = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();

				Playlist newPlaylist = Podcast_1610283143_9b9fa2c168_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					if(playerActive) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();

			} else if ("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action required

			} else if ("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string goes to PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name outside the enum; only ERROR_EXPANDING gets
				// a reaction.
				String statusString = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track if it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing when the audio service is not bound or there is no new playlist.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// Callers assign the playlist field before calling, so both comparisons here are
				// against the new playlist; if the service's playlist is not even equivalent, the
				// method returns and the service keeps its own playlist.
				if(!servicePlaylist.isSamePlaylist(playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's current index does not point at the item it is actually
					// playing, the current item is looked up in the new playlist, first as an item
					// and then by uri; no current item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if(curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if(index == -1) {
								index = newPlaylist.indexOf(curItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's own current index
					// untouched.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state so the rows show playing or paused
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This hand-over also happens when the service held no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Clears the lookup task and pending item, then posts the UI work to the handler created with
	 * the activity, so callbacks from background tasks reach the dialogs on the main thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) builds it afresh.
					removeDialog(3);

					// Real stream metadata adds the stream title as a second paragraph after two
					// line separators and builds a status block: online state, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if(metadata != null && metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						if(metadata.getStreamTitle().length() > 0) {
							trackTitle = item.title + separator + separator + metadata.getStreamTitle();
						} else {
							trackTitle = item.title;
						}
						trackShoutcast = getString(metadata.online != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are always cleared here, so those sections of the
					// info dialog stay hidden.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, stores it in preferences, and shows
	 * optional feedback. One Toast is reused and its text replaced, so quick repeated taps update
	 * a single message instead of queueing several.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
	{
		if(audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if(playlist != null) {
			playlist.repeatMode = repeat;
		}
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev468896.app507958.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if(sharedPrefEditor != null) {
				// Stored by enum name; commit writes synchronously.
				sharedPrefEditor.putString("REPEAT_MODE", repeat.name());
				sharedPrefEditor.commit();
			}
		}
		if(toastText != null && toastText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
	 */
	private void showConfirmDialog(final String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True for a non-null uri that differs from the last uri whose stream lookup failed; null
	 * gives false.
	 */
	private boolean isNewHtml(String html) { return html != null && !html.equals(lastBadHtml); }

	/**
	 * Records the request first, because the permission result and the rationale dialog come back
	 * asynchronously. Without the permission, it shows a rationale dialog or asks directly, with
	 * the request type as the request code; with it, the ringtone is set at once and the pending
	 * fields are cleared.
	 */
	private void checkStoragePermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter, because the
										// dialog listener runs later.
										ActivityCompat.requestPermissions(
												Podcast_1610283143_9b9fa2c168.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex  = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex  = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does
			// nothing and still clears the pending fields.
			switch (requestType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex  = -1;
		}
	}

	/**
	 * Writing system settings needs the user to allow it on a system screen; the screen is started
	 * with request code 50, and onActivityResult continues the flow.
	 */
	private void checkWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri makes the settings screen open on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex  = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex  = -1;
					}
				}
		);
	}

	/**
	 * Marks the position current, takes the row's item from the adapter, and needs both that item
	 * and a bound service. It hands over the playlist, starts PLAY with the index and any saved
	 * seek position, and binds if no connection is flagged.
	 */
	private void playTrack(final int position) {
		if (playlist != null) playlist.setCurrentIndex(position);
		final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = (AudioItem) adapter.getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// A progress of 0 or more is the resume point kept by the cache; a negative value
				// means there is none, and no SEEK_TO extra is sent.
				int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0)
					intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekPosition);
			}
			startService(intent);
			// Forces setTrackTitle to look up the title view again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused. A
	 * ringtone also needs a phone network, while notification and alarm sounds do not. The actual
	 * work is done by SetRingtoneService, which gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
								       getString(R.string.unable_to_set_live_stream,
														  getRingtoneTypeName(type)),
							           Toast.LENGTH_LONG).show();

					} else if (isPhoneNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Podcast_1610283143_9b9fa2c168.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
					getString(R.string.unable_to_set_no_external_storage,
										getRingtoneTypeName(type)),
											Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *
	 * @param type - One of  RingtoneManager.TYPE_RINGTONE, NOTIFICATION, or ALARM
	 */
	private String getRingtoneTypeName(final int type)
	{
		int typeName = 0;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value is a caller
				// error.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(typeName);
	}

	private static String getAnalyticsEventName()
	{
		// Lowercases the type word and adds the suffix, giving "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Puts an empty playlist shell (fixed id, manual expand mode, repeat off, episode item class)
	 * in the manager's static field, then asks the manager to fill it from the resource arrays and
	 * save it afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and both stop the
	 * refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast_1610283143_9b9fa2c168_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// The same id as the playlist onCreate builds for the non-expandable case.
		builder.id = "Podcast_1610283143_9b9fa2c168/podcast_playlist_12";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168_Episode";
		Podcast_1610283143_9b9fa2c168_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1610283143_9b9fa2c168_track_files);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1610283143_9b9fa2c168_track_titles);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1610283143_9b9fa2c168_track_descriptions);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1610283143_9b9fa2c168_track_types);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME",
				"Podcast_1610283143_9b9fa2c168_playlist.json");
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * A missing TelephonyManager counts as a phone network, as does any phone type other than
	 * NONE; only devices that report no phone type are refused a ringtone.
	 */
	private boolean isPhoneNetwork()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a fully mounted state passes; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and
		// is rejected.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Keeps the last real position and ignores -1.
	 */
	@Override
	protected final void onPositionChanged(final int newItemId, final int oldItemId)
	{
		if (newItemId != -1) {
			lastPosition = newItemId;
		}
	}

	/**
	 * Builds the menu for one row: every entry uses the action as group id and the row position as
	 * item id. Playback and cache entries need a bound cache service; without one only Share can
	 * appear.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// True when the service holds this playlist and this row is its current index,
				// even if playback is paused or stopped.
				boolean playing = audioService != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
				// Downloadable means remote, not a live stream, and not yet available in the
				// cache; other rows take the local branch below.
				boolean downloadable = item != null && item.isRemote() && !item.trackType.isLiveStream() &&
									!audioCacheService.isAvailable(item.uri);
				if (downloadable) {
					if (showDownloadOptions) {
						CacheState state = audioCacheService.getStatus(item.uri);
						// Download entries are hidden while the track is queued, downloading,
						// downloaded or playing; "download and play" is also hidden while it is
						// streaming.
						boolean canDownload = state != CacheState.QUEUED && state != CacheState.DOWNLOADING
								&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING) {
								contextMenu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							contextMenu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
						contextMenu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					CacheState streamState = audioCacheService.getStatus(item.uri);
					if (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
							&& streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING) {
						contextMenu.add(CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					if(playing && audioService.isPlaying()) {
						contextMenu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					// Stop appears for a current row that is playing or paused, and Rewind only
					// once the position has passed 0. For other rows, Rewind appears when the
					// cache remembers progress above 0.
					if(playing && (audioService.isPlaying() || audioService.isPaused())) {
						contextMenu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getProgress(item.uri) > 0) {
							contextMenu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// For local, live or cached rows the playlist's own playback state decides.
					// For example, a current row that is paused gets Play and Stop, plus Rewind if
					// the position is above 0.
					PlaybackState state = playlist.playbackState;
					if(!playing || state != PlaybackState.Playing) {
						contextMenu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if(playing) {
						if(state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							contextMenu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if(state != PlaybackState.Stopped) {
							contextMenu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0) {
							contextMenu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if(audioCacheService.getProgress(item.uri) > 0) {
							contextMenu.add(CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete appears only when a cached copy is available.
					if (item != null && audioCacheService.isAvailable(item.uri)) {
						contextMenu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added whenever it is enabled, even without a cache service.
			if(shareEnabled) {
				contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected final boolean isSubActivity()
	{
		return false;
	}

	/**
	 * Negative positions are ignored. The playlist reaches the episode screen through the
	 * manager's static field, and the launch goes through AdManager.showInterstitial, which gets
	 * an ActivityLauncher for the intent.
	 */
	@Override
	public final void onItemClick(int position) {

		if(position < 0) return;
		Intent intent = new Intent(this, Podcast_1610283143_9b9fa2c168_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast_1610283143_9b9fa2c168_PlaylistManager.setPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public final String[] getActivityClasses()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType()
	{
		return "Podcast";
	}

	@Override
	protected final String getActivityTitle()
	{
		return this.getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout()
	{
		// Both the list and the transport controls come from this layout, so it must contain the
		// recycler and the view ids used below.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		// The banner is reloaded into the content ad layout after the base class refresh.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 50 is the request code of the write-settings screen. Once the permission is granted, a
		// pending ringtone request moves on to the storage check; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex  = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view)
	{
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				// Play needs a bound service; without a playlist the track index sent is 0.
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEventName();
					getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, and
				// nothing starts playing.
				if(isPlayerActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if(isPlayerActiveForPlaylist()) {
					Intent intent = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode order = getPlayOrder();
				if(order == Playlist.ShuffleMode.SEQUENTIAL) {
					order = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					order = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
				// counts as OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id holds the row position set by onCreateItemContextMenu; an id of -1 skips every
	 * action, and unhandled groups fall through to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed = false;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case CONTEXT_MENU_SET_RINGTONE:
					// Write-settings permission comes first; once it is held the storage check
					// runs. Otherwise the settings screen opens and onActivityResult resumes the
					// request.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(1, trackIndex);
						} else {
							checkWriteSettingsPermission(1, trackIndex);
						}
					}
					processed = true;
					break;
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
					if (notificationSoundEnabled)  {
						if (canWriteSettings()) {
							checkStoragePermission(2, trackIndex);
						} else {
							checkWriteSettingsPermission(2, trackIndex);
						}
					}
					processed = true;
					break;
				case CONTEXT_MENU_SET_ALARM_SOUND:
					if (alarmSoundEnabled)  {
						if (canWriteSettings()) {
							checkStoragePermission(3, trackIndex);
						} else {
							checkWriteSettingsPermission(3, trackIndex);
						}
					}
					processed = true;
					break;
				// Play and Stream take the same path: playTrack starts the service with the saved
				// resume position.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_STREAM:
					 {
						playTrack(trackIndex);
						getAnalyticsEventName();
						getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
						processed = true;
					}
					break;
				// Remote, non-live tracks only. The play PendingIntent gets a fresh request code
				// so its extras are not merged with an older one, and it goes to the bound cache
				// service, or in an AUTOPLAY intent when the service is not bound.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					 {
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
								if (pendingIntent != null) {
									if(audioCacheService != null) {
										audioCacheService.download(item1.uri, false, true, pendingIntent);
									} else {
										Intent serviceIntent1 = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										serviceIntent1.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item1.uri);
										serviceIntent1.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
										serviceIntent1.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(serviceIntent1);
									}
									getAnalyticsEventName();
									getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						processed = true;
					}
					break;
				// Download without playback, through the bound service or a DOWNLOAD intent with
				// AUTOPLAY false.
				case CONTEXT_MENU_DOWNLOAD:
					 {
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null && item1.isRemote() && !item1.trackType.isLiveStream()) {
								if(audioCacheService != null) {
									audioCacheService.download(item1.uri, false);
								} else {
									Intent serviceIntent1 = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent1.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item1.uri);
									serviceIntent1.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
									startService(serviceIntent1);
								}
							}
						}
						processed = true;
					}
					break;
				// Cancelling needs the bound cache service; without it the action is silently
				// treated as handled.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item1 = playlist.getItem(trackIndex);
						if(item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					processed = true;
					break;
				// Pause and Stop act only on the current row of the playlist the service holds, so
				// a stale menu on another row does nothing.
				case CONTEXT_MENU_PAUSE:
					if(audioService != null && playlist != null &&
					   (playlist.isSameAs(audioService.getPlaylist()) &&
					   playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
						startService(intent);
					}
					processed = true;
					break;
				case CONTEXT_MENU_STOP:
					if(audioService != null && playlist != null &&
							(playlist.isSameAs(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
						startService(intent);
					}
					processed = true;
					break;
				// For the current row, the service seeks to 0 and the saved progress is reset; for
				// any other row only the saved progress is reset, which needs the cache service.
				// The list is redrawn only when something changed.
				case CONTEXT_MENU_REWIND:
					if(audioService != null && playlist != null) {
						boolean changed = false;
						if ((playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex))) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							changed = true;
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
						} else {
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								changed = true;
							}
						}
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					processed = true;
					break;
				// The cache service answers a delete with a DELETED broadcast, which leads to the
				// toast in AudioCacheServiceReceiver.
				case CONTEXT_MENU_DELETE:
					 {
						if(playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if(item1 != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(item1.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item1.uri);
									startService(intent);
								}
							}
						}
					}
					processed = true;
					break;
				case CONTEXT_MENU_SHARE:
					if(shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null) {
								String text = describeItem(item1);
								// The app name keeps the share text from ever being empty.
								if (text.length() == 0) {
									String siteName = AppUtils.getAppName(this, appTheme);
									text = getString(R.string.listening_to, siteName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null) {
							startActivity(intent);
						}
					}
					processed = true;
					break;
				case CONTEXT_MENU_INFO:
					 {
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null) {
								// The lookup itself starts in onPrepareDialog(3), which reads this
								// field.
								pendingTrackItem = item1;
								showDialog(3);
							}
						}
						processed = true;
					}
					break;
				default:
					break;
			}
		}
		return processed || super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores saved state and chooses where the playlist comes from; services
	 * and receivers are handled later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast_1610283143_9b9fa2c168_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appTheme == -1) {
			appTheme = AppUtils.getActivityIndex(this);
		}

		boolean gettingDescription = false;
		boolean showingDescription = false;
		// A restored pending item means a metadata lookup was running when the old activity went
		// away.
		if(savedInstanceState != null) {
			showingDescription = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = showingDescription;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if(pendingTrackItem != null) gettingDescription = true;
			trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if(statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// -1 means the launcher asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and any
		// other playlist is built at once from the resource arrays. When the manager is busy, its
		// result broadcast will arrive later; the expandable flag is then worked out only on a
		// fresh start, and the refresh animation resumes if an expansion is running.
		if(!Podcast_1610283143_9b9fa2c168_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast_1610283143_9b9fa2c168_track_types, R.array.Podcast_1610283143_9b9fa2c168_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 accepts no saved file, so the playlist is rebuilt; one day
				// (86400000 ms) accepts a file saved within the last 24 hours.
				long maxAge = showingDescription || gettingDescription ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1610283143_9b9fa2c168/podcast_playlist_12";
				builder = builder.addTracks(this, R.array.Podcast_1610283143_9b9fa2c168_track_files,
						R.array.Podcast_1610283143_9b9fa2c168_track_titles,
						R.array.Podcast_1610283143_9b9fa2c168_track_descriptions,
						R.array.Podcast_1610283143_9b9fa2c168_track_types);
				builder.expandMode = Playlist.ExpandMode.MANUAL;
				builder.shuffleMode = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168_Episode";
				playlist = builder.build();
				refreshList();
			}
		} else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1610283143_9b9fa2c168_track_types, R.array.Podcast_1610283143_9b9fa2c168_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Podcast_1610283143_9b9fa2c168_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) lastRotation = display.getRotation();
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the progress dialog for the lookup. OK or
	 * cancel on dialog 2 clears showingTrackInfo so it is not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				dialog = new ProgressDialog(this);
				ProgressDialog dlg = (ProgressDialog) dialog;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling also drops the running lookup, so its callback cannot reopen
						// the info dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned as an action. The refresh item is kept only when a refresh action
	 * is needed; it is then stored for the animation, and any animation requested earlier starts
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if(showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running lookup so its callback does not show dialogs on a destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService   = null;
		super.onDestroy();
	}

	/**
	 * Entries that set intent are launched at the end; the others are handled inline, and
	 * unhandled ones go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		Intent intent = null;
		switch(item.getItemId())
		{
			// Opens the current episode only when the service holds this playlist and a track is
			// current, the same test onPrepareOptionsMenu uses for the item's visibility.
			case R.id.goto_current_track:
				if(playlist != null && audioService != null) {
					boolean audioActive = playlist.isSameAs(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();
					if(audioActive && trackIndex != -1) {
						intent = new Intent(this, Podcast_1610283143_9b9fa2c168_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast_1610283143_9b9fa2c168_PlaylistManager.setPlaylist(playlist);
					} else {
						Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
								R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(Podcast_1610283143_9b9fa2c168.this,
								R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.refresh:
				{
					// The scroll position is saved first, because refreshList restores it from
					// preferences when the expanded playlist arrives.
					saveListState();

					expandPlaylist();

					getAnalyticsEventName();
					getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);

					processed = true;
					break;
				}
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
					break;
				}
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
					break;
				}
			// Repeat menu items need a playlist and show no toast.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					processed = true;
				}
				break;
			// While the service is prepared, the now-playing title is used unless it is the
			// no_track placeholder, and the current item's uri is appended. Otherwise the
			// playlist's current item is described, and the app name is the last fallback.
			case R.id.share:
			{
				String text = "";

				if (audioService != null && audioService.isPrepared()) {
					String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				} else {
					if(playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if(text.length() == 0) {
					String siteName = AppUtils.getAppName(this, appTheme);
					text = getString(R.string.listening_to, siteName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
				processed = true;
			}
			break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getActionStop(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			default:
				break;
		}
		// Menu entries that produce an intent are launched here and count as handled.
		if(intent != null) {
			startActivity(intent);
			processed = true;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and a playlist exist and the service holds an equivalent
	 * playlist.
	 */
	private boolean isPlayerActiveForPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before Android M the write-settings permission is granted at install time, so it counts
		// as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the list position so restoreListScroll can return to it.
		saveListState();
		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the track fields; dialog 3 starts the lookup that suits the pending
	 * item's type.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Nothing is filled when the info is not meant to be showing or the view was never
			// inflated.
			if(!showingTrackInfo  || trackInfoView == null) return;

			TextView text;

			final View textLayout = trackInfoView.findViewById(R.id.title_text);
			text = (TextView) textLayout;
			if (text != null) {
				text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
						getString(R.string.track_has_no_title));
			}

			// Each section is a heading, a line and a text view that are shown or hidden together,
			// depending on whether the field has text.
			View shouldShow = trackInfoView.findViewById(R.id.artist_heading);
			View hr = trackInfoView.findViewById(R.id.artist_line);
			View textLayout3 = trackInfoView.findViewById(R.id.artist_text);
			text = (TextView) textLayout3;
			if (trackArtist != null && trackArtist.length() > 0) {
				if (shouldShow != null) shouldShow.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shouldShow != null) shouldShow.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			shouldShow = trackInfoView.findViewById(R.id.album_heading);
			hr = trackInfoView.findViewById(R.id.album_line);
			View textLayout2 = trackInfoView.findViewById(R.id.album_text);
			text = (TextView) textLayout2;
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (shouldShow != null) shouldShow.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shouldShow != null) shouldShow.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			shouldShow = trackInfoView.findViewById(R.id.year_heading);
			hr = trackInfoView.findViewById(R.id.year_line);
			View textLayout4 = trackInfoView.findViewById(R.id.year_text);
			text = (TextView) textLayout4;
			if (trackYear != null && trackYear.length() > 0) {
				if (shouldShow != null) shouldShow.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shouldShow != null) shouldShow.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			shouldShow = trackInfoView.findViewById(R.id.shoutcast_heading);
			hr = trackInfoView.findViewById(R.id.shoutcast_line);
			View textLayout6 = trackInfoView.findViewById(R.id.shoutcast_text);
			text = (TextView) textLayout6;
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shouldShow != null) shouldShow.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (shouldShow != null) shouldShow.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}

			shouldShow = trackInfoView.findViewById(R.id.description_heading);
			hr = trackInfoView.findViewById(R.id.description_line);
			View textLayout5 = trackInfoView.findViewById(R.id.description_text);
			text = (TextView) textLayout5;
			if (trackDescription != null && trackDescription.length() > 0) {
				if (shouldShow != null) shouldShow.setVisibility(View.VISIBLE);
				if (hr != null) hr.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackDescription);
					text.setVisibility(View.VISIBLE);

					// The scroll is posted so it happens after the new text is laid out; done at
					// once, it would be clamped to the old height.
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (shouldShow != null) shouldShow.setVisibility(View.GONE);
				if (hr != null) hr.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
		} else if(id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream whose uri last failed skips the network lookup and shows only the
				// title and description.
				if(item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						InfoTask.Callback streamReceiver = new InfoTask.Callback() {
							@Override
							public void onInfoReady(StreamMetadata metadata) {
								if(metadata == StreamMetadata.empty()) {
									// A failed lookup marks this uri as failed before showing what
									// is known, so the next request skips the network fetch.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamMetadata.empty());
									return;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamReceiver);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				InfoTask.Callback fileReceiver = new InfoTask.Callback() {
					@Override
					public void onInfoReady(StreamMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				// Asset tracks are opened under the playlist folder when one is set, e.g. folder
				// "audio" and uri "ep1.mp3" give "audio/ep1.mp3". If the file cannot be opened,
				// the info is shown without metadata.
				if(item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileReceiver);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if(handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				// Any other track goes to FileInfoTask by uri.
				FileInfoTask fileInfoTask = new FileInfoTask(fileReceiver);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a restore that lost it, the progress dialog
			// is removed so it does not spin forever.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The item is visible only when the service holds this playlist and a track is current.
		MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean audioActive = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (audioActive && trackIndex != -1) {
					visible = true;
				}
			}
			currentItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from checkStoragePermission. An empty result array, as when
		// the request is interrupted, counts as denied, and the pending fields are cleared in
		// every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex  = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, the manager's last status decides: EXPANDED runs the
		// expansion again, SAVED reloads a file up to one day old, and any other status leaves the
		// list alone.
		if(playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Podcast_1610283143_9b9fa2c168_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read live, so the restored dialog opens where the user
	 * left it.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);

		if(pendingTrackItem != null) {
			AudioItem item = pendingTrackItem;
			saveState.putParcelable(KEY_GETTING_TRACK_INFO, item);
		}
		saveState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		saveState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		saveState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
		saveState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
		saveState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
		saveState.putString(KEY_TRACK_INFO_YEAR, trackYear);
		saveState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
		saveState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
		saveState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		saveState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		saveState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		saveState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Read from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding stops a second bind while the first is still pending.
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent streamServiceIntent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
			streamServiceIntent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			bindService(streamServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound so it keeps running between screens. When
		// it is still bound, only the cache file is switched back to this activity's file.
		if(!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheBound && audioCacheService != null) {
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.switchTo("Podcast_1610283143_9b9fa2c168_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so each start registers it exactly once.
		if(cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if(audioServiceReceiver == null) {
			IntentFilter serviceFilter =
					new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
		}

		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the sync pass, unbinds both services,
	 * saves the cache, unregisters every receiver and drops view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is saving or expanding, so this save does not race
		// the manager's own write.
		if(playlistExpandable && !Podcast_1610283143_9b9fa2c168_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter lets go of the cache list before the cache service is unbound and its field
		// cleared, so rows never read a cache that has gone.
		final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
		if(adapter != null) adapter.setCacheList((CacheList) null);
		AudioCacheService.saveCache(this, audioCacheService);
		if(cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * When the menu does not exist yet, the request is kept in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else progressPending = true;
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Background pass that reconciles cache entries with the files on disk and with the service's
	 * playback state. It returns true when anything changed, and onPostExecute then redraws the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask() { }

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean modified = false;
			// A local copy, so a later null assignment to the field during the pass does not
			// affect it.
			final AudioCacheService audioCacheService = Podcast_1610283143_9b9fa2c168.this.audioCacheService;
			if(playlist != null && audioCacheService != null) {
				boolean cacheAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();

				if(audioService != null) {
					boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// While the service plays another playlist, the current item is the empty
					// item, so no row counts as current.
					AudioItem currentItem = playingPlaylist ?
							audioService.getCurrentItem() :
							AudioItem.empty();
					int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if(audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								// An available entry whose file is gone is marked unavailable. A
								// downloaded entry that is not marked available becomes available
								// if its file exists and is reset to NONE if not.
								if(cacheItem.available) {
									// The file counts only when caching is enabled, the entry has
									// a non-empty file name, and a file exists at the service's
									// path for it.
									boolean fileExists = cacheAvailable && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if(!fileExists) {
										audioCacheService.setAvailable(fromUri, false);
										modified = true;
									}
								} else if(cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = cacheAvailable && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if(fileExists) {
										audioCacheService.setAvailable(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
									modified = true;
								}
								CacheState status = cacheItem.state;

								// With auto-download on, queued remote non-live tracks are
								// downloaded. A playing or streaming mark on a track that is not
								// current is reset to STOPPED.
								if(canDownload && status == CacheState.QUEUED) {
									if(item.isRemote() && !item.trackType.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
										(!playingPlaylist || !isCurrent)) {
									audioCacheService.setStatus(fromUri, CacheState.STOPPED);
									modified = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is skipped without marking a
							// change.
							if(playingPlaylist && isCurrent) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) audioCacheService.setStatus(fromUri, CacheState.STREAMING);
									else                  audioCacheService.setStatus(fromUri, CacheState.PLAYING);
								} else if(audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheState.PAUSED);
								} else continue;
								modified = true;
							}
						}
					}
				} else {
					// Audio service not bound
					int count = playlist.size();
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							if (audioCacheService.contains(fromUri)) {
								CacheItem cacheItem = audioCacheService.getItem(fromUri);
								if (cacheItem.available) {
									boolean fileExists = cacheAvailable && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (fileExists)  {
										continue;
									} else {
										audioCacheService.setAvailable(fromUri, false);
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileExists = cacheAvailable && audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();
									if (fileExists) {
										audioCacheService.setAvailable(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheState.NONE);
									}
								} else {
									continue;
								}
								modified = true;
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object result)
		{
			// Redraws only when the pass finished and changed something.
			if(!isCancelled() && ((Boolean) result).booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			// The index comes from the activity's own preferences and defaults to 0 before
			// anything has been saved.
			int listIndex = sharedPreferences.getInt("listIndex", 0);
			if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState() {
		if(layoutManager != null) {
			// -1 (no row fully visible) is stored as 0. The playback state and current index are
			// saved next to the list index.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) listIndex = 0;
			SharedPreferences sharedPref = this.getPreferences(Context.MODE_PRIVATE);
			if(sharedPref != null) {
				SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
				if(sharedPrefEditor != null) {
					sharedPrefEditor.putInt("listIndex", listIndex);
					if(playlist != null) {
						sharedPrefEditor.putString("playerState", playlist.playbackState.name());
						sharedPrefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					sharedPrefEditor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// Stored first so the text survives recreation even when the view is not found.
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) trackTitleView.setText(text);
	}

	private void refreshList()
	{
		if(recyclerView == null) return;
		// The adapter is created once, with the playlist and the cache service (which may still be
		// null). Later calls only swap the playlist and, once connected, the cache list.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter2(
					this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1610283143_9b9fa2c168));
		} else {
			final PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCacheList(audioCacheService);
				}
			}
		}
		restoreListScroll();
		// Auto-play runs only when the service is stopped, or paused on another playlist, so a
		// running session is not interrupted. autoPlayTrack is cleared even if nothing played;
		// with neither request pending, the method returns early.
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				boolean audioActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !audioActive)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoStartPending) {
				boolean audioActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !audioActive)) {
					playTrack(0);
				}
			} else return;
			autoStartPending = false;
		}
	}

	private Playlist.ShuffleMode getPlayOrder()
	{
		Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
		if(order == null)  {
			if (playlist != null)
				order = playlist.shuffleMode;
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}
}
