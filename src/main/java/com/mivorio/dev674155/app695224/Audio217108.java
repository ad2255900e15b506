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

import com.mivorio.dev674155.app695224.Playlist.RepeatMode;
import com.mivorio.dev674155.app695224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio217108 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Lowercases "Audio" and appends "_event", so it always returns "audio_event".
	 */
	private static String getEventName()
	{
		String appType = "Audio";
		return appType.toLowerCase() + "_event";
	}

	/**
	 * Shared by every instance of the activity; isParentReachable passes it this activity and the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the base activity with the class names listed in the activity_000_classes
		// string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Codes 1 to 3 serve two purposes: they are the request code for the storage permission
	 * request, and they are the pending ringtone kind that onRequestPermissionsResult and
	 * requestStoragePermissionAndSet map to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
	/**
	 * Used only with startActivityForResult for the system write-settings screen. It must differ
	 * from codes 1 to 3 because onActivityResult switches on it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the activity-managed dialogs created in onCreateDialog and filled in
	 * onPrepareDialog: the finished track info dialog and the indeterminate progress dialog shown
	 * while info loads.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Resource argument given to NowPlayingText.getText when no share text could be built from the
	 * service or the playlist.
	 */
	int fallbackTextRes = -1;

	private static boolean firstLaunch = true;

	/**
	 * Holds the ringtone request code and the track position across the permission dialog, the
	 * system permission prompt and the settings screen round trip. -1 marks nothing pending, and
	 * onActivityResult resumes only when both fields are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = - 1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog is open. It is saved in instance state, and while it is
	 * set, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info the progress dialog is loading. onPrepareDialog reads it and it is saved
	 * as a parcelable, so a recreated activity knows a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The background task currently fetching track info. It is cancelled when the progress dialog
	 * is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * isNewHtml compares an item uri against this value; a live item whose uri matches skips the
	 * metadata fetch. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * One Toast is reused, so a quick run of mode toggles replaces the message instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Both colours are overwritten by applyToolbarColors. They tint the shuffle and repeat
	 * indicators, active when a mode is on and inactive when it is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private Playlist playlist;
	/**
	 * Set from the bindService return value in onStart and again on connection, so onStop unbinds
	 * even when the connection never arrived.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	/**
	 * Set while a bind to the audio service is in flight, so onStart does not issue a second
	 * bindService before onServiceConnected runs.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private CacheLoader audioSession;

	/**
	 * These flags are fixed at their initial values in this class. The ringtone, notification and
	 * alarm context entries and actions run only when their flag is true; sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays and is pinned to the toolbar,
	 * or is removed.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * The refresh action item while needRefresh is true; otherwise null, in which case
	 * showRefreshAction only records a deferred request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the options menu existed. onCreateOptionsMenu replays
	 * it once the refresh item is found. It is saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action is kept in the menu. It is set when the playlist comes from the
	 * playlist manager and is saved in instance state.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * Checked by refreshPlaylistView and by the audio service connection; whichever handles it
	 * plays track 0 and clears it. onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar progressBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, the share item is pinned to the toolbar with a share icon; otherwise it is
		// removed so it cannot be selected.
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
		// The refresh item is remembered only when a refresh is possible. If expandPlaylist ran
		// before the menu existed, its progress request is replayed now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base activity's three-argument overload with the same inflater and
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					// Stop is sent as a service intent built from the service's own stop action
					// and class, so it goes through the service's start-command path rather than a
					// direct method call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			case R.id.refresh:
				// Stores the list scroll position first, then asks the playlist manager to
				// re-expand the playlist from the resource arrays, which also shows refresh
				// progress.
				savePlaylistPosition();
				expandPlaylist();
				Audio217108.getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share:
				// Share text is chosen in priority order: the service's now-playing text when the
				// service is prepared and the text is a real title, then the playlist's current
				// item, then the fallback text. For example, a remote item titled "Song" with uri
				// U gives the listening_to text for "Song" followed by a space and U.
				String nowPlayingText = new String();
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (isValidNowPlayingText(title)) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						// The space goes in only when some text already exists, so a remote item
						// without a valid title shares the bare uri.
						if (nowPlayingText.length() > 0) {
							nowPlayingText += ' ';
						}
						nowPlayingText += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, NowPlayingText.getText(this, fallbackTextRes));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sendIntent);
				result = true;
				break;
			// The shuffle cases leave result false, so these items also reach the base class
			// handler after the mode is applied.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices are applied only when a playlist exists; without one the item
				// falls through to the base class.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				ShuffleMode mode = getShuffleMode();
				// SEQUENTIAL maps to the "off" entry; any other mode maps to "on".
				int id = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				// Starts at the "off" entry so that a mode not listed below still checks
				// something.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				item = sub.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				// Only downloadable, non-live items are queued. The bound cache service is called
				// directly when available; otherwise a DOWNLOAD intent with autoplay true starts
				// AudioCacheService, so the action also works before the cache binding completes.
				case 11: { // Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
								startService(intent);
							}
							Audio217108.getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// Same path as download-and-play, but autoplay is false, so the file is only
				// cached.
				case 12: { // Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling needs the bound cache service; there is no intent fallback, so before
				// binding this does nothing.
				case 13: { // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: { // Play
					// Groups 14 and 15 both start playback at the chosen position through
					// playTrackAt.
					playTrackAt(position);
					Audio217108.getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: { // Play
					playTrackAt(position);
					Audio217108.getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: { // Pause
					// Pause is sent only when the chosen row is the current track of the playlist
					// the service holds. startPosition and autoStart are reset first so the
					// service does not resume on its own.
					if (audioService != null && playlist != null) {
						boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (match) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: { // Stop
					// Stop uses the same current-track check as pause, so stopping from another
					// row's menu does nothing.
					if (audioService != null && playlist != null) {
						boolean match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (match) {
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: { // Reset position
					// For the current track of the service's playlist, playback seeks to 0 and
					// stored progress is cleared. For any other row only the stored progress in
					// the cache service is cleared, which needs the cache binding. The list is
					// redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean match = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							match = true;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								match = true;
							}
						}
						if (match) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 6: { // Track info
					// Stores the item and opens the progress dialog; onPrepareDialog for that
					// dialog starts the loader that reads pendingTrackItem.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				}
				case 19: { // Delete cached file
					// Deletes the cached copy through the bound cache service, or with a DELETE
					// intent when it is not yet bound.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				case 1: { // Ringtone
					// With write-settings access (always on API levels below 23) the flow goes on
					// to the storage permission step. Otherwise it asks for write-settings first,
					// and onActivityResult resumes the storage step with the same code and
					// position.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
						}
					}
					break;
				}
				case 2: { // Notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case 3: { // Alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
						}
					}
					break;
				}
				case 4: { // Share
					// Builds share text for the chosen row rather than the playing track, and
					// falls back to the default text when nothing was built.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to,
											NowPlayingText.getText(this, fallbackTextRes));
								}
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();

							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				default:
					// Unknown groups go to the base class and skip the result assignment below.
					return super.onContextItemSelected(item);
			}
			// Any recognised group counts as consumed, even when a null check above meant nothing
			// happened.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Formats the title followed by the available details in parentheses, adds the uri for remote
	 * items, and wraps everything in the listening_to string. With title "Song", no artist, album
	 * "Hits" and year "1999" the inner text is "Song (Hits, 1999)"; with only a year it is "Song
	 * (1999)". Without a title the uri alone is used, and a null item yields the string for an
	 * empty title.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";

		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one detail exists, so a bare
				// title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					String details = "";
					details += " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					details += ')';
					title += details;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += ' ';
					}
					title += audioItem.uri;
				}
			} else {
				title = "";
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	private void showToast(String msg) {
		// Null or empty messages are ignored. The single Toast is created lazily and its text
		// replaced on later calls.
		if (msg != null) {
			if (msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	private boolean isValidNowPlayingText(String text) {
		// The no_track string is the placeholder the service receiver puts in the title, so it
		// must not be shared as if it were a track name.
		return text != null && text.length() > 0 && !text.equals(getString(R.string.no_track));
	}

	/**
	 * Created on the main thread with the activity, so runnables posted from loader callbacks run
	 * on the UI thread where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * On connection, the activity takes the service from the binder, refreshes the seek bar,
	 * starts blinking if playback is paused, and reconciles playlists. If the service already
	 * holds this playlist, the activity adopts the service's instance; if the service holds none,
	 * it is given the activity's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder child = (ServiceBinder)service;
			// The binder holds a reference to its service, and get() returns it.
			audioService = (AudioService)child.service.get();

			serviceBound = true;

			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// After this the activity, the adapter and the service share one Playlist
						// object, so current-index changes made by the service show up in the
						// list.
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// An empty or missing service playlist is replaced with ours, with autostart
					// off so nothing begins playing just because the activity connected.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Indicators are refreshed here because the modes may fall back to service values when
			// no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService still refers to the last service until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;
			cacheService.requestLoad("Audio217108_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// owner must be set before execute because doInBackground reads the playlist and both
			// services through it.
			cacheSyncTask.owner = Audio217108.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clears the session reference because the cache binding is gone.
			audioSession = null;
		}
	};

	/**
	 * BlinkController calls this runnable repeatedly. Each call flips the current-time label
	 * between visible and invisible, so the time blinks while playback is paused. The Stopped,
	 * Playing and Preparing states stop it and force the label visible.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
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
	private boolean blinkOn = false;

	/**
	 * Each run copies the service position into the seek bar and the time label, then reschedules
	 * itself one second later only while the service is still playing, so the chain ends by itself
	 * once playback stops. updateSeekBar starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running and the service holds this
		// activity's playlist; in every other case the play button shows. Both views are looked up
		// lazily and cached.
		final boolean isPlayingThis = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and
		// any other value restore the shuffle icon with the inactive tint.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS shows the plain repeat icon in the
		// active colour, and OFF shows it in the inactive colour.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager service to load the saved JSON playlist if it is not older
		// than the given age. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast to PlaylistManagerReceiver. 86400000 ms, used by the callers here, is 24
		// hours.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.LOAD",
				null, Audio217108.this, Audio217108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217108_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void expandPlaylist() {
		// Builds an empty template playlist carrying the path, source, current modes and owning
		// class, and stores it as the manager's current playlist before the EXPAND intent is sent.
		// The intent names the four track resource arrays and asks for the result to be saved to
		// the JSON file. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// status arrives.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio217108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio217108/playlist_695224_674155_217108";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio217108_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio217108_track_files);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio217108_track_titles);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio217108_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio217108_track_types);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217108_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private RepeatMode getRepeatMode() {
		// Reads the stored enum name, defaulting to OFF. valueOf throws for an unknown name, so
		// the fallback chain below is reached only when no preferences object is returned.
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			String name = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// Applies the mode to the service, the activity's playlist and the indicator, then stores
		// it with commit, which writes synchronously, before showing the optional toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
		ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			String name = preferences.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		// Switching to SHUFFLE reorders the local playlist. The service's playlist is reordered
		// only when its order differs from the local one, so when both fields refer to one shared
		// object it is not shuffled twice. With no local playlist the service copy is always
		// shuffled.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				boolean doShuffle = playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true;
				if (doShuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylist() {
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent; the manager reports PLAYLIST_SAVED.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.action.SAVE",
				null, this, Audio217108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217108_playlist.json");
		Audio217108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView() {
		// Creates the adapter on the first call and only swaps its playlist afterwards. The list
		// then scrolls back to the "listIndex" row that savePlaylistPosition stored in the
		// activity's preferences.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio217108));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads: stopped, or paused on a different
				// playlist. A paused track of this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void requestStoragePermissionAndSet(int requestCode, int position) {
		// The pending fields are set first because both the rationale dialog and the permission
		// result read them later rather than these arguments.
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
			// With a rationale needed, a confirm dialog is shown and OK issues the request using
			// pendingRequestCode; otherwise the request goes out directly. The answer arrives in
			// onRequestPermissionsResult.
			if (explain) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// i is the pressed button. Positive requests the permission; any other
						// button clears the pending state.
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								String permission =	Manifest.permission.WRITE_EXTERNAL_STORAGE;
								ActivityCompat.requestPermissions(Audio217108.this,
										new String[] { permission }, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		} else { // Permission is granted
			switch (requestCode) {
				case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_FOR_ALARM:
					setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array, as given for an interrupted request, counts as denied. The track
		// position comes from pendingRequestExtra, not from the result.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				if (granted) {
					setRingtoneFromTrack(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
				if (granted) {
					setRingtoneFromTrack(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_FOR_ALARM:
				if (granted) {
					setRingtoneFromTrack(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including codes passed to the base
		// class.
		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	private boolean canWriteSettings() {
		// Before API level 23 there is no runtime check for system settings, so true is returned;
		// from 23 on Settings.System.canWrite decides.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// Stores the pending request, then asks for confirmation. OK opens the system
		// write-settings screen for this package with REQUEST_WRITE_SETTINGS, and the flow resumes
		// in onActivityResult.
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the permission is checked directly instead of using
		// resultCode. If granted, the stored code and position continue to the storage step;
		// otherwise they are dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingRequestExtra);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestExtra = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Mode preferences live in this named file, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private boolean isPhoneAvailable() {
		// True when there is no telephony manager or the device reports any phone type other than
		// none. The ringtone menu entry and ringtone setting require this.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtoneFromTrack(int index, int ringtoneType) {
		// Needs mounted external storage and a valid index. Live streams are rejected for every
		// type, and ringtones are rejected on devices without a phone. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type, and replies with a
		// RINGTONE_SET or ERROR broadcast.
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Any type other than the three RingtoneManager constants throws, so callers must pass one
		// of those.
		String typeName = "";
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		// The negative button reuses okListener, whose non-positive branch clears the pending
		// request. Back or an outside tap goes to cancelListener, which does the same.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean isPlayingCurrentPlaylist() {
		// Checks only that the service holds this playlist, not that it is playing. Most control
		// updates and every service broadcast are gated on it.
		boolean match = audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
		return match;
	}

	private void playTrackAt(int position) {
		// Uses the field through a local; onCreate sets it, so this method must not run before
		// onCreate.
		RecyclerView recyclerView = this.recyclerView;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, so an out-of-range position or a missing adapter
		// gives null and nothing plays. Nothing plays either while the audio service is not
		// connected.
		AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (itemToPlay != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes updateSeekBar reload the title from the service for the new
			// track.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// When not yet bound, the play intent also serves as the bind intent;
				// onServiceConnected then refreshes the seek bar.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop drops the reference. It is
		// enabled only while the service holds this playlist.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max and progress come straight from the service, in the same units it uses
					// for positions. A position or duration of -1 shows as "0:00".
					progressBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second progressUpdater chain only while playing.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The updater's setProgress calls report fromUser
						// false and so never feed back into seekTo. Dragging while another
						// playlist plays only moves the label.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				progressBar.setOnSeekBarChangeListener(listener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}
	private void setTitleText(String text) {
		// statusText is saved in instance state, and the Stopped and now-playing handlers compare
		// it with the no_track placeholder.
		statusText = text; // Save for later
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackData) {
		// May be called from a loader's callback thread, so only the loader references are cleared
		// here. All view work is posted to the UI handler.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					// A null result or the shared empty ShoutcastInfo instance, compared by
					// reference, gives only the item title and description.
					if (trackData == null || trackData == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (trackData.getSongTitle().length() > 0) {
							// The stream's song title goes under the item title after a blank
							// line. The stream summary lists online status, current and unique
							// listeners, peak, max and bitrate, one per line.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String status = trackData.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + lineSeparator +
								getString(R.string.metadata_current_listeners, trackData.currentListeners,
										trackData.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, trackData.bitrate);
					}
					// Streams carry no artist, album or year, so those sections are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String contents) {
		// True for any non-null uri other than lastBadHtml; a null uri gives false.
		return contents != null && !contents.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String uri) {
		// True only when the cache service is bound, the uri is non-empty and the cache file path
		// it reports exists on disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view to show progress. If the menu does not exist yet,
		// the request is kept in startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		// Collapses progress when possible and always drops any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A background of -1 leaves the music controls' background unchanged; the title colour is
		// applied either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null) {
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleColor);
	}

	private void applyToolbarColors(int titleColor) {
		// Derive colors from toolbar title color
		if (titleColor == -1) {
			int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, attrId));
			}
		} else {
			activeColor = titleColor;
		}
		inactiveColor = activeColor;
		int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, attrId), activeColor);
		}

		// Apply derived colors to controls
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityTitle =getString(R.string.Audio217108_activity_title);
		return activityTitle;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio217108_activity_title);
		int resourceId;
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			resourceId = R.layout.music_controls;
			stub.setLayoutResource(resourceId);
			// With View.NO_ID the inflated layout keeps its own root id instead of taking over the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		int listId = R.id.recycler;
		recyclerView = (RecyclerView)findViewById(listId);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean isGettingTrackInfo = false;
		if (savedInstanceState != null) {
			// Keys must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isGettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is idle: an expandable playlist is loaded from the saved JSON, with age
		// 0 when a track-info dialog is being restored and 24 hours otherwise. A fixed playlist is
		// built synchronously from the resource arrays and shown at once.
		if (!Audio217108_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio217108_track_types, R.array.Audio217108_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || isGettingTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio217108/playlist_695224_674155_217108";
				Playlist.PlaylistExpander resources = expander
						.addTracks(this, R.array.Audio217108_track_files, R.array.Audio217108_track_titles,
								R.array.Audio217108_track_descriptions, R.array.Audio217108_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding, as after a rotation: only a fresh start
			// recomputes the flags, and progress shows while expanding. The playlist itself
			// arrives by broadcast after onStart registers the receiver.
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio217108_track_types, R.array.Audio217108_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio217108_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Routes hardware volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 derives the control colours from the theme until onToolbarSwatchReady supplies a real
		// title colour.
		applyToolbarColors(-1);
	}

	private int lastRotation = -1;

	@Override
	public void onClick(View view) { // Handle button clicks
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selected = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", selected);
					intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio217108.getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (id == R.id.prev) {
						if (isPlayingCurrentPlaylist()) {
							Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(intent);
						} else {
							if (playlist != null) {
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
						}
					} else {
						if (id == R.id.next) {
							if (isPlayingCurrentPlaylist()) {
								Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.next(Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.indicator_shuffle) {
								ShuffleMode mode = getShuffleMode();
								if (mode == ShuffleMode.SEQUENTIAL) {
									setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
								} else {
									setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
								}
							} else if (id == R.id.indicator_repeat) {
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
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					int textId = R.id.title_text;
					TextView titleTextView = (TextView) trackInfoView.findViewById(textId);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					int headingId = R.id.artist_heading;
					int lineId = R.id.artist_line;
					int valueId = R.id.artist_text;
					View heading = trackInfoView.findViewById(headingId);
					View line = trackInfoView.findViewById(lineId);
					TextView textView = (TextView) trackInfoView.findViewById(valueId);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else { // no value
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingId = R.id.album_heading;
					lineId = R.id.album_line;
					valueId = R.id.album_text;
					heading = trackInfoView.findViewById(headingId);
					line = trackInfoView.findViewById(lineId);
					textView = (TextView) trackInfoView.findViewById(valueId);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else { // no value
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingId = R.id.year_heading;
					lineId = R.id.year_line;
					valueId = R.id.year_text;
					heading = trackInfoView.findViewById(headingId);
					line = trackInfoView.findViewById(lineId);
					textView = (TextView) trackInfoView.findViewById(valueId);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else { // no value
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingId = R.id.shoutcast_heading;
					lineId = R.id.shoutcast_line;
					valueId = R.id.shoutcast_text;
					heading = trackInfoView.findViewById(headingId);
					line = trackInfoView.findViewById(lineId);
					textView = (TextView) trackInfoView.findViewById(valueId);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingId = R.id.description_heading;
					lineId = R.id.description_line;
					valueId = R.id.description_text;
					heading = trackInfoView.findViewById(headingId);
					line = trackInfoView.findViewById(lineId);
					textView = (TextView) trackInfoView.findViewById(valueId);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										// Posted so the scroll runs after the ScrollView has
										// measured its new text; earlier, scrollTo would be
										// clamped.
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else { // no value
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			final AudioItem item = pendingTrackItem;
			// Live items fetch stream metadata unless their uri matches lastBadHtml, in which case
			// info shows at once without stream data. Other items read tags from an asset file
			// descriptor or through RemoteInfoTask. With no item, an error runnable is posted.
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataTask.TrackCallback liveTask = new Audio217108StreamInfoCallback(this, item);
						MetadataTask task = new MetadataTask(liveTask);
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					final TrackInfoListener remoteTask = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The progress dialog is removed first so it disappears even
									// when no tags could be read.
									removeDialog(DIALOG_GET_TRACK_INFO);
									// No tags could be read: only the progress dialog goes.
									if (trackInfo == null) {
										return;
									}
									trackInfoTitle = trackInfo.title;
									trackInfoAlbum = trackInfo.album;
									trackInfoArtist = trackInfo.artist;
									trackInfoYear = trackInfo.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(remoteTask);
						trackInfoLoader = task;
						try {
							String path = item.uri;
							String assetsFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder: uri "a.mp3" with
							// folder "music" opens "music/a.mp3".
							if (assetsFolder != null && !"".equals(assetsFolder)) {
								path = assetsFolder + '/' + path;
							}
							AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { fileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio217108BasicInfoRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(remoteTask);
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else { // There is no track item
				if (handler != null) {
					handler.post(new Audio217108TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any running info loader so its callback cannot post dialogs for a finished
		// activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onStart() {
		// Re-reads the player type, binds the audio service unless bound or binding, binds the
		// cache service, registers each receiver once, then updates the seek bar, which stays
		// disabled until the service connects.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes the bindService result, so onStop unbinds even if
			// onServiceConnected has not yet run.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter flt = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			flt.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			flt.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			flt.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			flt.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			// Receivers are unregistered and nulled in onStop, so each onStart registers a fresh
			// set and never registers one twice.
			flt.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, flt);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter flt = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			flt.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			flt.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, flt);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter flt = new IntentFilter(
					"com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			flt.addAction("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			flt.addAction("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			flt.addAction("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			flt.addAction("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.ERROR");
			flt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, flt);
			}
		}
		updateSeekBar();
	}

	// Carries the current track and playback state over to the loaded playlist and hands it to the service
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service or a loaded playlist nothing changes.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				// When the service still holds the activity's previous playlist object, the index
				// is left as is. When it holds some other playlist, the loaded one is handed over
				// only if it identifies as the same list; otherwise the method returns and the
				// service keeps its own.
				if (!serviceList.isEqualTo((Object) playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the item being played.
					// If not, that item is found in the loaded list by identity, then by uri.
					// Example: service index 3 but the playing item sits at index 5 of the loaded
					// list, so 5 becomes current.
					int current = serviceList.getCurrentIndex();
					if (current == -1 || !AudioItem.areSame(serviceList.getItem(current),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							current = loadedPlaylist.indexOf(currentItem);
							if (current == -1) {
								current = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							current = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(current)) {
						loadedPlaylist.setCurrentIndex(current);
					}
				}
				// Copies the service's playback state onto the loaded playlist before handing it
				// over, so the rows show the right play state.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both adopt the manager's playlist with the stored modes, sync it
		 * into the service, redraw, and re-hand it to the service when it was playing this list.
		 * LOADED also saves it and restarts the seek bar and blinking; EXPANDED hides refresh
		 * progress. NOT_LOADED triggers an expansion from the resource arrays.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or its playlist matches the one being replaced.
				boolean wasPlaying = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio217108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the adopted playlist, now carrying the current modes, back through
					// the manager.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean wasPlaying = audioService != null && ((audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio217108_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev674155.app695224.Audio217108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name it does not know; only ERROR_EXPANDING is
					// acted on, by hiding refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this activity's playlist.
		 * STATE_CHANGED updates the controls for the new state and then redraws the rows.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
				intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
				// The state name must match a PlaybackState constant, otherwise valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (progressBar == null) {
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					case Preparing:
						// Preparing shows the new title and the pause button at once and resets
						// the time to zero before the track starts.
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && currentTimeView != null) {
							progressBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					// A missing SEEK_POSITION extra is read as 0.
					int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Real text that arrives while the
				// service is stopped and the title holds something other than that placeholder is
				// blanked, matching the Stopped handling.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			} else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line rather than as a toast.
				String message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean saving = Audio217108_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		progressBar = null;
		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The last title text, kept so it can be saved and restored and compared with the no_track
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Track info fields shared between the loader callbacks, onPrepareDialog and saved instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	int trackInfoScrollY;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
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
			PlaylistStatus status = Audio217108_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	private void savePlaylistPosition() {
		// Stores the first fully visible row, or 0 when none is fully visible (-1), and with a
		// playlist also its player state name and current index. commit writes synchronously
		// before returning.
		if (layoutManager != null) {
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIndex == -1) {
				firstVisibleIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						String text = playlist.playerState.name();
						editor.putString("playerState", text);
						int index = playlist.getCurrentIndex();
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	final class CacheSyncTask extends AsyncTask {

		Audio217108 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean checkFiles = CacheSettings.isAutoDelete();
				boolean downloadsAllowed = CacheSettings.isAutoDownload();
				final int count = owner.playlist.size();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem nowPlayingItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on each item, so the cancel from onStop stops the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean sameTrack = item.isSameAs(nowPlayingItem);
							if (owner.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								boolean isComplete = cacheItem.complete;
								if (isComplete) {
									if (!checkFiles || !owner.cachedFileExists(fromUri)) {
										owner.cacheService.setComplete(fromUri, false);
										needsRefresh = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLive()) {
											owner.cacheService.download(item.uri, false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// Playing or streaming marks are kept only for the track the
									// service is playing from this playlist.
									if (!samePlaylist || !sameTrack) {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}
							if (samePlaylist && sameTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the completeness check runs, since no
					// current track can be known.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (owner.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = owner.cacheService.getItem(fromUri);
								boolean isComplete = cacheItem.complete;
								if (isComplete) {
									if (!checkFiles || !owner.cachedFileExists(fromUri)) {
										owner.cacheService.setComplete(fromUri, false);
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(needsRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsRefresh = (Boolean) result;
			// Redraws only when some entry changed and the task was not cancelled by onStop.
			if (!isCancelled()) {
				if (needsRefresh) {
					if (owner.recyclerView != null) {
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			Audio217108.getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int contextItemId) {
		if (playlist != null && playlist.isValidIndex(contextItemId)) {
			AudioItem item = playlist.getItem(contextItemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, contextItemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) menu.add(1, contextItemId, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundEnabled) menu.add(2, contextItemId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundEnabled) menu.add(3, contextItemId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, contextItemId, 0, R.string.audio_context_menu_share);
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
}
