/*
 * Shows one episode from a podcast playlist and drives its playback and offline caching. In
 * onStart the screen binds to AudioService for playback and to AudioCacheService for downloads. In
 * onStop it unbinds both and unregisters its three local broadcast receivers. The shown episode is
 * trackIndex within the shared playlist, and showTrack fills the text views, status line, seek bar
 * and menu visibility from it. Service callbacks and broadcasts keep the buttons, seek bar, status
 * and download progress in step, acting only when a broadcast's URI or index matches the shown
 * episode; user actions go through startPlayback, pausePlayback or direct cache-service calls,
 * with service intents as the fallback when the cache service is unbound.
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

/**
 * A sub-activity whose bind and play intents, and the playlists it hands to the service, carry
 * player type 2. STATE_CHANGED broadcasts and the adoption check in onServiceConnected use that
 * same value to recognise playback that belongs to this screen.
 */
public class Podcast_1610283831_0b1d79c2ef_Episode extends MivorioActivity {
	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * onContextItemSelected switches on these values, so they must stay distinct; addMenuItem
	 * relies on them to skip an id that is already in the menu.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex.
	 */
	int activityIndex = -1;
	/**
	 * One instance of each listener is kept so that setPlayPauseVisibility can swap which one
	 * handles a click on buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private int headerColor;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. showTrack sets it only after the playlist yields an item, and
	 * onCreate restores it from saved state; getCurrentUri, the menus and every "is this track"
	 * check read it.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Starts as STREAM, and onStart replaces it with the stored preference; the play button and
	 * MENU_PLAY pass it to startPlayback, while MENU_STREAM always passes STREAM.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested stops onStart and startAudio
	 * from issuing a second bind while one is pending. onStop clears both when a bind was
	 * requested.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * Same pairing as serviceBound and bindRequested, but for cacheServiceConnection; onStop
	 * clears both and drops audioCacheService.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Starting colour only; applyTheme overwrites it when a theme colour resolves or a colour is
	 * passed in.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Flipped on each blink tick, so successive ticks alternate the current-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible;
	/**
	 * Remembers that blinking was started, because onStop stops the timer and onStart restarts it
	 * only when this flag is set.
	 */
	private boolean blinking;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Filled in by onCreateOptionsMenu and null before that, so updateGotoItem and updateMenuItems
	 * skip any item that does not exist yet.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private final Handler handler = new Handler();

	/**
	 * Static and true; onPrepareOptionsMenu and the context menu check it before offering download
	 * actions.
	 */
	private static boolean downloadsEnabled = true;
	@Override
	protected boolean isSubActivity() { return true; }

	private static AdHelper adHelper = new AdHelper();

	@Override
	protected boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}


	@Override
	protected String getActivityType() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Falls back when the cache service is unbound or reports NONE. For example, an episode that
	 * was never cached yields NONE, so syncPlayerState shows PLAYING instead of an empty state.
	 */
	private CacheState getStatusOr(String uri, CacheState alternateStatus) {
		CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
		return status != CacheState.NONE ? status : alternateStatus;
	}


	/**
	 * The service is started as well as bound so that playback is not tied to this binding. If it
	 * is already bound, onServiceConnected will not fire again, so the seek bar is refreshed here
	 * instead.
	 */
	private void startAudio(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
			setupSeekBar();
	}

	/**
	 * onCreateContextMenu can reach the same item from more than one branch; the lookup keeps each
	 * id to a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResId);
	}

	/**
	 * Reconciles this screen's playlist with the service's playlist once the binding arrives. It
	 * is the only place where serviceBound becomes true.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; if get() returns null the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null)
				return;

			serviceBound = true;

			setupSeekBar();

			// The screen already has a playlist, so only decide which playlist instance both sides
			// use, then return without the adoption branch below.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean fetchPlaylist;
					// Taking the service's instance means getCurrentIndex and the playback state
					// read here are the ones the service updates.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// Avoid replacing the current playlist if it is already playing
						fetchPlaylist = servicePlaylist.playbackState != PlaybackState.Preparing
								&& servicePlaylist.playbackState != PlaybackState.Playing
								&& servicePlaylist.playbackState != PlaybackState.Paused;

						// Only an idle service gets this screen's playlist; a service that is
						// preparing, playing or paused keeps its own.
						if (fetchPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					// A null or empty playlist in the service is replaced outright, marked with
					// player type 2 so STATE_CHANGED broadcasts are accepted.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Menu visibility depends on whether the playlist is now shared with the service,
				// so the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// When the shown episode is the playlist's current one and the service is paused
				// on the same item, blinking stops so the paused time stays steady.
				if (audioService != null
						&& (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.playbackState == PlaybackState.Paused)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (currentItem.isSameAs(serviceItem))
							stopBlinking();
					}
				}

				return;
			}

			// This screen has no playlist of its own. It adopts the service's playlist only if the
			// player type is 2 and the playlist belongs to this class. That means an exact
			// class-name match, or this class name containing the screen name the id starts with. The screen then jumps
			// to the playing track.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String ourFullName = Podcast_1610283831_0b1d79c2ef_Episode.this.getClass().getName();
				boolean ours = ourFullName.equals(servicePlaylist.itemClassName);
				if (!ours) {
					String ourName = Podcast_1610283831_0b1d79c2ef_Episode.this.getClass().getName();
					// Only the part of the id before the first slash is tested. For example, an id
					// of "Abc/feed" counts as ours when this class name contains "Abc".
					ours = ourName.contains(servicePlaylist.id.split("/")[0]);
				}
				if (ours) {
					playlist = servicePlaylist;
					int playingTrackIndex = playlist.getCurrentIndex();
					showTrack(playingTrackIndex);
				}
			}
		}

		// bindRequested is left set, so onStart will not rebind while it is set; onStop still
		// unbinds and clears it.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Fills every episode view from the playlist item at newIndex, then refreshes cache status,
	 * seek position, menus and player state for it.
	 */
	private void showTrack(int newIndex) {
		if (playlist == null)
			return;

		// If the playlist yields no item for the index, both the views and trackIndex are left as
		// they were.
		AudioItem item = playlist.getItem(newIndex);
		if (item == null)
			return;

		// Set before the helpers below run, because getCurrentUri, updateMenuItems and
		// syncPlayerState all read trackIndex.
		this.trackIndex = newIndex;

		String title = item.title;
		String description = item.description;
		String date = "";

		// A parseable date becomes a relative span against now at minute granularity with
		// abbreviated months. An unparseable one is shown as raw text, and a missing one leaves
		// date empty so the date view is hidden.
		if (item.date != null && item.date.length() > 0) {
			Date itemDate = DateParser.parse(item.date);
			Date now = new Date();
			if (itemDate != null) {
				date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else
				date = item.date;
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackLabel = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The label is one-based: index 2 in a ten-item playlist is formatted with 3 and 10.
			String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackLabel != null) {
				trackLabel.setText(trackNumber);
				trackLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackLabel != null)
				trackLabel.setVisibility(View.GONE);
		}

		// empty holds no text, so the else branch runs and the artist heading, line and text views
		// are hidden.
		String empty = "";
		TextView sdText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (sdText != null) {
				sdText.setText(date);
				sdText.setVisibility(View.VISIBLE);
			}
		} else {
			if (sdText != null)
				sdText.setVisibility(View.GONE);
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if (empty.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText("");
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		// Initialise Status and Seekbar
		updateStatus(item.uri);
		// A progress bar left over from an earlier episode is hidden unless this episode is being
		// downloaded right now.
		if (getCacheStatus(item.uri) != CacheState.DOWNLOADING)
			hideDownloadProgress();
		// Only a saved position above zero moves the seek bar, so an episode with no saved
		// position keeps whatever the bar showed.
		updateProgress(item.uri);

		// Durations are in seconds and the seek bar works in milliseconds. A 90-second item shows
		// its seconds-formatted total and gets a seek-bar maximum of 90000.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		updateGotoItem();

		updateMenuItems();

		syncPlayerState();

		getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
		new StringBuilder("Podcast (").append(AppUtils.getAppName(this, activityIndex)).append(")");
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void setStatusText(CacheState cacheState) {
		// Looked up lazily because onStop nulls statusText, and the view may be absent from the
		// layout.
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			if (cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
				statusText.setText(cacheState.getLabel(this));
			else
				statusText.setText("");
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * The bar shows only while progress is below max. For example, 40 of 100 is visible, and 100
	 * of 100 hides it when the download completes.
	 */
	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. The whole buttons area is rebound to the matching
	 * listener, so tapping it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisibility(boolean playing) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Always looks the seek bar up again, then fills it from the service when the service is
	 * prepared on this exact track, or otherwise from the cache's saved position for the episode.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
			boolean isCurrentTrack = isCurrentList && audioService.currentIndex == trackIndex;

			// In this branch the service is unprepared or busy with another track, so the
			// episode's own saved cache position is shown instead of live playback.
			if (!audioService.isPrepared() || !isCurrentTrack) {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int cachePosition = audioCacheService.getProgress(item.uri);
					if (cachePosition > 0) {
						seekBar.setProgress(cachePosition);
						setCurrentTime(TimeFormatter.format(cachePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// With the cache service unbound, only the bar is zeroed; the time text keeps
					// its previous value.
					seekBar.setProgress(0);
				}
			} else {
				// The maximum comes from the service in the same units as getPosition, replacing
				// the seconds-based maximum that showTrack set.
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");

				// Polling starts only while playing. progressUpdater then reposts itself every
				// second until playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}

			// A new listener replaces the previous one on each call, so repeated setupSeekBar
			// calls do not stack listeners.
			seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
				public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

				// Only drags by the user count. The service seeks only if it is on this track, but
				// the position is saved to the cache either way, so a later play resumes from it.
				public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isCurrentList && audioService.currentIndex == trackIndex;
						if (isCurrentTrack)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			});

			// Playback of some other track or playlist still shows the play button here.
			boolean playing = audioService.isPlaying() && isCurrentTrack;
			setPlayPauseVisibility(playing);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null)
			timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setText(text);
	}

	private void setTotalTime(String text) {
		if (timeTotal == null)
			timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setText(text);
	}

	/**
	 * Only the position and time text are reset; the maximum is kept.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service holds an equivalent playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares against the playlist's own current index, not the service's currentIndex field that
	 * isPlayingThisTrack reads.
	 */
	private boolean isCurrentIndex() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * A null or empty name never matches, so an empty URI from getCurrentUri never matches an
	 * empty extra.
	 */
	private boolean isCurrentTrack(String fileName) {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentUri());
	}

	private boolean isPlayingThisTrack() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}

	/**
	 * Does nothing unless the service is on this episode. The cache status is marked PAUSED before
	 * the PAUSE action is sent through startService.
	 */
	private void pausePlayback() {
		boolean isCurrentList = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean isCurrentTrack = isCurrentList && audioService.currentIndex == trackIndex;
		if (isCurrentTrack) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentUri(), CacheState.PAUSED);

			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Unbound cache means no. Any status other than queued, downloading, downloaded or playing
	 * allows a download, and that includes NONE.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING
				&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (audioCacheService == null)
			return false;
		CacheState cacheState = audioCacheService.getStatus(uri);
		return cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * NONE while unbound, the same fallback used by getStatusOr.
	 */
	private CacheState getCacheStatus(String uri) {
		return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
	}

	/**
	 * Does nothing while the cache service is unbound; cacheServiceConnection calls this again for
	 * the shown item once it connects.
	 */
	private void updateStatus(String uri) {
		if (audioCacheService != null) {
			CacheState cacheState = audioCacheService.getStatus(uri);
			setStatusText(cacheState);
		}
	}

	private void updateProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		}
	}

	/**
	 * Returns an empty string rather than null when there is no item, so callers can compare with
	 * equals without a null check.
	 */
	private String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Shown only when the service plays this playlist but its current index differs from the shown
	 * one; the menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem() {
		if (goToCurrentTrackItem == null)
			return;
		boolean visible = goToCurrentTrackItem.isVisible();
		boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentIndex();
		if (visible != newVisible) {
			goToCurrentTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility between menu preparations and invalidates
	 * once, and only if some item changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download-related items apply only to downloadable episodes that are not yet
			// available in the cache.
			boolean showDownloadItems = item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = showDownloadItems && canDownload(uri);
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// By De Morgan this is showDownloadItems && isDownloading(uri), so a download that
				// is only QUEUED does not show the cancel item here.
				boolean newVisible = !(!showDownloadItems || !isDownloading(uri));
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = item != null && item.isRemote() && audioCacheService.isAvailable(uri);
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Reads playback state straight from the service and mirrors what AudioServiceReceiver does
	 * for STATE_CHANGED, without checking which track the service is on.
	 */
	private void syncPlayerState() {
		if (audioService != null) {
			boolean visible = audioService.isPlaying();
			setPlayPauseVisibility(visible);

			PlaybackState state = audioService.getPlaybackState();
			// Playing and Stopped both blink the current time, and Paused stops the blinking.
			if (state == PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				setStatusText(getStatusOr(getCurrentUri(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				setStatusText(getStatusOr(getCurrentUri(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				// Display buffering status
				startBlinking();
				// Buffering is shown only for downloadable episodes that are not already in the
				// cache.
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Blinking needs the time view, which setCurrentTime finds lazily, so it cannot start before
	 * the time text has been set at least once.
	 */
	private void startBlinking() {
		if (blinkTimer == null || timeCurrent == null)
			return;
		blinkTimer.start();
		blinking = true;
		timeCurrent.setVisibility(View.VISIBLE);
	}

	private void stopBlinking() {
		if (blinkTimer == null)
			return;
		blinkTimer.stop();
		blinking = false;
	}

	/**
	 * Used as the SEEK_TO value for play requests; with no seek bar, playback starts from 0.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Runs on the seek bar's message queue. It reposts itself every 1000 ms while playing and ends
	 * once playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentList && audioService.currentIndex == trackIndex;
				// A different track leaves the bar alone, but polling continues while the service
				// plays.
				if (isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Each tick shows or hides the current-time text according to blinkVisible and then inverts
	 * the flag.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * A pageChrome of -1 leaves the header and controls backgrounds untouched; textColor goes to
	 * applyTheme, where -1 means resolve it from the theme.
	 */
	@Override
	protected void applyColors(int pageChrome, int textColor) {
		if (pageChrome != -1) {
			headerColor = pageChrome;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(headerColor);
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(headerColor);
		}

		applyTheme(textColor);
	}


	/**
	 * With -1, the text colour comes from the style named by the toolbar_theme attribute; if that
	 * attribute resolves to 0, the previous textColor is kept. The colour then tints the play and
	 * pause icons and the status, time, track and date texts.
	 */
	private void applyTheme(int textColor1) {
		if (textColor1 == -1) {
			int attrValue = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attrValue != 0) {
				int styleResId = attrValue;
				textColor = ThemeUtils.getTextColor(this, styleResId);
			}
		} else
			textColor = textColor1;

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(textColor);
		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(textColor);
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(textColor);
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(textColor);
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(textColor);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);


		// The stub is replaced by the episode_controls layout before the buttons are looked up.
		// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
		// stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the buttons lets a long press open the context menu that
			// onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}
		pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityIndex == -1) {
			activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev468896.app507958.Podcast_1610283831_0b1d79c2ef");
		}

		// A fresh instance has not loaded a playlist yet, so the restored index is displayed
		// later, by onStart.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A reused activity takes the latest shared playlist if there is one; an intent with no
	 * TRACK_INDEX keeps the episode that is already shown.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
				showTrack(newTrackIndex);
		}
	}

	/**
	 * Loads the playlist once, then shows trackIndex, or the intent's TRACK_INDEX if none is set
	 * yet. Afterwards it binds both services and registers the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast_1610283831_0b1d79c2ef_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			int itemToShow = trackIndex;
			if (itemToShow != -1)
				showTrack(itemToShow);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					itemToShow = intent.getIntExtra("TRACK_INDEX", -1);
					if (itemToShow != -1)
						showTrack(itemToShow);
				}
			}
		}

		// Re-read on every start, so a preference changed in PodcastPreferences takes effect on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Restarts the blink that onStop stopped.
		if (blinking)
			startBlinking();

		// Connect to the audio service
		if (!serviceBound && !bindRequested) {
			// Set before binding so that a repeated onStart, or startAudio, does not issue a
			// second bind while this one is pending.
			bindRequested = true;

			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the download service
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			// Started as well as bound. BIND_IMPORTANT raises the service's priority while this
			// screen holds the binding.
			Intent startIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);

			Intent bindIntent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(bindIntent, cacheServiceConnection, flags);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.switchTo("Podcast_1610283831_0b1d79c2ef_cache.dat");
		}

		// Each receiver is null after onStop, so each start registers it again, and the null check
		// prevents double registration within one start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// On a first start audioService is still null, so this only finds the view;
		// onServiceConnected fills the bar once the binding arrives.
		setupSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved before the unbind below sets audioCacheService to null.
		AudioCacheService.saveCache(this, audioCacheService);

		if (blinkTimer != null)
			blinkTimer.stop();

		// A pending bind is undone too, so a connection that arrives late is not left open.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cached views are dropped and looked up again on demand; a null seekBar also ends the
		// progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps references to the items whose visibility the rest of the class changes, and puts share
	 * in the action bar when showShare is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		return super.createOptionsMenu(inflater, menu, true);
	}

	/**
	 * Visibility is recomputed from scratch on each preparation, using the same rules as
	 * updateGotoItem and updateMenuItems.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the goto current track menu item
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// Offered only when the service holds this playlist, the playlist has a current
				// track, and that track is not the one shown.
				boolean visible = isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex;
				goToCurrentTrackItem.setVisible(visible);
			} else
				goToCurrentTrackItem.setVisible(false);
		}

		// Download actions also need downloads enabled, a bound cache service and a playlist;
		// otherwise all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean showDownloadItems = item != null && item.isDownloadable() && !audioCacheService.isAvailable(uri);
			if (downloadItem != null)
				downloadItem.setVisible(showDownloadItems && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(uri));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that build an intent break out to the shared startActivity at the end; all other cases
	 * return directly.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.preferences:
				intent = new Intent(Podcast_1610283831_0b1d79c2ef_Episode.this, PodcastPreferences.class);
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
						showTrack(currentIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			// Builds "title (artist, album, date) uri", dropping the missing parts. For example,
			// title "Ep 5" with artist "Host" and a parseable date gives "Ep 5 (Host, <date>)
			// <uri>".
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean gotArtist = false;
						if (artist != null && artist.length() > 0)
							gotArtist = true;
						boolean gotAlbum = false;
						if (album != null && album.length() > 0)
							gotAlbum = true;
						boolean gotDate = false;
						if (date != null && date.length() > 0)
							gotDate = true;

						if (gotArtist || gotAlbum || gotDate) {
							shareText += " (";

							Date songDate;
							if (gotArtist) {
								shareText += artist;
								if (gotAlbum)
									shareText += ", " + album;
								if (gotDate) {
									songDate = DateParser.parse(date);
									if (songDate != null)
										shareText += ", " + DateUtils.formatDateTime(this, songDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							} else {
								if (gotAlbum) {
									shareText += album;
									if (gotDate) {
										songDate = DateParser.parse(date);
										if (songDate != null)
											shareText += ", " + DateUtils.formatDateTime(this, songDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							// The date-only case, with no leading comma.
							if (!gotArtist && !gotAlbum && gotDate) {
								songDate = DateParser.parse(date);
								if (songDate != null)
									shareText += DateUtils.formatDateTime(this, songDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							shareText += ")";
						}
						shareText += " ";
						shareText += audioItem.uri;
					}
				}
				// With no item to describe, the window title is shared.
				if (shareText.length() == 0)
					shareText = title;

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
			}
			break;

			// Seeks the service to 0 and clears the saved progress of the playlist's current item.
			// The visible bar is reset only when the service is on the shown episode.
			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			return true;

			// Goes through the bound service when possible; otherwise a DOWNLOAD action with
			// AUTOPLAY false starts the cache service.
			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);

					startService(intent);
				}
			}
			return true;

			case R.id.cancel_download: {
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());

					startService(intent);
				}
			}
			return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		// Only the preferences and share cases reach this point.
		startActivity(intent);
		return true;
	}

	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Builds the menu from the live cache and player state. With no bound cache service or no
	 * playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// The same test as in the options menu decides between the download-oriented items and
			// the plain play items.
			boolean showDownloadItems = item != null && item.isDownloadable() && !audioCacheService.isAvailable(getCurrentUri());
			if (showDownloadItems) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
							R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUri();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState cacheState = audioCacheService.getStatus(uri);
					// QUEUED and NONE still allow streaming; active, finished or paused states do
					// not.
					canStream = cacheState != CacheState.STREAMING
							&& cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED
							&& cacheState != CacheState.PLAYING
							&& cacheState != CacheState.PAUSED;
				}

				if (canStream)
					addMenuItem(menu, MENU_STREAM,
							R.string.audio_context_menu_stream);

				if (isPlayingThisTrack() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			} else {
				if (audioService != null) {

					if (!isPlayingThisTrack() || !audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY,
								R.string.audio_context_menu_play);

					if (isPlayingThisTrack() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);

					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				} else {
					// With audioService null, isPlayingThisTrack is false, so Play is added and
					// isPlaying is never reached.
					if (!isPlayingThisTrack() || !audioService.isPlaying())
						addMenuItem(menu, MENU_PLAY,
								R.string.audio_context_menu_play);
				}
			}

			// Rewind is offered only when the bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND,
						R.string.audio_context_menu_rewind);

			if (audioCacheService.isAvailable(getCurrentUri())) {
				addMenuItem(menu, MENU_DELETE,
						R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that break fall through to the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;

		switch (menuItem.getItemId()) {
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// A fresh request code keeps this PendingIntent distinct from those made
						// for other episodes.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast_1610283831_0b1d79c2ef.getPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
						if (audioCacheService != null) {
							// The auto-play PendingIntent goes to the service directly; otherwise
							// it travels as an extra on the DOWNLOAD action.
							audioCacheService.download(getCurrentUri(), false, true, autoPlayIntent);
							break;
						}
						intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
						intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
						intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", autoPlayIntent);

						startService(intent);
						break;
					}
				}
				return true;

			case MENU_DOWNLOAD: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);

					startService(intent);
				}
			}
			return true;

			case MENU_CANCEL_DOWNLOAD: {
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

			// Streams regardless of the player-type preference.
			case MENU_STREAM:
				startPlayback(PlayerType.STREAM);
				break;

			case MENU_PLAY:
				startPlayback(playerType);
				break;

			case MENU_PAUSE:
				if (isPlayingThisTrack())
					pausePlayback();
				return true;

			case MENU_STOP:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case MENU_REWIND:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem item2 = playlist.getCurrentItem();
						if (item2 != null)
							audioCacheService.setProgress(item2.uri, 0);
					}

					if (getSeekBar() != null && isPlayingThisTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			case MENU_DELETE: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentUri());
				} else {
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentUri());

					startService(intent);
				}
			}
			return true;

			default:
				return super.onContextItemSelected(menuItem);
		}
		getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
		return true;
	}

	/**
	 * Decides in order: local or resource items play at once; live streams and non-downloadable
	 * items do nothing; an unbound cache shows an error; cached items play; STREAM mode streams;
	 * anything else is downloaded.
	 */
	private void startPlayback(PlayerType mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null) {
			// The service receives this playlist before the PLAY action, so TRACK_INDEX in the
			// intent refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (item.isLocalFile() || item.isResource()) {
			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			// The seek bar's position is both sent as SEEK_TO and stored in the cache, so an
			// interrupted session resumes there.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
			if (audioCacheService != null)
				audioCacheService.setProgress(item.uri, position);
			setStatusText(CacheState.PLAYING);
			startAudio(intent);
			return;
		}

		if (item.trackType.isLiveStream() || !item.isDownloadable())
			return;

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isAvailable(item.uri)) {
			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			// Shows STREAMING only when the service is already streaming this same episode;
			// otherwise PLAYING.
			setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()
					? CacheState.STREAMING : CacheState.PLAYING);
			startAudio(intent);
			return;
		}

		if (mode == PlayerType.STREAM) {
			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.uri, position);
			setStatusText(audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
					? CacheState.PLAYING : CacheState.STREAMING);
			startAudio(intent);
			return;
		}

		// Otherwise download the episode first
		if (canDownload(item.uri)) {
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				// Without available storage the download is not attempted and an error toast is
				// shown.
				if (StorageUtils.isStorageAvailable()) {
					audioCacheService.setProgress(item.uri, getSeekPosition());
					if (!audioCacheService.download(uri, true))
						Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					return;
				}
				Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Follows playback broadcasts and updates the controls only for broadcasts about this screen's
	 * episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.CURRENT_ITEM");

				// A state belongs to this screen only with player type 2, a playlist whose current
				// index is the shown one, and a broadcast item that matches the playlist's current
				// item.
				boolean isOurState = playerType == 2
						&& playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem());

				if (isOurState) {
					// Senders must supply a STATE extra that names a PlaybackState constant, since
					// valueOf throws for anything else.
					PlaybackState state = PlaybackState.valueOf(stateName);
					setPlayPauseVisibility(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						startBlinking();
						setStatusText(getStatusOr(getCurrentUri(), CacheState.PLAYING));
					} else if (state == PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheState.PAUSED);
					} else if (state == PlaybackState.Stopped) {
						resetSeekBar();
						startBlinking();
						setStatusText(getStatusOr(getCurrentUri(), CacheState.STOPPED));
					} else if (state == PlaybackState.Preparing) {
						// Display buffering status
						startBlinking();
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(trackIndex);
							if (item1 != null && item1.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isAvailable(item1.uri))
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					setPlayPauseVisibility(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
				if (isCurrentTrack(filePath)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(filePath, seekPosition);
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track, unless that track is already shown.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex)
					showTrack(newTrackIndex);
			} else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache events. Apart from LOADED, which names a cache file, each event is ignored
	 * unless its URI is the shown episode.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				// Either cache file name counts, matching the two names that
				// cacheServiceConnection merges and switches to.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1610283831_0b1d79c2ef_cache.dat")))
					updateMenuItems();
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateMenuItems();
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !(fromUri.equals(getCurrentUri())))
					return;
				hideDownloadProgress();
				updateMenuItems();

				setStatusText(CacheState.DOWNLOADED);

				// The DOWNLOADED status is saved with the service's position. When the service is
				// not on this episode, the position stays -1 and the status is set without one.
				if (fromUri != null && audioCacheService != null && playlist != null) {
					int position = -1;
					if (isPlayingThisTrack())
						position = audioService.getPosition();
					if (position != -1)
						audioCacheService.setProgress(fromUri, position, CacheState.DOWNLOADED);
					else
						audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted message stays for 4.5 seconds. After that the status comes
						// from the service if it is playing or paused, else from the cache, and
						// the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying())
										setStatusText(CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusText(CacheState.PAUSED);
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getStatus(getCurrentUri()));
								} else if (audioCacheService != null)
									setStatusText(audioCacheService.getStatus(getCurrentUri()));
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1610283831_0b1d79c2ef_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filePath = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
				if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUri())) {
					String statusText = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATUS");
					if (statusText != null) {
						// Senders must supply a STATUS that names a CacheState constant, since
						// valueOf throws otherwise.
						CacheState cacheState = CacheState.valueOf(statusText);
						setStatusText(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Once bound, it switches the cache to this screen's file and then refreshes status, progress
	 * and menus for the shown episode.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.switchTo("Podcast_1610283831_0b1d79c2ef_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						// Saved progress is applied only when the service is not on this episode;
						// otherwise the service's live position drives the bar through
						// setupSeekBar.
						if (audioService == null || !(playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex))
							updateProgress(item.uri);
					}
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Turns downloader progress, cancel and error broadcasts for the shown episode into status
	 * text and progress-bar updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0)
					return;

				boolean isCurrentTrack = fromUri.equals(getCurrentUri());

				if (isCurrentTrack) {
					long bytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0);
					// A known total fills the progress bar, after both byte counts are converted
					// to progress units; an unknown total (0) shows only the downloaded size.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						int byteCount = TimeFormatter.toProgressUnits(bytes);
						int totalByteCount = TimeFormatter.toProgressUnits(totalBytes);
						setDownloadProgress(byteCount, totalByteCount);
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, bytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Plays with the preferred player type read in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			startPlayback(playerType);
			String title = getString(R.string.Podcast_1610283831_0b1d79c2ef_activity_title);
		}
	}

	/**
	 * Pauses only when the service is on the shown episode, through pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}
}
