/*
 * Shows an audio playlist screen and drives playback through a bound AudioService, which it
 * commands with startService intents. The list is either built at once from resource arrays or
 * loaded, expanded and saved by Audio217130_PlaylistManager, which hands results back through a
 * static current playlist and broadcasts. A second bound AudioCacheService handles downloads and
 * cache status, and CacheStateTask reconciles that status with playback in the background. Three
 * broadcast receivers are registered in onStart and removed in onStop; they carry service state,
 * playlist results and ringtone results back into the views. Context-menu actions cover track info
 * lookups through a wait dialog and an info dialog, sharing, cache actions, and saving a track as
 * ringtone, notification or alarm after the write-settings and storage permission steps.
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
import android.content.res.AssetManager;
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
 * The activity is its own click listener for the transport and mode buttons, and its own
 * item-click and context-menu listener for PlaylistAdapter, so taps and long presses on rows route
 * back into playTrack and onContextItemSelected.
 */
public class Audio217130 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Returns "audio_event": the lowercased prefix joined with "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dialog ids passed to showDialog. The wait dialog's prepare step starts the lookup, and the
     * info dialog shows the values the lookup produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITFOR_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult before the
     * pending save resumes.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * These three codes are stored in pendingRingtoneType and used as permission request codes.
     * requestStoragePermissionForSave and onRequestPermissionsResult map each one back to a
     * RingtoneManager type; they are not RingtoneManager constants themselves.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;

    /**
     * Used as menu group ids, while the item id of each entry carries the list position, so
     * onContextItemSelected dispatches on the group and reads the row from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_IMMEDIATE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance of the activity and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Records a refresh spinner request made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu starts the spinner once the item is found. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * The list shown in the RecyclerView. Manager broadcasts replace it, and onServiceConnected
     * swaps in the service's own Playlist object when the two are the same list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * When true the share action is pinned to the toolbar; otherwise it is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and restored
     * from saved state.
     */
    private boolean needRefresh;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when refresh is
     * removed, so both spinner helpers check it first.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast reused by showToast, so rapid mode toggles replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * Whether the track resource arrays need the manager to expand them. It decides between the
     * async load or expand path and building the playlist directly in onCreate, and whether onStop
     * and onRestart talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next updateListAdapter or service connection starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    private TextView currentTimeView;

    /**
     * Last text given to setTrackTitle, kept so it can be restored after recreation and compared
     * with the no_track placeholder.
     */
    private String statusText;

    /**
     * Flipped by each blinker run, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * Starting tint for the controls; applyToolbarTheme replaces both colors from the theme or
     * from the toolbar swatch.
     */
    private int tintColor = -536870913;
    private int mutedTintColor = -536870913;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, because it stays null until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and onStop does not try
     * to unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started on each cache connection and cancelled in onStop; cacheRefreshTask is only reset to
     * null in onServiceDisconnected.
     */
    private CacheStateTask cacheStateTask;
    private CacheStateTask cacheRefreshTask;
    private TextView totalTimeView;

    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread that
     * built the activity, where dialogs and views are touched.
     */
    private final Handler handler = new Handler();

    /**
     * Passed to NowPlayingText.getText to build the fallback share text when no other text is
     * available.
     */
    int contextTypeId = -1;

    /**
     * Inflated in onCreateDialog for the info dialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    boolean showingTrackInfo;

    /**
     * Values shown by the info dialog. The lookup callbacks write them and onSaveInstanceState
     * saves them, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while a request is pending, and saved as a
     * parcelable so onCreate knows one was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the wait dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;

    /**
     * Both are -1 when no save is pending. They carry the chosen request code and row through the
     * write-settings screen and the permission dialogs.
     */
    private int pendingTrackIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Uri of the last live stream whose status lookup returned null; isNewHtml compares against it
     * so that stream is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item and passes it through the listening_to format. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote item then
     * gets a space and its uri. With no title the uri alone is used, and a null item formats an
     * empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                nowPlaying += item.title;
                // Parentheses appear only when at least one of artist, album and year is
                // non-empty, and the present parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + item.album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += item.album;
                        if (hasYear) {
                            nowPlaying += ", " + item.year;
                        }
                    } else if (hasYear) {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0){
                nowPlaying += item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Ignores negative positions; any other position goes straight to playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses a CONTEXT_MENU_* group and the row position as item id, so
     * onContextItemSelected can read the position back. An invalid index leaves the menu empty,
     * and a null item gets a generic header with no track-info entry. The ringtone entry also
     * needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id; -1 and unknown groups go to the superclass. Every
     * known group reports handled even when its guard skipped the action, so the selection is not
     * passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // All three sound types follow one path: with system settings writable, which is
                // always so before API 23, the storage permission step follows; otherwise the
                // write-settings screen is shown first and the request resumes in
                // onActivityResult.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSave(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSave(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSave(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows the wait dialog; the lookup itself starts in
                // onPrepareDialog for DIALOG_WAITFOR_TRACK_INFO.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_WAITFOR_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Shares the row's text through ACTION_SEND. An empty text falls back to
                // NowPlayingText, and a missing playlist or item shows an error toast and starts
                // nothing.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(position);
                            if (selectedTrack != null) {
                                String toShare = buildNowPlayingText(selectedTrack);
                                if (toShare.length() == 0) {
                                    toShare = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, contextTypeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Only downloadable, non-live items are handled. With the cache service bound the
                // call is direct; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                // service, so the action works before binding has completed.
                case CONTEXT_MENU_PLAY_IMMEDIATE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same path as play-immediate, but with autoplay false in both the direct call and
                // the intent.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Needs the bound cache service; unlike download and delete, there is no intent
                // fallback here.
                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, and reset startPosition and auto-start before sending the action
                // intent.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the service's current track this seeks to 0 and resets the cached progress;
                // for any other row only the cached progress is reset. The adapter is redrawn only
                // when something changed, so row progress markers update.
                case CONTEXT_MENU_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean updatedList = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updatedList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updatedList = true;
                        }
                        if (updatedList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, directly through the bound service or through a DELETE
                // intent when the service is not bound yet.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217130_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen resumes the pending save if writing is now allowed,
     * and drops it otherwise. Example: alarm chosen for row 5 leaves pending (3, 5); with the
     * permission granted this calls requestStoragePermissionForSave(3, 5).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSave(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
     * Transport buttons command the service through intents; the mode buttons go through
     * setPlaylistMode and setRepeatMode, which also persist the choice.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Hands this playlist to the service and plays from its current index, or from 0 when
            // there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    /**
     * Wires the controls, restores dialog and refresh state, then either starts an asynchronous
     * load or builds the playlist from resource arrays at once. recyclerView must exist in the
     * layout, as it is used without a null check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217130_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // -1 leaves the inflated layout's own root id in place, so later lookups of the
            // controls by id still find it.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gotTrackInfo = false;
        // Restores the info dialog fields and refresh flags; the title is pushed to the view at
        // once because setTrackTitle also stores it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gotTrackInfo = true;
            }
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;

        // When the manager is idle, an expandable list is loaded from its file: maxAge is 0 when
        // the info dialog was open or a lookup pending, else 86400000 ms, which is 24 hours. A
        // non-expandable list is built synchronously from the resource arrays with the stored
        // modes.
        if (!Audio217130_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio217130_track_types, R.array.Audio217130_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || gotTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217130/playlist_695224_674155_217130";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio217130_track_files, R.array.Audio217130_track_titles,
                        R.array.Audio217130_track_descriptions, R.array.Audio217130_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = loadPlaylistMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                updateListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio217130_track_types, R.array.Audio217130_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio217130_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the theme until onToolbarSwatchReady
        // supplies a color.
        applyToolbarTheme(-1);
    }

    /**
     * The info dialog's OK button and its cancel both clear showingTrackInfo, so saved state does
     * not reopen a dismissed dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAITFOR_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds and prepares a fresh one; with no task running nothing is
                // reset.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITFOR_TRACK_INFO);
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
     * Pins the share action or removes it, keeps the refresh item only when needRefresh, and
     * starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction!= null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info lookup so its callback does not show dialogs after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when it is prepared, skipping the no_track
     * placeholder, and appends the uri of a remote current item. Without a prepared service it
     * uses the playlist's current item, and empty text falls back to NowPlayingText.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String toShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        toShare = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (toShare.length() > 0) {
                            toShare += " ";
                        }
                        toShare += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    toShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to,
                            NowPlayingText.getText(this, contextTypeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Saves the scroll position first, then asks the manager to rebuild the list and
            // starts the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected still runs
            // after the mode changes; the repeat cases act only when a playlist exists.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists scroll position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For the info dialog, each section's heading, divider and text are shown only when its value
     * is non-empty. For the wait dialog this is where the lookup begins, chosen by item kind: live
     * stream, asset or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset is applied after the description has
                        // been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAITFOR_TRACK_INFO) {
            // With no item, as after a cancelled lookup, the wait dialog is removed with a toast from
            // a posted runnable rather than from inside its own prepare step.
            final AudioItem trackItem = trackInfoItem;
            if (trackItem == null) {
                if (handler != null) {
                    handler.post(new Audio217130TrackInfoErrorRunnable(this));
                }
            } else {
                // A live stream is fetched only when its uri differs from the last one whose
                // lookup failed; a repeat of that failure shows the item with empty stream info at
                // once.
                if (trackItem.type.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        MetadataTask.TrackCallback callback = new MetadataTask.TrackCallback() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                // Remember a stream whose status page could not be read, so it is not fetched again
                                if (info == null) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For files, the listener clears the lookup state and then posts the dialog
                    // swap; a null metadata result falls back to the item's title with empty
                    // artist, album and year.
                    trackInfoItem = trackItem;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITFOR_TRACK_INFO);
                                        trackInfoTitle = metadata != null ? metadata.title : trackItem.title;
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // The asset path is playlist.folder + "/" + uri, or the uri alone when the
                    // folder is null or empty. Example: folder "audio" and uri "a.mp3" give
                    // "audio/a.mp3". An IOException from openFd drops the lookup and shows the
                    // item's own title and description.
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        // infoTask is set before execute, so a cancel from the wait dialog can
                        // reach the task.
                        infoTask = assetTask;
                        AssetFileDescriptor afd = null;
                        try {
                            String fileelpath = trackItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path == null || "".equals(path)) {
                                path = fileelpath;
                            } else {
                                path = path + "/" + fileelpath;
                            }
                            AssetManager am = getAssets();
                            afd = am.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio217130BasicInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Any non-asset file is looked up by its uri.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; repeat starts from the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending ringtone code, and only the first result is checked. The
     * pending save is cleared afterwards for every code, including those handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, re-reads the manager status: EXPANDED starts another expansion and
     * SAVED reloads with a 24 hour maxAge; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.isEnabled();
            final PlaylistStatus status = Audio217130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is showing, and the pending item
     * only while a request is pending, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each receiver is registered only
     * while its field is null, matching onStop, which unregisters and nulls them. bindSeekBar then
     * refreshes the controls from a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Stores whether the bind succeeded, so onStop unbinds only a successful binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache task, unbinds
     * both services and unregisters all receivers. titleView and seekBar are cleared so the next
     * bindSeekBar looks them up again and rewrites the title, and the progress updater stops
     * reposting.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio217130_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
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

        stopRefreshAnimation();
    }

    /**
     * A valid swatch colors the controls bar; the text color then retints every control.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text even when the view cannot be found, so it is still saved and restored.
     */
    private void setTrackTitle(String leftover) {
        statusText = leftover;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(leftover);
        }
    }

    /**
     * The view is looked up once and cached; setTotalTime below works the same way.
     */
    private void setCurrentTime(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Sets the playlist cursor, then plays only when the adapter has an item at that position and
     * the service is connected. titleView is cleared so bindSeekBar rewrites the title, and if the
     * service is no longer bound it is bound again with the same intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem clickedItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (clickedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Gives the label used in error toasts; any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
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

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live item, and for a
     * ringtone a telephony device; each failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType here is one of the REQUEST_WRITE_STORAGE_FOR_* codes. Without the storage
     * permission it is stored as pending and used as the request code, either directly or after
     * the rationale dialog's OK. With the permission already granted it is mapped to a
     * RingtoneManager type and applied at once, then the pending pair is cleared.
     */
    private void requestStoragePermissionForSave(int ringtoneType, int selectedTrackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = selectedTrackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio217130.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio217130.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setRingtoneOfType(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setRingtoneOfType(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setRingtoneOfType(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Hands the manager an empty playlist carrying path, modes and owner, plus the resource ids
     * and file name, and asks it to save after expanding. The receiver stops the spinner started
     * here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio217130_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217130/playlist_695224_674155_217130";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio217130_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217130_track_files);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217130_track_titles);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217130_track_descriptions);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217130_track_types);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217130_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The receiver handles PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by
     * expanding it instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.action.LOAD", null,
                this, Audio217130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217130_playlist.json");
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * savePlaylistState. A pending refresh starts track 0 when the service is stopped, or when it
     * is paused on a different playlist.
     */
    private void updateListAdapter() {
        if (recyclerView != null) {
            // Set up the adapter
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217130);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the mode from the shared activity preferences, defaulting to OFF; valueOf throws
     * IllegalArgumentException on an unknown stored name. The playlist, service and OFF fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String mode = pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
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
     * Applies the mode to the service and the playlist, updates the indicator and stores it with a
     * synchronous commit, so loadRepeatMode returns it at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            String mode = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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

    /**
     * The local list is shuffled when shuffle is chosen. The service's list is shuffled only when
     * its order differs from the local one: if both refer to the same object, as after
     * onServiceConnected adopts it, the first shuffle already applies and a second is skipped.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so it is set before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.action.SAVE", null,
                this, Audio217130_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217130_playlist.json");
        Audio217130_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 for an empty or not yet laid out list becoming
     * 0, plus the player state and current track when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable at full tint; SEQUENTIAL and any other mode reset the
     * icon and use the muted tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain icon at full tint, and
     * OFF is muted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when both exist and the service holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is taken as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        } else {
            writeAllowed = true;
        }
        return writeAllowed;
    }

    /**
     * Stores the pending request, then on OK opens the system write-settings page for this package
     * with REQUEST_CHANGE_SETTINGS; cancel or any other button drops it.
     */
    private void requestWriteSettingsPermission(int type, int pos) {
        pendingRingtoneType = type;
        pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }},
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type but NONE does.
     */
    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Without the refresh item, the request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The pause button is shown and play hidden only when playback is active and the service holds
     * this playlist; in every other case play is shown.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean controlsVisible = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is unbound or the key is empty; otherwise checks whether the
     * service's file path exists on disk.
     */
    private boolean isCachedFilePresent(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    /**
     * Carries the service's current track into a newly received playlist before giving it to the
     * service; with no service list it is simply handed over. If the service list isEqualTo the
     * activity's playlist, which the receivers have already set to the new one, no index is
     * remapped; if it is not the same list as the new one, nothing changes. Otherwise a stale
     * index is replaced by searching the current item, then its uri; a track moved from row 2 to
     * row 5 gives 5.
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
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            pos = newPlaylist.indexOf(track);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs on each blink tick to flash the current time while paused; callers force the label
     * visible after stopping it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Adopts the service's playlist when it is the same list, so both share one object, or gives
     * the service this playlist when it has none. A paused service starts the blinker, and the
     * mode indicators are refreshed from stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;
            bindSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist participatingList = audioService.getPlaylist();
                    if (participatingList != null && participatingList.size() != 0) {
                        if (playlist.isSameAs(participatingList)) {
                            playlist = participatingList;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(participatingList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
            }
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Loads the cache index file, then reconciles cache states with playback in a background
     * CacheStateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            cacheService.requestLoad("Audio217130_cache.dat");
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio217130.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRefreshTask = null;
        }
    };

    /**
     * Updates the seek bar and time once per second while playing; it stops reposting when
     * playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repost the task to update this again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Enables the seek bar only when the service holds this playlist. When prepared, max is the
     * duration, progress and labels come from the service, and -1 values show "0:00". The listener
     * is attached again on every bind.
     */
    private void bindSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Repost the task to update this again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme attribute. The theme's secondary text
     * color becomes the muted tint, falling back to the main tint. Transport buttons and labels
     * get the main tint, the mode indicators the muted one.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, resId));
            }
        } else {
            tintColor = textColor;
        }
        mutedTintColor = tintColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            mutedTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, resId), tintColor);
        }
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(mutedTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * A null uri is never treated as new.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the lookup state at once and posts the dialog swap. Null or empty info keeps the item
     * title and no stream section. Otherwise a non-empty song title follows two line separators,
     * so "Radio" and "Song" become two paragraphs, and the section lists online state, listeners,
     * peak, max and bitrate, with online 0 shown as offline.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITFOR_TRACK_INFO);
                    // The empty case is detected by identity with ShoutcastInfo.empty(), so only
                    // that instance counts as empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + crlf + getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * Walks the playlist off the main thread, fixing cache flags and status marks to match
     * playback, and returns whether any row needs redrawing. The activity field must be set before
     * execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio217130 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean refreshView;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean removeOldFiles = CacheSettings.isAutoDelete();
                boolean startQueuedFiles = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    final boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    refreshView = false;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem ci = activity.cacheService.getItem(key);
                                // A complete flag is cleared unless auto-delete is on and the file
                                // exists. Example: with auto-delete off every complete entry is
                                // cleared; with it on, only entries whose file is gone.
                                if (ci.complete && !(removeOldFiles && activity.isCachedFilePresent(key))) {
                                    activity.cacheService.setComplete(key, false);
                                    refreshView = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // With auto-download on, queued downloadable non-live items start
                                // without autoplay. Otherwise PLAYING or STREAMING marks on rows
                                // that are not the service's current track in this list become
                                // STOPPED.
                                if (startQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                            // The service's current track in this playlist gets STREAMING, PLAYING
                            // or PAUSED to match the service.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        refreshView = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        refreshView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    refreshView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the complete-flag check runs.
                    int n = activity.playlist.size();
                    refreshView = false;
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)
                                    && activity.cacheService.getItem(key).complete
                                    && !(removeOldFiles && activity.isCachedFilePresent(key))) {
                                activity.cacheService.setComplete(key, false);
                                refreshView = true;
                            }
                        }
                    }
                }
            } else {
                refreshView = false;
            }
            return new Boolean(refreshView);
        }

        /**
         * Redraws the list only when a change was reported and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;
            if (!isCancelled() && refreshView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes any
     * state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one, keeps
     * the stored modes and is synced to the service; a missing saved list triggers expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; it is also true when
                // the service has no playlist yet.
                final boolean isPlayingThisPlaylist = audioService != null
                            && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist p = Audio217130_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved straight back through the manager; the expanded
                    // path below does not save, since expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist p = Audio217130_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev674155.app695224.Audio217130.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks; only ERROR_EXPANDING is acted on.
                    PlaylistStatus mode = PlaylistStatus.valueOf(status);
                    switch (mode) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Ignores every service broadcast while the service does not hold this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null or unknown state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it is the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = Audio217130.this.findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlVisibility(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
                            updateControlVisibility(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the time blink.
                        case Paused:
                            updateControlVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Preparing shows the new now-playing text, shows pause and resets
                        // progress to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                    }
                    // Rows are redrawn after every state change so their markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    // Needs a seek bar; a missing position extra counts as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder; while stopped, a
                    // non-placeholder title is blanked instead of showing the text.
                    String text = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the track title.
                    String message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
