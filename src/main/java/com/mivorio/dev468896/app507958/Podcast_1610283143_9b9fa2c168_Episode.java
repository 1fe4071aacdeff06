/*
 * Displays one episode of a podcast playlist and lets the user play, pause, seek, download, delete
 * or share it. onStart binds to the playback service (AudioService) and the cache service
 * (AudioCacheService) and registers three local broadcast receivers; onStop undoes all of it. The
 * services connect asynchronously, so their connection callbacks repeat the status, progress and
 * menu updates that showTrack made before they were bound. The shared state is the playlist and
 * trackIndex: showTrack sets them, and every receiver acts only on broadcasts whose file or track
 * matches getCurrentFile or trackIndex. playWithMode decides whether to play a local, cached or
 * streamed item through PLAY intents, or to start a download instead.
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
 * Shows a single podcast episode with its playback controls, download state and options.
 */
public class Podcast_1610283143_9b9fa2c168_Episode extends MivorioActivity {
	/**
	 * Obtained in onCreate; onStart uses it to register the three receivers and onStop to
	 * unregister them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static and never reassigned here, so the download entries in the context menu and in
	 * onPrepareOptionsMenu stay enabled.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; only shouldShowAds reads
	 * it.
	 */
	private static MivorioActivity.AdHelper adHelper = new MivorioActivity.AdHelper();

	/**
	 * cacheBinding is set when bindService is called and cacheConnected when the callback arrives;
	 * onStart binds only when both are false, and onStop unbinds when either is true and then
	 * clears both.
	 */
	private boolean cacheConnected;
	private boolean cacheBinding;
	/**
	 * Same pair for the playback service; startPlayback and onStart set serviceBinding, and
	 * onServiceConnected sets serviceConnected.
	 */
	private boolean serviceConnected;
	private boolean serviceBinding;
	/**
	 * Null until onServiceConnected and again after a disconnect or onStop, so every use of it is
	 * guarded by a null check or by a helper that includes one.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Set only by applyColors when it is given a background other than -1.
	 */
	private int headerColor;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getActivityIndex.
	 */
	int appTheme = -1;
	private ImageButton playButton;
	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Comes from the playlist manager singleton, or is swapped for the service's own instance in
	 * onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * -1 means no episode is shown; showTrack sets it only when the playlist has an item at the
	 * index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Looked up on first use by hideDownloadProgress and by the downloader receiver.
	 */
	private ProgressBar downloadProgress;
	private boolean shareEnabled = true;

	/**
	 * Flipped on every blinkTimer tick, so the current time view alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton pauseButton;
	/**
	 * Replaced in onStart by the user's preference; the play button and the Play context item both
	 * pass it to playWithMode.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Runs the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private View buttonsView;
	/**
	 * Replaced by applyTextColor, either with the colour it is given or with the toolbar theme's
	 * text colour.
	 */
	private int textColor = 0xdfffffff;

	/**
	 * Does nothing while the cache service is unbound; the cache connection callback calls it
	 * again once the service arrives.
	 */
	private void updateCacheStatus(String audioFile) {
		if (audioCacheService != null) {
			// Update the status text from the cache state
			CacheState status = audioCacheService.getStatus(audioFile);
			updateStatusText(status);
		}
	}

	/**
	 * Chooses the seek bar source. If the service is prepared and holds this playlist at
	 * trackIndex, it shows the player's duration and position and starts the one-second refresh in
	 * seekUpdater while playing. Otherwise it shows the position stored in the cache for the shown
	 * item. It then installs the drag listener and sets the play/pause buttons. The seek bar is
	 * looked up again on every call instead of through getSeekBar.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			// If the player has this track, the seek bar follows the player
			boolean usePlayer = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
			if (audioService.isPrepared() && usePlayer) {
				int max = audioService.getDuration();
				seekBar.setMax(max);
				int pos = audioService.getPosition();
				// A position of zero or less is shown as 0:00 at progress 0, so the bar is not
				// left at an earlier track's position.
				if (pos > 0) {
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setCurrentTime(timeText);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				// Update the total time too
				max = audioService.getDuration();
				setTotalTime(max > 0 ? TimeFormatter.format(max) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			} else {
				// Update the seek bar progress with the offline progress
				AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
				if (audioCacheService != null && item != null) {
					int pos = audioCacheService.getProgress(item.uri);
					if (pos > 0) {
						seekBar.setProgress(pos);
						String timeText = TimeFormatter.format(pos);
						setCurrentTime(timeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags are handled, so the setProgress calls made from player
					// updates do not seek the service back to the position it just reported.
					if (fromUser && audioService != null) {
						boolean usePlayer = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
						if (usePlayer) {
							// When the player does not hold this track, the drag only moves the
							// bar and the stored cache position; playWithMode later reads the bar
							// through getSeekPosition and sends it as SEEK_TO, so playback starts
							// where the user dragged.
							audioService.seekTo(progress);
						}
						String timeText = TimeFormatter.format(progress);
						setCurrentTime(timeText);
						// Update the cache progress
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The expression is true only when the service is playing and holds this track, so the
			// pause button shows only then.
			setPlayPauseVisible(!audioService.isPlaying() || !usePlayer ? false : true);
		}
	}

	/**
	 * Moves the bar only for a stored position above zero; a zero position leaves the bar as it
	 * is. getSeekBar also fills the seekBar field that the next lines use.
	 */
	private void updateProgressFromCache(String audioFile) {
		if (audioCacheService != null) {
			int pos = audioCacheService.getProgress(audioFile);
			if (pos > 0 && getSeekBar() != null) {
				seekBar.setProgress(pos);
				String timeText = TimeFormatter.format(pos);
				setCurrentTime(timeText);
			}
		}
	}

	/**
	 * Null and empty values never match, so an empty file from getCurrentFile can never equal an
	 * empty broadcast extra.
	 */
	private boolean isCurrentFile(final String file) {
		return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; callers still
	 * pass that value on to the cache service.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	/**
	 * Reports NONE while the cache service is unbound, so showTrack hides the download bar in that
	 * case.
	 */
	private CacheState getCacheState(String audioFile) {
		return (audioCacheService != null ? audioCacheService.getStatus(audioFile) : CacheState.NONE);
	}

	/**
	 * The value sent as SEEK_TO in every PLAY request, in the same units as the seek bar progress;
	 * 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		// Get the seek bar progress
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * The Go To item shows when the service is bound, a track is shown, the service holds this
	 * playlist and the playlist's current index is not the shown track. Example: current index 2
	 * and trackIndex 4 make it visible. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoVisibility() {
		if (goToItem != null) {
			boolean isVisible = goToItem.isVisible();
			boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentPlaylistTrack());
			if (isVisible != shouldBeVisible) {
				goToItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, including
	 * NONE and ERROR; the answer is false while the cache service is unbound.
	 */
	private boolean isDownloadable(String audioFile) {
		// Not downloadable while queued, downloading, downloaded or playing
		if (audioCacheService == null)
			return false;
		CacheState state = audioCacheService.getStatus(audioFile);
		return (state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
	}

	private boolean isDownloading(String audioFile) {
		return (audioCacheService != null && audioCacheService.getStatus(audioFile) == CacheState.DOWNLOADING);
	}

	/**
	 * Used by the context menu and by onPrepareOptionsMenu to decide on Cancel Download.
	 */
	private boolean isQueuedOrDownloading(String audioFile) {
		if (audioCacheService == null)
			return false;
		CacheState state = audioCacheService.getStatus(audioFile);
		return (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
	}

	/**
	 * The bar is shown again by the next PROGRESS broadcast from the file downloader.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates only the download, cancel and delete items. It records whether any visibility
	 * changed and invalidates the options menu only then, which makes onPrepareOptionsMenu run
	 * again. The items stay null until onCreateOptionsMenu has run, so earlier calls change
	 * nothing.
	 */
	private void updateMenuItems() {
		boolean update = false;
		if (audioCacheService != null && playlist != null) {
			String audioFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// The download and cancel items require a remote file that is not yet in the cache.
			final boolean isPlaylistItem = (item != null && item.isRemote() && !audioCacheService
					.isAvailable(audioFile));
			if (downloadItem != null) {
				final boolean isVisible = downloadItem.isVisible();
				final boolean shouldBeVisible = (isPlaylistItem && isDownloadable(audioFile));
				if (isVisible != shouldBeVisible) {
					update = true;
					downloadItem.setVisible(shouldBeVisible);
				}
			}
			if (cancelDownloadItem != null) {
				final boolean isVisible = cancelDownloadItem.isVisible();
				final boolean shouldBeVisible = (isPlaylistItem && isDownloading(audioFile));
				if (isVisible != shouldBeVisible) {
					update = true;
					cancelDownloadItem.setVisible(shouldBeVisible);
				}
			}
			if (deleteItem != null) {
				final boolean isVisible = deleteItem.isVisible();
				final boolean shouldBeVisible = (item != null && item.isRemote() && audioCacheService.isAvailable(audioFile));
				if (isVisible != shouldBeVisible) {
					update = true;
					deleteItem.setVisible(shouldBeVisible);
				}
			}
		} else {
			// If there is no cache service, hide all menu items related to cache activity
			if (downloadItem != null && downloadItem.isVisible()) {
				update = true;
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				update = true;
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				update = true;
				deleteItem.setVisible(false);
			}
		}

		// A single invalidation covers any number of changed items.
		if (update)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Does nothing when the playlist has no item at the index, so trackIndex keeps its old value.
	 * Otherwise it sets trackIndex first, because the helpers called later use it through
	 * getCurrentFile. It then fills the text views, the cache status, the download bar, the stored
	 * progress and the duration, updates the menus, and finally mirrors the playback service
	 * state.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String dateText = "";
				// A date that DateParser can parse is shown relative to now, with minute
				// resolution and abbreviated units and months; a date it cannot parse is shown as
				// the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = item.date;
					}
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is shown 1-based: trackIndex 0 in a playlist of 12 formats
					// x_of_y with 1 and 12.
					final String episode = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(episode);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				// An empty date hides the date view instead of leaving the previous episode's date
				// on screen.
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string; an empty description is
					// shown as empty text.
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}
				// Artist heading and text
				TextView artistTitleText = (TextView)findViewById(R.id.artist_heading);
				View artistSeparator = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// Since artist is the empty string, the else branch runs and hides the artist
				// heading, separator and text.
				String artist = "";
				if (artist.length() > 0) {
					if (artistTitleText != null) {
						artistTitleText.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitleText != null) {
						artistTitleText.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				// Update the cache status for this file
				updateCacheStatus(item.uri);
				// Download progress
				if (getCacheState(item.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();
				updateProgressFromCache(item.uri);
				// Update the total time
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					// Update the seek bar maximum
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Enable/disable 'Go To Current Track' menu item
				updateGotoVisibility();

				updateMenuItems();
				// Runs last, so the buttons and status text end up reflecting the service even
				// after the cache-based updates above.
				syncPlaybackState();
				getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
				new StringBuilder("Podcast (").append(AppUtils.getAppName(this, appTheme)).append(")");
			}
		}
	}

	/**
	 * Compares against the playlist's own current index, which follows the service only when
	 * onServiceConnected has adopted the service's playlist instance.
	 */
	private boolean isCurrentPlaylistTrack() {
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * True whenever the service holds this playlist with its index on the shown track, whatever
	 * the playback state; callers add isPlaying or isPaused checks when they need them.
	 */
	private boolean isPlayingCurrentTrack() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}

	/**
	 * With playing true the pause button shows and the play button hides, and a tap on the
	 * surrounding buttons block is routed to the pause listener; with false, both are reversed.
	 */
	private void setPlayPauseVisible(boolean playing) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener((playing ? pauseClickListener : playClickListener));
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Mirrors the STATE_CHANGED handling but reads the state directly from the bound service, with
	 * no check of which track the service holds; updateSeekBar makes that check itself.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			final boolean isPlaying = audioService.isPlaying();
			setPlayPauseVisible(isPlaying);

			PlaybackState state = audioService.getPlaybackState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				// resolveCacheState lets a cache status other than NONE win over PLAYING, so a
				// downloaded file shows its cache label.
				updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
			} else if (state == PlaybackState.Paused) {
				startBlink();
				updateStatusText(CacheState.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
			} else if (state == PlaybackState.Preparing) {
				stopBlink();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isRemote()
							&& (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
						// The buffering message appears only for a remote item that is not yet in
						// the cache, or whenever the cache service is unbound.
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Looks up the view on first use and skips silently when the layout does not contain it.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Caches the view in the field; onStop clears the field, so the next call finds the view
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The time text is reset even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Acts only when the service holds this track. The cache status is set to PAUSED before the
	 * PAUSE intent is sent, so a STATUS_CHANGE broadcast about this file can show the new label.
	 */
	private void pausePlayback() {
		final boolean isPlaying = (audioService != null && playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
		if (isPlaying) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Makes the time view visible again so it is not left hidden partway through a blink; it only
	 * acts once currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Each tick applies the current blinkVisible value and then inverts it; the tick interval is
	 * set by BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every second while the service plays. When paused it refreshes once and
	 * stops. After onStop has cleared seekBar, or while the service is unbound, it does nothing
	 * and the chain ends. The position is applied only when the service holds the shown track.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean usePlayer = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
					if (usePlayer) {
						int pos = audioService.getPosition();
						if (pos > 0) {
							seekBar.setProgress(pos);
							String timeText = TimeFormatter.format(pos);
							setCurrentTime(timeText);
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	// The running service receiver
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action. STATE_CHANGED is applied only when the player type
		 * extra is 2, the playlist's current index is the shown track and the broadcast's current
		 * item matches the playlist's current item. Any other state change, including one about a
		 * different track, resets the seek bar, shows the play button and stops blinking.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev468896.app507958.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && currentItem != null
						&& playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws when the STATE extra is missing or names no
					// constant, so the sender must always include a valid state name.
					setPlayPauseVisible(PlaybackState.valueOf(state) == PlaybackState.Playing);
					if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
						updateSeekBar();

						stopBlink();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
						// Update the 'Go To Current Track' menu item
						updateGotoVisibility();
					} else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
						startBlink();
						updateStatusText(CacheState.PAUSED);
					} else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						updateStatusText(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
					} else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				} else {
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the shown file is updated. The position is also stored in the cache, so
				// returning to this episode later resumes from it.
				String audioFile = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
				if (isCurrentFile(audioFile)) {
					// Seek bar position for currently streaming file has changed
					int pos = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						String timeText = TimeFormatter.format(pos);
						setCurrentTime(timeText);
					}
					// Update the cache progress
					if (audioCacheService != null)
						audioCacheService.setProgress(audioFile, pos);
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing is shown for the now playing text
			} else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
				// When the extra is missing the index is -1, which is passed to showTrack like any
				// other index; showTrack changes nothing unless the playlist has an item there.
				final int index = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", -1);
				// Show the track that is now current
				if (index != trackIndex) {
					showTrack(index);
				}
			} else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the playback service is bound.
				if (audioService != null) {
					updateStatusText(CacheState.ERROR);
				}
			}
		}
	}

	// Receives file downloader progress, cancellation and error broadcasts
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Every branch first requires the FROM_URI extra to equal the shown file, so a download of
		 * another episode never changes this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.mivorio.dev468896.app507958.extra.TOTAL_BYTES", 0L);
					// With a known total, the text reads downloaded of total and the bar counts in
					// toProgressUnits units; the bar hides once progress reaches the total. With a
					// total of 0 only the downloaded size is shown and the bar is left as it is.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
							downloadProgress.setProgress(TimeFormatter.toProgressUnits(progressBytes));
							downloadProgress.setVisibility((TimeFormatter.toProgressUnits(progressBytes) < TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE));
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					// Download and Cancel visibility can change as the cache state moves to
					// DOWNLOADING.
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A non-empty error message extra is preferred; otherwise the generic ERROR
					// label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// Receives audio cache broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Like the downloader receiver, every branch except LOADED acts only when the file extra
		 * equals the shown file.
		 */
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.LOADED".equals(action)) {
				// Update menu items when one of our cache indexes has been loaded
				String filename = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILENAME");
				if (filename != null) {
					// These are the two index file names that the cache connection merges and
					// switches to; only after one of them is loaded does getStatus reflect this
					// podcast's downloads.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1610283143_9b9fa2c168_cache.dat")) {
						// The index has been loaded, so our download state will be correct now
						updateMenuItems();
					}
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// Handle downloading state for the audio file
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev468896.app507958.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The audio file is now in the cache
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Hides the bar, refreshes the menus and shows DOWNLOADED, then records the
					// state in the cache. isPlayingCurrentTrack includes the audioService null
					// check, so getPosition is only reached with a bound service.
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheState.DOWNLOADED);
					// Store the playback position with the cache entry
					if (audioCacheService != null && playlist != null) {
						// -1 stands for "not the player's track". The DOWNLOADED state is still
						// recorded, just without overwriting the stored position.
						int pos = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
						if (pos != -1)
							audioCacheService.setProgress(fromUri, pos, CacheState.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.DELETED".equals(action)) {
				// The cached item was deleted
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// Shows the deleted message and a Toast at once; after 4.5 seconds the status
					// returns to playing, paused or the cache state, in that order, and the menus
					// are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheState.PAUSED);
									} else if (audioCacheService != null) {
										updateStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									updateStatusText(audioCacheService.getStatus(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast_1610283143_9b9fa2c168_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Download cancelled
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// A cancel reported by the cache gets the same label and menu refresh as one
					// reported by the downloader, but the progress bar is not hidden here.
					updateStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.ERROR".equals(action)) {
				// An error occurred during download
				String fromUri = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev468896.app507958.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String audioFile = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.FILE");
				if (audioFile != null && audioFile.length() > 0 && audioFile.equals(getCurrentFile())) {
					String statusCode = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATUS");
					if (statusCode != null) {
						// CacheState.valueOf throws if the STATUS extra names no constant; a
						// missing extra is skipped.
						CacheState status = CacheState.valueOf(statusCode);
						updateStatusText(status);
						// Make sure we show the 'Download' and 'Cancel Download' menu items correctly
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * A colour of -1 means use the toolbar theme's text colour. If that theme attribute does not
	 * resolve (0), textColor keeps its previous value. The play and pause icons are tinted with
	 * SRC_IN, and the time, status, track and date texts are recoloured.
	 */
	private void applyTextColor(int color) {
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(Podcast_1610283143_9b9fa2c168_Episode.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(Podcast_1610283143_9b9fa2c168_Episode.this, toolbarThemeId);
				textColor = color;
			}
		} else {
			textColor = color;
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(textColor);
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
			tv.setTextColor(textColor);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(textColor);
		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null)
			tv.setTextColor(textColor);
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null)
			tv.setTextColor(textColor);
	}

	/**
	 * Gets the service from the binder's serviceReference. If that gives null it returns before
	 * setting serviceConnected, so serviceBinding stays true and onStart will not bind again until
	 * onStop has cleared the flags.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			if (audioService == null)
				return;
			serviceConnected = true;
			updateSeekBar();
			if (playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// Four cases: the service has no playlist, so it gets ours; it has the same one,
				// so we adopt its instance; it has a different idle one, so ours replaces it; or
				// it has a different one that is preparing, playing or paused, which is left
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// There is no playlist for playback, so give the service ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						// Sharing the service's instance makes getCurrentIndex on our playlist
						// follow the service's current track.
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing
							&& servicePlaylist.playbackState != PlaybackState.Playing
							&& servicePlaylist.playbackState != PlaybackState.Paused) {
						// The service's playlist is idle, so replace it with ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Update the 'Go To Current Track' menu item
				supportInvalidateOptionsMenu();
				// Blinking starts only when the paused service item is the same as the playlist's
				// current item, and that item is the one shown.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.playbackState == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						// Blink the current time while this track is paused
						startBlink();
					}
				}
			} else {
				// Take over the service's playlist if it belongs to this activity
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					final String clsName = Podcast_1610283143_9b9fa2c168_Episode.this.getClass().getName();
					if (clsName.equals(servicePlaylist.itemClassName) || clsName.contains(servicePlaylist.id.split("/")[0])) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Merges and deletes the shared audio_cache.dat index and switches to this podcast's own index
	 * before reading the shown item's status; onStart repeats the same pair when the service is
	 * already bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheConnected = true;
			if (audioCacheService != null) {
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.switchTo("Podcast_1610283143_9b9fa2c168_cache.dat");
				// Update the track cache status
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// Update the seek bar progress with the current position in the cache
						// if the current item is not the one playing
						boolean currentPlaying = (audioService != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex);
						if (!currentPlaying) {
							updateProgressFromCache(item.uri);
						}
					}
					// Update the menu items
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Kept as fields so setPlayPauseVisible can swap the same instances onto the buttons block.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Starts playback with the preferred playMode, which onStart reads from the preferences.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playWithMode(playMode);

			getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
		}
	}

	/**
	 * Needs a valid trackIndex. It first makes our playlist the service's active one with player
	 * type 2. Local and resource items are played directly. Remote items that are not live streams
	 * are played from the cache when cached, streamed when not cached in STREAM mode, and
	 * otherwise downloaded when isDownloadable allows it. Live streams, and items that are neither
	 * local, resource nor remote, start nothing here. Without a cache service a remote item shows
	 * an error Toast.
	 */
	private void playWithMode(PlayerType playerType) {
		// Play
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// Set the active playlist, if we can
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isResource()) {
					// Play the item directly
					final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
					// The seek bar position becomes both the start point and the stored cache
					// progress; a bar at 65000 starts playback at 65000.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekTo);
					// Update the file's status in the cache service
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					updateStatusText(CacheState.PLAYING);
					startPlayback(intent);
				} else {
					if (!item.trackType.isLiveStream() && item.isRemote()) {
						if (audioCacheService != null) {
							// If it's cached, play it; otherwise, stream or download it
							if (audioCacheService.isAvailable(item.uri)) {
								final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekTo);
								// Update the file's status in the cache service
								audioCacheService.setProgress(item.uri, seekTo);
								updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								startPlayback(intent);
							} else {
								// In STREAM mode an uncached file is still sent to the service
								// with a PLAY intent; in any other mode it is downloaded instead
								// of played.
								if (playerType == PlayerType.STREAM) {
									final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
									int seekTo = getSeekPosition();
									intent.putExtra("com.mivorio.dev468896.app507958.extra.SEEK_TO", seekTo);
									// Update the file's status in the cache service
									audioCacheService.setProgress(item.uri, seekTo);
									updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);
									startPlayback(intent);
								} else {
									// Only need to warn about downloads if we're supposed to download
									if (isDownloadable(item.uri)) {
										String audioFile = item.uri;
										if (audioFile != null && audioFile.length() > 0) {
											// The stored progress is written before the download
											// starts, so playback after the download can resume
											// from the seek bar position.
											if (StorageUtils.isStorageAvailable()) {
												// Update the file's status in the cache service
												audioCacheService.setProgress(item.uri, getSeekPosition());
												// A download that fails to start, shown by a false
												// result, only produces a Toast; the cache status is
												// not changed here.
												if (!audioCacheService.download(audioFile, true)) {
													Toast.makeText(Podcast_1610283143_9b9fa2c168_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else {
												Toast.makeText(Podcast_1610283143_9b9fa2c168_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else {
							Toast.makeText(Podcast_1610283143_9b9fa2c168_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * The intent is always delivered with startService. When the service is not connected it is
	 * also bound, and serviceBinding is set so onStop will unbind; when it is already connected
	 * the seek bar is refreshed at once.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceConnected) {
			serviceBinding = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			// The service is already connected, so just update the seekbar
			updateSeekBar();
		}
	}

	/**
	 * Pauses only when the service holds the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows the label that
	 * status.getLabel gives.
	 */
	private void updateStatusText(final CacheState status) {
		// Show the streaming or downloading message
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusTextView.setText(status.getLabel(this));
			} else {
				statusTextView.setText("");
			}
		}
	}

	/**
	 * Used for messages without a CacheState, such as buffering, download progress and error text;
	 * a later updateStatusText replaces it.
	 */
	private void setStatusMessage(String status) {
		// Set a custom status message
		if (statusTextView == null)
			statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setText(status);
		}
	}

	/**
	 * Marks this screen as a sub-activity for the MivorioActivity base class.
	 */
	@Override
	protected final boolean isSubActivity() {
		return true;
	}

	/**
	 * The same title string that onCreate passes to setActivityTitle.
	 */
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
	}

	/**
	 * A fixed type label reported to the base class.
	 */
	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}

	/**
	 * A background of -1 leaves headerColor and both header layouts unchanged; the text colour,
	 * which may also be -1 and so mean the theme colour, is always passed on to applyTextColor.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			headerColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(headerColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(headerColor);
			}
		}
		applyTextColor(textColor);
	}

	/**
	 * The activity class list comes from the activity_000_classes string array.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The answer is delegated to the shared static helper with the key "none".
	 */
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	/**
	 * Sets the layout that onCreate then fills by inflating the controls stub.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * After the base refresh, the banner is loaded again into contentAdLayout, as onCreate does.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Inflates the episode controls into the music_controls stub; with NO_ID as the inflated id,
	 * the inflated layout keeps its own id. The play, pause and buttons views then get their click
	 * listeners and context menus. Showing the track is left to onStart, which finds either the
	 * restored trackIndex or the intent's TRACK_INDEX.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast_1610283143_9b9fa2c168_activity_title);

		final ViewStub content = (ViewStub) findViewById(R.id.music_controls);
		if (content != null) {
			content.setLayoutResource(R.layout.episode_controls);
			content.setInflatedId(View.NO_ID);
			if (content.inflate() == null) {
				content.setVisibility(View.GONE);
			}
		}

		// Set up the play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Resolved only once per instance, because of the -1 check.
		if (appTheme == -1) {
			appTheme = AppUtils.getActivityIndex(this, "com.mivorio.dev468896.app507958.Podcast_1610283143_9b9fa2c168");
		}

		// The saved index is kept in trackIndex even when there is no playlist yet, so onStart can
		// show it later.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Runs only when a playlist is already set and no track is chosen; it then replaces the
		// playlist with the manager's.
		if (playlist != null && trackIndex == -1) {
			// The intent used to view the activity may have an episode index
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				// Get the playlist managed by the singleton
				playlist = Podcast_1610283143_9b9fa2c168_PlaylistManager.getPlaylist();
				showTrack(index);
			}
		}
		// Set the ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Set the volume control stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set the text color to use the theme's primary text color
		applyTextColor(-1);
	}

	/**
	 * The new intent replaces the old one so later getIntent calls see it. The manager's playlist
	 * is adopted only when it is not null, and a TRACK_INDEX of -1 leaves the shown track
	 * unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Update the intent so getIntent() works in activity
			setIntent(intent);
			// Show the track index and restore any playlist managed by the singleton
			Playlist p = Podcast_1610283143_9b9fa2c168_PlaylistManager.getPlaylist();
			if (p != null) {
				playlist = p;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * The ids match those added in onCreateContextMenu. Stream and Play break out of the switch
	 * and reach the final return true, while the others return directly. Unknown ids go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlayerType playerType;
		switch (item.getItemId()) {
			case 14: { // Stream
				playerType = PlayerType.STREAM;
				playWithMode(playerType);
				break;
			}
			// Builds a play PendingIntent with a fresh request code from RequestCodes.next. When
			// the cache service is bound it downloads with autoplay; otherwise it starts the
			// service with the DOWNLOAD action, AUTOPLAY set and the PendingIntent attached.
			// Without a playlist or item it does nothing and returns true.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						final int requestCode = RequestCodes.next();
						final PendingIntent playPendingIntent = Podcast_1610283143_9b9fa2c168.createPlayPendingIntent(this, playlist, trackIndex, item1.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentFile(), false, true, playPendingIntent);
							break;
						}
						intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentFile());
						// Add an extra to download the file and then start playing
						intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
						// Attach the play intent to use when playing is autostarted
						intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", playPendingIntent);
						startService(intent);
						break;
					}
				}
				return true;
			}
			// Starts a download without autoplay, through the bound service if there is one, or
			// otherwise through a DOWNLOAD intent.
			case 12: { // Download
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 16: { // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // Stop
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			// Seeks the service to 0 and clears the stored progress of the playlist's current
			// item, which may differ from the shown one. The seek bar is reset only when the shown
			// track is the player's. isPlaylistActive includes the audioService null check.
			case 18: { // Rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Reset the cached position of the current item
					if (audioCacheService != null && playlist != null) {
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null)
							audioCacheService.setProgress(item1.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 15: { // Play
				playerType = playMode;
				playWithMode(playerType);
				break;
			}
			// Cancelling needs a bound cache service; without one the item is ignored.
			case 13: { // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			// Without a bound cache service, the delete is sent as a DELETE intent naming the
			// shown file.
			case 19: { // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					// If the service isn't bound, send an intent to delete it
					intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		getString(R.string.Podcast_1610283143_9b9fa2c168_activity_title);
		return true;
	}

	/**
	 * The findItem check keeps at most one entry per id even when the same id is offered twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuId, int stringResId) {
		// Add the item to the menu if it's not already there
		if (menu.findItem(menuId) == null) {
			menu.add(0, menuId, 0, stringResId);
		}
	}

	/**
	 * Without a bound cache service or a playlist, only the header title is set. A remote item
	 * that is not cached offers Download, Cancel and Stream according to its cache state. A cached
	 * or local item offers Play instead. Pause and Stop depend on the player holding this track,
	 * Rewind on a seek bar position above 0, and Delete on the file being cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFile())) {
				if (downloadEnabled) {
					// The file isn't cached, so show the Download context menu items
					if (isDownloadable(getCurrentFile())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Offer streaming unless the file is already streaming, downloading, downloaded, playing or paused
				boolean streamable = false;
				if (audioCacheService != null) {
					CacheState state = audioCacheService.getStatus(getCurrentFile());
					streamable = (state != CacheState.STREAMING
							&& state != CacheState.DOWNLOADING
							&& state != CacheState.DOWNLOADED
							&& state != CacheState.PLAYING
							&& state != CacheState.PAUSED);
				}
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// The file is cached or local, so show the Play context menu item
				if (audioService == null
						|| (!isPlayingCurrentTrack() || !audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isAvailable(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * First obtains the playlist and shows the saved or requested track, then reads the play mode
	 * and binds both services. It registers the receivers and finally syncs the seek bar. The
	 * services connect later, and their callbacks redo the cache and playback updates.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			playlist = Podcast_1610283143_9b9fa2c168_PlaylistManager.getPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				// The intent used to view the activity may have an episode index
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		// Get the play mode from the user's preference
		playMode = PodcastPreferences.getPlayerType(this);
		// Bind to the playback service
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running after onStop unbinds;
		// BIND_IMPORTANT is added to the binding flags.
		if (!cacheConnected && !cacheBinding) {
			cacheBinding = true;
			final Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheConnected) {
			if (audioCacheService != null) {
				audioCacheService.mergeAndDelete("audio_cache.dat");
				audioCacheService.switchTo("Podcast_1610283143_9b9fa2c168_cache.dat");
			}
		}
		// Register for audio broadcasts
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		// Register for file downloader broadcasts
		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		// Register for audio cache broadcasts
		if (audioCacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}
		// Update the UI based on the service state
		updateSeekBar();
	}

	/**
	 * Restored in onCreate under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the cache, unbinds whichever services are connected or binding, clears the flags and
	 * references, unregisters the three receivers and forgets the cached views. Clearing seekBar
	 * also stops the seekUpdater chain at its next run.
	 */
	@Override
	public void onStop() {
		super.onStop();
		AudioCacheService.saveCache(this, audioCacheService);
		if (serviceConnected || serviceBinding) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheConnected || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheConnected = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusTextView = null;
		// Clear the references to view widgets
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps references to the Go To, Download, Cancel Download and Delete items so updateMenuItems
	 * and onPrepareOptionsMenu can toggle them. When sharing is enabled, Share is always shown as
	 * an action with the share icon; otherwise it is removed. The result comes from the base class
	 * createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Set up the Share menu item as an action button
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu, true);
	}

	/**
	 * Download, Cancel Download, Delete, Rewind and Stop behave like their context-menu
	 * counterparts; unknown items go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cancel_download: {
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}

			case R.id.delete: {
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					// If the service isn't bound, send an intent to delete it
					Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}

			case R.id.download: {
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			// Shows the playlist's current index; when there is none, or no playlist, a Toast
			// explains why and true is still returned.
			case R.id.goto_current_track: {
				int resId = 0;
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
						return true;
					} else {
						resId = R.string.no_current_track;
					}
				} else {
					resId = R.string.error_no_playlist;
				}
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.preferences: {
				// Show the preferences activity
				Intent intent = new Intent(Podcast_1610283143_9b9fa2c168_Episode.this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}

			case R.id.rewind: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					// Reset the cached position of the current item
					if (audioCacheService != null && playlist != null) {
						AudioItem item1 = playlist.getCurrentItem();
						if (item1 != null)
							audioCacheService.setProgress(item1.uri, 0);
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			// Builds the title, followed by the artist, album and date in brackets that are
			// present, then the item's uri. Example: title "Ep 5", artist "A", no album and a
			// parsable date give "Ep 5 (A, <date>) <uri>". Without a playlist, or with no item at
			// trackIndex, the window title is used. The chosen text is inserted into the
			// listening_to string and sent as plain text.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						String itemTitle = item1.title;
						String artist = item1.artist;
						String album = item1.album;
						String date = item1.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate) {
							String details = itemTitle + " (";
							if (hasArtist) {
								details += artist;
								if (hasAlbum) {
									details += ", " + album;
								}
								if (hasDate) {
									Date datetime = DateParser.parse(date);
									if (datetime != null) {
										details += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								details += album;
								if (hasDate) {
									Date datetime = DateParser.parse(date);
									if (datetime != null) {
										details += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date datetime = DateParser.parse(date);
								if (datetime != null) {
									details += DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							itemTitle = details + ")";
						}
						shareText = itemTitle + " " + item1.uri;
					}
					if (shareText.length() > 0)
						title = shareText;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// With a playlist the shared title is the built text, or the window title when no
				// item is shown. Without a playlist it is the window title.
				final String sharePrefix = getString(R.string.listening_to, title);
				intent.putExtra(Intent.EXTRA_TEXT, sharePrefix);
				startActivity(intent);
				return true;
			}

			// Sends STOP only when the service holds this playlist.
			case R.id.stop: {
				if (isPlaylistActive()) {
					final Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Go To is visible when the service holds this playlist, the playlist's current index is set
	 * and it differs from the shown track. The cache items follow the same rules as
	 * updateMenuItems, except that Cancel Download also appears for QUEUED files, and all three
	 * hide when downloadEnabled is false or the cache is unbound.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				goToItem.setVisible(playing && index != -1 && index != trackIndex);
			} else {
				goToItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String audioFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			final boolean isPlaylistItem = (item != null && item.isRemote() && !audioCacheService.isAvailable(audioFile));
			if (downloadItem != null) {
				downloadItem.setVisible(isPlaylistItem && isDownloadable(audioFile));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isPlaylistItem && isQueuedOrDownloading(audioFile));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(audioFile));
			}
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
	 * The cache status wins unless it is NONE. For example, cache DOWNLOADED with a service status
	 * of PLAYING gives DOWNLOADED, while cache NONE gives PLAYING. An unbound cache service also
	 * counts as NONE.
	 */
	private CacheState resolveCacheState(final String audioFile, final CacheState serviceStatus) {
		final CacheState cacheStatus = (audioCacheService != null ? audioCacheService.getStatus(audioFile) : CacheState.NONE);
		return (cacheStatus != CacheState.NONE ? cacheStatus : serviceStatus);
	}
}
