/*
 * Drives an audio player screen that lists tracks in a RecyclerView and plays them through a bound
 * AudioService, while a second bound AudioCacheService tracks downloaded copies of the tracks.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand it. Results from that service, the player and the ringtone service arrive through
 * three receivers that onStart registers and onStop removes. When the player already holds the
 * same playlist, its instance replaces the local one, so the current index and state live in one
 * object. Shuffle and repeat modes persist in shared preferences and are pushed to both playlists,
 * and row context menus lead to ringtone setting, sharing, track info, downloads and playback
 * commands.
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
import android.support.v4.content.ContextCompat;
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
 * Audio player screen: a track list backed by a Playlist, played
 * through the AudioService.
 */
public class Audio217114 extends MivorioActivity
implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * Main tint for the transport icons and for the title and time text. applyColors overwrites it
	 * from the toolbar swatch or from the toolbar theme's text color. updateRepeatIcon and
	 * updateShuffleIcon use it to mark an active mode.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state. applyColors first copies
	 * primaryColor into it, then replaces it with the toolbar theme's secondary text color when a
	 * toolbar theme resolves.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the music controls layout, set only when onToolbarSwatchReady receives a color
	 * other than -1.
	 */
	private int swatchColor;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
	 * StatusText and restored in onCreate. The Stopped and now-playing branches of
	 * AudioServiceReceiver compare it with the no_track string.
	 */
	private String statusText;

	// Player action buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info view
	boolean showingTrackInfo;
	/**
	 * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
	 * reads the scroll offset of its ScrollView.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info ScrollView. It is saved only while the dialog shows and
	 * reapplied after layout in onPrepareDialog. Each new result resets it to 0, so fresh info
	 * starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription are the texts dialog 2 displays. For every field except
	 * the title, a null or empty value hides that section's heading, divider and text. All of them
	 * are saved with the instance state, so the dialog can be refilled after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog,
	 * and saved as GettingTrackInfo while non-null. It is cleared when a result or error arrives,
	 * or when the progress dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch. It is cancelled when progress dialog 3 is cancelled and in onDestroy,
	 * and set to null once a result is delivered.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, so a value written from the fetch callback on any thread is visible to isNewHtml
	 * on the main thread. It is saved across recreation as LastBad7Html.
	 */
	volatile String lastBadHtml;

	// Player reference
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the connection drops. onStart binds
	 * only when both this flag and serviceStarting are false.
	 */
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	/**
	 * Set from the return value of bindService in onStart and set again on connection, so onStart
	 * does not bind a second time while a bind is outstanding.
	 */
	private boolean cacheBound;
	private CacheLoader cacheObserver;
	/**
	 * Marks a player bind that has been requested but has not yet connected, so onStart does not
	 * issue a second bind. onStop resets it together with serviceBound.
	 */
	private boolean serviceStarting = false;
	/**
	 * Feature switches for the row context menu and its handlers. With these values, only the
	 * share entry is added, and the ringtone, notification and alarm groups return without acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share item in the toolbar; when false, onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Pending ringtone request carried across permission prompts: 1 for ringtone, 2 for
	 * notification, 3 for alarm, or -1 for none. pendingTrackIndex holds the playlist row it
	 * applies to. Both survive the trip to the write-settings screen (request 50) and the storage
	 * permission dialog, and are reset to -1 on refusal, cancel or a delivered result.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Passed to NowPlayingText.getText for the fallback share text; it stays -1 in this class.
	 */
	int colorIndex = -1;

	// User interface
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Blink phase for the paused time label: true means the next tick makes the label visible
	 * again.
	 */
	private boolean blinkOn = false;
	/**
	 * One Toast reused by showToast, so quick successive mode changes replace the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * True when the track resource arrays need expanding through the playlist manager. It decides
	 * whether the playlist is loaded from and saved to the JSON file, whether onRestart reloads
	 * it, and whether onStop saves it. It is saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu starts the animation once it finds the item. It is saved across
	 * recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh menu item is kept; it is true for expandable playlists.
	 */
	private boolean refreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played once both the list and the service are ready.
	 * bindPlaylistList or onServiceConnected consumes it and clears it.
	 */
	private boolean reloadPending;
	/**
	 * The title, time and seek bar views are looked up lazily because they live in the controls
	 * stub. onStop nulls titleView and seekBar so they are found again after a restart.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;

	// Data
	private Playlist playlist;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread, where dialogs may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started each time the cache service connects; cancelled in onStop.
	 */
	private Audio217114.CacheUpdateTask cacheTask;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered, from onStart to
	 * onStop, which prevents double registration.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// == ServiceConnection ========================================================================
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so the binder gives direct access to it.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// Refreshes the seek bar and buttons first, so the screen shows whatever the service
			// was already doing before this bind.
			updateProgressUi();
			// A service that was already paused gets the blinking time at once, as the Paused
			// broadcast would have done.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds the same playlist, the local field takes the
					// service's instance, so index and state changes made by the service show
					// directly in the list. The start position is reset and auto-start is turned
					// off, so handing the list over does not restart playback.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// An empty or missing service playlist is given the local one, positioned at
					// the start, without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// A reload that was requested before the service bound is carried out here by
				// playing the first row.
				if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}
			// Both indicators reflect the persisted modes rather than the service's, so the icons
			// agree with the menu checks in onPrepareOptionsMenu.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its old reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// The cache index is requested before CacheUpdateTask starts, because the task checks
			// every playlist row against that index.
			cacheService.requestLoad("Audio217114_cache.dat");
			cacheTask = new CacheUpdateTask(Audio217114.this);
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Dropped together with the bound flag when the cache service goes away.
			cacheObserver = null;
		}
	};

	// Blinks the current time while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label between visible and invisible, and
			// BlinkController sets the pace. stop() can leave the label hidden, so every caller
			// that stops the blink also sets the label VISIBLE.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Copies the service position into the seek bar and time label once a second. It
			// reschedules itself only while isPlaying() is true, so a pause ends the loop, and
			// updateProgressUi or the Playing broadcast starts it again. A position of -1 means
			// unknown and shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for a row. With a title, the non-empty values of artist, album and
	 * year are added in parentheses, separated by commas: title "Song", artist "Band" and year
	 * "1999" give "Song (Band, 1999)". A remote item also gets its URI after a space. Without a
	 * title, the URI alone is used; with neither, the text is empty. The result is always
	 * formatted into the listening_to string.
	 */
	private String getShareText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist matches the local one by isSameAs. Seek bar
		// updates, prev/next routing and all handling in AudioServiceReceiver depend on it.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Maps a RingtoneManager type to the label used in the failure toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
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

	private boolean canWriteSettings() {
		boolean result;
		// From API 23, writing system settings needs a grant the user gives in a Settings screen.
		// Earlier releases need no runtime check, so the method returns true there.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Takes the first fully visible row. It falls back to 0 when no row is fully visible,
			// for example when one row is taller than the list.
			int topmostPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topmostPosition == RecyclerView.NO_POSITION) {
				topmostPosition = 0;
			}
			// The scroll row, the player state name and the current index go to this activity's
			// private preferences, and bindPlaylistList scrolls back to listIndex. commit writes
			// synchronously, so the values are stored before onPause returns.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topmostPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing is true and the service plays this playlist; every other
		// case shows play. After each call exactly one of the two buttons is visible, if both
		// exist.
		boolean showPause = false;
		if (playing) {
			showPause = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void expandPlaylist() {
		// Asks the playlist manager service to rebuild the playlist from the four track resource
		// arrays and save it to Audio217114_playlist.json. The intent carries only resource ids,
		// so the skeleton playlist (path, source, persisted modes, owner class) goes through the
		// manager's static setter before the service starts. PLAYLIST_EXPANDED or ERROR_EXPANDING
		// in PlaylistManagerReceiver stops the refresh animation started here.
		Intent actionIntent = new Intent("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217114_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio217114/playlist_695224_674155_217114";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio217114_PlaylistManager.setCurrentPlaylist(expander.build());
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217114_track_files);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217114_track_titles);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217114_track_descriptions);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217114_track_types);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217114_playlist.json");
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(actionIntent);
		startRefreshAnimation();
	}

	private void bindPlaylistList() {
		// Attaches the playlist to the list: on the first call it creates the adapter, and later
		// calls only swap the data. It then scrolls back to the row saved by savePlaylistPosition.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
								R.layout.audio_list_row_audio217114);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter usAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (usAdapter != null) {
					usAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int topmostPosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topmostPosition);
				}
			}
			// A pending reload starts track 0 only when the service is stopped, or is paused on a
			// different playlist, so a paused track of this list is not restarted. Without a bound
			// service, the flag stays set for onServiceConnected.
			if (reloadPending) {
				if (playlist != null) {
					if (audioService != null) {
						boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() ||
								(audioService.isPaused() && !playingThisPlaylist)) {
							playTrack(0);
						}
						reloadPending = false;
					}
				}
			}
		}
	}

	/**
	 * Reads the persisted repeat mode from the AudioActivity preferences file, defaulting to OFF
	 * when nothing is stored. setRepeatMode writes the same REPEAT_MODE key. A stored value must
	 * be an exact enum constant name for valueOf to accept it.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the persisted shuffle mode from the same preferences file under PLAYLIST_MODE,
	 * defaulting to SEQUENTIAL. setShuffleMode writes that key with the enum name.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		int primaryColor;
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF shows the plain repeat icon in the secondary tint. ALL_TRACKS shows the same
			// icon in the primary tint, and ONE_TRACK shows the repeat-one icon in the primary
			// tint, so the two active modes stand out against the off state.
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				imageView.setColorFilter(primaryColor);
				imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Applies the mode to the service and to the local playlist, updates the icon, and
		// persists the mode so loadRepeatMode and the menu checks agree. The options menu passes
		// null text, so only button taps produce a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateProgressUi() {
		int seekMax;
		int seekPos;
		int duration;
		// The seek bar is looked up again on every call, because onStop drops the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// If we're playing this playlist display progress
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekMax = audioService.getDuration();
					seekBar.setMax(seekMax);
					// titleView is null only after onStop or playTrack, so the now-playing text is
					// refreshed only in those cases.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					// If progress is unknown this returns -1
					seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Polling starts only while playing; progressUpdater then continues on its
					// own.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// A player that is not yet prepared has no duration, so the bar is only reset
					// to the start.
					seekBar.setProgress(0);
				}
				// A drag seeks the service only while this playlist plays, and the time label
				// follows the thumb either way. Programmatic progress changes are ignored because
				// fromUser is false for them.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Disable the seekbar
				seekBar.setEnabled(false);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Switching to SHUFFLE reorders the local list right away. Switching to SEQUENTIAL only
		// sets the mode field here.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// If we're currently playing this playlist also update the service playlist
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is shuffled only when its order differs from the local list. When
			// both fields hold one instance (see onServiceConnected), it has just been shuffled
			// above and is left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Persisted under PLAYLIST_MODE, so the shuffle button and onPrepareOptionsMenu read the
		// new value back.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void requestWriteSettingsPermission(final int menuItemType, int menuItem) {
		// Remembers the ringtone type and row first, because the request continues in
		// onActivityResult after the system Settings screen returns.
		permissionRequestCode = menuItemType;
		pendingTrackIndex = menuItem;
		String requestText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the write-settings screen for this package with request code
						// 50. Cancel, dismissal or back clears the pending request.
						Intent actionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						actionIntent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
						startActivityForResult(actionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Fall through
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * One click listener serves both buttons; it tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String requestText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(requestText);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
		alertDialogBuilder.setOnCancelListener(onCancelListener);
		// Create an alert dialog from our builder class
		android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SEQUENTIAL uses the secondary tint and SHUFFLE the primary tint, matching the active
			// and inactive look of the repeat indicator.
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void savePlaylist() {
		// The playlist itself goes through the manager's static setter, and the intent carries
		// only the file name to write.
		Intent actionIntent = new Intent("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.SAVE", null,
				this, Audio217114_PlaylistManager.class);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217114_playlist.json");
		Audio217114_PlaylistManager.setCurrentPlaylist(playlist);
		startService(actionIntent);
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to read the saved JSON playlist if it is no older than maxAge
		// milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
		// expandPlaylist. onCreate passes 24 hours, or 0 while track info is shown or being
		// fetched.
		Intent actionIntent = new Intent("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.action.LOAD", null,
				this, Audio217114_PlaylistManager.class);
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217114_playlist.json");
		actionIntent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(actionIntent);
	}

	/**
	 * Hands a freshly loaded playlist to the service, keeping the current
	 * track position when the service is playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// A service list that equals the current local one needs no index carried over.
				// One that differs and is not the same playlist as the new one belongs to
				// something else, so it is left untouched and the method returns without handing
				// over the new list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is kept while it still points at the item the service
					// plays. Otherwise the item is searched in the new list by identity, then by
					// URI. For example, with the service playing track X at index 4 and X at index
					// 6 of the new list, the new list gets index 6. An item that is not found
					// leaves the new list's index as it was.
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the new index of the service's current item
						AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null) {
							index = newPlaylist.indexOf(playItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it is installed, so row
				// indicators match what is playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cachedFileExists(String uri) {
		// True only when the cache service is bound, the URI is non-empty, and a file exists at
		// the path the cache service reports for that URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private static String getEventName() {
		// Lower-cases the screen name and appends "_event", which gives "audio_event".
		final String screenName = "Audio";
		return screenName.toLowerCase() + "_event";
	}

	private void setCurrentTimeText(String timeText) {
		// currentTimeView is cached after the first lookup. Unlike titleView, onStop does not
		// reset it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void startRefreshAnimation() {
		// Expands the refresh action view when the menu item exists. Otherwise it records the
		// request, so onCreateOptionsMenu starts the animation once the menu is built.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	private void stopRefreshAnimation() {
		// The pending flag is cleared even without a menu item, so a finished job never starts the
		// animation later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	// Also true when the telephony service is unavailable
	private boolean hasTelephony() {
		boolean telephony = false;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			telephony = true;
		} else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telephony = true;
		}
		return telephony;
	}

	private void ensureStoragePermission(final int menuItemType, final int menuItem) {
		// Second step of a ringtone request, after the write-settings check. The pending fields
		// are stored before any prompt, because the dialog and the permission result continue
		// asynchronously.
		permissionRequestCode = menuItemType;
		pendingTrackIndex = menuItem;
		// When storage is not granted, the method explains first whenever the system reports that
		// a rationale is due, and otherwise asks directly. The request code equals the ringtone
		// type (1-3), so onRequestPermissionsResult can map the answer back to a type.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String requestText = getString(R.string.file_save_permission_request);
				showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio217114.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItemType);
			}
		} else {
			// With permission already granted, types 1-3 map to the ringtone, notification and
			// alarm types, and the pending request is cleared at once.
			switch (menuItemType) {
				case 1:
					setRingtone(menuItem, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(menuItem, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(menuItem, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int _item, int type) {
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream. The first failure shows its own long toast and stops.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(_item)) {
					audioItem = playlist.getItem(_item);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasTelephony = hasTelephony();
						// A ringtone also needs a phone radio (see hasTelephony); notification and
						// alarm sounds do not. The item, playlist folder and type go to
						// SetRingtoneService, which broadcasts its outcome to SetRingtoneReceiver.
						if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
							Intent svcIntent = new Intent(this, SetRingtoneService.class);
							svcIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", audioItem);
							svcIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svcIntent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
							startService(svcIntent);
						} else {
							Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTitleText(String titleText) {
		// The text is stored before the view lookup, so it can be saved and restored even while
		// the controls are missing.
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	/**
	 * Play a track.
	 *
	 * @param index
	 */
	private void playTrack(int index) {
		// The playlist's current index is set before the service receives the list, so the service
		// starts at that row. The track is taken from the adapter, which shows this same playlist.
		// When there is no row or no service, the method does nothing further.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent svcIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			// The play intent names the row, and the service starts it from the beginning because
			// startPosition is 0.
			svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
			startService(svcIntent);
			// Clearing titleView makes the next updateProgressUi fetch the new now-playing title.
			titleView = null;
			// Without a bound service, the same intent is used to bind, and onServiceConnected
			// refreshes the UI once the connection arrives.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(svcIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Get the activity title to use for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217114_activity_title);
	}

	/**
	 * Get an array of parent activity class names, used for navigating "Up".
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Get user friendly name of activity type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns true if the apps main toolbar should be shown, or false otherwise.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether a parent screen can be reached under the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Called when the toolbar colors are known.
	 *
	 * @param primaryColor Background color for the music controls, or -1 if none
	 * @param backgroundColor Color applied to the player controls
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
		// -1 means no swatch, and the controls keep their layout background. The second color is
		// applied either way.
		if (primaryColor != -1) {
			swatchColor = primaryColor;
			LinearLayout actionLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (actionLayout != null) {
				actionLayout.setBackgroundColor(swatchColor);
			}
		}
		applyColors(backgroundColor);
	}

	private void applyColors(int primaryColor) {
		// -1 takes the text color of the toolbar theme as the main tint, and any other value is
		// used as given. onCreate calls this with -1, and onToolbarSwatchReady calls it again once
		// colors are known.
		if (primaryColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
			}
		} else {
			this.primaryColor = primaryColor;
		}
		// The secondary tint starts equal to the main tint. When a toolbar theme resolves, it
		// becomes that theme's secondary text color for the main tint.
		secondaryColor = this.primaryColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context toolbarTheme = ThemeUtils.resolveStyle(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarTheme, this.primaryColor);
		}
		// Transport icons and time and title text get the main tint, and the shuffle and repeat
		// indicators the secondary tint. updateShuffleIcon and updateRepeatIcon later retint the
		// indicators of active modes.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the write-settings screen. The result code is not consulted;
		// canWriteSettings is checked again instead. A grant continues the pending ringtone
		// request to the storage check, and anything else drops the request.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle player buttons
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// Hands the local playlist to the service and asks it to play the current index,
				// or 0 without a playlist. Button visibility is then driven by the STATE_CHANGED
				// broadcasts, not updated here.
				if (audioService != null) {
					// Attach the playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent svcIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					// Start playing the current track
					svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					startService(svcIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				}
				break;
			case R.id.prev:
				// Prev and next go to the service only when it plays this list. Otherwise they
				// just move the local cursor and redraw the rows, so the marked track changes
				// without playback.
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(svcIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between the two modes, based on the persisted value rather than the
				// playlist field.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The group id selects the action, and the item id is the playlist row, as set by
		// onCreateItemContextMenu. Every known group returns true. Unknown groups, and an item id
		// of -1, go to the superclass.
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			case 1:
				// Groups 1-3 are the ringtone, notification and alarm types, each gated by its
				// switch. With write-settings allowed, they go straight to the storage check;
				// otherwise the Settings screen comes first.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = getShareText(audioItem);
							// Falls back to the generic now-playing text when the row gives no
							// share text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, NowPlayingText.getText(this, colorIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLive();
						// Stores the item for onPrepareDialog, which starts the fetch while
						// progress dialog 3 shows.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Downloads only downloadable, non-live items, directly through the bound
					// cache service or by starting it with an intent. The intent for group 11
					// carries AUTOPLAY true, and the one for group 12 carries AUTOPLAY false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent svcIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
							svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
							startService(svcIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
							break;
						}
						Intent svcIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
						svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
						startService(svcIntent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it, nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					// For the playing row, the service seeks to 0 and the cache's stored progress
					// is cleared. For any other row, only the stored progress is cleared, which
					// needs the cache service. The rows are redrawn only when something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletes through the bound cache service, or otherwise starts it with a
						// DELETE intent for the item's URI.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							break;
						}
						Intent svcIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
						startService(svcIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 3 is the indeterminate progress shown while info is fetched. Cancelling it
		// cancels the task, forgets the item and removes the managed dialog.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);

			// Dialog 2 is the info view, created once and refilled by onPrepareDialog on every
			// showDialog(2). OK and cancel clear showingTrackInfo, so the saved state records the
			// dialog as closed.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setCancelable(true);

			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share and refresh are removed according to their flags. A kept refresh item becomes the
		// animation target, and an animation requested earlier starts now that the item exists.
		if (shareMenuVisible) {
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
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.share: {
			// Prefers the service's now-playing text when it is prepared, skipping the no_track
			// placeholder, and adds the URI of a remote item. Otherwise it uses the local current
			// item through getShareText. With nothing at all, it uses the generic now-playing
			// text.
			String shareText = "";
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getShareText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, NowPlayingText.getText(this, colorIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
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
			// The scroll row is saved first, because expansion replaces the list and
			// bindPlaylistList scrolls back to the saved row.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle entries return false, so the base activity also receives them through
			// super.onOptionsItemSelected.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// The repeat entries act only when a playlist exists; otherwise they fall through to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the shuffle and repeat submenu checks are set from the
		// persisted modes. An unexpected repeat mode checks the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1-3 come from ensureStoragePermission and equal the ringtone types. A grant
		// applies the stored row, and the pending request is cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is true. An empty title shows the
		// no-title string. Artist, album, year, stream info and description each appear with
		// heading and divider only when their text is non-empty.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackTitle != null && trackTitle.length() > 0) {
							titleTextView.setText(trackTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted runnable, after the
							// view has been laid out with the new text; scrolling earlier would be
							// clamped against the old content height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for trackInfoItem. A live stream queries stream metadata,
			// unless its URL last failed as a bad page; then the info shows at once with only
			// title and description. Other items read their tags, assets through a file descriptor
			// and anything else by URI. A missing item posts an error alert.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask.TrackCallback receiver = new MetadataTask.TrackCallback() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String url, int code) {
								// Remembered for isNewHtml and saved across recreation under
								// "LastBad7Html": only a page that is not a status page (-1) or
								// whose figures are not numbers (-3).
								if (code == -1 || code == -3) {
									lastBadHtml = url;
								}
							}
						};
						MetadataTask task = new MetadataTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener receiver = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// No tags could be read (null): the error branch.
							if (info == null) {
								trackInfoError(null);
								return;
							}
							// Results are copied into final locals, and all dialog work is posted
							// through handler, so it runs on the main thread.
							final String title = info.title, album = info.album, artist = info.artist, year = info.year;
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty tag title falls back to the playlist title.
										// Stream info stays blank for file tracks.
										trackTitle = title != null && title.length() > 0 ? title : item.title;
										trackAlbum = album;
										trackArtist = artist;
										trackYear = year;
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

						public void trackInfoError(Throwable throwable) {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
						trackInfoTask = task;
						try {
							String audioFile = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String audioFilePath;
							// The asset path joins the playlist folder and the item URI, so folder
							// "music" with "a.mp3" opens "music/a.mp3". An empty folder uses the
							// URI alone.
							if (audioFolder != null && !"".equals(audioFolder)) {
								audioFilePath = audioFolder + "/" + audioFile;
							} else {
								audioFilePath = audioFile;
							}
							// openFd throws IOException for a missing or unreadable asset. That
							// path clears the fetch state and posts a could-not-load alert in
							// place of the info dialog.
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFilePath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio217114.this);
										builder.setMessage(getString(R.string.generic_could_not_load_info));
										builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(DialogInterface dialog, int which) {
												showingTrackInfo = false;
											}
										});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										});
										android.support.v7.app.AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed and an error alert is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio217114.this);
							builder.setMessage(getString(R.string.generic_could_not_load_info));
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public final void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							});
							android.support.v7.app.AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					});
				}
			}
		}
	}

	private boolean isNewHtml(String url) {
		// Returns false for a null URL or for the single URL remembered in lastBadHtml. Only one
		// URL is remembered, so a second bad stream replaces the first.
		boolean isNewHtml = false;
		if (url != null) {
			String badHtmlForUrl = lastBadHtml;
			isNewHtml = !url.equals(badHtmlForUrl);
		}
		return isNewHtml;
	}

	/**
	 * Clears the task and item, then on the handler replaces dialog 3 with dialog 2. With stream
	 * info, the title becomes the item title, a blank line and the song title; "Station" and
	 * "Song" give "Station", two line separators, "Song". The stream section lists status, current
	 * and unique listeners, peak, maximum and bitrate, one per line. ShoutcastInfo.empty() is
	 * compared by identity and yields only the title and description. Artist, album and year are
	 * always blank here.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						StringBuilder descriptionBuilder = new StringBuilder();
						if (info.online != 0) {
							descriptionBuilder.append(getString(R.string.metadata_status_online));
						} else {
							descriptionBuilder.append(getString(R.string.metadata_status_offline));
						}
						descriptionBuilder.append(separator);
						descriptionBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						descriptionBuilder.append(separator);
						descriptionBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						descriptionBuilder.append(separator);
						descriptionBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						descriptionBuilder.append(separator);
						descriptionBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackShoutcast = descriptionBuilder.toString();
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setToolbarTitle(R.string.Audio217114_activity_title);
		// The controls layout is inflated into the stub. NO_ID leaves the inflated root with the
		// id from its own layout. An inflation that returns null hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Every transport and mode button uses this activity's onClick, which switches on the view
		// id.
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Track list view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Performance
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// A restored trackInfoItem means a fetch was running when the activity was destroyed.
		// restoringTrackInfo then picks the zero age limit below, just as an open info dialog
		// does.
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackTitle = state.getString("TrackInfoTitle");
			trackAlbum = state.getString("TrackInfoAlbum");
			trackArtist = state.getString("TrackInfoArtist");
			trackYear = state.getString("TrackInfoYear");
			trackShoutcast = state.getString("TrackInfoShoutcast");
			trackDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressStartPending = state.getBoolean("StartProgressWhenActionReady");
			refreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		reloadPending = false;

		// When the manager is idle, an expandable list is loaded from its saved file, and the list
		// stays empty until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives. A fixed list is built
		// here from the resource arrays and bound at once. When a job is already running, its
		// broadcast fills the list, and an expansion resumes the refresh animation.
		if (!Audio217114_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217114_track_types, R.array.Audio217114_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				long playlistAge = 86400000L; // 24 hours in msec
				if (showingTrackInfo || restoringTrackInfo) {
					playlistAge = 0L;
				}
				loadPlaylist(playlistAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio217114/playlist_695224_674155_217114";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio217114_track_files,
						R.array.Audio217114_track_titles,
						R.array.Audio217114_track_descriptions, R.array.Audio217114_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = loadShuffleMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				bindPlaylistList();
			}
		} else {
			// A restored state already carries playlistExpandable and refreshAction; only a fresh
			// start computes them.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio217114_track_types, R.array.Audio217114_track_files);
				refreshAction = playlistExpandable;
			}
			if (Audio217114_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let user change volume with buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the display rotation when the screen is created.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Tints start from the toolbar theme until onToolbarSwatchReady supplies real colors.
		applyColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds the player with a START intent for player type 0 unless it is bound or a bind is
		// in progress, then binds the cache service and registers the three receivers. onStop
		// undoes each of these steps.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent svcIntent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, broadcastFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, broadcastFilter);
			}
		}
		// With no service bound yet, this disables the seek bar; onServiceConnected refreshes it
		// again.
		updateProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		boolean savingOrExpanding = Audio217114_PlaylistManager.isSavingOrExpanding(this);
		if (playlistExpandable && !savingOrExpanding) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also resets serviceStarting, so the next onStart binds again. The cache task
		// is cancelled before its service is unbound.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// Dropping these views makes the next updateProgressUi and title update look them up
		// afresh.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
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

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and the playlist state each time the screen leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Repeats the manager's last outcome for an expandable list: a completed expansion is run
		// again, and a saved list is reloaded with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus trackStatus = Audio217114_PlaylistManager.getStatus(this);
			if (trackStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (trackStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running info fetch and drops the service reference, so late callbacks find
		// no item to show.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys here match those read in onCreate. TrackInfoScrollY is written only while the
		// info dialog shows, so otherwise onCreate reads its default of 0.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void showToast(String text) {
		// Empty or null text shows nothing. The single Toast is reused, so each call replaces the
		// text shown.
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

	// == PlaylistAdapter listeners =============================================
	@Override
	public final void onItemClick(int _item) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (_item >= 0) {
			playTrack(_item);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int item) {
		// Builds the menu only for a valid row. A non-null item gets its title as header and a
		// track info entry (group 6). Then ringtone (only with telephony), notification, alarm and
		// share are added according to their switches. Group ids match onContextItemSelected, and
		// the item id carries the row.
		if (playlist != null && playlist.isValidIndex(item)) {
			AudioItem track = playlist.getItem(item);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, item, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, item, 0, R.string.audio_context_menu_share);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Recognises both ringtone outcomes but takes no action on either.
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playingOnStop;
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playingOnStop is true when the service holds no playlist, or holds the same
				// playlist as the local field before replacement. It is false without a service or
				// when another list is playing. A true value hands the new list to the service
				// after the sync.
				playingOnStop = audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) ?
								false : true;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// The manager returns the loaded playlist through its static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Audio217114_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The persisted modes override whatever the file stored, before the list is
					// synced to the service, bound to the view and saved back.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if (playingOnStop) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					// A service paused on this list resumes the blinking time, as it does on
					// connection.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved file falls through to a full expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				playingOnStop = audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist)) ?
								false : true;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio217114_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (playingOnStop) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops after any expansion result, even when no playlist
				// came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev674155.app695224.Audio217114.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (errorStr != null) {
					// Only an expansion error stops the refresh animation; other statuses are
					// ignored.
					PlaylistStatus error = PlaylistStatus.valueOf(errorStr);
					switch (error) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	final class CacheUpdateTask extends AsyncTask {

		/**
		 * Background work reads the playlist and both services through this reference.
		 */
		Audio217114 activity;

		public CacheUpdateTask(Audio217114 activity) {
			this.activity = activity;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] notUsed) {
			boolean updated;

			// Runs once per cache-service connection, on a background thread, and reconciles the
			// cache index with the playlist and player. It returns whether any entry changed, so
			// onPostExecute redraws the list only when needed.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoDelete = CacheSettings.isAutoDelete();
				boolean offlineCaching = CacheSettings.isAutoDownload();
				int trackCount;
				if (activity.audioService != null) {
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = activity.playlist.size();
					updated = false;
					// Each pass checks isCancelled, so the cancel in onStop ends the loop between
					// rows.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playing = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Completed entries whose file is gone are no longer complete
								if (cacheItem.complete && !(autoDelete && activity.cachedFileExists(uri))) {
									activity.cacheService.setComplete(uri, false);
									updated = true;
								}
								CacheItem.CacheState prevState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// started. Entries still marked PLAYING or STREAMING are set to
								// STOPPED unless they are the item the service plays from this
								// list.
								if (offlineCaching && prevState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((prevState == CacheItem.CacheState.PLAYING ||
										prevState == CacheItem.CacheState.STREAMING) &&
										(!playlistIsPlaying || !playing)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The item the service plays from this list gets STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (playlistIsPlaying && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Not connected to audio service, only check completed entries
					trackCount = activity.playlist.size();
					updated = false;
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).complete
									&& !(autoDelete && activity.cachedFileExists(uri))) {
								activity.cacheService.setComplete(uri, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// A cancelled task, or one that changed nothing, leaves the list alone.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this list.
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch (playerState) {
					case Stopped: {
						// Stopped resets the bar and time, shows play, stops the blink and makes
						// the time visible. The title is blanked unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Paused:
						// Paused shows play and starts the blinking time; the seek bar keeps its
						// last position.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Preparing:
						// Preparing takes the new title from the service, shows pause and resets
						// progress for the new track.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing goes through updateProgressUi, which restarts the once-a-second
						// polling.
						updateProgressUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change, so their play-state markers
					// follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position comes from the broadcast extra, defaulting to 0.
						int audioPosition = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, new text is
					// blanked unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								(statusText != null &&
										!statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
					setTitleText(nowPlayingText);
				} else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message leaves
					// the title unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}
}
