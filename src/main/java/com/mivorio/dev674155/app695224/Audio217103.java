/*
 * Shows one audio playlist in a list and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService; onStart binds both and registers three broadcast
 * receivers, and onStop releases them all. Taps, options-menu and context-menu choices become
 * Intents or calls to those services, and the player's state, position, text and error broadcasts
 * update the seek bar, play/pause buttons and title. Expandable playlists are loaded or expanded
 * by Audio217103_PlaylistManager, which hands results back through its static current playlist
 * plus a broadcast; other playlists are built directly from resource arrays. Repeat and shuffle
 * modes persist in a named preferences file. Setting a sound chains a write-settings check, a
 * storage-permission request and SetRingtoneService, with two pending fields carrying the choice
 * across those callbacks.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles audio items like music files and podcast episodes.
 * Can play the items individually or as a playlist.
 */

public class Audio217103 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Passed to NowPlayingText.getText when share text has to fall back to the generic listening
	 * text.
	 */
	int themeColor = -1;
	/**
	 * Last toolbar color reported by onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

	/**
	 * Text last shown as the track title through setTitle; saved and restored with the instance
	 * state, and compared with the no-track string when playback stops.
	 */
	private String statusText;

	/**
	 * Second step of the set-sound flow. requestCode 1, 2 or 3 picks ringtone, notification or
	 * alarm, and the value passed as ringtoneType is the context-menu item id, which setRingtone
	 * uses as the playlist index. Both are stored in the pending fields first because the dialog
	 * answer and the permission result arrive later in separate callbacks. When storage permission
	 * is already granted the sound is set at once and the pending pair goes back to -1.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The system asks for a rationale, so a confirm dialog explains the request; only the
			// positive button goes on to ask, reusing the stored pending code so
			// onRequestPermissionsResult can map it back to a sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// showConfirmDialog gives this one listener to both buttons, so
								// which tells them apart; any answer other than positive drops the
								// pending choice.
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio217103.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No rationale needed: ask directly, and the outcome is delivered to
				// onRequestPermissionsResult under this same request code.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: map the request code to its RingtoneManager type; an
			// unknown code sets nothing.
			switch (requestCode) {
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset so a later onActivityResult or permission result cannot replay this choice.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	// Asks the user to allow this app to modify system settings.
	private void requestWriteSettings(int requestCode, int ringtoneType) {
		// Stores the choice, then on the positive button opens the system write-settings screen
		// for this package under WRITE_SETTINGS_REQUEST_CODE. onActivityResult resumes with
		// requestStoragePermission once canWriteSettings turns true; declining or cancelling
		// clears the pending pair.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	// Handles a selection made in the context menu.
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items are added with the playlist index as item id and the action as group id, so
		// the switch reads the group and every branch treats id as the track index. An id of -1
		// skips all actions, and groups this switch does not match fall through to the superclass.
		boolean handled = false;
		int id = item.getItemId();
		if (id != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				// Set Ringtone
				case 1:
					// Each set-sound entry does nothing while its feature flag is off; otherwise
					// write-settings permission is checked before storage permission, and request
					// code 1, 2 or 3 records which sound type was chosen.
					if (ringtoneEnabled) {
						if (canWriteSettings())
							requestStoragePermission(1, id);
						else
							requestWriteSettings(1, id);
					}
					handled = true;
					break;
				// Set Notification Sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings())
							requestStoragePermission(2, id);
						else
							requestWriteSettings(2, id);
					}
					handled = true;
					break;
				// Set Alarm Sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings())
							requestStoragePermission(3, id);
						else
							requestWriteSettings(3, id);
					}
					handled = true;
					break;
				// Share
				case 4:
					// Share builds plain text for the chosen row; a missing playlist or item shows
					// an error toast and no share Intent is started. An empty formatted text falls
					// back to the generic listening text.
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String text = nowPlayingText(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, NowPlayingText.getText(this, themeColor));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				// Play
				case 14:
					// Play and Play Streaming both go through playTrack, which moves the
					// playlist's current index and asks the service to play that index.
					playTrack(id);
					getAudioEventName();getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					// Play Streaming
					playTrack(id);
					getAudioEventName();getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause
				case 16:
					// Pause and Stop act only when this row is the current track of the same
					// playlist the service holds; otherwise nothing is sent but the item still
					// counts as handled.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							// AudioPlayerService will not auto-start when the state changes
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				// Stop
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							// AudioPlayerService will not auto-start when the state changes
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				// Reset (goes to start)
				case 18:
					// For the service's current track Reset seeks to 0 and clears the saved cache
					// progress; for any other row only the cached progress is cleared. dirty
					// triggers a full row refresh so the adapter redraws the progress.
					if (audioService != null && playlist != null) {
						boolean dirty = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							// AudioPlayerService will not auto-start when the state changes
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}
							dirty = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							dirty = true;
						}
						if (dirty) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				// Display Track Information
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							boolean shoutcast = audioItem.type.isLive();
							// The item is parked in pendingTrackItem because onPrepareDialog for
							// dialog 3 reads it to start the lookup.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				// Download to Cache and Autoplay
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Only downloadable, non-live items are cached. When the cache service
							// is not bound, the same request goes out as a DOWNLOAD Intent whose
							// AUTOPLAY extra matches the last argument of download().
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								getAudioEventName();getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				// Download to Cache only
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Same path as the entry above but with autoplay off, so the file is
							// only stored.
							if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, false);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					handled = true;
					break;
				// Cancel Download
				case 13:
					if (playlist != null) {
						// Cancelling needs a bound cache service; without one nothing is sent.
						if (audioCacheService != null) {
							audioItem = playlist.getItem(id);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				// Delete Cached Copy
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// Delete falls back to a DELETE Intent to AudioCacheService when it is
							// not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		// Handled actions short-circuit, so the superclass sees only items this switch did not
		// claim.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts. Any other value throws
	 * IllegalArgumentException, so it must receive a mapped RingtoneManager type, never the raw
	 * request code.
	 */
	private String ringtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	// Setup the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is promoted to an always-visible action or removed entirely. The refresh item is
		// kept only when needRefreshAction is set, and its reference is stored for
		// showRefreshProgress; if progress was requested before the menu existed, progressPending
		// makes it appear now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Handles a click on a menu item
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh stores the list position first so refreshList can scroll back to it once the
		// expanded playlist arrives.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAudioEventName();getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Sharing prefers a prepared service: its now-playing text becomes the listening
				// text unless it equals the no-track string, and a remote current item appends its
				// uri after a space. Without a prepared service the playlist's current item is
				// formatted by nowPlayingText, and an empty result falls back to the generic
				// listening text.
				String text = "";
				// prefer the audio service so we get both the title and location
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track)))
							text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (text.length() > 0)
								text += " ";
							text += currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = nowPlayingText(currentItem);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, NowPlayingText.getText(this, themeColor));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			// The shuffle entries persist the mode but leave handled false, while the repeat
			// entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Named preferences file holding the repeat and shuffle modes; the shuffle mode is stored
	 * under the key PLAYLIST_MODE.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
	private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	private static final String SHUFFLE_MODE_PREFERENCE = "PLAYLIST_MODE";

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins, and a missing key yields OFF, so the fallbacks to the playlist,
		// then the service, then OFF run only if no preferences object is returned. A stored name
		// that is not a RepeatMode constant makes valueOf throw.
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(REPEAT_MODE_PREFERENCE, Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString(SHUFFLE_MODE_PREFERENCE, Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen: if the permission is now granted and a
		// choice is pending, continue with the storage-permission step; otherwise drop the pending
		// choice.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set-sound choice carried across dialogs and permission callbacks; -1 in either field means
	 * nothing is pending. The code is 1, 2 or 3 for ringtone, notification or alarm, and the other
	 * value is the playlist index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Maps request codes 1, 2 and 3 to the three RingtoneManager types and sets the pending
		// track only when the first result is granted. Other codes go to the superclass. The
		// pending pair is cleared on every path, granted or not.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onCreate(Bundle outInstances) {
		// Builds the screen: inflates the music controls, wires the buttons, sets up the list,
		// restores saved dialog and status state, then either starts a playlist load or builds the
		// playlist directly.
		super.onCreate(outInstances);

		Playlist.PlaylistExpander builder;

		setToolbarTitle(R.string.Audio217103_activity_title);

		// we might need to show the music controls if we're reloading after a configuration change
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated on every creation; setInflatedId(NO_ID) lets the inflated layout
		// keep its own id, and a null view hides the stub.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
				stub.setVisibility(View.GONE);
		}

		// Hook up play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Hook up pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Hook up previous button
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Hook up next button
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Hook up shuffle button
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Hook up repeat button
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set the layout containing the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The LinearLayoutManager is kept in a field so saveListState and refreshList can read and
		// restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// restore the current state
		if (outInstances != null) {
			// These keys mirror onSaveInstanceState, including LastBad7Html; a mismatch would lose
			// the state silently.
			showingTrackInfo = outInstances.getBoolean("ShowingTrackInfo");
			lastBadHtml = outInstances.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) outInstances.getParcelable("GettingTrackInfo");
			trackInfoTitle = outInstances.getString("TrackInfoTitle");
			trackInfoAlbum = outInstances.getString("TrackInfoAlbum");
			trackInfoArtist = outInstances.getString("TrackInfoArtist");
			trackInfoYear = outInstances.getString("TrackInfoYear");
			trackInfoShoutcast = outInstances.getString("TrackInfoShoutcast");
			trackInfoDescription = outInstances.getString("TrackInfoDescription");
			trackInfoScrollY = outInstances.getInt("TrackInfoScrollY", 0);
			statusText = outInstances.getString("StatusText");
			if (statusText != null)
				setTitle(statusText);
			// Restoring these lets onCreateOptionsMenu keep the refresh entry and resume its
			// progress indicator after recreation.
			progressPending = outInstances.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = outInstances.getBoolean("NeedRefreshAction");
			playlistExpandable = outInstances.getBoolean("PlaylistIsExpandable");
		}

		// No automatic first-track play is pending at start; refreshList and the player connection
		// check this flag.
		pendingRefresh = false;

		// When the playlist manager is idle, resource arrays decide whether the playlist is
		// expandable. Expandable lists are loaded from the saved JSON with max age 0 while track
		// info is showing or pending and 86400000 ms (24 hours) otherwise, and the answer arrives
		// as a broadcast. Other lists are built synchronously from the track arrays with the
		// persisted modes and shown at once.
		if (!Audio217103_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio217103_track_types,
					R.array.Audio217103_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// load without an age limit while track info is being shown
				loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0l : 86400000L);
			} else {
				// create the playlist
				builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio217103/playlist_695224_674155_217103";
				builder = builder.addTracks(this,
						R.array.Audio217103_track_files,
						R.array.Audio217103_track_titles,
						R.array.Audio217103_track_descriptions,
						R.array.Audio217103_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// is the playlist expandable?
			if (outInstances == null) {
				// get the info from resources
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio217103_track_types, R.array.Audio217103_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio217103_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the playback volume of the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show the banner ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		// The current display rotation is recorded once here.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyColors to take the accent from the toolbar theme until onToolbarSwatchReady
		// supplies colors.
		applyColors(-1);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	//
	// Handle clicks
	//
	@Override
	public void onClick(final View view) {
		// Null views are ignored. Each button maps to a service action Intent; prev and next fall
		// back to moving the local playlist when the service is not playing this playlist.
		if (view != null) {
			switch (view.getId()) {
				// play current playlist
				case R.id.play:
					// Play hands this playlist to the service and starts at its current index, or
					// at 0 when there is no playlist, with player type 0.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent i = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						i.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
						startService(i);
						getAudioEventName();getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service plays this playlist the step happens there and its
					// broadcasts update the screen; otherwise only the local current index moves
					// and the rows are redrawn to show it.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(),
								null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The shuffle button toggles between the two modes read from preferences and
					// confirms with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a
					// stored ONE_TRACK, for example, becomes ALL_TRACKS with the repeating-all
					// toast.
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
					break;
			}
		}
	}

	/**
	 * One Toast is reused so rapid taps replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Null or empty text shows nothing; the toast is created lazily with empty text and then
	 * updated through setText.
	 */
	private void showToast(String text) {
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
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
	 * playlist, the icon and the preferences. The service's list is reshuffled only when its order
	 * differs from the local one or there is no local list, so matching orders are not shuffled a
	 * second time. commit() writes synchronously, so getShuffleMode sees the new value at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		if (playlist != null && mode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * Updates the service, the local playlist, the icon and the preferences in that order; the
	 * repeat-button cycle in onClick reads the committed value back through getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * OFF shows the plain repeat icon tinted with tintColor, ONE_TRACK the repeat-one icon in
	 * accentColor, and ALL_TRACKS the plain icon finished with accentColor, so the accent marks an
	 * active mode.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * SHUFFLE only recolors the icon to the accent and keeps its drawable; SEQUENTIAL and any
	 * other value reset the shuffle drawable and the dimmer tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers branch on the button id; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null) {
				MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subItem = sub.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * getAudioEventName combines these into the lowercase name audio_event; ANALYTICS_AUDIO_KEY is
	 * also the activity type reported for analytics.
	 */
	private static final String ANALYTICS_AUDIO_KEY = "Audio";
	private static final String ANALYTICS_EVENT_KEY = "Event";

	/**
	 * Formats title (artist, album, year) using only the non-empty parts; title Song, artist A,
	 * year 1999 and no album give "Song (A, 1999)". Remote items append their uri after a space.
	 * With no title the uri alone is used, and a null item gives empty text. The result is then
	 * wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				text = audioItem.title;
				if (hasArtist || hasAlbum || hasYear) {
					text += " ";
					text += "(";
					if (hasArtist) {
						text += audioItem.artist;
						if (hasAlbum) {
							text += ", " + audioItem.album;
						}
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasAlbum) {
						text += audioItem.album;
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasYear) {
						text += audioItem.year;
					}
					text += ")";
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Color -1 takes the accent from the text color of the toolbar theme style when that attribute
	 * exists, otherwise keeping the current accent; any other value is used directly. tintColor
	 * starts as the accent and, with the theme attribute present, becomes the theme's secondary
	 * text color derived from it. Playback buttons, title and times get the accent, while shuffle
	 * and repeat get the tint until their update methods recolor them.
	 */
	private void applyColors(int color) {
		ImageView imageView;
		if (color == -1) {
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, attr));
		} else {
			accentColor = color;
		}
		tintColor = accentColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0)
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, attr), accentColor);

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		// Color -1 leaves the music controls background as it is; the accent always goes to
		// applyColors, where -1 again means the theme color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		applyColors(accent);
	}

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		// Coming back to an expandable playlist: an EXPANDED manager status triggers a new
		// expansion, and a SAVED status reloads the saved file, accepting a copy up to 24 hours
		// old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.isEnabled();
			PlaylistStatus status = Audio217103_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The list position and player state are saved on every pause so refreshList can restore
		// the scroll.
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	// Remembers the list position, the player state and the current track.
	private void saveListState() {
		// A result of -1 (no row fully visible) is stored as 0. Values go to the activity's own
		// preferences, separate from the named mode file, and refreshList reads listIndex back to
		// scroll.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate. The track-info scroll offset is read from
		// the live view and written only while that dialog is showing.
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		// save the information we need to recreate the track info dialog
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Reads the player type, binds both services and registers the three receivers.
		// serviceBinding blocks a second bind while one is in flight, cacheBound takes
		// bindService's return value, and each receiver is registered only while its field is
		// null, matching onStop, which unregisters and nulls them. updateSeekBar then reflects the
		// service if it is already bound.
		super.onStart();
		playMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// register to receive broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// Mirrors onStart: saves an expandable playlist unless the manager is already saving or
		// expanding, cancels the cache cleanup, unbinds, unregisters, and forgets the cached title
		// and seek bar views so they are looked up again. Clearing seekBar also stops
		// progressUpdater from rescheduling itself.
		super.onStop();
		if (playlistExpandable && !Audio217103_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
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
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running track-info lookup is cancelled and the pending item and service reference are
		// dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main supplies the views this class looks up, such as the recycler, the seek bar,
		// the ad layout and the music controls stub.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Plays the specified track.
	 *
	 * @param playlistIndex the track to play
	 */
	private void playTrack(int playlistIndex) {
		// The current index is set before the service is told, so the rows and the service agree
		// on the track. Nothing plays unless the adapter has an item at that index and the service
		// is bound. titleView is cleared so the next setTitle re-finds the view; if the service is
		// not marked bound, the play Intent is also used to bind, otherwise the seek bar is
		// refreshed now.
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// AudioPlayerService will not auto-start when the state changes
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlistIndex);
				startService(serviceIntent);
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		// The manager takes the playlist from its static current-playlist slot, not from the
		// Intent, so setCurrentPlaylist must run before startService.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.SAVE", null,
				this, Audio217103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217103_playlist.json");
		Audio217103_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expand and load the playlist.
	 */
	private void expandPlaylist() {
		// Seeds the manager with a playlist built here without tracks but with path, source, modes
		// and owner, then passes the track resource ids for it to fill in. SAVE_AFTER_EXPANDING
		// asks it to store the result under the shared file name; completion arrives as
		// PLAYLIST_EXPANDED or ERROR, and the refresh progress shows until then.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio217103_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio217103/playlist_695224_674155_217103";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio217103_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217103_track_files);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217103_track_titles);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217103_track_descriptions);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217103_track_types);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217103_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/// Progress Dialogs ///

	boolean showingTrackInfo;

	private boolean isPlayingPlaylist() {
		// True when the service holds a list that isSameAs accepts for this screen's list; most
		// button actions and every player broadcast depend on it.
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check for modifying system settings, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false, which
		// hides the ringtone menu entry and blocks setting a ringtone.
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Uri of a stream whose lookup is skipped; restored from saved state and compared in
	 * isDifferentFromLastBadHtml.
	 */
	volatile String lastBadHtml;

	private boolean isDifferentFromLastBadHtml(String from) {
		// A null uri counts as not different, so it never starts a stream lookup.
		return from != null && !from.equals(lastBadHtml);
	}

	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;

	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		// Result sink for every track-info lookup: the task and pending item are cleared at once,
		// and the dialog work is posted to the handler. It removes progress dialog 3 and shows
		// dialog 2, whose onPrepareDialog reads the fields set here. For a stream with a song
		// title, the title reads item title, two line separators, then the song title, and the
		// status block lists online state, listeners, peak, maximum and bitrate. Artist, album and
		// year are blanked so those rows hide.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								(shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
										getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
										getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
										getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Scroll offset of the description; reset to 0 for each new result and reapplied after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown in dialog 2; a null or empty field hides its row.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details dialog 3 should fetch; set before showDialog(3) and cleared when a result
	 * arrives or the lookup is cancelled.
	 */
	AudioItem pendingTrackItem;

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 is the track-info view with an OK button; dialog 3 is an indeterminate progress
		// dialog whose cancel aborts the lookup. A dialog is created once per id until
		// removeDialog, so per-show content belongs in onPrepareDialog.
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// on cancel kill the task
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running lookup is cancelled; removing dialog 3 forces a fresh
						// creation next time.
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

	// setting the track information if it was found after the dialog was created
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs on every showDialog. For dialog 2 each optional section (artist, album, year,
		// stream, description) shows its heading, divider and text only when its value is
		// non-empty.
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View heading;
		View line;
		View scrollView;
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = (ScrollView) scrollView;
							// Scrolling is posted because the new text is not laid out yet; it
							// restores the offset saved before recreation.
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Each prepare of dialog 3 starts one task. Its callback removes this dialog and shows
			// dialog 2.
			final AudioItem item = pendingTrackItem;
			// Live items are looked up unless their uri equals lastBadHtml, in which case empty
			// stream info is shown straight away.
			if (item != null) {
				if (item.type.isLive()) {
					if (isDifferentFromLastBadHtml(item.uri)) {
						// get metadata for the shoutcast url
						pendingTrackItem = item;
						MetadataTask.TrackCallback callback = new Audio217103StreamInfoCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else /* not streaming */ {
					pendingTrackItem = item;
					TrackInfoListener callback = new Audio217103TrackInfoCallback(this, item);

					// Assets are opened relative to the playlist folder; folder music and uri
					// a.mp3 open music/a.mp3. If the asset cannot be opened, the pending state is
					// cleared and the posted fallback shows the item's own title and description.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						String filename = null;
						try {
							filename = item.uri;
							String subdir = playlist != null ? playlist.folder : null;
							if (subdir != null && !"".equals(subdir)) {
								filename = subdir + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, null);
									}
								});
						}
					} else {
						// Other non-live items are fetched by uri in the background.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// don't think we can remove the dialog from within the onPrepare() callback
				if (handler != null) {
					// Without a pending item there is nothing to look up, so the error runnable is
					// posted instead.
					handler.post(new Audio217103TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * The one outstanding lookup; cancelled from the progress dialog or onDestroy and cleared by
	 * showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Loads the saved cache index, then starts the cleanup task; the task reads
			// audioCacheService through activity, so both must be set before execute.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			audioCacheService.requestLoad("Audio217103_cache.dat");
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = Audio217103.this;
			cacheCleanupTask.execute();
		}


		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};


	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Once bound: refresh the seek bar, stop the blinker if paused, and reconcile
			// playlists. An empty service takes this list; a service already holding the same list
			// replaces the local reference and the adapter's, so both show the service's current
			// index. A pending refresh then plays the first track.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// update the count label
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.stop();
			}

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// if there's a new playlist available, set it
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					// AudioPlayerService will not auto-start when the state changes
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(p)) {
					// Adopting the service's instance keeps one shared list, so index changes made
					// by the service show in the rows.
					playlist = p;
					// AudioPlayerService will not auto-start when the state changes
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(p);
				}
				// A refresh requested before binding plays the first track now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private void updateSeekBar() {
		// Re-finds the seek bar on each call. It is enabled only while the service plays this
		// list. With a prepared player the maximum is the duration the service reports, a position
		// or duration of -1 shows 0:00, and the progress loop starts while playing. Play/pause
		// buttons follow the playing state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop; progressUpdater then reschedules
						// itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time label follows the drag in either case.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// Updates the seek bar and the current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		// Self-rescheduling tick every 1000 ms while the service plays; it stops when playback
		// ends, the service is gone or onStop clears seekBar.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio217103.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is visible only while playing this list; every other case shows play.
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private SeekBar seekBar;

	/**
	 * serviceBound is true while connected; serviceBinding marks a bind request in flight so
	 * onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private void setTotalTime(String text) {
		// Looks up the total-time view once and reuses it.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private AudioServiceReceiver audioReceiver;

	private static String getAudioEventName() {
		return ANALYTICS_AUDIO_KEY.toLowerCase() + "_" + ANALYTICS_EVENT_KEY.toLowerCase();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio217103_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_AUDIO_KEY;
	}

	/**
	 * Player broadcasts registered in onStart; everything is ignored unless the service is playing
	 * this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter;
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra holds a PlaybackState name; valueOf throws if it is missing
					// or unknown. After any state change the rows are redrawn so the current
					// track's look follows.
					String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
					intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Playing and Preparing start the blinker on the time view and show
						// play/pause as playing; Paused stops it; Stopped resets the bar and time
						// and blanks the title unless it already reads no-track.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.stop();
							break;
						case Preparing:
							if (audioService != null)
								setTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitle("");
							}
							break;
					}
					adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when absent.
						int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text becomes the no-track string; while stopped, any title other than
					// no-track is blanked instead.
					String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTitle(text);
				} else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
					// Errors replace the title; a missing message leaves it unchanged.
					String error = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
					if (error != null) {
						setTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Views looked up lazily and cached; titleView is reset in onStop and playTrack to force a new
	 * lookup.
	 */
	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView titleView;

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTitle(String text) {
		// Records the text even when the view is missing, so onSaveInstanceState keeps it.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	// Setup the ringtone
	private void setRingtone(int playlistIndex, int ringtoneType) {
		// Requires mounted external storage and a valid index. Live streams are refused, and so is
		// a ringtone when hasTelephony is false; otherwise SetRingtoneService gets the item, the
		// playlist folder and the type, and its broadcasts go to SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem;
			if (playlist != null) {
				audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(int playlistIndex) {
		// Row taps play that track; negative indexes are ignored.
		if (playlistIndex >= 0) {
			playTrack(playlistIndex);
			getAudioEventName();getActivityTitleForAnalytics();
		}
	}

	private boolean playlistExpandable;
	/**
	 * Identifies the return from the write-settings screen in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Start values until applyColors computes theme colors.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Feature switches: with the three sound options off, their menu entries are not added and
	 * their handlers do nothing; sharing is on in both the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Creates a context menu for the selected track.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
		// Item id is the playlist index and group id the action, matching onContextItemSelected.
		// An invalid index leaves the menu empty; a null item gets a generic header and no
		// track-info entry.
		AudioItem audioItem;
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private CacheCleanupTask cacheCleanupTask;
	private Playlist playlist;
	private CacheLoader cacheSession;
	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * When true, the next refreshList or player connection may start track 0; onCreate starts it
	 * false.
	 */
	private boolean pendingRefresh;
	/**
	 * Refresh action item; null when the menu is not inflated or refresh was removed.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before refreshItem existed.
	 */
	private boolean progressPending;

	private void showRefreshProgress() {
		// Expands the refresh action view as the busy indicator; without the item the request is
		// remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		// Collapses the indicator and drops any remembered request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Each run flips the current-time view between visible and invisible, with blinkVisible
	 * holding the state to apply next; BlinkController decides when runs happen.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON if it is no older than maxAge milliseconds; it
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
		// expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.action.LOAD", null,
				this, Audio217103_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217103_playlist.json");
		intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the player service, keeping the track that is being played.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new one is simply handed over. When the service list is not
		// equal to the current one and isSameAs rejects the new list, the method returns without
		// touching the service. Otherwise the playing track is located in the new list and, if
		// valid, becomes its current index. The service's playback state is copied in before
		// setPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				Playlist.sync();
				if (!p.isEqualTo((Object) playlist)) {
					if (!p.isSameAs(newPlaylist)) {
						return;
					}
					int index = p.getCurrentIndex();
					// -1, or an index whose item is not the service's current item, means the
					// index cannot be trusted, so the new list is searched by item and then by
					// uri.
					if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// AudioPlayerService will not auto-start when the state changes
			audioService.startPosition = 0;
		}
	}

	// PlaylistManagerReceiver is the BroadcastReceiver for messages from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// samePlaylist is computed before the playlist field is replaced, so it compares the
			// service with the old list. LOADED and EXPANDED both adopt the manager's playlist,
			// apply the persisted modes, sync the service, redraw and update icons; LOADED also
			// saves, since EXPANDED was requested with save-after-expanding. NOT_LOADED falls back
			// to expansion.
			String action = intent.getAction();
			String statusString;
			if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio217103_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					// Handing the list over again keeps a service that had no list or the same
					// list in step with the replacement.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio217103_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev674155.app695224.Audio217103.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names a PlaylistStatus value; only ERROR_EXPANDING needs screen work,
				// ending the refresh indicator.
				statusString = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	// SetRingtoneReceiver is the BroadcastReceiver for messages from the SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Creates the adapter the first time with this activity as context, click and context-menu
	 * listener; later calls only swap its playlist. The scroll position saved by saveListState is
	 * restored. With a pending refresh, track 0 plays when the service is stopped or paused on
	 * another list, and the flag is then cleared.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// set the adapter if needed, otherwise hand it the current playlist
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217103));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted from dialog callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Visibility the blinker applies to the current-time view on its next run.
	 */
	private boolean blinkVisible = false;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background task that brings the cache state of the playlist items up to date.
	 */
	final class CacheCleanupTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio217103 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws rows only if the background pass changed an entry and the task was not
			// cancelled.
			Boolean state = (Boolean) result;
			if (!isCancelled() && state) {
				if (activity.recyclerView != null) {
					// update the items in the playlist
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(final Object[] items) {
			// Walks the playlist once and stops early when cancelled. A complete cache entry stays
			// complete only when auto delete is on and its cached file exists; otherwise it is
			// marked incomplete. With the player bound it also starts queued downloads, stops
			// entries that are playing but not current, and sets the current track to STREAMING,
			// PLAYING or PAUSED from the service.
			boolean dirty = false;

			AudioItem audioItem;
			CacheItem cacheItem;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cleanupEnabled = CacheSettings.isAutoDelete();
				boolean cacheEnabled = CacheSettings.isAutoDownload();
				AudioItem currentItem;
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, every playing or streaming entry here
					// is set to STOPPED and no entry gets a live state.
					currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					String path;
					AudioCacheService cacheService;
					CacheItem.CacheState cacheState;
					for (int index = 0, count = activity.playlist.size(); index < count; index++) {
						if (isCancelled())
							break;
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							path = audioItem.uri;
							boolean currentTrack = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(path)) {
								cacheItem = activity.audioCacheService.getItem(path);
								boolean complete = cacheItem.complete;
								if (complete) {
									boolean fileExists = cleanupEnabled;
									cacheService = activity.audioCacheService;
									if (fileExists && cacheService != null && path != null && path.length() > 0) {
										fileExists = new File(cacheService.getFilePath(path)).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setComplete(path, false);
										dirty = true;
									}
								}
								cacheState = cacheItem.state;
								// Queued entries start downloading only with auto download on and
								// only for downloadable, non-live items.
								if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else {
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
										if (!samePlaylist || !currentTrack) {
											activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
											dirty = true;
										}
									}
								}
							}
							if (samePlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										dirty = true;
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										dirty = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without the player only the completeness check runs.
					for (int index = 0, count = activity.playlist.size(); index < count; index++) {
						if (isCancelled())
							break;
						audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String path = audioItem.uri;
							if (activity.audioCacheService.hasItem(path)) {
								cacheItem = activity.audioCacheService.getItem(path);
								boolean complete = cacheItem.complete;
								if (complete) {
									boolean fileExists = cleanupEnabled;
									AudioCacheService cacheService = activity.audioCacheService;
									if (fileExists && cacheService != null && path != null && path.length() > 0) {
										fileExists = new File(cacheService.getFilePath(path)).exists();
									} else {
										fileExists = false;
									}
									if (!fileExists) {
										activity.audioCacheService.setComplete(path, false);
										dirty = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			// true if any cache entry was changed
			return new Boolean(dirty);
		}
	}
}
