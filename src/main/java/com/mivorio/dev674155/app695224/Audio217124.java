/*
 * Runs a screen that lists audio tracks defined in resource arrays and controls their playback
 * through a bound AudioService, while a bound AudioCacheService records cached copies. The
 * playlist is either built directly from the arrays or, when expandable, requested from
 * Audio217124_PlaylistManager, whose broadcasts return it through that manager's static
 * current-playlist slot; PlaylistManagerReceiver then syncs it into the service and the
 * RecyclerView. Playback commands go out as service intents, and AudioServiceReceiver turns the
 * service's broadcasts into seek bar, time, title and play/pause updates. Shuffle and repeat modes
 * are stored in shared preferences and pushed to both the local and the service playlist. Row
 * context menus set sounds after permission steps, share labels, show a track info dialog and
 * drive caching.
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
import android.graphics.Color;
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
 * The activity is itself the row click and context menu listener for PlaylistAdapter, so
 * refreshList passes this for both when it creates the adapter.
 */
public class Audio217124 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private int toolbarColor;
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with this activity and a fixed key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private CacheLoader cacheLoader;
	/**
	 * True when the track arrays must be expanded by Audio217124_PlaylistManager instead of being
	 * built inline; it gates saving in onStop and reloading in onRestart and survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean configChanging;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh animation made before the menu item existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * When true, track 0 is played as soon as both the playlist and the service are available; the
	 * service connection and refreshList both clear it after acting on it.
	 */
	private boolean playPending;
	/**
	 * Last text given to the title view, kept even when the view is missing; saved with the
	 * instance state and compared against the no_track string by the receivers.
	 */
	private String statusText;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and row index held while a permission
	 * dialog or the system settings page is open; -1 in either means no request is pending, and
	 * both are reset together.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestIndex = -1;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Background pass started when the cache service connects; cancelled in onStop.
	 */
	private CacheCheckTask cacheCheckTask;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls; applyToolbarColors replaces it with the toolbar theme's text color
	 * or the swatch text color.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors
	 * derives it as the secondary text color for activeColor.
	 */
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding stops onStart from issuing a second bind while one is in flight; onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Choose which entries onCreateItemContextMenu adds; only sharing starts enabled, and no code
	 * in this class changes these four flags.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Root of track info dialog 2, inflated in onCreateDialog and searched for its text views in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the dialog's description, captured in onSaveInstanceState and reapplied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog sections, filled by showTrackInfo and saved with the instance
	 * state so a dialog shown before recreation can be refilled.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Running metadata fetch for the progress dialog; cancelled from the dialog's cancel listener
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose metadata is being fetched behind progress dialog 3; a non-null value restored
	 * from saved state makes onCreate load the playlist with a zero max age.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Restored from and saved to the instance state; isNewError compares candidate values against
	 * it.
	 */
	volatile String lastErrorHtml;


	/**
	 * Color passed to NowPlayingText.getText when a share label has to fall back to the generic
	 * now-playing text.
	 */
	int nowPlayingColor = Color.WHITE;

	private boolean blinkOn;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfoDialog relies on this to touch dialogs from any thread.
	 */
	final private Handler handler = new Handler();

	private int lastRotation = -1;

	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * Each tick toggles the current-time label between visible and invisible, so a running
	 * controller makes the time blink; AudioServiceReceiver starts it on Stopped, Preparing and
	 * Playing and stops it on Paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// blinkOn picks this tick's visibility and is then flipped, so successive ticks
				// alternate.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});


	private boolean cacheBound;
	/**
	 * Service connection for AudioService; on connect it reconciles the local playlist with
	 * whatever the service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updateControls();
			
			// A service found paused gets a steady time label rather than a blinking one.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.stop();
				}
			}

			// Three cases: a service with no tracks takes the local playlist without auto start; a
			// service holding the same playlist keeps its own instance, which the activity and
			// adapter then adopt so both share one current index; a service playing some other
			// list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A play requested before the service connected is carried out now, from track 0.
				if (playPending) {
					playTrack(0);
					playPending = false;
				}
			}
			// Indicators come from the stored preferences, which getShuffleMode and getRepeatMode
			// read first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it asks the service to load this screen's cache
	 * file and then starts CacheCheckTask to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.requestLoad("Audio217124_cache.dat");
			cacheCheckTask = new CacheCheckTask();
			cacheCheckTask.activity = Audio217124.this;
			cacheCheckTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service also drops cacheLoader.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Fills the dialog fields for item. With no Shoutcast info (null, or the object returned by
	 * ShoutcastInfo.empty() compared by reference) only the item title is used; otherwise a
	 * non-empty current song is appended after a blank line and the station figures become a
	 * multi-line block. Artist, album and year are cleared on every call, so those sections of
	 * dialog 2 are hidden.
	 */
	private void showTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		if (info == null || info == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// An online value of 0 selects the offline string; any other value reads as online.
			trackInfoShoutcast =
				(info.online == 0 ?
					getString(R.string.metadata_status_offline) :
					getString(R.string.metadata_status_online)) +
					eol +
					getString(R.string.metadata_current_listeners,
						info.currentListeners,
						info.uniqueListeners) +
					eol +
					getString(R.string.metadata_peak_listeners,
						info.peakListeners) +
					eol +
					getString(R.string.metadata_max_listeners,
						info.maxListeners) +
					eol +
					getString(R.string.metadata_bitrate,
						info.bitrate);
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Builds the share text for an item. With a title, non-empty artist, album and year are joined
	 * in brackets after it, for example title Intro, artist Band and album Live give Intro (Band,
	 * Live); a remote item then gets a space and its uri. Without a title the uri alone is used,
	 * and a null item gives an empty label. The result is always wrapped in the listening_to
	 * format string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				label = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasYear) {
						label += year;
					}
					label += ")";
				}
				if (item.isRemote()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					label = item.uri;
				} else {
					label = "";
				}
			}
		}
		return getString(R.string.listening_to, label);
	}	

	/**
	 * Callable from any thread: the task fields are cleared at once, and the dialog switch is
	 * posted to the main thread, removing progress dialog 3 and showing dialog 2 scrolled to the
	 * top.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
	{
		// Can be called on any thread
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewError(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true for a non-null value that differs from lastErrorHtml and false for null;
	 * onPrepareDialog uses it to decide whether a live item gets a fresh metadata fetch.
	 */
	private boolean isNewError(String html) {
		// Returns true if the current error is different than the last one
		boolean result = html != null && !html.equals(lastErrorHtml);
		return result;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers dismissal by back press or touch outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Shows exactly one of the play and pause buttons: pause only when show is true and the
	 * service is playing this screen's playlist. The buttons are looked up again when not yet
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean isPlaying = show && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}	
	}

	private static String getEventName() {
		// Lower-casing the literal makes the result audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(
					ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only changes the tint to
	 * activeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies mode to the local playlist and to the service's playlist, shuffling when switching
	 * shuffle on. The service copy is reshuffled only if its order differs from the local one or
	 * there is no local playlist, so when both fields hold the same instance it is not shuffled
	 * twice. The mode is then stored under PLAYLIST_MODE, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = mode;
				if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a following getShuffleMode already sees the new
				// value.
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * statusText is kept even when the title view cannot be found, so saved state and the
	 * receivers still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Re-finds the seek bar on each call and enables it only when the service is playing this
	 * playlist. Once the player is prepared, the duration becomes the seek range so progress
	 * shares units with getPosition and seekTo; a position or duration of -1 shows 0:00, and a
	 * playing service schedules progressUpdater one second out. A service on another playlist
	 * leaves the bar disabled.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// titleView is null after onStop or playTrack, which is when the service's
					// now-playing text is pulled in here.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
						// Only user drags are acted on; programmatic setProgress calls also land
						// here with the flag false.
						if (arg2) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(arg1);
								}
								// The time label follows the drag even when no seek is sent
								// because another playlist is playing.
								setTimeCurrent(TimeFormatter.format(arg1));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTimeCurrent(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Polls the service position every second and reschedules itself only while the service
	 * reports playing, so the chain ends on its own after a pause or stop; updateControls starts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						// A -1 position is handed to the seek bar, which clamps it to its minimum
						// of 0.
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Publishes the playlist through setCurrentPlaylist and then starts the manager's SAVE action
	 * naming the JSON file; the same static slot carries playlists back in
	 * PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.SAVE", null,
			this, Audio217124_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
		"Audio217124_playlist.json");
		Audio217124_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A themeColor of -1 means no swatch color: activeColor then comes from the toolbar theme's
	 * text color, or keeps its previous value when the theme attribute is unset. inactiveColor
	 * starts equal to activeColor and becomes the theme's secondary text color for it. Transport
	 * buttons, title and times take activeColor; the shuffle and repeat indicators start inactive
	 * until their update methods retint them.
	 */
	private void applyToolbarColors(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(
				this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context context = ThemeUtils.resolveStyle(
					this, toolbarThemeRes);
				activeColor = ThemeUtils.getTextColor(context);
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.getAttrResourceId(
			this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context context = ThemeUtils.resolveStyle(
				this, toolbarThemeRes);
			inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
		}


		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)  {
			currentTime.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)  {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217124_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity candidates come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Preferences win: when a preferences object is returned, the stored REPEAT_MODE name (OFF if
	 * absent) is parsed, and valueOf never yields null, so the playlist and service fallbacks
	 * apply only when no preferences object exists. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE and shows message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = 
			getSharedPreferences(
				"com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * Same lookup order as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter once, with this activity as both listeners, and afterwards only swaps
	 * its playlist. The scroll position saved by saveListState as listIndex is restored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio217124));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int itemIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(itemIndex);
				}
			}
			// A pending play starts from track 0 only when the service is stopped, or paused on a
			// different playlist, so a paused same playlist is not restarted.
			if (playPending && playlist != null && audioService != null) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
				(audioService.isPaused() && !same)) {
					playTrack(0);
				}
				playPending = false;
			}
		}
	}

	/**
	 * Gives newPlaylist to the service while carrying over its current track. When the service
	 * holds a playlist not equal to the field playlist and not the same as newPlaylist, the method
	 * returns before touching the service. Otherwise the service's index is kept if it points at
	 * the service's current item; else that item is looked up in newPlaylist by identity and then
	 * by uri. For example, an index of -1 with the current item's uri at row 5 of newPlaylist
	 * makes 5 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside newPlaylist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows can show the right state for the
				// current track.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Marks trackIdx as current, then, if the adapter has an item there and the service is
	 * connected, hands the playlist to the service with auto start off and start position 0 and
	 * sends the play action with the index. Nothing is sent while the service is not connected.
	 */
	private void playTrack(int trackIdx) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIdx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIdx);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIdx);

				startService(intent);
				// Clearing the cached title view makes updateControls pull the new track's
				// now-playing text.
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * type is both the sound kind and the permission request code, so onRequestPermissionsResult
	 * can map the answer back; pendingRequestIndex carries the row across the system dialog. With
	 * storage permission already granted the service starts at once and the pending fields are
	 * cleared.
	 */
	private void requestSetSound(int type, int pos) {
		pendingRequestType = type;
		pendingRequestIndex = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
		!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is expected, our confirmation dialog comes first; OK asks for the
			// permission, while Cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Audio217124.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingRequestIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			switch (type) {
				case 1:
					startRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startRingtoneService(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Maps the RingtoneManager sound types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Starts SetRingtoneService for the item at pos after checking in turn that external storage
	 * is mounted, a playlist exists, the index yields an item, the item is not a live stream, and
	 * a ringtone is requested only on telephony hardware; each failed check shows its own long
	 * toast instead.
	 */
	private void startRingtoneService(int pos, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,getTypeLabel(ringtoneType)), 
								Toast.LENGTH_LONG)
						.show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG)
				.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
			.show();
		}
	}

	/**
	 * True only when both objects exist and the service's playlist is the same as this screen's;
	 * most controls send commands to the service only in that case.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	private boolean canWriteSettings() {
		boolean result;
		// Below API 23 the write settings permission needs no runtime grant, so it counts as held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = android.provider.Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE rules a device
		// out.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Keeps the request pending and asks the user to open the system write settings page for this
	 * package; the answer arrives in onActivityResult with request code 50, which retries
	 * requestSetSound.
	 */
	private void requestWriteSettings(int type, int pos) {
		pendingRequestType = type;
		pendingRequestIndex = pos;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestIndex = -1;
				}
			});
	}

	/**
	 * Expands the refresh item's action view as a progress indicator, or defers the request until
	 * onCreateOptionsMenu finds the item.
	 */
	private void startRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startRefreshWhenReady = false;
		} else {
			startRefreshWhenReady = true;
		}
	}

	private void stopRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startRefreshWhenReady = false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible, which the layout manager
	 * reports as -1), plus the player state and current index, in the activity's own preferences;
	 * refreshList reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", firstVisible);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxAge is forwarded in milliseconds, and
	 * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent svc = new Intent("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.LOAD",
			null, this, Audio217124_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217124_playlist.json");
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svc);
	}

	/**
	 * Publishes an empty playlist shell with current modes and owner class, then asks the manager
	 * to fill it from the track resource arrays and save it afterwards. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent svc = new Intent("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio217124_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio217124/playlist_695224_674155_217124";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio217124_PlaylistManager.setCurrentPlaylist(builder.build());
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217124_track_files);
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217124_track_titles);
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217124_track_descriptions);
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217124_track_types);
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217124_playlist.json");
		svc.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		startRefreshAction();
	}


	/**
	 * Runs on a background thread and reads the activity's playlist and services directly. For
	 * every playlist item known to the cache, a complete entry is marked incomplete when
	 * CacheSettings.isAutoDelete() is false or the cached file is absent. With the audio service
	 * connected it also restarts queued downloads when CacheSettings.isAutoDownload() is true,
	 * resets PLAYING or STREAMING entries that are not the current track, and sets the current
	 * track's state from the service. The result is true when any entry changed.
	 */
	final class CacheCheckTask extends AsyncTask<Void, String, Boolean> {
		Audio217124 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (activity.playlist != null && 
			activity.cacheService != null) {
				boolean keepFiles = CacheSettings.isAutoDelete();
				boolean resumeQueued = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem curItem = null;
					if (isCurrentPlaylist) {
						curItem = activity.audioService.getCurrentItem();
					} else {
						// The placeholder only feeds itemIsCurrent, which is used only together
						// with isCurrentPlaylist.
						curItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// Cancellation is checked before each item, so onStop stops the loop between
					// items.
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String key = item.uri;
							boolean itemIsCurrent =
								item.isSameAs(curItem);
								
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.complete) {
									boolean exists = keepFiles 
									&& activity.cacheService != null
									&& key != null
									&& key.length() > 0
									&& (new File(activity.cacheService.getFilePath(key))).exists();
									if (!exists) {
										activity.cacheService.setComplete(key, false);
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING) {
									// A leftover playing or streaming state belongs to a track the
									// service is no longer playing, so it is set to STOPPED.
									if (!isCurrentPlaylist || !itemIsCurrent) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										result = true;
									}		
								}
							}
							// The current track's state is derived from the service: streaming
							// versus playing while it plays, or PAUSED.
							if (isCurrentPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									result = true;
								}
								
							}
						}
					}
				} else {
					// Without the audio service only the missing-file check runs.
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.hasItem(key)) {
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.complete) {
									boolean exists = keepFiles 
									&& activity.cacheService != null
									&& key != null
									&& key.length() > 0
									&& (new File(activity.cacheService.getFilePath(key))).exists();
									if (!exists) {
										activity.cacheService.setComplete(key, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread; rows are redrawn only when the background pass changed an
			// entry and was not cancelled.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}


	/**
	 * Ignores every broadcast unless the service is playing this screen's playlist. STATE_CHANGED
	 * updates controls per state and then redraws all rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title; TRACK_CHANGED
	 * is registered but produces no update here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

					// valueOf throws when the state extra is missing or names no PlaybackState.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.stop();
						}
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text arriving while the service is
					// stopped is blanked unless the title already reads no_track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					} else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
					setTrackTitle(title);
				} else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes playlists back from Audio217124_PlaylistManager. LOADED and EXPANDED read the
	 * manager's current playlist, apply the stored modes, sync it into the service and list, and
	 * hand it to the service when allowed; LOADED also saves it and refreshes controls, EXPANDED
	 * stops the spinner. NOT_LOADED falls back to expanding; ERROR with ERROR_EXPANDING stops the
	 * spinner; PLAYLIST_SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null ||
				(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio217124_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (updateService) {
						// updateService is true only when audioService was non-null, so this call
						// has a service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					// A paused service on this playlist gets a steady time label.
					if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.stop();
						}
					}
				}

			} else if ("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null ||
				(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = Audio217124_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAction();

			} else if (!"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Share is pinned to the action bar when showShareAction is set, otherwise removed; refresh
	 * stays only when needRefresh is true, and a deferred refresh request starts once the item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startRefreshWhenReady) {
				startRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each menu display, so the checked shuffle and repeat entries always match the
	 * stored preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				int checkedId;
				switch (getRepeatMode()) {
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

	/**
	 * Share builds text from the prepared service's now-playing text plus the uri of a remote
	 * current item, else from the playlist's current item, else from the generic now-playing text.
	 * Shuffle entries return false after applying the mode, so the base class also sees them;
	 * repeat entries count as handled only with a playlist present.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String trackLabel = "";
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
				!title.equals(getString(R.string.no_track))) {
					trackLabel = getString(R.string.listening_to, title);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null) {
					if (item1.isRemote()) {
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += item1.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackLabel = formatTrackLabel(playlist.getCurrentItem());
			}
			if (trackLabel.length() == 0) {
				String nowPlaying = NowPlayingText.getText(this, nowPlayingColor);
				trackLabel = getString(R.string.listening_to, nowPlaying);
			}
			Intent intent1 = new Intent(Intent.ACTION_SEND);
			intent1.setType("text/plain");
			intent1.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(intent1);
			break;

		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent svc = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(svc);
			}
			break;

		default:
			handled = false;
			break;
		}
		// The base class is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Play sends the play action with the playlist's current index (0 without a playlist). Prev
	 * and Next go through the service when it plays this playlist, otherwise they move the local
	 * cursor and redraw rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background color of -1 leaves the control bar's background as it is; the text color is
		// forwarded, where -1 again means take it from the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = 
				(LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Inflates the control bar, wires the buttons to onClick and sets up the list, restores dialog
	 * and refresh state, then obtains the playlist. When the manager is idle, an expandable
	 * playlist is loaded from its saved file and any other is built inline from the resource
	 * arrays; when the manager is busy its later broadcast supplies the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio217124_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which
			// onToolbarSwatchReady looks up as music_controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean pendingShowTrackInfo = false;
		// Recreation path: dialog text, scroll offset, title and refresh flags come back from the
		// bundle.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingShowTrackInfo = gettingTrackInfo != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		playPending = false;

		if (!Audio217124_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio217124_track_types,
				R.array.Audio217124_track_files);
			if (playlistExpandable) {
				needRefresh = true;

				// A pending or showing track info dialog forces a maximum age of 0; otherwise
				// 86400000 ms, 24 hours, is allowed.
				long maxAge = (showingTrackInfo || pendingShowTrackInfo) ? 0 : 86400000;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio217124/playlist_695224_674155_217124";
				builder = builder.addTracks(
						this,
						R.array.Audio217124_track_files,
						R.array.Audio217124_track_titles,
						R.array.Audio217124_track_descriptions,
						R.array.Audio217124_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation the flags were restored above; on a fresh start they are computed
			// from the arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio217124_track_types,
					R.array.Audio217124_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio217124_PlaylistManager.isExpanding(this)) {
				startRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, 
			((LinearLayout) findViewById(com.mivorio.dev674155.app695224.R.id.contentAdLayout))
		);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colors are applied until a toolbar swatch arrives through onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 50 is the write settings page opened by requestWriteSettings; with the
		// setting now granted the pending sound request continues to the storage permission step,
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestIndex != -1) {
					requestSetSound(pendingRequestType, pendingRequestIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by requestSetSound, and the row comes from
		// pendingRequestIndex; the pending request is cleared afterwards whatever the code or the
		// answer.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startRingtoneService(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so it is not
	 * restored after recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops
	 * the running metadata task and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Create the dialog
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
				
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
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

		case 3:
			// Create the dialog
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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
	 * Runs each time a dialog is shown. For dialog 2 each optional section shows its heading,
	 * divider and text only when its text is non-empty. For dialog 3 it starts the fetch for
	 * gettingTrackInfo, or posts a toast and removes the dialog when there is no item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		TextView artistText;
		TextView albumText;
		TextView yearText;
		TextView shoutcastText;
		TextView descriptionText;
		View heading;
		View line;

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the newly set text has been
							// laid out.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {
			if (gettingTrackInfo != null) {
				// A live item gets a metadata fetch only when isNewError accepts its uri;
				// otherwise the dialog opens at once with empty station info.
				if (gettingTrackInfo.type.isLive()) {
					if (isNewError(gettingTrackInfo.uri)) {
						final AudioItem item = gettingTrackInfo;
						gettingTrackInfo = item;
						trackInfoTask = new MetadataTask(new TrackDataCallback(this, item));
						((MetadataTask) trackInfoTask).execute(item.uri);

					} else {
						showTrackInfoDialog(gettingTrackInfo, ShoutcastInfo.empty());
					}

				} else {
					final AudioItem item = gettingTrackInfo;
					gettingTrackInfo = item;
					TrackInfoListener callback = new Audio217124TrackInfoCallback(this, item);
					// Asset items are opened from the app's assets, prefixed with the playlist
					// folder when set, so item a.mp3 in folder tracks opens tracks/a.mp3.
					if (item.isAsset()) {
						trackInfoTask = new AssetTrackInfoTask(callback);
						try {
							String appName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								appName = folderName + "/" + appName;
							}
							AssetFileDescriptor afd = getAssets().openFd(appName);
							((AssetTrackInfoTask) trackInfoTask).execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, ShoutcastInfo.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}

					} else {
						// Other items are fetched from their uri by RemoteInfoTask.
						trackInfoTask = new RemoteInfoTask(callback);
						((RemoteInfoTask) trackInfoTask).execute(gettingTrackInfo.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio217124.this, R.string.no_track_metadata, Toast.LENGTH_LONG)
								.show();
						}
					});
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	// begin lifecycle callbacks

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo",
				gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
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
	protected void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Bind to AudioService
			Intent svc = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null,
					this, AudioService.class);
			svc.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			bindService(svc, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.mivorio.dev674155.app695224.Audio217124.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateControls();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Audio217124_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio217124_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}

		if (serviceBound) {
			// Unbind from the service
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	// end lifecycle callbacks


	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}	


	// begin ContextMenuListener implementation

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}

	}

	/**
	 * Dispatches on group id with the row from the item id, and an item id of -1 goes to the base
	 * class. Sound entries check the write settings grant before the storage permission, info
	 * opens progress dialog 3, and download, cancel, delete and restart go to the cache service
	 * or, when unbound, to intents for it. Pause, stop and restart-at-zero affect the service only
	 * when the row is the current track of the playlist it is playing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			handled = true;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetSound(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetSound(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetSound(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String trackLabel = formatTrackLabel(audioItem);

							if (trackLabel.length() == 0) {
								String nowPlaying = NowPlayingText.getText(this, nowPlayingColor);
								trackLabel = getString(R.string.listening_to, nowPlaying);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
							.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLive();
						gettingTrackInfo = audioItem;
						// onPrepareDialog starts the fetch for gettingTrackInfo when dialog 3
						// appears.
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Live and non-downloadable items are skipped; the first download group
						// asks for autoplay, the second does not.
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
									"com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
								"com.mivorio.dev674155.app695224.AudioCache.action.DELETE", 
								null, getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean updated;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					// For the current track the player also seeks to 0 and the cache progress is
					// reset; for any other row only the cache progress is reset, and rows are
					// redrawn only when something changed.
					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
				if (audioService != null && playlist != null) {
					boolean pauseThis = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (pauseThis) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean stopThis = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (stopThis) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		return handled;
	}
}
