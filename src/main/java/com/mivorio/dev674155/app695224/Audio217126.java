/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to an audio service and
 * sending it play, pause, stop, previous and next intents. It also binds to a cache service; each
 * time that connects, a background task brings every track's cache state in line with the player
 * and the files on disk. The playlist comes either from a playlist manager service, which loads or
 * expands it and reports back by broadcast, or is built directly from track resource arrays.
 * Shuffle and repeat modes are persisted in shared preferences and applied to both the local and
 * the service playlist. Setting a ringtone goes through write-settings and storage permission
 * requests, tracked in pendingPermission and pendingRequest, and service bindings and receivers
 * are set up in onStart and torn down in onStop.
 */
package com.mivorio.dev674155.app695224;

import android.Manifest;
import android.app.Dialog;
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
import android.graphics.PorterDuff;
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

import com.mivorio.dev674155.app695224.Playlist.AdvanceReason;
import com.mivorio.dev674155.app695224.Playlist.PlaylistExpander;
import com.mivorio.dev674155.app695224.Playlist.PlaylistSource;
import com.mivorio.dev674155.app695224.Playlist.RepeatMode;
import com.mivorio.dev674155.app695224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays an audio playlist and controls its playback.
 */
public class Audio217126 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean showTitles = true;

	/**
	 * Helps determine whether a user should be allowed to navigate to
	 * the parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/** Title id used for the default share text; -1 for the default title. */
	int fallbackTitleId = -1;

	// Context menu groups; the first three are also permission request codes.
	private static final int ID_SET_RINGTONE = 1;
	private static final int ID_SET_NOTIFICATION = 2;
	private static final int ID_SET_ALARM = 3;
	/**
	 * onContextItemSelected matches these against MenuItem.getGroupId(), while the item id carries
	 * the track index the menu was opened for.
	 */
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_START_STREAM = 14;
	private static final int CONTEXT_START_PLAYBACK = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET_PROGRESS = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed-dialog API: DIALOG_GET_TRACK_INFO shows an indeterminate spinner whose
	 * onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/** Indicates that Write Settings permission is being requested. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Named preference file that holds the persisted shuffle and repeat modes under PLAYLIST_MODE
	 * and REPEAT_MODE; the list scroll index goes to getPreferences() instead, which is a separate
	 * file.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev674155.app695224.AudioActivity";

	/**
	 * Last toolbar color received in onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no_track string to decide whether a stop or a new
	 * now-playing text blanks the title.
	 */
	private String statusText;

	/**
	 * Set when the service connection delivers its binder and cleared in onDestroy; playback paths
	 * check it for null because it stays unset until binding completes.
	 */
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart registers only when it is null, and onStop
	 * unregisters it and sets it back to null, so a start after a stop registers a fresh receiver.
	 */
	private AudioServiceReceiver audioReceiver;

	/**
	 * Takes bindService's return value in onStart and is set again on connect; onStop unbinds only
	 * while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Started on every cache service connection and cancelled in onStop, so the loop in
	 * doInBackground sees isCancelled() and stops early.
	 */
	private CacheSyncTask cacheTask;

	// Variables used by the Track Info dialog.
	private View infoView;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live dialog
	 * and onPrepareDialog scrolls back to it after the description is filled in.
	 */
	int infoScrollY;
	/**
	 * These strings are what onPrepareDialog shows; a null or empty value hides the matching
	 * heading, divider line and text view.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/** Holds the playlist item while we are fetching data. */
	AudioItem pendingItem;

	/** Keeps track of the metadata task while it is running. */
	TrackInfoTask pendingTask;

	/** An HTML page that we can't parse. */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource arrays must go through the playlist
	 * manager; then the list is loaded or expanded by that service, saved in onStop and reloaded
	 * in onRestart, and the refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh starts track 0; onCreate sets it
	 * to false and both consumers clear it once they act on it.
	 */
	private boolean refreshOnConnect;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item, null before the options menu is created and whenever refresh is not
	 * available.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh requested before refreshItem existed, so onCreateOptionsMenu can expand
	 * the action view later; it is also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean refreshAvailable;

	/**
	 * True while the track info dialog is up, cleared by its OK button or by cancelling; when it
	 * is restored, onCreate passes a maximum age of 0 to loadPlaylist instead of a day.
	 */
	boolean showingInfo;

	/**
	 * The list shown by the adapter; on connect it may be replaced by the service's own Playlist
	 * instance, after which the activity, adapter and service all refer to one object.
	 */
	private Playlist playlist;
	private CacheLoader trackLoader;

	/**
	 * Cleared in onStop; updateSeekBar finds it again on each call and resetSeekBar finds it when
	 * it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** The permission request kind, or -1 if no request is pending. */
	private int pendingPermission = -1;
	/** The index of the track to set, or -1 if no track is selected. */
	private int pendingRequest = -1;

	/**
	 * Replaced from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/** Helpful toast instance.  Always use this one. */
	private Toast toast = null;

	/**
	 * Tint for the transport buttons, title and time labels until applyThemeColors replaces it
	 * with a theme or swatch color.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for the inactive shuffle and repeat indicators; applyThemeColors derives it from the
	 * toolbar theme's secondary text color.
	 */
	private int iconTint = 0xDFFFFFFF;

	/**
	 * serviceBinding stops onStart from issuing a second bindService while one is in flight;
	 * onStop clears both flags together after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blinker tick so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where the dialog calls must happen.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;

	/**
	 * On connect, adopts the service's playlist when the service already holds the same list;
	 * otherwise it hands this activity's list to the service. In both cases it resets the start
	 * position to 0, turns auto-start off, refreshes the seek bar and updates the mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, whose service reference yields the running
			// AudioService instance.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updateSeekBar();
			// A player that is already paused when the activity binds starts the elapsed-time
			// blink right away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service's playlist if it is the same list.
					if (playlist.isSameAs(servicePlaylist)) {
						// Swapping in the service's own instance keeps the activity, the adapter
						// and the service working on one Playlist object.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Set the service's playlist.
					audioService.setPlaylist(playlist);
					// An empty or missing service playlist has just been replaced by the local
					// one, with the same start-position and auto-start reset as the other
					// hand-overs.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// refreshOnConnect asks for track 0 once the service is available; it is cleared
				// afterwards so a later reconnect does not restart playback.
				if (refreshOnConnect) {
					playTrackAt(0);
					refreshOnConnect = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, asks the cache service to load its state file and then runs CacheSyncTask; the
	 * task reads activity.cacheService, so it starts only after the field is set here.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.requestLoad("Audio217126_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio217126.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The track loader goes away together with the cache service.
			trackLoader = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible; startBlinking and
	 * stopBlinking drive it on pause and resume.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Posts itself again after 1000 ms only while the service reports playing, so the loop ends on
	 * its own after a pause or stop; updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// Update the seek bar's position even if the track couldn't be loaded.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Schedule the next update if the audio player is still running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text: the title with any artist, album and year in parentheses, the URI
	 * appended for remote items, or the URI alone when the title is empty. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". A null item, or one with neither
	 * title nor URI, still passes an empty name to listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String name = "";
		if (audioItem != null) {
			if (audioItem.title == null || audioItem.title.length() == 0) {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					name = audioItem.uri;
				}
			}
			else {
				name = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses appear only when at least one of artist, album and year is
				// non-empty; the branches join whichever are present with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				// Remote items also carry their URI, separated from the description by a single
				// space.
				if (audioItem.isRemote()) {
					if (name.length() > 0) {
						name += ' ';
					}
					name += audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * Stores the request kind and track index first, because the permission result arrives later
	 * in onRequestPermissionsResult, which reads pendingRequest for the track. The kind doubles as
	 * the request code, so 1, 2 and 3 map back to ringtone, notification and alarm. When the
	 * permission is already granted, the sound is set at once and both pending values are cleared.
	 */
	private void requestStoragePermission(int type, int track) {
		pendingPermission = type;
		pendingRequest = track;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// With a rationale to show, the request goes out only after the user presses OK;
				// Cancel or dismissing clears the pending pair so a stale track index is not
				// reused.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio217126.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermission);
										break;
									default:
										pendingPermission = -1;
										pendingRequest = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermission = -1;
								pendingRequest = -1;
							}
						});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission has already been granted.
			switch (type) {
				case ID_SET_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case ID_SET_NOTIFICATION:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ID_SET_ALARM:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermission = -1;
			pendingRequest = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing timeLimit as its maximum
	 * age in milliseconds; callers pass one day (86,400,000 ms) or 0. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long timeLimit) {
		Intent loader = new Intent("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.LOAD", null,
				this, Audio217126_PlaylistManager.class);
		loader.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217126_playlist.json");
		loader.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", timeLimit);
		startService(loader);
	}

	/** Copies the fetched track information into the fields shown by the Track Info dialog. */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo trackInfo) {
		// Only Shoutcast data that is non-null and not the ShoutcastInfo.empty() instance
		// (compared by identity) adds the song title and the block with status, listeners, peak,
		// maximum and bitrate, one per line.
		if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				// The stream's current song goes below the item title, after one blank line.
				infoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			}
			else {
				infoTitle = audioItem.title;
			}
			infoShoutcast = new StringBuilder()
					.append(trackInfo.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate)))
					.toString();
		}
		else {
			infoTitle = audioItem.title;
			infoShoutcast = "";
		}
		// Artist, album and year are cleared on every path, so onPrepareDialog hides those
		// sections; only the title, the Shoutcast block and the description can appear.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	/**
	 * Called when a metadata fetch finishes: it clears the pending task and item, then posts to
	 * the UI thread to swap the progress dialog for the info dialog. infoScrollY is reset to 0 so
	 * a new result opens at the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					fillTrackInfo(audioItem, trackInfo);
					infoScrollY = 0;
					showingInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and switches to the accent tint; SEQUENTIAL and any other
	 * mode reset the drawable and use the icon tint.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and, separately, to the service's list, then updates the
	 * indicator, persists the mode name and toasts a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist service = (audioService != null) ? audioService.getPlaylist() : null;
		if (service != null) {
			service.shuffleMode = mode;
			// The service list is shuffled only when hasSameOrder reports a difference from the
			// local list, or when there is no local list at all.
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!service.hasSameOrder(playlist)) {
						service.shuffle();
					}
				}
				else {
					service.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so getShuffleMode, which reads this preference,
				// returns the new mode straight after this call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the accent tint,
	 * while OFF and any other mode use the icon tint.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the local list, persists its name under REPEAT_MODE,
	 * and toasts a non-empty message; the repeat button in onClick cycles OFF, then ONE_TRACK,
	 * then ALL_TRACKS, then back to OFF.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only when the service is playing and holds this screen's list; if the service
	 * plays another list, this screen keeps showing play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached copy of the given track exists on disk. */
	private boolean isCachedFileAvailable(String uri) {
		// Needs a bound cache service, because the path comes from cacheService.getFilePath; a
		// null or empty URI counts as not cached.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null string other than the last one recorded as unparseable;
	 * onPrepareDialog uses it to avoid fetching a stream whose page already failed.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows a confirmation, and on OK opens the system screen for granting this package
	 * write-settings access; onActivityResult resumes with requestStoragePermission if the grant
	 * was given. Cancel or dismissal clears the pending pair.
	 */
	private void requestWriteSettings(int permission, int request) {
		pendingPermission = permission;
		pendingRequest = request;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
								startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermission = -1;
								pendingRequest = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingRequest = -1;
					}
				});
	}

	/** Hands the given playlist to the audio service, keeping the service's current track. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded list to the service. With no service list it is handed over
		// directly. If the service list differs from the old local list and is not the same list
		// as the new one, the method returns and the service keeps its own list. Otherwise the
		// service's current track is carried into the new list, the player state is copied over,
		// and the service adopts the list with start position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist service = audioService.getPlaylist();
			if (service != null) {
				Playlist.sync();
				// A service list equal to the current local one skips the index work; only the
				// player state and the list itself are handed over.
				if (!service.isEqualTo(playlist)) {
					// The service is playing some other list, so it is left untouched.
					if (!service.isSameAs(newPlaylist)) {
						return;
					}
					int currentTrack = service.getCurrentIndex();
					// The stored index is kept only if it still points at the item the service is
					// actually playing; otherwise that item is looked up in the new list by
					// identity and then by URI.
					if (currentTrack == -1
							|| !AudioItem.areSame(service.getItem(currentTrack), audioService.getCurrentItem())) {
						// Try to find the service's current track in the new playlist.
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index in place.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses a single Toast instance for every message, updating its text before each show; null
	 * or empty text shows nothing.
	 */
	private void showToast(CharSequence text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means no swatch: the accent then comes from the toolbar theme's text color
	 * when that theme attribute resolves, and otherwise the previous accent stays. The icon tint
	 * starts as the accent and becomes the theme's secondary text color derived from it. Transport
	 * buttons, title and time labels take the accent; the shuffle and repeat indicators take the
	 * icon tint.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
			}
		}
		else {
			accentColor = color;
		}
		iconTint = accentColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, themeId), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Checks external storage, then the playlist, then the index, each failure becoming a long
	 * toast; live streams, and ringtones on devices without telephony, are refused. Otherwise
	 * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type.
	 * ringtoneType must be one of the three types getTypeName knows, because it throws for any
	 * other value while building a message.
	 */
	private void setRingtone(int ringtoneIndex, int ringtoneType) {
		String error = null;
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			error = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
		}
		else {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(ringtoneIndex) ? playlist.getItem(ringtoneIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					error = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else {
				error = getString(R.string.error_no_playlist);
			}
		}
		if (error != null) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local current index, then, if the adapter has an item at that index and the service
	 * is known, hands the list over and starts a play intent carrying the index. When not bound,
	 * the same intent is used to bind; when bound, the seek bar is refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes the next updateSeekBar read the now-playing text from
			// the service again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Stores the text in statusText even when the view cannot be found, so it survives recreation
	 * and drives the stop and now-playing checks.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resources.
	 */
	private void expandPlaylist() {
		// Builds a playlist with the current modes and owner class but no tracks added here,
		// registers it as the manager's current playlist, and asks the manager to fill it from the
		// four resource arrays and save the result. The refresh spinner shows until a
		// PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with ERROR_EXPANDING, hides it.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217126_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio217126/playlist_695224_674155_217126";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio217126_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217126_track_files);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217126_track_titles);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217126_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217126_track_types);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217126_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePosition (0 if none was saved). With refreshOnConnect set and the service
	 * bound, track 0 is started under the condition below, and the flag is cleared.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio217126));
			}
			else {
				// Only update the playlist info.
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (refreshOnConnect && playlist != null && audioService != null) {
				boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads "stopped, or paused on a different
				// list"; a service paused on this same list stays paused.
				if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
					playTrackAt(0);
				}
				refreshOnConnect = false;
			}
		}
	}

	/**
	 * Preferences take priority, and the stored name defaults to OFF, so the fallbacks below apply
	 * only when getSharedPreferences returns null. A stored name that RepeatMode lacks makes
	 * valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the
	 * fallbacks only without preferences.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index, in the activity's private preferences; refreshAdapter reads
	 * listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) {
				firstItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same list as this screen; the audio
	 * broadcast receiver, the play/pause buttons and the seek bar all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so the answer is always true there.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Leaves the time view visible, whatever phase the blink was in when it stopped.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * When the menu item exists, its action view is expanded now; otherwise refreshSpinning
	 * records the request so onCreateOptionsMenu can apply it.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Finds the bar again on each call. When the service plays this list, the bar is enabled; if
	 * the player is prepared, the maximum, position, duration and, when the title view was
	 * cleared, the title are refreshed, and the progress loop starts while playing. Otherwise the
	 * bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call; a drag seeks the service only while it
				// plays this list, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the current list as the manager's current playlist, then asks the manager to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.action.SAVE", null,
				this, Audio217126_PlaylistManager.class);
		save.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217126_playlist.json");
		Audio217126_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry uses its group id for the action and the track index as its item id, which
	 * onContextItemSelected reads back. Setting a ringtone needs both the allowed flag and
	 * telephony; an invalid index produces an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(ID_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ID_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217126_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only the return from the write-settings screen is handled. The grant is judged by
	 * canWriteSettings, not by resultCode: with the grant and a pending request, the chain
	 * continues to the storage permission; without it, the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingPermission != -1 && pendingRequest != -1) {
						requestStoragePermission(pendingPermission, pendingRequest);
					}
				}
				else {
					pendingPermission = -1;
					pendingRequest = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes each control by view id. Play hands the list to the service and starts its current
	 * index, or 0 without a list. Previous and next go to the service only while it plays this
	 * list; otherwise they move the local current index and redraw the rows. Shuffle toggles
	 * between sequential and shuffle, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The index is read from the same local list that was just handed to the
					// service.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id the action. The three sound actions need
	 * write-settings access first, then the storage permission. Share builds the text with
	 * describeTrack, falling back to the default title when that text is empty. Download, delete
	 * and cancel go straight to the cache service when it is bound, or through an intent to it
	 * otherwise.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		boolean handled;
		if (menuItemIndex != -1) {
			switch (item.getGroupId()) {
				case ID_SET_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(ID_SET_RINGTONE, menuItemIndex);
							// With write-settings access already granted, break skips the settings
							// request below.
							break;
						}
						requestWriteSettings(ID_SET_RINGTONE, menuItemIndex);
					}
					break;
				case ID_SET_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(ID_SET_NOTIFICATION, menuItemIndex);
							break;
						}
						requestWriteSettings(ID_SET_NOTIFICATION, menuItemIndex);
					}
					break;
				case ID_SET_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(ID_SET_ALARM, menuItemIndex);
							break;
						}
						requestWriteSettings(ID_SET_ALARM, menuItemIndex);
					}
					break;
				case CONTEXT_SHARE:
					if (shareAllowed) {
						Intent share;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(menuItemIndex);
							if (audioItem != null) {
								String trackInfo = describeTrack(audioItem);
								String shareText = trackInfo.length() == 0
										? getString(R.string.listening_to, NowPlayingText.getText(this, fallbackTitleId))
										: trackInfo;
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								share = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							share = null;
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				case CONTEXT_TRACK_INFO:
					if (playlist != null) {
						// onPrepareDialog reads pendingItem to choose and start the metadata task
						// for this track.
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				case CONTEXT_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								// Passing true as the last argument pairs with the AUTOPLAY true
								// sent on the intent path when the cache service is not bound.
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent download = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
								startService(download);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case CONTEXT_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								break;
							}
							Intent download = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
							download.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
							startService(download);
						}
					}
					break;
				case CONTEXT_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_START_STREAM: {
					playTrackAt(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_START_PLAYBACK: {
					playTrackAt(menuItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Only the track the service currently has loaded, on this same list, can be
				// paused or stopped from its menu.
				case CONTEXT_PAUSE:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case CONTEXT_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// For the service's current track on this list, it also seeks to 0; stored
				// progress is zeroed whenever the cache service is bound. The rows are redrawn
				// only when one of these happened.
				case CONTEXT_RESET_PROGRESS:
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(menuItemIndex), 0);
							changed = true;
						}
						else {
							changed = false;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case CONTEXT_DELETE_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								break;
							}
							Intent delete = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			// An item id of -1 carries no track index, so the base class handles the item.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and refresh state, then decides
	 * how to obtain the playlist: wait while the manager is busy, ask it to load a saved copy for
	 * expandable lists, or build the list directly from the resource arrays. Theme colors are
	 * applied last, after the controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio217126_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of giving it the stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip a relayout when the adapter's contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredInfo;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still in progress and an open dialog both count as track info to restore.
			restoredInfo = pendingItem != null || showingInfo;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoredInfo = false;
		}

		refreshOnConnect = false;
		// Only when the manager is neither loading nor expanding does this pass start loading or
		// build the list; otherwise only the refresh flags are prepared.
		if (!Audio217126_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio217126_track_types, R.array.Audio217126_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// Load the playlist if it is less than a day old.
				long timeLimit;
				// A fresh start accepts a saved list up to 24 × 60 × 60 × 1000 = 86,400,000 ms
				// old; restoring track info passes 0 instead.
				if (!showingInfo && !restoredInfo) {
					timeLimit = 24L * 60L * 60L * 1000L;
				}
				else {
					timeLimit = 0L;
				}
				loadPlaylist(timeLimit);
			}
			else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio217126/playlist_695224_674155_217126";
				expander = expander.addTracks(this, R.array.Audio217126_track_files, R.array.Audio217126_track_titles,
						R.array.Audio217126_track_descriptions, R.array.Audio217126_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio217126_track_types, R.array.Audio217126_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio217126_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the accent from the toolbar theme until a swatch color
		// arrives in onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in infoView so onPrepareDialog and onSaveInstanceState can
	 * reach its fields and scroll position. Cancelling the progress dialog cancels a running task
	 * and removes the dialog, so the next showDialog builds and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int buttonId) {
								showingInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface d) {
								showingInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * When visible, share is forced into the action bar with its icon, otherwise removed. The
	 * refresh item is kept only for expandable playlists, and a spin requested before the menu
	 * existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any outstanding metadata task and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Handles all menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Share prefers the service's now-playing text plus the URI of a remote item; without a
		// prepared service it describes the local current track, and an empty result falls back to
		// the default title. Shuffle items report unhandled, so the base class also receives them;
		// repeat items count as handled only when a playlist exists.
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				String trackInfo = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackInfo.length() > 0) {
							trackInfo += " ";
						}
						trackInfo += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = describeTrack(playlist.getCurrentItem());
				}
				String shareText = trackInfo.length() == 0
						? getString(R.string.listening_to, NowPlayingText.getText(this, fallbackTitleId))
						: trackInfo;
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// Saves the scroll row before expansion replaces the list, so refreshAdapter can
				// scroll back to it.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section shows its heading, divider and text only when its
	 * string is non-empty. For the progress dialog, it picks the fetch: live streams use
	 * MetadataTask unless their URI matches lastBadHtml, assets are opened as a file descriptor
	 * under the playlist folder, and other items use RemoteInfoTask. With no pending item it posts
	 * InfoFailedRunnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingInfo && infoView != null) {
				View theInfoView = infoView;
				TextView title = (TextView) theInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						title.setText(infoTitle);
					}
					else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = theInfoView.findViewById(R.id.artist_heading);
				View artistLine = theInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) theInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(infoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = theInfoView.findViewById(R.id.album_heading);
				View albumLine = theInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) theInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(infoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = theInfoView.findViewById(R.id.year_heading);
				View yearLine = theInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) theInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(infoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = theInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = theInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) theInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(infoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = theInfoView.findViewById(R.id.description_heading);
				View descriptionLine = theInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) theInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(infoDescription);
						description.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) theInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out and the saved offset lies inside the content.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask.TrackCallback listener = new Audio217126TrackInfoCallback(this, item);
						MetadataTask currentTask = new MetadataTask(listener);
						pendingTask = currentTask;
						currentTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener listener = new InfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask currentTask = new AssetTrackInfoTask(listener);
						pendingTask = currentTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder uses the URI alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							currentTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask currentTask = new RemoteInfoTask(listener);
						pendingTask = currentTask;
						currentTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				handler.post(new InfoFailedRunnable(this));
			}
		}
	}

	/**
	 * Sets checkboxes on the menu items before it's displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu options that match the persisted modes; an unknown repeat mode checks
		// OFF.
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
		if (playlistMode != null) {
			SubMenu shuffleSubmenu = playlistMode.getSubMenu();
			if (shuffleSubmenu != null) {
				ShuffleMode mode = getShuffleMode();
				int optionId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleSubmenu.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if (repeatSubmenu != null) {
				RepeatMode mode = getRepeatMode();
				int optionId;
				switch (mode) {
					case OFF:
						optionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						optionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						optionId = R.id.repeat_mode_all;
						break;
					default:
						optionId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatSubmenu.findItem(optionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the sound kind passed by requestStoragePermission, and pendingRequest
	 * supplies the track index; an empty grant array means the request was cancelled. The pending
	 * pair is cleared on every path, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case ID_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequest, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case ID_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequest, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ID_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequest, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermission = -1;
		pendingRequest = -1;
	}

	/**
	 * For expandable lists, the manager's last status decides what happens: EXPANDED runs the
	 * expansion again, and SAVED reloads a copy up to a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Audio217126_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog and saved only while the dialog shows;
	 * otherwise no offset is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingInfo);
		if (showingInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service unless already bound or binding, binds to the cache service,
	 * registers each of the three receivers once, then refreshes the seek bar, which stays
	 * disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The START action intent also serves as the bind intent.
			Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter ifil = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			ifil.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifil.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			ifil.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			ifil.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			ifil.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, ifil);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ifil = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			ifil.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			ifil.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ifil);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter ifil = new IntentFilter("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifil.addAction("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifil.addAction("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifil.addAction("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifil.addAction("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.ERROR");
			ifil.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, ifil);
			}
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, and clears cached views so the
	 * next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist in case something external needs to read it.
		if (playlistExpandable && !Audio217126_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// A null title view makes the next updateSeekBar read the now-playing text again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A toolbar color of -1 leaves the controls' background as it is; the swatch color becomes the
	 * accent through applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Listens for events sent by the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * @param context An application Context instance.
		 * @param intent The intent that the receiver is responding to.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Listens for events sent by the playlist manager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * @param context An application Context instance.
		 * @param intent The intent that the receiver is responding to.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's current playlist with the persisted
			// modes, sync it to the service and refresh the rows and indicators; LOADED also saves
			// it and refreshes the seek bar and blink. NOT_LOADED falls back to expanding from
			// resources. ERROR with ERROR_EXPANDING stops the refresh spinner.
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameList compares against the old list before playlist is replaced: a null
				// service counts as different, while a service with no list counts as the same.
				boolean sameList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameList = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio217126_PlaylistManager.currentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean sameList = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					sameList = false;
				}
				final RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio217126_PlaylistManager.currentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if (!"com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev674155.app695224.Audio217126.PlaylistManager.broadcast.ERROR".equals(action)) {
				// There was an error expanding a playlist or doing something else.
				final String statusName = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Listens for events sent by the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * @param context An application Context instance.
		 * @param intent The intent that the receiver is responding to.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/** Listens for events sent by the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * @param context An application Context instance.
		 * @param intent The intent that the receiver is responding to.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service plays this screen's list.
			// STATE_CHANGED updates title, buttons, seek bar and blink for the new state and
			// redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the
			// title; ERROR shows its message as the title.
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or names no PlaybackState.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// A stop blanks the title unless it already reads no_track.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text while the player is stopped
					// becomes an empty string unless the title already reads no_track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else {
						// Don't change the text if we're not playing, unless the item has no text.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/** Brings the cache states of the playlist's tracks in line with the player and the files on disk. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's fields on a
		 * worker thread.
		 */
		Audio217126 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// With a bound audio service each track is checked: a complete entry whose file is
			// gone, or whose storage is unavailable, is marked incomplete; queued entries start
			// downloading when auto-download is on; entries marked playing or streaming that are
			// not the service's current item become STOPPED. The current item of the shared list
			// then gets STREAMING, PLAYING or PAUSED from the service. Without an audio service
			// only the completeness check runs, and cancellation ends either loop early.
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// With another list in the service, currentItem is AudioItem.empty(), and
					// samePlaylist being false keeps every track out of the current-item branches
					// below.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Example: a complete entry with storage available but no file on
								// disk gets setComplete(uri, false), and changed becomes true.
								if (cacheItem.complete && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLive()) {
										activity.cacheService.download(track.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
									&& !(storageAvailable && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread; the rows are redrawn only when the task changed something and was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
