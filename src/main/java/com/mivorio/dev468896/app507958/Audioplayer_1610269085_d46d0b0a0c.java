/*
 * Shows a list of audio tracks and keeps a controls bar (play/pause, previous/next, seek bar, time
 * labels, shuffle and repeat indicators) in step with a bound audio playback service. The playlist
 * is built directly from four resource arrays, or, when it is expandable, through a playlist
 * manager service driven by LOAD, EXPAND and SAVE intents; the results come back as local
 * broadcasts, and the list itself is passed through the manager's static shared-playlist slot.
 * Shuffle and repeat choices are written to a private preference file and pushed to both the local
 * playlist and the service's playlist. Service bindings and the three local receivers are set up
 * in onStart and released in onStop, so the service fields can be null at almost any moment and
 * most methods check them first. A per-track context menu can open a track-info dialog, share the
 * track, set it as a ringtone, notification or alarm sound after permission checks, or drive the
 * cache service.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as every listener the playlist adapters
 * call back into; refreshPlaylistView passes this activity three times when it creates the
 * adapter.
 */
public class Audioplayer_1610269085_d46d0b0a0c
	extends MivorioActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemLongClickListener,
	PlaylistAdapter2.AdapterContextListener,
	PlaylistAdapter2.ContextMenuListener
{
	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
	}

	/**
	 * Reads the string array from resources again on each call and returns it unchanged.
	 */
	@Override
		public String[] getActivityClasses() {
		Resources r = getResources();
		String[] activities = r.getStringArray(R.array.activity_000_classes);
		return activities;
	}

	@Override
	protected String getActivityType() {
		return "Audio";
	}

	@Override
	protected boolean isSubActivity() {
		return false;
	}

	/**
	 * The answer comes entirely from the shared static helper, queried with the key "none".
	 */
	@Override
	protected boolean shouldShowAds() {
		return adsHelper.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static MivorioActivity.AdHelper adsHelper = new MivorioActivity.AdHelper();

	/**
	 * Last colour other than -1 passed to applyColors; it is painted as the background of the
	 * music controls.
	 */
	private int layoutColor;

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the broadcast manager must exist before onStart registers receivers,
		// and the controls stub is inflated before the lookups below so that views from the
		// controls layout can be found.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility later; the other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler is used without a null check here and in several other methods, so
		// audio_main must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not yet known; the theme index is then fetched once from AppUtils and later
		// used for the app name in share text.
		if (themeId == -1) {
			themeId = AppUtils.getActivityIndex(this);
		}

		// true when a track info dialog was showing or being prepared
		boolean restoringTrackInfo;
		// Reads back every key that onSaveInstanceState writes. A non-null trackInfoItem means a
		// metadata fetch was under way, which also counts as restoring track info, so the playlist
		// load below is asked for a maximum age of 0 instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved title back in the controls bar at once, before the service has
			// connected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// A refresh spinner requested before the menu existed is stored here and started later
			// by onCreateOptionsMenu.
			refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start by itself; the value is used up by
			// refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
			// service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingPlay = false;

		// When the manager is not loading already, the list is obtained now. An expandable
		// playlist is loaded in the background and arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED; otherwise it is built synchronously from the four resource arrays
		// and shown at once.
		if (!Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1610269085_d46d0b0a0c_track_types, R.array.Audioplayer_1610269085_d46d0b0a0c_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day, the same limit onRestart writes out
				// as a product.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is given to the playlist built in expandPlaylist, so both
				// paths produce lists with one id.
				builder.id = "Audioplayer_1610269085_d46d0b0a0c/playlist_4";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audioplayer_1610269085_d46d0b0a0c_track_files,
						R.array.Audioplayer_1610269085_d46d0b0a0c_track_titles,
						R.array.Audioplayer_1610269085_d46d0b0a0c_track_descriptions,
						R.array.Audioplayer_1610269085_d46d0b0a0c_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Both getters read the saved preference first, so the user's last choice wins
				// over the builder defaults.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is still busy, for example after a configuration change; the flags are
			// only computed on a fresh start, because after a restore they already came from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1610269085_d46d0b0a0c_track_types, R.array.Audioplayer_1610269085_d46d0b0a0c_track_files);
			}

			// If expansion is still running, the refresh spinner is shown again; when the menu
			// does not exist yet this only sets refreshActive.
			if (Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// 3 is the value of AudioManager.STREAM_MUSIC, so the hardware volume keys change media
		// volume while this screen is in front.
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the active colour from the toolbar theme rather than
		// from a given colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy() {
		// Cancels a metadata fetch still in progress and drops the item and service references
		// before the activity goes away; the blinker is stopped so its runnable no longer toggles
		// the time label.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Play hands the current playlist to the service and starts its play action at the
		// playlist's current index. Previous and next go through the service only while it is
		// playing this playlist; otherwise just the local current index moves and the list is
		// redrawn.
		if ( v != null ) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// setPlaylist comes before startService so the service plays this list, not
					// whatever it held before.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent i = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
					// Without a playlist the service is asked to play index 0.
					i.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
					startService(i);

	                getEventName();
					getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				// isPlayingPlaylist is true only when audioService is non-null, so the service
				// calls below need no separate check.
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getActionRewind(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getActionSkip(), null, this, audioService.getClass());
					startService(i);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Only SEQUENTIAL counts as off; any other mode is switched to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
	 * Local broadcasts stay inside this app's process; the same manager is used to register and
	 * unregister all three receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch (id) {
			case 2:		// track info
				// The inflated view is kept in a field so that onPrepareDialog can fill its
				// sections and onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				d =
						new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Both closing paths clear the flag so that a later
										// restart does not reopen the dialog.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;

			case 3:		// getting track info
				ProgressDialog pd = new ProgressDialog(Audioplayer_1610269085_d46d0b0a0c.this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, clears the pending item and
				// removes the dialog, so the next showDialog(3) builds a fresh one and
				// onPrepareDialog starts a new fetch.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
		}

		return d;
	}
	/**
	 * Text for dialog 2, filled by fillTrackInfo and saved across restarts; trackInfoScrollY is
	 * the description scroll offset restored when the dialog reappears.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {		// called before dialog becomes visible
		super.onPrepareDialog(id, dialog);

		if (id == 2) {				// track info
			if (showingTrackInfo  &&  trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title is replaced by a placeholder string rather than
					// hiding the title row.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View l = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (l != null) {
						l.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				l = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (l != null) {
						l.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				l = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
					else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (l != null) {
						l.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				l = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (l != null) {
						l.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				l = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (l != null) {
						l.setVisibility(View.VISIBLE);
					}

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the view has taken the new text;
						// scrolling at once could be limited by the old content height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (l != null) {
						l.setVisibility(View.GONE);
					}

					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {			// getting track info
			// With no pending item, for example after the fetch was cancelled, the progress dialog
			// is removed through the handler instead of inside this prepare callback.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// A live stream is fetched only when isNewHtml says its URL differs from lastHtml;
				// otherwise the dialog opens with StreamMetadata.empty(), which fillTrackInfo
				// treats as no metadata.
				if (item.trackType.isLiveStream()) {		// stream
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;

						// The stream task receives the stream URL and reports through the callback
						// object built for this activity and item.
						InfoTask.Callback callback = new Audioplayer_1610269085_d46d0b0a0c_ShowTrackInfoCallback(Audioplayer_1610269085_d46d0b0a0c.this, item);

						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {								// local file
					trackInfoItem = item;

					// For local files the fetched result is not used; showTrackInfo receives null,
					// so the dialog shows the item title and description with an empty stream
					// section.
					InfoTask.Callback callback = new InfoTask.Callback() {
						@Override
						public void onInfoReady(StreamMetadata result) {
							showTrackInfo(item, null);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;

						// Asset names are relative to the playlist folder when it is set; folder
						// "music" and uri "a.mp3" open "music/a.mp3". The asset descriptor is
						// handed to the task.
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							if (folder != null  &&  !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							// When the asset cannot be opened the pending state is cleared and the
							// dialog still opens with the item's own details, posted to the
							// handler.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						// Items outside the assets are passed to the file task by their uri
						// string.
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						infoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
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
	}

	/**
	 * refreshItem is null until the menu is built with a refresh entry; refreshActive records that
	 * the spinner was requested while refreshItem was still null.
	 */
	private MenuItem refreshItem;
	private boolean refreshActive;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item becomes an always-visible action with its icon only when sharing is
		// enabled, and is removed otherwise. The refresh item is kept only for expandable
		// playlists, and a spinner requested before the menu existed is started here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is only offered for expandable playlists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshActive) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.createOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens so the checked entries match the current modes: ONE_TRACK
		// checks single, ALL_TRACKS checks all, any other repeat mode checks off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		boolean handled = false;
		String body;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}

			handled = true;
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.refresh) {
			// The scroll position is saved first because the PLAYLIST_EXPANDED handler redraws the
			// list and refreshPlaylistView restores it from preferences.
			saveListState();
			expandPlaylist();
			handled = true;

	        getEventName();
			getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
		}
		else if (id == R.id.share) {
			// The share text comes from the service when it has a prepared track: the listening-to
			// text for its title, plus a space and the URI when the item is shareable. Otherwise
			// the local current item is described, and as a last resort the app name is used, so
			// the text is never empty.
			body = "";

			if (audioService != null  &&  audioService.isPrepared()) {
				String title = audioService.getTrackTitle();
				// A title equal to the no-track placeholder is treated as no title.
				if (title != null  &&  title.length() > 0  &&  !title.equals(getString(R.string.no_track))) {
					body = getString(R.string.listening_to, title);
				}

				AudioItem current = audioService.getCurrentItem();
				if (current != null  &&  current.hasShareableUrl()) {
					if (body.length() > 0) {
						body += " ";
					}
					body += current.uri;
				}
			}
			else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
				body = describeItem(playlist.getCurrentItem());
			}

			if (body.length() == 0) {
				body = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
			}

			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			startActivity(intent);

			handled = true;
		}
		else if (id == R.id.goto_current_track) {
			// This entry only reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, which an adapter can report for a row with no position, is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

        getEventName();
		getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null  &&  playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled  &&  hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track index, so the base class handles it. Besides the
		// groups added in onCreateItemContextMenu, groups 11 to 19 cover cache and playback
		// actions for the same index.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		int group = item.getGroupId();
		switch (group) {
			case 1:		// ringtone
				if (ringtoneMenuEnabled) {
					// Without permission to write system settings the user is first sent to the
					// system screen; its result returns with request code 50 to onActivityResult,
					// which continues with pendingSetAsSound.
					if (canWriteSettings()) {
						pendingSetAsSound(1, index);
					}
					else {
						onPlaylistItemSelectedWithPermission(1, index);
					}
				}
				break;

			case 2:		// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						pendingSetAsSound(2, index);
					}
					else {
						onPlaylistItemSelectedWithPermission(2, index);
					}
				}
				break;

			case 3:		// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						pendingSetAsSound(3, index);
					}
					else {
						onPlaylistItemSelectedWithPermission(3, index);
					}
				}
				break;

			case 4:		// share
				if (shareMenuEnabled) {
					String body = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							body = describeItem(audioItem);
							if (body.length() == 0) {
								body = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only stores the item and shows the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:		// track info
				if (playlist != null) {
				final AudioItem item4 = playlist.getItem(index);
				if (item4 != null) {
					trackInfoItem = item4;
					showDialog(3);
				}
			}
			break;

			// Caching and then playing applies only to downloadable items that are not live
			// streams. The play request is wrapped in a PendingIntent carrying track index,
			// playlist id, manager prefix, title and a nested PendingIntent that loads this
			// playlist, so the download can start playback later.
			case 11:	// cache and play
				if (playlist != null) {
					final AudioItem item11 = playlist.getItem(index);
					if (item11 != null  &&  item11.isDownloadable()  &&  !item11.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the play and load intents are not merged with each other or with
						// earlier ones.
						int requestCode = RequestCodes.next();
						final Playlist p = playlist;
						final String title = item11.title;
						Intent i = new Intent("com.mivorio.dev468896.app507958.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
						i.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
						if (p != null) {
							i.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_ID", p.id);
						}
						i.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.getActionPrefix());
						if (title != null  &&  !title.isEmpty()) {
							i.putExtra("com.mivorio.dev468896.app507958.extra.TITLE", title);
						}

						// Pass a load intent so the playlist can be loaded by the service
						Intent loadIntent = Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.createLoadIntent(this, FILENAME);
						i.putExtra("com.mivorio.dev468896.app507958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
						if (pi != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent carrying the URI, the
							// autoplay flag and the play PendingIntent.
							if (cacheService != null) {
								// Add to cache and start download
								cacheService.download(item11.uri, false, true, pi);
							}
							else {
								intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item11.uri);
								intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

	                        getEventName();
							getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:	// cache and do not play
				if (playlist != null) {
					final AudioItem item12 = playlist.getItem(index);
					// Same checks as case 11, but the download is started with autoplay off and no
					// play intent.
					if (item12 != null  &&  item12.isDownloadable()  &&  !item12.trackType.isLiveStream()) {
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item12.uri);
							intent.putExtra("com.mivorio.dev468896.app507958.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.download(item12.uri, false);
						}
					}
				}
				break;

			case 13:	// remove from cache
				// Needs a bound cache service; the download for the item's URI is cancelled.
				if (playlist != null  &&  cacheService != null) {
					final AudioItem item13 = playlist.getItem(index);
					if (item13 != null) {
						cacheService.cancelDownload(item13.uri);
					}
				}
				break;

			case 14:	// play
			case 15:
				playTrack(index);

				getEventName();
				getString(R.string.Audioplayer_1610269085_d46d0b0a0c_activity_title);
				break;

			case 16:	// pause
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track; otherwise nothing happens.
				if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setActive(false);
					intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:	// stop
				if (audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
					audioService.playerType = 0;
					audioService.setActive(false);
					intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:	// reset the playback position
				// For the track the service is on, playback seeks to 0 and the cached progress is
				// reset; for any other track only the cached progress is reset, which needs the
				// cache service. The list is redrawn when either change was made.
				if (audioService != null  &&  playlist != null) {
					boolean needNotify = false;
					if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setActive(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						needNotify = true;
					}
					else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							needNotify = true;
						}
					}

					if (needNotify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:	// delete cached file
				if (playlist != null) {
					final AudioItem item19 = playlist.getItem(index);
					if (item19 != null) {
						// Deletes the cached copy directly when bound, or through a DELETE intent
						// to the cache service when not.
						if (cacheService == null) {
							intent = new Intent("com.mivorio.dev468896.app507958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev468896.app507958.extra.FROM_URI", item19.uri);
							startService(intent);
						}
						else {
							cacheService.deleteCache(item19.uri);
						}
					}
				}
				break;

			default:
				// Unknown groups fall through to the base class; every group listed above returns
				// true even when its checks stopped it from acting.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: EXPANDED runs the expansion again, SAVED reloads the
		// saved file with a one-day age limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set true when the instance is retained across a configuration change.
	 */
	private boolean retainingInstance;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// Writes the keys onCreate reads back. The dialog scroll offset is taken from the live
		// view only while the dialog is showing; otherwise the last stored value is kept.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo  &&  trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while the first connection is pending; playTrack
		// can also start a bind and sets the same flag.
		if (!serviceBound  &&  !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev468896.app507958.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set when the bind is requested, not when it connects, so onStop unbinds
		// even if the connection never arrived.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so each start registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev468896.app507958.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the service connects this draws the idle state; onServiceConnected calls it again
		// once the service is known.
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		// An expandable playlist is saved unless the manager is already saving. The cache sync is
		// cancelled, both services unbound and all receivers unregistered; the title and seek bar
		// views are dropped so they are looked up again, and the refresh spinner is stopped.
		super.onStop();

		if (playlistExpandable) {
			if (!Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still waiting for its connection is unbound as well, so the next onStart
		// requests it afresh.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by
		// onPlaylistItemSelectedWithPermission. The permission is checked again rather than
		// trusting the result code; if it is still missing the pending action is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1  &&  pendingTrack != -1) {
						pendingSetAsSound(pendingType, pendingTrack);
					}
				}
				else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the sound types 1 to 3 that pendingSetAsSound passes to
		// requestPermissions, mapped here to RingtoneManager types. A denied or empty result does
		// nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, including request codes that belong to
		// the base class.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True when the playlist is obtained through the manager service; saved in the bundle so a
	 * restart knows without asking again.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * -1 means nothing pending; these carry a sound action and track index across the permission
	 * and settings round trips.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;

	/**
	 * Static, so the value is shared by all instances for the life of the process.
	 */
	private static boolean firstRun = true;

	private Toast toast = null;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int displayRotation = -1;

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install time, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = android.provider.Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean hasTelephony() {
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as telephony present; PHONE_TYPE_NONE, as on a
		// Wi-Fi-only tablet, gives false.
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void pendingSetAsSound(final int type, final int track) {
		// The pending values are stored first because the permission answer arrives later in
		// onRequestPermissionsResult or a dialog callback. The request code is the sound type 1 to
		// 3. When storage permission is already granted the sound is set at once and the pending
		// values are cleared.
		pendingType = type;
		pendingTrack = track;

		if (ContextCompat.checkSelfPermission(Audioplayer_1610269085_d46d0b0a0c.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission.
										ActivityCompat.requestPermissions(Audioplayer_1610269085_d46d0b0a0c.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										return;

									default:
										pendingType = -1;
										pendingTrack = -1;
										return;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrack = -1;
							}
						});
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {		// Permission has already been granted.
			// Maps the menu's sound type to the RingtoneManager type; any other value does
			// nothing.
			switch (type) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingTrack = -1;
		}
	}

	private void showToast(String text) {
		if (text != null  &&  text.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queuing a toast per
			// tap.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void onPlaylistItemSelectedWithPermission(final int type, final int index) {
		// The pending action is stored before the dialog opens; confirming opens the system
		// write-settings screen for this app with request code 50, while cancelling or the
		// negative button clears it.
		pendingType = type;
		pendingTrack = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI limits the settings screen to this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev468896.app507958"));
								startActivityForResult(intent, 50);
								return;
							}

							default:
								pendingType = -1;
								pendingTrack = -1;
								return;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
	}

	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create().show();
	}

	private void setAsSound(int track, int type) {
		// Checks run in order: external storage mounted, a playlist exists, the index is valid,
		// the item is not a live stream, and a ringtone needs telephony. Only then are the item,
		// folder and type handed to the ringtone service, whose outcome is broadcast to
		// SetRingtoneReceiver. Note the argument order is (track, type), the reverse of
		// pendingSetAsSound.
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
		else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					}
					else {
						if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
							// unable to set ringtone
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getSoundTypeName(int type) {
		int nameResourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameResourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameResourceId = R.string.alarm_sound;
				break;

			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(nameResourceId);
	}

	private void expandPlaylist() {
		// The manager receives an empty playlist shell carrying id, modes and owner through the
		// shared slot, plus the four resource array ids and the file name, with a request to save
		// after expanding. The outcome reaches PlaylistManagerReceiver as PLAYLIST_EXPANDED or
		// ERROR.
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audioplayer_1610269085_d46d0b0a0c/playlist_4";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		final Playlist p = builder.build();
		Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.setSharedPlaylist(p);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1610269085_d46d0b0a0c_track_files);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1610269085_d46d0b0a0c_track_titles);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1610269085_d46d0b0a0c_track_descriptions);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1610269085_d46d0b0a0c_track_types);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	private void startRefreshProgress() {
		boolean waitForMenu;
		// With the menu built, the refresh item's action view is expanded now; otherwise
		// refreshActive stays true so onCreateOptionsMenu starts it once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			waitForMenu = false;
		}
		else {
			waitForMenu = true;
		}
		refreshActive = waitForMenu;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshActive = false;
	}

	private void restoreListScroll() {
		// getPreferences(0) opens this activity's private preference file; with no stored index
		// the list scrolls to 0.
		SharedPreferences prefs = getPreferences(0);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0);
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if ( layoutManager != null ) {
            // -1 is returned when no row is completely visible, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == -1 ) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", listIndex);

					if ( playlist != null ) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the expansion
					// that follows in the refresh path starts.
					editor.commit();
				}
			}

		}
	}

	private void refreshPlaylistView() {
		if ( recyclerView == null ) {
			return;
		}

		// The adapter is created once, with this activity as its listeners, and afterwards only
		// given the new playlist.
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1610269085_d46d0b0a0c));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// A requested autoplay track wins over pendingPlay. Playback starts only when the service
		// is stopped, or paused on a different playlist; paused on this same playlist it is left
		// alone, though the request is still consumed.
		if ( playlist != null && audioService != null ) {
			if (autoPlayTrack >= 0) {
				boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSameTrack)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingPlay = false;
			}
			else if (pendingPlay) {
				boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !isSameTrack)) {
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	private void playTrack(int index) {
		// The current index is set even when playback cannot start. Playback needs the adapter to
		// have an item at the index and a service reference.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null  &&  audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setActive(false);
			Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev468896.app507958.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the service is known but no longer bound, it is bound again with the play intent
			// and the UI update is left to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	private SharedPreferences getAudioPreferences() {
		// The preference file name is not tied to this class name; it holds REPEAT_MODE and
		// PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev468896.app507958.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference comes first. Because getSavedRepeatMode defaults to OFF when
		// nothing is stored, the playlist and service fallbacks are reached only when no
		// preference file is returned.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null ) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

			// valueOf throws IllegalArgumentException if the stored name is not a constant of the
			// enum.
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if ( prefs != null ) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}

		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local list is reshuffled when shuffle is turned on. The service's list is reshuffled
		// only when there is no local list or its order differs from the local one, so a list that
		// already matches the fresh local order is not shuffled a second time.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE  &&  (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		// The indicator, the preference and the optional toast follow the mode change; a null
		// message, as from the options menu, shows no toast.
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the local playlist, the indicator and the preference file,
		// in that order.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null  &&  message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Shuffle on uses the active colour and off uses the inactive colour; any other mode also
		// resets the icon and uses the inactive colour.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
		// apart by the inactive or active colour.
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Both colours start as 0xdfffffff, white at alpha 0xdf (223 of 255), until applyThemeColors
	 * replaces them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Set up colors
	@Override
	protected void applyColors(int color, int originalColor) {
		// -1 means no layout colour; any other value is stored and painted on the controls
		// background, and the theme colours are then recomputed from originalColor.
		if (color != -1) {
			layoutColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if ( musicControls != null ) {
				musicControls.setBackgroundColor(layoutColor);
			}
		}

		applyThemeColors(originalColor);
	}

	private void applyThemeColors(int color) {
		// With -1 the active colour is the contrast colour of the toolbar theme's text colour;
		// otherwise the given colour is used. The inactive colour is a dim blend of the toolbar
		// text colour and the active colour, or equals the active colour when the theme attribute
		// is missing.
		if (color == -1) {
			int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (attr != 0) {
				int baseLayoutColor = ThemeUtils.getTextColor(this, attr);
				int c = ThemeUtils.getContrastColor(baseLayoutColor);
				activeColor = c;
			}
		}
		else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (attr != 0) {
			int baseLayoutColor = ThemeUtils.getTextColor(this, attr);
			int c = ThemeUtils.getDimmedColor(baseLayoutColor, activeColor);
			inactiveColor = c;
		}

		// Transport buttons and time labels take the active colour; the shuffle and repeat
		// indicators start at the inactive colour until updateModeIndicators sets them per mode.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; otherwise play is
		// shown, so one of the two is visible.
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	private void updatePlayerUi() {
		// Two states: while the service plays this playlist the seek bar is enabled, its maximum
		// set to the track duration, title and times filled, and a progress update scheduled one
		// second out; otherwise everything is reset to the idle look with the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null  &&  isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet or the status is
					// empty or the placeholder, so text set by a broadcast is kept.
					if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					String positionText;
					// A position of -1 from the service is shown as progress 0 and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call. Only user drags seek, and only while the
				// service still holds this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser  &&  audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs about once a second and re-posts itself only while the service is playing, so
			// the chain ends when playback stops or when onStop has cleared seekBar. A position of
			// -1 is passed to the seek bar, which clamps it to its minimum.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev468896.app507958.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev468896.app507958.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the manager's shared playlist,
			// reapply the saved modes, sync it with the service and redraw. Only LOADED also saves
			// it and refreshes the player UI. NOT_LOADED falls back to expanding, and an ERROR
			// with status ERROR_EXPANDING stops the spinner.
			String action = intent.getAction();

			if ("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: true only when a service exists
				// and it either has no playlist or holds one isSameAs the old local list; a
				// service on some other list is not handed this one here.
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// The loaded list goes back to the manager through the shared slot and is
					// written to FILENAME.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();

					// If the audio was already paused, the service will not notify
					if ( audioService != null  &&  isPlayingPlaylist()  &&  ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) ) {
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list is available, the list is built by expanding the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.STATUS");
				if ( extra != null ) {
					// valueOf throws on a status name the enum does not contain.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

                        default:
                            break;
                    }
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * File the manager reads and writes for this playlist; the cache-and-play action also passes
	 * it to createLoadIntent.
	 */
	private static final String FILENAME = "Audioplayer_1610269085_d46d0b0a0c_playlist.json";

    /**
     * -1 means no track was asked to play on its own.
     */
    private int autoPlayTrack = -1;

	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds; onCreate passes one day normally and 0 while track info is
		// being restored.
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.action.LOAD", null, this, Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		// The intent carries only the file name; the list itself goes through the static shared
		// slot, which is set before the service is started.
		Intent intent = new Intent("com.mivorio.dev468896.app507958.Audioplayer_1610269085_d46d0b0a0c.PlaylistManager.action.SAVE", null, this, Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev468896.app507958.PlaylistManager.extra.FILENAME", FILENAME);
		Audioplayer_1610269085_d46d0b0a0c_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	// Hands the newly loaded playlist to the audio service, keeping its current track when the playlists match
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// When the service's list is not the same playlist as the activity's, it is left alone
		// unless it isSameAs the loaded list. The current index is then carried over: the
		// service's own index if its item matches the service's current item, otherwise a search
		// of the loaded list by item and then by URI. For example, service index 3 pointing at a
		// different item than the one playing leads to a lookup. The playback state is copied and
		// the service is handed the loaded list.
		if (audioService != null  &&  loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {

				if (!servicePlaylist.isSamePlaylist(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loadedPlaylist.indexOf(current);
							if (index == -1) {
								index = loadedPlaylist.indexOf(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service holds this playlist; after any
			// STATE_CHANGED the list is redrawn so rows can show the new state.
			String action = intent.getAction();

			// Only events for this activity's playlist are shown
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev468896.app507958.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.STATE");
				intent.getIntExtra("com.mivorio.dev468896.app507958.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					// Preparing shows the pause button, stops blinking and resets the position to
					// "0:00" before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						resetTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;

					// Paused makes the current time blink; Playing and Preparing stop the blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					// On stop the title is cleared to an empty string unless the no-track
					// placeholder is showing.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position from the broadcast moves the bar and the time label;
					// without a seek bar nothing changes.
					int extra = intent.getIntExtra("com.mivorio.dev468896.app507958.extra.SEEK_POSITION", 0);
					seekBar.setProgress(extra);
					String progressText = TimeFormatter.format(extra);
					setCurrentTimeText(progressText);
				}
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. While the service is stopped, new text is
				// blanked unless the placeholder is showing, so no stale track name remains.
				if (extra == null || extra.length() == 0) {
					extra = getString(R.string.no_track);
				}
				else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							extra = "";
						}
					}
				}

				setTrackTitle(extra);
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev468896.app507958.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.mivorio.dev468896.app507958.extra.ERROR_MESSAGE");
				// An error message replaces the title; a null message leaves it.
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;


	/**
	 * These views are looked up lazily by their setters; onStop clears trackTitleView and seekBar
	 * so they are found again after the next start.
	 */
	private SeekBar seekBar;	// can be null
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void setTrackTitle(String title) {
		// statusText is stored even when the view cannot be found, so onSaveInstanceState still
		// saves the latest title.
		statusText = title;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}


	private String describeItem(final AudioItem item) {
		// Builds the title followed by album, artist and year in that order inside parentheses,
		// separated by commas, then a space and the URI when the item is shareable; title "Song",
		// artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title the
		// URI alone is used, and the result is always wrapped in the listening_to string, even
		// when the item is null.
		String track = "";

		if (item != null) {
			String text = item.title;
			if (text != null  &&  text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null  &&  album.length() > 0;
				boolean hasArtist = artist != null  &&  artist.length() > 0;
				boolean hasYear = year != null  &&  year.length() > 0;

				if (hasAlbum  ||  hasArtist  ||  hasYear) {
					track = text  +  " (";

					if (hasAlbum) {
						track += album;

						if (hasArtist) {
							track += ", " + artist;
						}

						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasArtist) {
						track += artist;

						if (hasYear) {
							track += ", " + year;
						}
					}
					else if (hasYear) {
						track += year;
					}

					track += ")";
				}
				else {
					track = text;
				}

				boolean link = item.hasShareableUrl();
				if (link) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			}
			else {
				text = item.uri;
				if (text != null  &&  text.length() > 0) {
					track = item.uri;
				}
			}
		}

		track = getString(R.string.listening_to, track);

		return track;
	}

	/**
	 * -1 until onCreate fetches the index from AppUtils.
	 */
	int themeId = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the weak-style reference in ServiceBinder and may be null.
			// If it already holds a non-empty list isSameAs this one, the activity adopts the
			// service's object so index and order changes made by the service are seen; if it
			// holds no list or an empty one it is given this playlist. A pending autoplay or
			// pendingPlay request is then carried out.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService != null  &&  isPlayingPlaylist()  &&  ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) ) {
				startTimeBlink();
			}

			if (playlist != null  &&  audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null  &&  serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;		// make sure all playlist changes are retained

						audioService.playerType = 0;
						audioService.setActive(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setActive(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				}
				else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its old value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Merges the older shared cache file "audio_cache.dat" into the service and removes
			// it, switches the service to this activity's cache file, then starts a sync task for
			// the current playlist.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.switchTo(FILENAME_CACHE);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audioplayer_1610269085_d46d0b0a0c.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * When true, track 0 starts as soon as both the playlist and the service are known; onCreate
	 * clears it.
	 */
	private boolean pendingPlay;

	/**
	 * Cache index file used for this activity, selected with switchTo once the cache service
	 * connects.
	 */
	private static final String FILENAME_CACHE = "Audioplayer_1610269085_d46d0b0a0c_cache.dat";

	private CacheList cacheHelper;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

	private boolean cachedFileExists(String uri) {
		// False when the service is unbound or the name is empty; otherwise the service's path for
		// the name is checked on disk.
		return cacheService != null  &&  uri != null  &&  uri.length() > 0  &&  new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Runs in the background and reconciles each playlist item's cache entry with the files on
	 * disk and with the service's playback state, returning whether anything changed;
	 * onPostExecute then redraws the list. The activity field must be set before execute, and the
	 * task reads the activity's fields from its worker thread.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Audioplayer_1610269085_d46d0b0a0c activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			AudioService audioService = activity.audioService;
			boolean needUpdate = false;

			if (currentPlaylist != null  &&  activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With a service there are extra rules: entries marked PLAYING or STREAMING that
				// are not the current track become STOPPED, the current track is marked STREAMING,
				// PLAYING or PAUSED, and QUEUED entries are downloaded when auto-download is on.
				if (audioService != null) {
					boolean isPlaylistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
					// When the service is on another playlist, a placeholder item stands in for
					// the current item in the comparisons.
					AudioItem item = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int count = currentPlaylist.size();
					for (int i = 0;  i < count  &&  !isCancelled();  ++i) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String from = track.uri;
							boolean isCurrentTrack = track.isSameAs(item);

							if (activity.cacheService.contains(from)) {
								CacheItem cacheItem = activity.cacheService.getItem(from);

								// An available entry whose file is gone, or with caching disabled,
								// becomes unavailable. A DOWNLOADED entry not marked available
								// becomes available again if its file exists, and otherwise drops
								// back to NONE.
								if (cacheItem.available) {
									if (!(cacheEnabled  &&  activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setAvailable(from, false);
										needUpdate = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled  &&  activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setAvailable(from, true);
									}
									else {
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}

									needUpdate = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload  &&  cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()  &&  !track.trackType.isLiveStream()) {
										activity.cacheService.download(track.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING)  &&  (!isPlaylistPlaying || !isCurrentTrack)) {
									activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							if (isPlaylistPlaying  &&  isCurrentTrack) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else {
									// A current track that is neither playing nor paused, such as
									// a stopped one, gets no status change.
									if (!audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(from, state);
								needUpdate = true;
							}
						}
					}
				}
				else {
					// Without a service only the availability rules apply; entries that are
					// neither available nor DOWNLOADED are skipped.
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String from = track.uri;
							if (activity.cacheService.contains(from)) {
								CacheItem cacheItem = activity.cacheService.getItem(from);

								if (cacheItem.available) {
									if (cacheEnabled  &&  activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									// File is no longer valid
									activity.cacheService.setAvailable(from, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled  &&  activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setAvailable(from, true);
									}
									else {
										activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
									}
								}

								needUpdate = true;
							}
						}
					}
				}
			}
			else if (currentPlaylist != null) {
				AudioCacheService service = activity.cacheService;
			}

			Boolean result = needUpdate;
			return result;
		}

		@Override
		protected void onPostExecute(Object arg0) {
			Boolean needUpdate = (Boolean)arg0;
			// A cancelled task leaves the list as it is.
			if (!isCancelled()) {
				if (needUpdate) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter a = activity.recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	};

	private boolean shareActionEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean needRefreshAction;
	private String statusText;

	/**
	 * Non-null while a metadata fetch is pending; it is saved in the bundle so a restart resumes
	 * the fetch when dialog 3 is prepared again.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;

	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be open; saved and restored so the dialog and its scroll
	 * offset survive a restart.
	 */
	boolean showingTrackInfo;

	/**
	 * Compared by isNewHtml against a stream URL to decide whether to fetch stream metadata.
	 */
	volatile String lastHtml;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;

	/**
	 * serviceBinding is true from the bind request until onStop; serviceBound becomes true only in
	 * onServiceConnected.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;

	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler();

	private AudioService audioService;

	private boolean blinkVisible;

	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label's visibility; INVISIBLE keeps its space in the layout so
			// nearby views do not shift.
			if ( currentTimeView != null ) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean isPlayingPlaylist() {
		// True only when a service exists, a playlist exists and the service's list isSameAs it;
		// used as the guard for acting on service state.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startTimeBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetTimeBlink() {
		// The blinker is stopped and the label made visible only when the label view is already
		// known.
		if (blinker != null  &&  currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again if onStop cleared it; the time label is reset even when
		// no seek bar is found.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		String trackInfo;

		// StreamMetadata.empty() is compared by reference and treated like null: just the item
		// title and an empty stream section.
		if (metadata != null  &&  metadata != StreamMetadata.empty()) {
			// With real metadata the title becomes the item title, two line breaks and the stream
			// title, and the stream section lists status, current and unique listeners, peak,
			// maximum and bitrate on separate lines. Artist, album and year are always set empty,
			// so those dialog sections stay hidden.
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + separator + separator + metadata.getStreamTitle() : item.title;

			// Any non-zero online value counts as online.
			trackInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			trackInfo += separator;
			trackInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			trackInfo += separator;
			trackInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackInfo += separator;
			trackInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackInfo += separator;
			trackInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfo = "";
		}

		trackInfoShoutcast = trackInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the pending fetch state at once, then on the main thread removes the progress
		// dialog, fills the text, resets the description scroll to the top and opens dialog 2.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					fillTrackInfo(item, metadata);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String url) {
		// True for any non-null URL not equal to lastHtml; a null URL gives false.
		boolean newHtml = url != null  &&  !url.equals(lastHtml);
		return newHtml;
	}

}
