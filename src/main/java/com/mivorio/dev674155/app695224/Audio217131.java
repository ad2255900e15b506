/*
 * Drives a screen that lists the tracks of one playlist, plays them through a bound AudioService,
 * and lets the user set a track as a ringtone, notification or alarm sound, share it or view its
 * track info. onStart binds the player and cache services and registers three broadcast receivers,
 * and onStop undoes each of these. The player connection and the playlist-manager broadcasts keep
 * the activity's playlist field and the service's playlist in step. The playlist is either built
 * from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio217131_PlaylistManager, which is driven by intents and replies by broadcast. Shuffle and
 * repeat choices are stored in shared preferences and read back on demand, and track info is
 * fetched in a background task while dialog 3 shows, then displayed in dialog 2.
 */
package com.mivorio.dev674155.app695224;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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

public class Audio217131 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultFlag;
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker;
	/**
	 * Last toolbar color other than -1 received in onToolbarSwatchReady, painted as the background
	 * of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state, and the receiver compares it with the no_track string to decide whether
	 * a stop clears the title.
	 */
	private String statusText;
	/**
	 * Set only by playerConnection when the player service binds, and dropped in onDestroy.
	 * Binding is asynchronous, so most handlers test it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and set again on connect; onStop unbinds the
	 * cache service only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A new task is started on every cache service connection and cancelled in onStop.
	 */
	private CacheCleanupTask cacheCleanupTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
	 * copies them into the views, and onSaveInstanceState and onCreate carry them across
	 * recreation so the dialog can be drawn again with the same text and scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, set when the track info menu entry is picked and cleared
	 * by showTrackInfo, a cancel or a failed asset open. If it is present in the saved bundle,
	 * onCreate treats track info as still loading and loads the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri whose stream metadata lookup failed most recently, written from the metadata task's
	 * error callback. Being volatile, a write from any thread is visible to the next read on the
	 * UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand;
	 * this turns on the refresh action, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next player connection or refreshTrackList call starts track 0 and resets it.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, so a refresh that starts before the
	 * menu exists records startProgressWhenReady instead, and menu creation replays the spinner.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is saved and
	 * restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the info dialog is dismissed or cancelled; while true,
	 * onSaveInstanceState captures the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheLoader cacheHelper;
	/**
	 * One Toast is created lazily and reused by showToast, so each message updates the same toast
	 * object.
	 */
	private Toast toast;
	/**
	 * Both colors start at the same preset value until applyThemeColors replaces them.
	 * highlightColor tints the active controls and the on states of shuffle and repeat, and
	 * baseColor tints their off states.
	 */
	private int highlightColor;
	private int baseColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * serviceBindRequested keeps onStart and playTrack from binding a second time while a bind is
	 * still pending; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * Fixed at construction: the ringtone, notification and alarm entries are off and the share
	 * entries are on. Both onCreateItemContextMenu and onContextItemSelected check these flags.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareOptionEnabled;
	/**
	 * Phase of the blinking elapsed-time text; each blink tick flips it.
	 */
	private boolean blinkOn;
	private final Handler handler;
	private int displayRotation;
	/**
	 * Passed to NowPlayingText.getText when building fallback share text; it stays -1 in this
	 * class.
	 */
	int defaultColorResId;
	/**
	 * Together with pendingItemIndex, remembers a set-as-sound request across the rationale
	 * dialog, the system settings screen and the permission callback. -1 in both means nothing is
	 * pending, and request codes 1, 2 and 3 mean ringtone, notification and alarm.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	private PlayerType playerType;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private BlinkController blinkTimer;
	private Runnable progressUpdater;

	static {
		defaultFlag = true;
		parentChecker = new MivorioActivity.ParentChecker();
	}

	public Audio217131() {
		this.toast = null;
		this.highlightColor = -536870913;
		this.baseColor = -536870913;
		this.serviceBound = false;
		this.serviceBindRequested = false;
		this.ringtoneMenuEnabled = false;
		this.notificationMenuEnabled = false;
		this.alarmMenuEnabled = false;
		this.shareMenuEnabled = true;
		this.shareOptionEnabled = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.defaultColorResId = -1;
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
		this.playerType = PlayerType.STREAM;
		// When the player binds, the activity adopts the service's playlist if isSameAs says it is
		// the same list, so both refer to one object; if the service holds no tracks it receives
		// the activity's list instead. Both paths reset startPosition to 0 and call
		// setAutoStart(false).
		this.playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio217131.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
				Audio217131.this.serviceBound = true;
				// setupSeekBar reads audioService, so it can only run after the field above is
				// set.
				Audio217131.this.setupSeekBar();
				// A service that is already paused when the screen binds gets the blinking elapsed
				// time right away, as the receiver does for a Paused broadcast.
				if (Audio217131.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (Audio217131.this.blinkTimer != null) {
						Audio217131.this.blinkTimer.start();
					}
				}
				if (Audio217131.this.playlist != null && Audio217131.this.audioService != null) {
					final Playlist servicePlaylist = Audio217131.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the lists differ according to isSameAs and the service's list is
						// not empty, neither side is changed here.
						if (Audio217131.this.playlist.isSameAs(servicePlaylist)) {
							Audio217131.this.playlist = servicePlaylist;
							Audio217131.this.audioService.startPosition = 0;
							Audio217131.this.audioService.setAutoStart(false);
							// Repointing the adapter makes the rows show the service's own copy,
							// including its current index.
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio217131.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// An empty or missing service playlist is replaced by the activity's list
						// without starting playback.
						Audio217131.this.audioService.setPlaylist(Audio217131.this.playlist);
						Audio217131.this.audioService.startPosition = 0;
						Audio217131.this.audioService.setAutoStart(false);
					}
					if (Audio217131.this.pendingRefresh) {
						Audio217131.this.playTrack(0);
						Audio217131.this.pendingRefresh = false;
					}
				}
				// Indicators are drawn from the stored preferences, not from the service, so they
				// match what the menus show.
				Audio217131.this.updateShuffleIndicator(Audio217131.this.getShuffleMode());
				Audio217131.this.updateRepeatIndicator(Audio217131.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				Audio217131.this.serviceBound = false;
			}
		};
		// Each connection asks the cache service to load this screen's cache file and starts a
		// fresh CacheCleanupTask, which reads audioCacheService and therefore has to start after
		// it is set.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio217131.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
				Audio217131.this.cacheServiceBound = true;
				Audio217131.this.audioCacheService.requestLoad("Audio217131_cache.dat");
				Audio217131.this.cacheCleanupTask = new CacheCleanupTask();
				Audio217131.this.cacheCleanupTask.activity = Audio217131.this;
				Audio217131.this.cacheCleanupTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio217131.this.cacheServiceBound = false;
				Audio217131.this.cacheHelper = null;
			}
		};
		// Each tick flips timeCurrentView between visible and invisible, making the elapsed time
		// blink while paused. The service receiver stops the timer and forces the view visible on
		// Playing, Stopped and Preparing.
		this.blinkTimer = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (Audio217131.this.timeCurrentView != null) {
					if (Audio217131.this.blinkOn) {
						Audio217131.this.timeCurrentView.setVisibility(View.VISIBLE);
					} else {
						Audio217131.this.timeCurrentView.setVisibility(View.INVISIBLE);
					}
					Audio217131.this.blinkOn = !Audio217131.this.blinkOn;
				}
			}
		});
		// Copies the service's position to the seek bar and the elapsed-time text, then reposts
		// itself on the seek bar one second later, but only while the service reports playing, so
		// the loop ends by itself after a pause or stop.
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio217131.this.audioService != null) {
					if (Audio217131.this.seekBar != null) {
						int currentTime = Audio217131.this.audioService.getPosition();
						// A position of -1 is written as "0:00" rather than formatted; the raw
						// value still goes to setProgress.
						if (currentTime != -1) {
							Audio217131.this.seekBar.setProgress(currentTime);
							Audio217131.this.setCurrentTimeText(TimeFormatter.format(currentTime));
						} else {
							Audio217131.this.seekBar.setProgress(currentTime);
							Audio217131.this.setCurrentTimeText("0:00");
						}
						if (Audio217131.this.audioService.isPlaying()) {
							Audio217131.this.seekBar.postDelayed(this, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text for one item: the title followed by whichever of album, artist and year
	 * are non-empty in parentheses, plus the uri for remote items, or just the uri when there is
	 * no title. For title "Song", no album, artist "Band" and year "1999" the text inside
	 * listening_to becomes "Song (Band, 1999)". A null item still yields the listening_to string,
	 * formatted with an empty text.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String text = audioItem.title;
			if (text != null && text.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text = text + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text = text + ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						String string = text + artist;
						if (hasYear) {
							string = string + ", " + year;
						}
						text = string;
					} else if (hasYear) {
						text += year;
					}
					nowPlaying = text + ")";
				} else {
					nowPlaying = text;
				}
				// A remote item gets its uri after a single space, so a shared link points at the
				// stream.
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				// With no title, the uri alone is used, and a null or empty uri leaves the text
				// empty.
				final String uri = audioItem.uri;
				nowPlaying = "";
				if (uri != null) {
					nowPlaying = "";
					if (uri.length() > 0) {
						nowPlaying = audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[]{nowPlaying});
	}

	/**
	 * Last step before setting a sound. With storage write permission granted it calls
	 * setItemAsSound at once, mapping request code 3 to sound type 4 while 1 and 2 stay the same,
	 * then clears the pending pair. Without it, it asks the system, first through a rationale
	 * dialog when Android says one should be shown, and the answer arrives in
	 * onRequestPermissionsResult under the same request code.
	 */
	private void checkStoragePermissionThenSet(final int pendingRequestCode, final int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// shouldShowRequestPermissionRationale is true after an earlier refusal, so the user
			// sees the reason before the system prompt appears again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								// -1 and -2 are DialogInterface.BUTTON_POSITIVE and
								// BUTTON_NEGATIVE. Only OK goes on to the system request; every
								// other button, and a cancel, drops the pending request.
								switch (which) {
									case -2: {
										Audio217131.this.pendingRequestCode = -1;
										Audio217131.this.pendingItemIndex = -1;
										break;
									}
									case -1: {
										ActivityCompat.requestPermissions(Audio217131.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												Audio217131.this.pendingRequestCode);
										break;
									}
									default: {
										Audio217131.this.pendingRequestCode = -1;
										Audio217131.this.pendingItemIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								Audio217131.this.pendingRequestCode = -1;
								Audio217131.this.pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						pendingRequestCode);
			}
		} else {
			// Codes 1 to 3 are the context menu group numbers, while setItemAsSound expects 1, 2
			// or 4, hence the remap for the alarm.
			switch (pendingRequestCode) {
				case 1: {
					this.setItemAsSound(pendingItemIndex, 1);
					break;
				}
				case 2: {
					this.setItemAsSound(pendingItemIndex, 2);
					break;
				}
				case 3: {
					this.setItemAsSound(pendingItemIndex, 4);
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * the allowed age. The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.LOAD",
				null, (Context) this, (Class) Audio217131_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217131_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Final step of the track info flow. It clears the task and the pending item at once, then on
	 * the UI thread removes the progress dialog, fills the info fields and shows dialog 2. Artist,
	 * album and year are reset to empty, so those sections stay hidden. The runnable reads the
	 * item passed in, because the field is already null by the time it runs.
	 */
	private void showTrackInfo(final AudioItem pendingTrackInfoItem, final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post((Runnable) new Runnable() {
				@Override
				public final void run() {
					Audio217131.this.removeDialog(3);
					// ShoutcastInfo.empty() is compared by identity. It means the lookup was
					// skipped, so no stream section is shown.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						// The stream section is one line each for online status, current and
						// unique listeners, peak, maximum and bitrate.
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title from the stream is placed after a blank line
						// below the item's own title.
						if (shoutcastInfo.getSongTitle().length() > 0) {
							Audio217131.this.trackInfoTitle = pendingTrackInfoItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						} else {
							Audio217131.this.trackInfoTitle = pendingTrackInfoItem.title;
						}
						Audio217131.this.trackInfoShoutcast = ((shoutcastInfo.online != 0) ? Audio217131.this.getString(R.string.metadata_status_online)
								: Audio217131.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio217131.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + lineSeparator + Audio217131.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + lineSeparator + Audio217131.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + lineSeparator + Audio217131.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
					} else {
						Audio217131.this.trackInfoTitle = pendingTrackInfoItem.title;
						Audio217131.this.trackInfoShoutcast = "";
					}
					Audio217131.this.trackInfoArtist = "";
					Audio217131.this.trackInfoAlbum = "";
					Audio217131.this.trackInfoYear = "";
					Audio217131.this.trackInfoDescription = pendingTrackInfoItem.description;
					Audio217131.this.trackInfoScrollY = 0;
					Audio217131.this.showingTrackInfo = true;
					Audio217131.this.showDialog(2);
					Audio217131.this.isNewBadHtml(pendingTrackInfoItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, saves it
	 * under PLAYLIST_MODE and shows the message when one is given. Switching to SEQUENTIAL only
	 * changes the mode field; the current order of either list is not restored here.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		Playlist servicePlaylist = null;
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service list is reshuffled only when hasSameOrder says its order differs from
			// the local list's, or when there is no local list.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!servicePlaylist.hasSameOrder(this.playlist)) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously. getShuffleMode reads the same
		// file and key.
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Tints the shuffle button with highlightColor while shuffling and with baseColor otherwise;
	 * only the non-shuffle cases reset the drawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; OFF
	 * gets baseColor and both repeating modes end with highlightColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, the service receives repeat through its own setRepeatMode rather than
	 * through a field on its playlist. The choice is saved under REPEAT_MODE, which getRepeatMode
	 * reads back.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which must tell them apart by the which argument;
	 * back or an outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows pause only when playing is true and the service holds this screen's playlist, and
	 * shows play otherwise, so exactly one of the two is visible when both exist. The buttons are
	 * looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise checks on
	 * disk the file path the cache service gives for that uri.
	 */
	private boolean cachedFileExists(final String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * True for any non-null uri other than the one whose metadata lookup last failed;
	 * onPrepareDialog uses it to skip fetching a stream that failed just before.
	 */
	private boolean isNewBadHtml(final String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * On OK it opens the system write-settings screen for this package with request code 50;
	 * onActivityResult continues from there and, once the permission is granted, passes the saved
	 * pending pair to checkStoragePermissionThenSet. Cancel, back and other buttons drop the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
						Audio217131.this.startActivityForResult(intent, 50);
						break;
					}
					case -2: {
						Audio217131.this.pendingRequestCode = -1;
						Audio217131.this.pendingItemIndex = -1;
						break;
					}
					default: {
						Audio217131.this.pendingRequestCode = -1;
						Audio217131.this.pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio217131.this.pendingRequestCode = -1;
				Audio217131.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText((Context) this, (CharSequence) "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText((CharSequence) text);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means no color was given: the highlight then comes from the text color of the
	 * toolbar_theme style, and the previous highlightColor is kept when that attribute is missing.
	 * baseColor becomes the style's secondary text color, with highlightColor as the fallback
	 * argument, or equals highlightColor when there is no theme attribute.
	 */
	private void applyThemeColors(final int highlightColor) {
		if (highlightColor == -1) {
			final int attributeResID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attributeResID != 0) {
				this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, attributeResID));
			}
		} else {
			this.highlightColor = highlightColor;
		}
		this.baseColor = this.highlightColor;
		final int attributeResID2 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attributeResID2 != 0) {
			this.baseColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, attributeResID2), this.highlightColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.highlightColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.highlightColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are painted with baseColor here whatever their state; the
		// update*Indicator methods repaint them per mode later.
		final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.highlightColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for a ringtone, that the device has telephony; each failure
	 * shows a long toast. Otherwise it hands the item, the playlist folder and the sound type to
	 * SetRingtoneService. getSoundTypeName throws for a type other than 1, 2 or 4, so callers must
	 * pass one of these.
	 */
	private void setItemAsSound(final int index, final int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
					} else if (!this.hasTelephony() && soundType == 1) {
						Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent((Context) this, (Class) SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(intent);
					}
				} else {
					Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String text) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText((CharSequence) text);
		}
	}

	/**
	 * Moves the playlist to trackIndex, then, only when the adapter has an item there and the
	 * service is bound, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. The playlist index is moved even when nothing is played.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		} else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Dropping the cached title view makes the next setupSeekBar look it up again and
			// write the service's now-playing text.
			this.trackTitleView = null;
			// Flag 1 is BIND_AUTO_CREATE. When still unbound, the connection callback sets up the
			// seek bar; otherwise setup runs now.
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, 1);
			} else {
				this.setupSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText((CharSequence) text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the sound types 1, 2 and 4 used by setItemAsSound to their display names for toasts;
	 * any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		String string = null;
		switch (soundType) {
			case 1: {
				string = this.getString(R.string.ringtone);
				break;
			}
			case 2: {
				string = this.getString(R.string.notification_sound);
				break;
			}
			case 4: {
				string = this.getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return string;
	}

	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText((CharSequence) statusText);
		}
	}

	/**
	 * Builds an empty playlist shell with the folder path, the stored modes and the owner class
	 * name, hands it to the manager through its static setPlaylist, then sends EXPAND with the
	 * resource array ids for files, titles, descriptions and types and asks for the result to be
	 * saved. The reply comes as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until
	 * then.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), (Class) Audio217131_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander((Context) this);
		builder.path = "Audio217131/playlist_695224_674155_217131";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio217131_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217131_track_files);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217131_track_titles);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217131_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217131_track_types);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217131_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshIndicator();
	}

	/**
	 * Creates the adapter on the first call and later only gives it the current playlist, then
	 * scrolls to the row stored by savePlaylistState under listIndex (0 when none). With
	 * pendingRefresh set, track 0 starts when the service is stopped, or paused on a different
	 * list.
	 */
	private void refreshTrackList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter((RecyclerView.Adapter) new PlaylistAdapter(this, this, (PlaylistAdapter.ContextMenuListener) this, this.playlist, R.layout.audio_list_row_audio217131));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
				final boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
					this.playTrack(0);
				}
				this.pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF. Enum valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant. The playlist and service fallbacks are reached only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", 0);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores in the activity's private preferences the first fully visible row and, when a
	 * playlist exists, its player state name and current index. Nothing is written before the
	 * layout manager exists.
	 */
	private void savePlaylistState() {
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			int firstCompletelyVisibleItemPosition;
			// -1 means no row is fully visible, for instance in an empty list, and is saved as 0
			// so scrollToPosition gets a valid index.
			if ((firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Many controls branch on this check to choose between commanding the service and only
	 * changing the local list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the check passes there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite((Context) this);
		}
		return canWrite;
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Expands the refresh action view as a spinner, or, before the menu exists, records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a recorded request, so a spinner asked for earlier does not appear after the
	 * work has ended.
	 */
	private void hideRefreshIndicator() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up every time, because onStop drops it. It is enabled only while the
	 * service holds this screen's playlist. Once the track is prepared it sets the maximum to the
	 * duration, writes the title when no title view is cached, shows position and total time (-1
	 * shown as "0:00") and starts the progress loop if playing.
	 */
	private void setupSeekBar() {
		if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int currentTime = this.audioService.getPosition();
					if (currentTime != -1) {
						this.seekBar.setProgress(currentTime);
						this.setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				// The listener seeks only for user drags and only on the current playlist, but
				// updates the elapsed-time text for any user drag.
				this.seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int seekPosition, final boolean fromUser) {
						if (fromUser && Audio217131.this.audioService != null) {
							if (Audio217131.this.isPlayingCurrentPlaylist()) {
								Audio217131.this.audioService.seekTo(seekPosition);
							}
							Audio217131.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.action.SAVE", null, (Context) this, (Class) Audio217131_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217131_playlist.json");
		Audio217131_PlaylistManager.setPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Negative positions, such as those of detached rows, are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			this.playTrack(position);
			getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id carries the row position, and
	 * onContextItemSelected reads both back: 6 is track info, 1 ringtone, 2 notification, 3 alarm
	 * and 4 share. With no playlist or an invalid position no menu entries are added.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle((CharSequence) item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio217131_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return Audio217131.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 50 is the request code used by requestWriteSettingsPermission. The settings screen
		// returns no useful result code, so the permission is checked again here.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.checkStoragePermissionThenSet(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons. Play hands the activity's playlist to the service and
	 * plays its current index (0 without a playlist). When the service is not playing this list,
	 * prev and next only move the local list's current index and redraw the rows; no playback
	 * starts.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
						intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
						this.startService(intent);
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						break;
					}
					break;
				}
				case R.id.pause: {
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						break;
					}
					break;
				}
				case R.id.stop: {
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						break;
					}
					break;
				}
				case R.id.prev: {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						break;
					}
					if (this.playlist != null) {
						this.playlist.previous();
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							break;
						}
						break;
					} else {
						Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
				}
				case R.id.next: {
					if (this.isPlayingCurrentPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						break;
					}
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
						if (adapter2 != null) {
							adapter2.notifyDataSetChanged();
							break;
						}
						break;
					} else {
						Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}
				}
				case R.id.indicator_shuffle: {
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						break;
					}
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					break;
				}
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				case R.id.indicator_repeat: {
					final Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the row
	 * position. Groups 1 to 3 go through the write-settings and storage permissions before
	 * setItemAsSound. Groups 11 to 19 cover cache downloads, cancels, playback and progress reset.
	 * Unknown groups and an item id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final boolean handled = true;
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				// The request code passed on equals the group number, and
				// checkStoragePermissionThenSet maps it to a sound type.
				case 1: {
					if (this.ringtoneMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermissionThenSet(1, itemId);
						} else {
							this.requestWriteSettingsPermission(1, itemId);
						}
						break;
					}
					break;
				}
				case 2: {
					if (this.notificationMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermissionThenSet(2, itemId);
						} else {
							this.requestWriteSettingsPermission(2, itemId);
						}
						break;
					}
					break;
				}
				case 3: {
					if (this.alarmMenuEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermissionThenSet(3, itemId);
						} else {
							this.requestWriteSettingsPermission(3, itemId);
						}
						break;
					}
					break;
				}
				// Shares the item's own description built by buildNowPlayingText, not what the
				// service is currently playing; an empty result falls back to NowPlayingText.
				case 4: {
					if (this.shareMenuEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem item = this.playlist.getItem(itemId);
							if (item != null) {
								final String nowPlayingText = this.buildNowPlayingText(item);
								String text;
								if (nowPlayingText.length() == 0) {
									text = this.getString(R.string.listening_to, new Object[]{NowPlayingText.getText((Context) this, this.defaultColorResId)});
								} else {
									text = nowPlayingText;
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
						break;
					}
					break;
				}
				// Only records the item and shows the progress dialog; onPrepareDialog for id 3
				// then starts the matching lookup task.
				case 6: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							item.type.isLive();
							this.pendingTrackInfoItem = item;
							this.showDialog(3);
							break;
						}
						break;
					}
					break;
				}
				// Group 11 downloads with autoplay and group 12 without. With the cache service
				// bound the call goes straight to it; otherwise an intent starts the service to do
				// the download.
				case 11: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item.uri, false, true);
							} else {
								final Intent intent2 = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class) AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
								intent2.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
								this.startService(intent2);
							}
							getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
							break;
						}
						break;
					}
					break;
				}
				case 12: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null && item.isDownloadable() && !item.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item.uri, false, false);
							} else {
								final Intent intent3 = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class) AudioCacheService.class);
								intent3.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
								intent3.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
								this.startService(intent3);
							}
							break;
						}
						break;
					}
					break;
				}
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: {
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							this.audioCacheService.cancelDownload(item.uri);
							break;
						}
						break;
					}
					break;
				}
				case 14: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					this.playTrack(itemId);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop (groups 16 and 17) act only when the row is the current item of
				// the list the service is playing.
				case 16: {
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrent;
						if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrent = true;
						} else {
							isCurrent = false;
						}
						if (isCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
							break;
						}
						break;
					}
					break;
				}
				case 17: {
					if (this.audioService != null && this.playlist != null) {
						boolean isCurrent;
						if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							isCurrent = true;
						} else {
							isCurrent = false;
						}
						if (isCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
							break;
						}
						break;
					}
					break;
				}
				// Resets an item's saved progress to 0, and for the current item also seeks the
				// player to 0. Without a cache service and for a row that is not current nothing
				// changes, so the rows are not redrawn.
				case 18: {
					if (this.audioService != null && this.playlist != null) {
						final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
						boolean reset = true;
						if (isCurrent) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
							}
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						} else {
							reset = false;
						}
						if (reset) {
							final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						break;
					}
					break;
				}
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when it is not bound.
				case 19: {
					if (this.playlist != null) {
						final AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(item.uri);
							} else {
								final Intent intent4 = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class) AudioCacheService.class);
								intent4.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item.uri);
								this.startService(intent4);
							}
							break;
						}
						break;
					}
					break;
				}
				default: {
					final boolean onContextItemSelected = super.onContextItemSelected(menuItem);
					return onContextItemSelected;
				}
			}
			return handled;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved state,
	 * then obtains the playlist. If the manager is not already loading, an expandable playlist is
	 * loaded from its saved file and a plain one is built directly from resource arrays. If the
	 * manager is busy, its broadcast will deliver the list, and the spinner shows while it
	 * expands.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio217131_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			// An inflation that returns nothing leaves the stub hidden; every later lookup of the
			// controls then finds no views and skips them.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener((View.OnClickListener) this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener((View.OnClickListener) this);
		}
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener((View.OnClickListener) this);
		}
		final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener((View.OnClickListener) this);
		}
		final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener((View.OnClickListener) this);
		}
		final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener((View.OnClickListener) this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// RecyclerView is used with the fields set below, so recyclerView must be found here
		// before any method touches its adapter.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager((Context) this);
		this.recyclerView.setLayoutManager((RecyclerView.LayoutManager) this.layoutManager);
		boolean isLoadingTrackInfo = false;
		if (bundle != null) {
			isLoadingTrackInfo = (this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo"));
			// "LastBad7Html" is the same key onSaveInstanceState writes.
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				isLoadingTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// Reset after the restore, so a recreated activity never starts track 0 on its own.
		this.pendingRefresh = false;
		if (!Audio217131_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio217131_track_types, R.array.Audio217131_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. A maximum age of 0 is used when track info was showing
				// or being fetched before recreation.
				long maxAge = 86400000L;
				if (this.showingTrackInfo || isLoadingTrackInfo) {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is complete in the resource arrays, so it is built
				// synchronously and shown without waiting for a broadcast.
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander((Context) this);
				builder.path = "Audio217131/playlist_695224_674155_217131";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks((Context) this, R.array.Audio217131_track_files, R.array.Audio217131_track_titles, R.array.Audio217131_track_descriptions, R.array.Audio217131_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshTrackList();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flag is worked out here;
			// after recreation it comes from the bundle.
			if (bundle == null) {
				this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Audio217131_track_types, R.array.Audio217131_track_files));
			}
			if (Audio217131_PlaylistManager.isExpanding(this)) {
				this.showRefreshIndicator();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info layout, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			default: {
				return super.onCreateDialog(id);
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						Audio217131.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio217131.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog((Context) this);
				progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						// removeDialog makes the next showDialog(3) create a fresh progress dialog
						// instead of reusing this one.
						if (Audio217131.this.trackInfoTask != null) {
							Audio217131.this.trackInfoTask.cancel(true);
							Audio217131.this.trackInfoTask = null;
							Audio217131.this.pendingTrackInfoItem = null;
							Audio217131.this.removeDialog(3);
						}
					}
				});
				return (Dialog) progressDialog;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar.
		final int showAsAction = 2;
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareOptionEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(showAsAction);
			}
			if (item != null) {
				item.setShowAsAction(showAsAction);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A refresh started before the menu existed is replayed here through
		// startProgressWhenReady.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels a running lookup so its callback finds no pending item, and drops the service
	 * reference after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text when it is prepared, ignoring the no_track
	 * placeholder and adding the uri of a remote current item. Otherwise it builds the text from
	 * the playlist's current item, and an empty result falls back to NowPlayingText.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.share: {
				handled = true;
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.isPrepared()) {
					final String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
						nowPlaying = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				String text = nowPlaying;
				if (nowPlaying.length() == 0) {
					text = this.getString(R.string.listening_to, new Object[]{NowPlayingText.getText((Context) this, this.defaultColorResId)});
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				this.startActivity(intent);
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			// The scroll position and current track are saved before expansion replaces the
			// playlist, so refreshTrackList can scroll back afterwards.
			case R.id.refresh: {
				this.savePlaylistState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText((Context) this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saving here, rather than only in onStop, stores the list position every time the screen
	 * leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingConfig = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream, description) has a
	 * heading, a rule and a text view that are shown together only when its text is non-empty. For
	 * dialog 3 the pending item selects a lookup task, whose results reach showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText((CharSequence) this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(View.VISIBLE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText((CharSequence) this.trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById != null) {
						viewById.setVisibility(View.GONE);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(View.VISIBLE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.VISIBLE);
					}
					if (textView3 != null) {
						textView3.setText((CharSequence) this.trackInfoAlbum);
						textView3.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById3 != null) {
						viewById3.setVisibility(View.GONE);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(View.GONE);
					}
					if (textView3 != null) {
						textView3.setVisibility(View.GONE);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(View.VISIBLE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.VISIBLE);
					}
					if (textView4 != null) {
						textView4.setText((CharSequence) this.trackInfoYear);
						textView4.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById5 != null) {
						viewById5.setVisibility(View.GONE);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(View.GONE);
					}
					if (textView4 != null) {
						textView4.setVisibility(View.GONE);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(View.VISIBLE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.VISIBLE);
					}
					if (textView5 != null) {
						textView5.setText((CharSequence) this.trackInfoShoutcast);
						textView5.setVisibility(View.VISIBLE);
					}
				} else {
					if (viewById7 != null) {
						viewById7.setVisibility(View.GONE);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(View.GONE);
					}
					if (textView5 != null) {
						textView5.setVisibility(View.GONE);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText((CharSequence) this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text has been laid out; an
							// earlier scrollTo would be limited by the old content height.
							scrollView.post((Runnable) new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio217131.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewById9 != null) {
						viewById9.setVisibility(View.GONE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.GONE);
					}
					if (textView6 != null) {
						textView6.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A null pending item means nothing to look up, so the progress dialog is removed
			// again, with a toast.
			final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
			// Assets are opened with openFd and read by AssetTrackInfoTask, other non-live items
			// go to RemoteInfoTask, and live streams go to MetadataTask unless their uri failed
			// last time.
			if (pendingTrackInfoItem != null) {
				if (!pendingTrackInfoItem.type.isLive()) {
					this.pendingTrackInfoItem = pendingTrackInfoItem;
					final TrackInfoListener trackInfoCallback = new Audio217131TrackInfoCallback(this, pendingTrackInfoItem);
					if (pendingTrackInfoItem.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
						this.trackInfoTask = assetTask;
						try {
							String assetPath = pendingTrackInfoItem.uri;
							// Relative asset paths sit under the playlist folder: folder "music"
							// and uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
							// the uri as it is.
							if (this.playlist != null && this.playlist.folder != null && !"".equals(this.playlist.folder)) {
								assetPath = this.playlist.folder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio217131BasicInfoRunnable(this, pendingTrackInfoItem));
							}
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{pendingTrackInfoItem.uri});
					}
				} else {
					if (this.isNewBadHtml(pendingTrackInfoItem.uri)) {
						this.pendingTrackInfoItem = pendingTrackInfoItem;
						final MetadataTask.TrackCallback metadataCallback = new MetadataTask.TrackCallback() {
							@Override
							public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
								Audio217131.this.showTrackInfo(pendingTrackInfoItem, shoutcastInfo);
							}

							@Override
							public final void onError(final String badHtml, final int code) {
								// Records the failed uri, so the next request for this uri skips
								// the fetch.
								Audio217131.this.lastBadHtml = badHtml;
							}
						};
						final MetadataTask metadataTask = new MetadataTask(metadataCallback);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{pendingTrackInfoItem.uri});
					} else {
						// A stream that failed before is not fetched again; passing
						// ShoutcastInfo.empty() shows the info without a stream section.
						this.showTrackInfo(pendingTrackInfoItem, ShoutcastInfo.empty());
					}
				}
			} else if (this.handler != null) {
				this.handler.post(new Audio217131TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				int resourceId;
				switch (this.getRepeatMode()) {
					case OFF: {
						resourceId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resourceId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resourceId = R.id.repeat_mode_all;
						break;
					}
					default: {
						resourceId = R.id.repeat_mode_off;
						break;
					}
				}
				final MenuItem item4 = subMenu2.findItem(resourceId);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from checkStoragePermissionThenSet, and 3 maps to sound type 4. A
	 * denial or an empty result array sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, 1);
					break;
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, 2);
					break;
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setItemAsSound(this.pendingItemIndex, 4);
					break;
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared for every code, including those passed to super.
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED runs expansion again,
	 * SAVED reloads with a 24-hour maximum age, and other states leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.isEnabled();
			final PlaylistStatus playlistStatus = Audio217131_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Records that a configuration change is in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate. The scroll offset is taken from the live dialog only
	 * while it shows; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", (Parcelable) this.pendingTrackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * The player is bound with BIND_AUTO_CREATE (1), and serviceBindRequested prevents a second
	 * bind before the connection arrives. Receivers are registered only when null, matching
	 * onStop, which unregisters and nulls them. The final setupSeekBar uses a service that is
	 * already bound; after a fresh bind the connection callback calls it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType((Context) this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, (Context) this, (Class) AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, 1);
		}
		// bindService's return value records whether a bind was made, so onStop unbinds only in
		// that case.
		if (!this.cacheServiceBound) {
			this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver((BroadcastReceiver) this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver((BroadcastReceiver) this.playlistManagerReceiver, intentFilter3);
			}
		}
		this.setupSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, then cancels cleanup,
	 * unbinds both services and unregisters the receivers. The cached seek bar and title view are
	 * dropped so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio217131_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheCleanupTask != null) {
			this.cacheCleanupTask.cancel(true);
			this.cacheCleanupTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver) this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver((BroadcastReceiver) this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshIndicator();
	}

	/**
	 * -1 means no toolbar color; the control colors are still applied from baseColor, which
	 * applyThemeColors treats as the highlight unless it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int baseColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(baseColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Runs over each playlist item in the background to bring the cache service's records in line
	 * with the player. Its return value tells onPostExecute whether to redraw the rows.
	 * isCancelled is checked for each item, so onStop's cancel stops the loop between items.
	 */
	final class CacheCleanupTask extends
		AsyncTask<Object, Object, Object> {
		Audio217131 activity;

		@Override
		protected final Object doInBackground(final Object[] array) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				// A complete flag is cleared unless CacheSettings.isAutoDelete() is true and the
				// cached file exists.
				final boolean cachingEnabled = CacheSettings.isAutoDelete();
				final boolean downloadAllowed = CacheSettings.isAutoDownload();
				if (this.activity.audioService != null) {
					final boolean isCurrentList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentList) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						// Used as the current item when the service plays another list; each
						// isCurrent use below is also guarded by isCurrentList.
						currentItem = AudioItem.empty();
					}
					for (int count = this.activity.playlist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
								if (cacheItem.complete && !(cachingEnabled && this.activity.cachedFileExists(uri))) {
									this.activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable non-live items start
								// downloading without autoplay.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										this.activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrent)) {
									// Only the item the service is actually playing may stay
									// PLAYING or STREAMING; every other item is set to STOPPED.
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isCurrentList && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the complete flags are corrected.
					for (int count = this.activity.playlist.size(), j = 0; j < count && !this.isCancelled(); ++j) {
						final AudioItem item = this.activity.playlist.getItem(j);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.audioCacheService.hasItem(uri)
									&& this.activity.audioCacheService.getItem(uri).complete
									&& !(cachingEnabled && this.activity.cachedFileExists(uri))) {
								this.activity.audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task or one that changed nothing leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean) o;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's playlist. Each state change
	 * updates the buttons, blink timer, seek bar and title, then redraws the rows. A missing or
	 * unknown STATE value makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Audio217131.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stringExtra)) {
						case Paused: {
							Audio217131.this.updatePlayPauseButtons(false);
							if (Audio217131.this.blinkTimer != null) {
								Audio217131.this.blinkTimer.start();
								break;
							}
							break;
						}
						case Playing: {
							Audio217131.this.setupSeekBar();
							Audio217131.this.updatePlayPauseButtons(true);
							if (Audio217131.this.blinkTimer != null && Audio217131.this.timeCurrentView != null) {
								Audio217131.this.blinkTimer.stop();
								Audio217131.this.timeCurrentView.setVisibility(View.VISIBLE);
								break;
							}
							break;
						}
						case Stopped: {
							// The seek bar may have been dropped in onStop, so it is looked up
							// again before being reset to 0.
							if (Audio217131.this.seekBar == null) {
								Audio217131.this.seekBar = (SeekBar) Audio217131.this.findViewById(R.id.seekbar);
							}
							if (Audio217131.this.seekBar != null) {
								Audio217131.this.seekBar.setProgress(0);
							}
							Audio217131.this.setCurrentTimeText("0:00");
							Audio217131.this.updatePlayPauseButtons(false);
							if (Audio217131.this.blinkTimer != null && Audio217131.this.timeCurrentView != null) {
								Audio217131.this.blinkTimer.stop();
								Audio217131.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
							// A real title is cleared on stop, while the no_track placeholder is
							// left on screen.
							if (Audio217131.this.statusText != null && !Audio217131.this.statusText.equals(Audio217131.this.getString(R.string.no_track))) {
								Audio217131.this.setTrackTitle("");
								break;
							}
							break;
						}
						case Preparing: {
							if (Audio217131.this.audioService != null) {
								Audio217131.this.setTrackTitle(Audio217131.this.audioService.getNowPlayingText());
							}
							Audio217131.this.updatePlayPauseButtons(true);
							if (Audio217131.this.blinkTimer != null && Audio217131.this.timeCurrentView != null) {
								Audio217131.this.blinkTimer.stop();
								Audio217131.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (Audio217131.this.seekBar != null) {
								Audio217131.this.seekBar.setProgress(0);
							}
							Audio217131.this.setCurrentTimeText("0:00");
							break;
						}
					}
					final RecyclerView.Adapter adapter = Audio217131.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio217131.this.seekBar != null) {
						final int intExtra = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
						Audio217131.this.seekBar.setProgress(intExtra);
						Audio217131.this.setCurrentTimeText(TimeFormatter.format(intExtra));
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. A new text that arrives while
					// the service is stopped and a real title is shown clears the title instead.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = Audio217131.this.getString(R.string.no_track);
					} else if (Audio217131.this.audioService != null && Audio217131.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio217131.this.statusText != null && !Audio217131.this.statusText.equals(Audio217131.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
					Audio217131.this.setTrackTitle(nowPlaying);
				} else if (!("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action))) {
					if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
						final String stringExtra2 = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
						if (stringExtra2 != null) {
							Audio217131.this.setTrackTitle(stringExtra2);
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's static playlist, apply the stored modes and reconcile
	 * it with the service, then refresh the rows and indicators. NOT_LOADED falls back to
	 * expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so this compares the service's
				// list with the old local list.
				final boolean updateService = Audio217131.this.audioService != null && (Audio217131.this.audioService.getPlaylist() == null || Audio217131.this.audioService.getPlaylist().isSameAs(Audio217131.this.playlist));
				final Playlist.RepeatMode repeatMode = Audio217131.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio217131.this.getShuffleMode();
				final Playlist playlist = Audio217131_PlaylistManager.getPlaylist();
				if (playlist != null) {
					Audio217131.this.playlist = playlist;
					Audio217131.this.playlist.repeatMode = repeatMode;
					Audio217131.this.playlist.shuffleMode = shuffleMode;
					syncLoaded:
					{
						if (Audio217131.this.audioService != null && Audio217131.this.playlist != null) {
							final Playlist servicePlaylist = Audio217131.this.audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.sync();
								// When the lists are not equal but are the same list, the current
								// index is recovered from the service; when they are not the same
								// list, the block is left and the service keeps its own playlist.
								if (!servicePlaylist.isEqualTo((Object) Audio217131.this.playlist)) {
									if (servicePlaylist.isSameAs(Audio217131.this.playlist)) {
										int index = servicePlaylist.getCurrentIndex();
										// When the service list's current index no longer holds
										// the service's current item, the index is found in the
										// new list by item, then by uri. -1 fails isValidIndex and
										// leaves the current index unchanged.
										if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), Audio217131.this.audioService.getCurrentItem())) {
											final AudioItem currentItem = Audio217131.this.audioService.getCurrentItem();
											if (currentItem != null) {
												if ((index = Audio217131.this.playlist.indexOf(currentItem)) == -1) {
													index = Audio217131.this.playlist.indexOfUri(currentItem.uri);
												}
											} else {
												index = -1;
											}
										}
										if (Audio217131.this.playlist.isValidIndex(index)) {
											Audio217131.this.playlist.setCurrentIndex(index);
										}
									} else {
										break syncLoaded;
									}
								}
								Audio217131.this.playlist.playerState = Audio217131.this.audioService.getState();
							}
							Audio217131.this.audioService.setPlaylist(Audio217131.this.playlist);
							Audio217131.this.audioService.startPosition = 0;
						}
					}
					Audio217131.this.refreshTrackList();
					Audio217131.this.updateShuffleIndicator(Audio217131.this.getShuffleMode());
					Audio217131.this.updateRepeatIndicator(Audio217131.this.getRepeatMode());
					// Only the loaded path saves the list again; expansion was already asked to
					// save in expandPlaylist.
					Audio217131.this.savePlaylist();
					// Hands the playlist over again when the service held no list or the old one,
					// which covers the case where the block above was skipped because the service
					// had no list.
					if (updateService) {
						Audio217131.this.audioService.setPlaylist(Audio217131.this.playlist);
						Audio217131.this.audioService.startPosition = 0;
					}
					Audio217131.this.setupSeekBar();
					if (Audio217131.this.audioService != null && Audio217131.this.isPlayingCurrentPlaylist() && Audio217131.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio217131.this.blinkTimer != null) {
						Audio217131.this.blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio217131.this.expandPlaylist();
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sequence as the LOADED branch, without saving.
				final boolean updateService2 = Audio217131.this.audioService != null && (Audio217131.this.audioService.getPlaylist() == null || Audio217131.this.audioService.getPlaylist().isSameAs(Audio217131.this.playlist));
				final Playlist.RepeatMode repeatMode2 = Audio217131.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = Audio217131.this.getShuffleMode();
				final Playlist playlist2 = Audio217131_PlaylistManager.getPlaylist();
				if (playlist2 != null) {
					Audio217131.this.playlist = playlist2;
					Audio217131.this.playlist.repeatMode = repeatMode2;
					Audio217131.this.playlist.shuffleMode = shuffleMode2;
					syncExpanded:
					{
						if (Audio217131.this.audioService != null && Audio217131.this.playlist != null) {
							final Playlist servicePlaylist2 = Audio217131.this.audioService.getPlaylist();
							if (servicePlaylist2 != null) {
								Playlist.sync();
								if (!servicePlaylist2.isEqualTo((Object) Audio217131.this.playlist)) {
									if (servicePlaylist2.isSameAs(Audio217131.this.playlist)) {
										int index2 = servicePlaylist2.getCurrentIndex();
										if (index2 == -1 || !AudioItem.areSame(servicePlaylist2.getItem(index2), Audio217131.this.audioService.getCurrentItem())) {
											final AudioItem currentItem2 = Audio217131.this.audioService.getCurrentItem();
											if (currentItem2 != null) {
												if ((index2 = Audio217131.this.playlist.indexOf(currentItem2)) == -1) {
													index2 = Audio217131.this.playlist.indexOfUri(currentItem2.uri);
												}
											} else {
												index2 = -1;
											}
										}
										if (Audio217131.this.playlist.isValidIndex(index2)) {
											Audio217131.this.playlist.setCurrentIndex(index2);
										}
									} else {
										break syncExpanded;
									}
								}
								Audio217131.this.playlist.playerState = Audio217131.this.audioService.getState();
							}
							Audio217131.this.audioService.setPlaylist(Audio217131.this.playlist);
							Audio217131.this.audioService.startPosition = 0;
						}
					}
					Audio217131.this.refreshTrackList();
					Audio217131.this.updateShuffleIndicator(Audio217131.this.getShuffleMode());
					Audio217131.this.updateRepeatIndicator(Audio217131.this.getRepeatMode());
					if (updateService2) {
						Audio217131.this.audioService.setPlaylist(Audio217131.this.playlist);
						Audio217131.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				Audio217131.this.hideRefreshIndicator();
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app695224.Audio217131.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is handled; a missing STATUS is ignored, and an unknown
				// name makes valueOf throw.
				final String stringExtra = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
						case ERROR_EXPANDING: {
							Audio217131.this.hideRefreshIndicator();
							break;
						}
					}
				}
			}
		}
	}
}
