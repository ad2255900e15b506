/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and tracks each
 * track's download state through a bound AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Audio217104_PlaylistManager to load a saved JSON playlist.
 * The manager's broadcasts then replace the playlist field and hand it to the player service.
 * onStart binds both services and registers the broadcast receivers, and onStop unbinds and
 * unregisters them, so every return to the screen sets them up again. Playback broadcasts drive
 * the seek bar, the title and the play/pause buttons, and context menu groups send a tapped row to
 * play, cache, share, track info or ringtone actions. Shuffle and repeat modes are kept in shared
 * preferences and read back whenever a playlist is built or loaded.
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

import com.mivorio.dev674155.app695224.CacheItem.CacheState;
import com.mivorio.dev674155.app695224.Playlist.RepeatMode;
import com.mivorio.dev674155.app695224.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener, row click listener and row context menu listener,
 * which is why refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio217104
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance of the screen shares one checker; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Colour handed to NowPlayingText.getText when no share text could be built from a track; it
     * starts at -1.
     */
    int accentColor = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) kept across the permission round trip so
     * the callbacks can resume the save; -1 means no save is pending.
     */
    private int requestCode = -1;
    /**
     * Holds the playlist row index picked in the context menu while a permission request is
     * pending, and is reset to -1 whenever the request finishes or is refused.
     */
    private int ringtoneType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, prev and next icons and the time and title text; applyToolbarTheme
     * replaces the starting value from the toolbar theme or the swatch text colour.
     */
    private int textColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyToolbarTheme derives it
     * from the toolbar theme's secondary text colour.
     */
    private int iconTint = -536870913;
    /**
     * Swatch colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in PlayerServiceConnection.onServiceConnected and cleared only in onDestroy, so most
     * uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, the download and delete actions go
     * through startService intents instead.
     */
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    /**
     * Only ever cleared, in CacheServiceConnection.onServiceDisconnected.
     */
    private CacheLoader cacheLoader;
    /**
     * Background reconciler started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTitle; it is saved in the instance state and compared against the
     * no_track string to decide when to blank the title.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean bindPending = false;
    /**
     * Holds the result of bindService, so it is true as soon as binding starts, before the
     * connection callback runs.
     */
    private boolean cacheBound;

    /**
     * These flags decide which context menu entries exist and whether their actions run; each menu
     * group checks its flag again when selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The refresh action item, kept only while the options menu holds it; showRefresh and
     * hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can be
     * expanded from its sources.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh spinner request that arrived before the menu existed; onCreateOptionsMenu
     * replays it through showRefresh.
     */
    private boolean progressPending;

    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides between loading and building locally, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment a playlist and a bound service coexist starts track 0; onCreate
     * sets it false.
     */
    private boolean needsRefresh;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Root of the track info dialog layout, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below hold the text shown in the info dialog; they go into the saved
     * state so a rotation redraws the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; it is saved as a Parcelable so a recreated activity knows
     * a fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared in isDifferentHtml; live tracks whose URL equals it skip the metadata
     * fetch. volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track, for example title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and a remote track then gets " " plus its uri. A null track
     * yields the listening_to string around an empty value.
     */
    private String formatNowPlaying(AudioItem track)
    {
        String s = "";

        if (track != null) {
            s = track.title;

            // With no title the uri stands in, and in that case neither the artist details nor the
            // remote uri are appended.
            if (s == null || s.length() <= 0) {
                s = track.uri;

                if (s == null || s.length() <= 0) {
                    s = "";
                }
            }
            else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Present parts are joined with ", " in the order artist, album, year, so album
                // "B" alone gives " (B)" and artist plus album gives " (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }

                // Remote tracks always get their uri appended, separated by a space only when text
                // precedes it.
                if (track.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += track.uri;
                }
            }
        }

        // listening_to is a format resource taking the built text as its only argument.
        return getString(R.string.listening_to, s);
    }

    /**
     * Fills the info dialog fields from a track and optional stream metadata. Artist, album and
     * year are blanked so onPrepareDialog hides their rows for streams.
     */
    private void showTrackInfo(AudioItem track, ShoutcastInfo info) {
        // Compared by reference with the object ShoutcastInfo.empty() returns; either case leaves
        // the stream section blank, which hides it in the dialog.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        } else {
            // The stream's current song title goes under the track title after a blank line, made
            // from two platform line separators.
            String n = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + n + n + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }

            // Five lines built from string resources: online or offline status (any non-zero
            // online counts as online), current and unique listeners, peak listeners, max
            // listeners and bitrate.
            trackInfoShoutcast = (
                    (info.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                    + n + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + n + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + n + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + n + getString(R.string.metadata_bitrate, info.bitrate)
            );
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes an info fetch: clearing trackInfoTask and pendingTrack first means a rotation after
     * this point does not restart the fetch. The dialog work is posted to handler, which belongs
     * to the main looper because it is created with the activity.
     */
    void showTrackInfoDialog(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog rather than dismiss, so the next request creates a fresh
                    // progress dialog and onPrepareDialog starts a new fetch for it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    showTrackInfo(track, info);
                    // Each new info dialog opens scrolled to the top; only a restored dialog keeps
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(track.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null name that differs from lastBadHtml; while lastBadHtml is null,
     * every non-null name counts as different.
     */
    private boolean isDifferentHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // Only rows with an item get the track info entry; a null item falls back to the
                // generic header.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires isTelephonyIdle, which is true only when
            // the device reports a phone type or there is no TelephonyManager.
            if (ringtoneEnabled && isTelephonyIdle()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int contextMenuIndex = item.getItemId();

        if (contextMenuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 follow one path: if the app may write system settings, continue
            // straight to the storage permission check, otherwise open the write-settings screen
            // and resume in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, contextMenuIndex);
                    }
                    else {
                        requestSettingsPermission(1, contextMenuIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, contextMenuIndex);
                    }
                    else {
                        requestSettingsPermission(2, contextMenuIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, contextMenuIndex);
                    }
                    else {
                        requestSettingsPermission(3, contextMenuIndex);
                    }
                }
                handled = true;
                break;
            // Sends plain text through ACTION_SEND, built by formatNowPlaying; if that comes back
            // empty, a generic now-playing text is used instead.
            case 4:
                if (shareEnabled) {
                    String s = "";
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextMenuIndex);
                        if (track != null) {
                            s = formatNowPlaying(track);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, NowPlayingText.getText(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Only records the track and shows the progress dialog; onPrepareDialog starts the
            // actual fetch when the dialog is prepared.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuIndex);
                    if (track != null) {
                        track.type.isLive();
                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            // Groups 14 and 15 both play the tapped row through playTrack.
            case 14:
                playTrack(contextMenuIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case 15:
                playTrack(contextMenuIndex);
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Pause, and stop below, act only when this screen's playlist is the one the service
            // plays and the tapped row is its current track. Otherwise the tap is consumed with no
            // effect.
            case 16:
                if (audioService != null && playlist != null && isPlayingPlaylist()
                    && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null && isPlayingPlaylist()
                    && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Restart from the beginning. For the row that is playing, the service seeks to 0 and
            // the cached progress is zeroed; for any other row only the cached progress is zeroed.
            // The adapter is redrawn whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        refresh = true;
                        if (audioCacheService != null) {
                            String key = playlist.getUri(contextMenuIndex);
                            audioCacheService.setProgress(key, 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        String key = playlist.getUri(contextMenuIndex);
                        audioCacheService.setProgress(key, 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Download and play, for downloadable tracks that are not live. With the cache service
            // bound, it is called directly; otherwise a DOWNLOAD intent with AUTOPLAY true lets
            // startService create the service and pass it the request.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Download and play.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            // Same as group 11 but with autoplay false, so the file is only cached.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {
                        // Download without playing.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; with no binding the tap does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(contextMenuIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                handled = true;
                break;
            // Deletes the cached copy either directly or, when unbound, through a DELETE intent
            // that starts the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(contextMenuIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            // Delete cached file.
                            Intent cacheIntent = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * True when the service is bound, this screen has a playlist, and that playlist isSameAs the
     * one the service holds. Many controls act on the service only when this holds.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Checks the storage permission, then sets the track as ringtone, notification or alarm sound.
    private void saveWithPermission(int code, int index)
    {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can complete or
        // cancel the same request.
        requestCode = code;
        ringtoneType = index;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Storage permission is checked only after write-settings access has been confirmed by the
        // caller.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale shown first.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The menu group doubles as the permission request code,
                                        // so onRequestPermissionsResult can map codes 1 to 3 back
                                        // to a sound type.
                                        ActivityCompat.requestPermissions(Audio217104.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    default:
                                        // Declining clears the pending request so a later
                                        // onActivityResult cannot resume it.
                                        requestCode = -1;
                                        ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                requestCode = -1;
                                ringtoneType = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, ask directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission already granted.
            switch (code) {
                case 1:
                    setAsRingtone(ringtoneType, 1);
                    break;
                case 2:
                    setAsRingtone(ringtoneType, 2);
                    break;
                case 3:
                    setAsRingtone(ringtoneType, 4);
                    break;
            }

            // Cleared after the direct save, as in every other exit path.
            requestCode = -1;
            ringtoneType = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not live, before starting SetRingtoneService. The service
     * receives the track, the playlist folder and the sound type (1, 2 or 4).
     */
    private void setAsRingtone(int contextMenuIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(contextMenuIndex)) {
                    track = playlist.getItem(contextMenuIndex);
                }

                if (track != null) {
                    if (track.type.isLive()) {
                        // getTypeName throws for any type other than 1, 2 or 4; every caller here
                        // passes only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isTelephonyIdle() && type == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * or outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * Request code 50 is matched in onActivityResult.
     */
    private void requestSettingsPermission(int code, int contextMenuIndex) {
        requestCode = code;
        ringtoneType = contextMenuIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            requestCode = -1;
                            ringtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    requestCode = -1;
                    ringtoneType = -1;
                }
            }
        );
    }

    /**
     * Makes the row current in the playlist, then asks the service to play it by index. Nothing
     * plays unless the adapter has an item at that index and the service object exists.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Play the track.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Start position 0 and auto-start off are set before the play intent so the
                // service starts the chosen track from the beginning.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes bindSeekBar look the view up again and refresh the
                // title from the service.
                titleView = null;
                // If the connection was dropped, it binds again with the same intent;
                // onServiceConnected then calls bindSeekBar. Otherwise the seek bar is refreshed
                // at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it to the JSON file. An empty shell with the current modes goes through the static
     * setCurrentPlaylist hand-off, and the outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio217104_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio217104/playlist_695224_674155_217104";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The shell is handed over before startService so it is already in place when the manager
        // handles the EXPAND intent.
        Audio217104_PlaylistManager.setCurrentPlaylist(
            expander.build()
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio217104_track_files
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio217104_track_titles
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio217104_track_descriptions
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio217104_track_types
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
            "Audio217104_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );

        startService(intent);

        // Spins the refresh action until PlaylistManagerReceiver calls hideRefresh on expansion or
        // on an ERROR_EXPANDING status.
        showRefresh();
    }

    /**
     * Saves the current playlist to the same JSON file that startLoadService reads, again passing
     * the playlist through the static hand-off.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
            "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.SAVE",
            null,
            this,
            Audio217104_PlaylistManager.class
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
            "Audio217104_playlist.json"
        );
        Audio217104_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests the saved playlist, limited to files no older than maxAgeMillisecs. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void startLoadService(long maxAgeMillisecs)
    {
        Intent intent = new Intent(
            "com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.action.LOAD",
            null,
            this,
            Audio217104_PlaylistManager.class
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
            "Audio217104_playlist.json"
        );
        intent.putExtra(
            "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs
        );
        startService(intent);
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist. It then restores the
     * list position that savePosition stored and, if a start was requested, plays track 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217104));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is the activity's own file, separate from the SHARED_PREF_NAME file
            // that holds the modes. A missing value scrolls to row 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PLAYLIST_LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-start happens only when the service is stopped, or paused on a different
                // playlist, so music the user is already listening to is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && ringtoneType != -1) {
                    saveWithPermission(this.requestCode, ringtoneType);
                }
            } else {
                this.requestCode = -1;
                ringtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so the check always passes
     * there.
     */
    private boolean canWriteSettings() {
        // Write settings check.
        boolean canCheckSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canCheckSettings = Settings.System.canWrite(this);
        }
        return canCheckSettings;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(ringtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.requestCode = -1;
        ringtoneType = -1;
    }

    /**
     * Brings the cache service's entries into line with the files on disk and the player's state,
     * on a worker thread. The activity field must be set before execute because doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio217104 activity;

        /**
         * True only when the cache service is bound, the uri is non-empty and the cache file for
         * it exists.
         */
        private boolean isCachedForSync(String fromUri) {
            boolean isCached = false;
            if (activity.audioCacheService != null) {
                if (fromUri != null && fromUri.length() > 0) {
                    String cacheFilePath = activity.audioCacheService.getFilePath(fromUri);
                    File cacheFile = new File(cacheFilePath);
                    isCached = cacheFile.exists();
                }
            }
            return isCached;
        }

        /** The system calls this to perform work in a worker thread and
         *  delivers it the parameters given to AsyncTask.execute(). */
        protected Object doInBackground(Object[] stuff) {
            // Becomes true as soon as any cache entry is changed; onPostExecute redraws the list
            // only in that case.
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean verifyCachedFileExists = CacheSettings.isAutoDelete();
                boolean downloadQueued = CacheSettings.isAutoDownload();
                String fromUri;

                if (activity.audioService != null) {
                    // Playback states are applied only when the service is playing this same
                    // playlist; otherwise currentItem is AudioItem.empty() and serves as a
                    // placeholder for the comparisons below.
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    boolean itemIsPlaying;
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop stops it
                    // between rows.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            fromUri = track.uri;

                            itemIsPlaying = track.isSameAs(currentItem);

                            //
                            // Check the download state and adjust accordingly.
                            //
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A complete entry is marked incomplete unless both file
                                // verification is on and its file exists, for example verification
                                // on with the file deleted gives incomplete.
                                if (item.complete && !(verifyCachedFileExists && isCachedForSync(fromUri))) {
                                    // Mark the cached item as incomplete.
                                    activity.audioCacheService.setComplete(fromUri, false);
                                    result = true;
                                }

                                CacheState status = item.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (downloadQueued && status == CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        activity.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // An entry still marked playing or streaming that is no longer
                                    // the service's current item is reset to STOPPED.
                                    if (!isPlaying || !itemIsPlaying) {
                                        // Was playing before, but no longer.
                                        activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Check if the service is now playing
                            // and the currently playing track has changed
                            // to be this item.
                            if (isPlaying &&  itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                        result = true;
                                    }
                                } else  if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the completeness check runs.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            fromUri = track.uri;

                            //
                            // Check the download state and adjust accordingly.
                            //
                            if (activity.audioCacheService.hasItem(fromUri)
                                    && activity.audioCacheService.getItem(fromUri).complete
                                    && !(verifyCachedFileExists && isCachedForSync(fromUri))) {
                                // Mark the cached item as incomplete.
                                activity.audioCacheService.setComplete(fromUri, false);
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        /**
         * Runs on the main thread after the work; a cancelled task or an unchanged cache leaves
         * the list alone.
         */
        protected final void onPostExecute(Object obj) {
            Boolean dataChanged = (Boolean)obj;
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls, but only while this screen's
     * playlist is the one being played; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the name of an AudioService.PlaybackState constant.
                    // Enum.valueOf throws on any other value, including null.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A track being prepared shows the service's title, the pause button and a
                        // zeroed seek bar.
                        case Preparing:
                            if (audioService != null) {
                                setTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // On stop the progress resets and the title is blanked, unless it already
                        // shows the no_track text.
                        case Stopped:
                            resetProgress();
                            updateControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitle("");
                            }
                            break;
                        case Playing:
                            // bindSeekBar reads the now known duration and starts the
                            // once-a-second progress updates.
                            bindSeekBar();
                            updateControls(true);
                            stopBlinking();
                            break;
                        case Paused:
                            // Paused shows the play button and blinks the current time.
                            updateControls(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn on every state change because the adapter shows each
                    // track's state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The extra is taken as the same unit as the seek bar's maximum, which
                        // bindSeekBar sets from getDuration.
                        int progress = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String progressText = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while the service is stopped any other text is
                    // blanked, unless the title already reads no_track.
                    if (progressText == null || progressText.length() == 0) {
                        progressText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        progressText = "";
                    }
                    setTitle(progressText);
                } else if ("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }  else if ("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces the field,
     * gets the stored modes and goes to the player service. A missing file triggers expansion, and
     * an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old playlist.
                // It is true when the service has no playlist or the same one, and stays false
                // without a service, which keeps the audioService use further down from running on
                // null.
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio217104_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The loaded file's modes are overridden by the ones saved in preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist straight back to the file through the manager.
                    savePlaylistToFile();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();

                    // Resume blinking in case in the paused state.
                    if (audioService != null
                        && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying =  audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio217104_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                hideRefresh();
            }
            else if ("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing done here.
            }
            else if ("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws for
                // any other string.
                String exceptionName = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (exceptionName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(exceptionName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands playlist p to the player service while keeping the service's place in it. If the
     * service holds a different list of tracks, nothing changes; if the lists match, the current
     * track is carried across, then the service's state is recorded and p is given to the service.
     */
    private void setPlaylistFromService(Playlist p)
    {
        if (audioService != null && p != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.sync();
                if (!ps.isEqualTo((Object) playlist)) {
                    if (ps.isSameAs(p)) {
                        int currentTrack = ps.getCurrentIndex();

                        // Get the actual current track by item and not index if changed.
                        if (currentTrack == -1 || !AudioItem.areSame(ps.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = p.indexOf(currentItem);

                                if (currentTrack == -1) {
                                    currentTrack = p.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }

                        // A lookup that fails (-1) leaves p's own current index unchanged.
                        if (p.isValidIndex(currentTrack)) {
                            p.setCurrentIndex(currentTrack);
                        }
                    }
                    else {
                        // Not the same playlist, so give up.
                        return;
                    }
                }

                // Save the current state of the service.
                p.playerState = audioService.getState();
            }

            // Tell the service to switch to the new playlist.
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Plays the playlist's current row, or row 0 without a playlist, after handing
                    // the playlist to the service.
                    int track = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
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
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
            }
            else if (id == R.id.indicator_shuffle){
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat){
                RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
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
     * Created along with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkOn = false;
    /**
     * Each tick shows the time view if blinkOn is set and hides it otherwise, then flips the flag,
     * so the current time alternates between visible and hidden while paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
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

    // Stops blinking the current time and leaves it visible.
    private void stopBlinking() {
        // Also forces the time visible, since a stop can land on a hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Looks up the seek bar only if it is not cached, because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The caller's flag counts only while this screen's playlist is playing: then play is hidden
     * and pause shown, otherwise the reverse.
     */
    private void updateControls(boolean forPlaylist) {
        forPlaylist = forPlaylist && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On connect it takes the service from the binder, refreshes the seek bar, and works out which
     * playlist the service and the screen share.
     */
    private class PlayerServiceConnection
        implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;


            // Update play and pause buttons if currently playing.
            bindSeekBar();
            // A service that is already paused gets the blinking time as soon as the screen
            // connects.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Service already has a playlist, whether the same or not.
                    Playlist p = audioService.getPlaylist();

                    // Adopt the service's playlist when it holds the same tracks.
                    if (p != null && p.size() != 0) {
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            // Update items if needed.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    } else {
                        // Use ours if the service doesn't have one.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }

                    // A requested auto-start runs once the playlist and the service both exist.
                    if (needsRefresh) {
                        playTrack(0);
                        needsRefresh = false;
                    }
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    }

    private ServiceConnection playerConnection = new PlayerServiceConnection();

    /**
     * On connect it asks the cache service to load this screen's cache file, then starts a
     * CacheSyncTask to reconcile the entries with the files and the playlist.
     */
    private class CacheServiceConnection
        implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            audioCacheService.requestLoad(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio217104.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    }

    private ServiceConnection cacheConnection = new CacheServiceConnection();

    /**
     * The cache file is specific to this screen. PLAYLIST_LIST_INDEX_KEY, PLAYER_STATE_KEY and
     * CURRENT_TRACK_KEY live in the activity's getPreferences file, while the mode keys live in
     * the file named by SHARED_PREF_NAME.
     */
    private static final String CACHE_FILENAME = "Audio217104_cache.dat";
    private static final String PLAYLIST_LIST_INDEX_KEY = "listIndex";
    private static final String SHARED_PREF_NAME = "com.mivorio.dev674155.app695224.AudioActivity";
    private static final String PLAYLIST_MODE_SHARED_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SHARED_PREF_KEY = "REPEAT_MODE";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The START intent with player type 0 is only used to bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null, which onStop ensures by
        // unregistering and clearing it.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217104.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar with whatever service state is already known; it is disabled
        // until the service connects.
        bindSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio217104_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Cached views are dropped so that later lookups find them again.
        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217104_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved file older than one day is not
                // loaded.
                startLoadService(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private int lastRotation = -1;

    /**
     * Cancels any running info fetch so it cannot post into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Returns true when no TelephonyManager is available, or when the device reports a phone type
     * other than PHONE_TYPE_NONE; a device without a phone radio gives false.
     */
    private boolean isTelephonyIdle() {
        boolean idle = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            idle = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return idle;
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then persists it.
     * commit writes the preference before returning, so a getRepeatMode call right after sees the
     * new mode. An empty or null toast is skipped.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SHARED_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The single Toast is created empty the first time and then only has its text replaced.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; ONE_TRACK and ALL_TRACKS are tinted with textColor to look
     * active, while OFF and any other mode use iconTint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (mode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshList scrolls back to it
                // when the new playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String s = "";

                // The share text prefers the service's now-playing text when a track is prepared,
                // then the playlist's current item. When both give nothing, it falls back to a
                // generic now-playing text, so ACTION_SEND is always started.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    s = formatNowPlaying(track);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, NowPlayingText.getText(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat radio items act only when a playlist exists; otherwise the superclass
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Check the radio items that match the current shuffle and repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int checkedId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem radioItem = shuffleMenu.findItem(checkedId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case ONE_TRACK: checkedId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: checkedId = R.id.repeat_mode_all; break;
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem radioItem = repeatMenu.findItem(checkedId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, then persists it. The
     * service's list is reshuffled only if its order differs from the screen's; when both fields
     * point at the same object, the object was just shuffled above and is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistCopy = null;
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !playlistCopy.hasSameOrder(playlist);
                }
                else {
                    shuffle = true;
                }
                if (shuffle) {
                    playlistCopy.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SHARED_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Reads the saved mode name and defaults to SEQUENTIAL when it is absent. valueOf throws on a
     * stored name that is not a constant. The playlist and service fallbacks run only when no
     * preferences object is available.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_SHARED_PREF_KEY, ShuffleMode.SEQUENTIAL.name()));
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
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_SHARED_PREF_KEY, RepeatMode.OFF.name()));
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
     * SHUFFLE only changes the tint to textColor and keeps the current drawable; the other modes
     * reset the shuffle icon and use iconTint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's player state and current index. refreshList reads the row back.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_LIST_INDEX_KEY, pos);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        if (pendingTrack != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live dialog view only while the dialog is
                // showing; otherwise the stored trackInfoScrollY is not saved.
                trackInfoScrollY = v.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", progressPending);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved)
    {
        super.onRestoreInstanceState(saved);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217104_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout, which
            // the findViewById calls below rely on.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleImg = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setOnClickListener(this);
        }
        ImageButton repeatImg = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hadTrackInfo = false;

        // On recreation the dialog and refresh flags are restored, and the saved status text
        // becomes the title again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        needsRefresh = false;

        // When the manager is already loading or expanding for this screen, no second request is
        // made; its broadcast will deliver the playlist.
        if (!Audio217104_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio217104_track_types,
                R.array.Audio217104_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day, 86,400,000 ms; an older saved file counts as not loaded and leads to
                // expansion.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                // While track info is open or being fetched, a max age of 0 is passed so that
                // reload is limited by age 0 instead.
                if (showingTrackInfo || hadTrackInfo) {
                    // Use existing playlist if getting or showing info.
                    maxAgeMillisecs = 0;
                }

                startLoadService(maxAgeMillisecs);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once, without the manager or its broadcasts.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio217104/playlist_695224_674155_217104";
                expander = expander.addTracks(
                    this,
                    R.array.Audio217104_track_files,
                    R.array.Audio217104_track_titles,
                    R.array.Audio217104_track_descriptions,
                    R.array.Audio217104_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // Without saved state, the flags are worked out again from the resources; with saved
            // state, the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio217104_track_types,
                    R.array.Audio217104_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Audio217104_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Ids for the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
          if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
              if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                titleText.setText(trackInfoTitle);
              } else {
                titleText.setText(getString(R.string.track_has_no_title));
              }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descHeading != null) {
                descHeading.setVisibility(View.VISIBLE);
              }
              if (descLine != null) {
                descLine.setVisibility(View.VISIBLE);
              }
              if (descText != null) {
                descText.setText(trackInfoDescription);
                descText.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the description has been laid out;
                // scrolling earlier would be cut short by the old content height.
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
            } else {
              if (descHeading != null) {
                descHeading.setVisibility(View.GONE);
              }
              if (descLine != null) {
                descLine.setVisibility(View.GONE);
              }
              if (descText != null) {
                descText.setVisibility(View.GONE);
              }
            }
          }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
          // The fetch starts each time this dialog is prepared, so every showDialog for it begins
          // a new request. When pendingTrack is null there is nothing to fetch, and the dialog is
          // removed with a toast on the next loop pass.
          final AudioItem track = pendingTrack;
          if (track != null) {
            // Live tracks get stream metadata through MetadataTask, unless their URL equals
            // lastBadHtml; then the dialog opens with just the title and description.
            if (track.type.isLive()) {
              if (isDifferentHtml(track.uri)) {
                pendingTrack = track;
                MetadataTask shoutcastTask = new MetadataTask(new Audio217104StreamInfoCallback(this, track));
                trackInfoTask = shoutcastTask;
                shoutcastTask.execute(new String[]{track.uri});
              } else {
                showTrackInfoDialog(track, ShoutcastInfo.empty());
              }
            } else {
              pendingTrack = track;
              // The listener fills the dialog from read tags. A tag title is used only when
              // non-empty, otherwise the playlist title stands, and the stream section is blank
              // for local tracks.
              TrackInfoListener listener = new TrackInfoListener() {
                @Override
                public void onTrackInfo(TrackInfo task) {
                  if (task == null) {
                    // No tags could be read: shown as when the asset cannot be opened.
                    showTrackInfoDialog(track, ShoutcastInfo.empty());
                    return;
                  }
                  trackInfoTask = null;
                  pendingTrack = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  String title = task.title;
                  trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                  trackInfoAlbum = task.album;
                  trackInfoArtist = task.artist;
                  trackInfoYear = task.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = track.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              };
              // Asset tracks are read from the APK; the playlist folder is prefixed when set, so
              // folder "music" and uri "a.mp3" open "music/a.mp3".
              if (track.isAsset()) {
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                trackInfoTask = assetTask;
                try {
                  String fileName = track.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingTrack = null;
                  if (handler != null) {
                    handler.post(new Runnable() {

                      @Override
                      public void run() {
                        showTrackInfoDialog(track, ShoutcastInfo.empty());
                      }
                    });
                  }
                }
              } else {
                // Any other non-live track is read from its uri by RemoteInfoTask, which reports
                // through the same listener.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
              }
            }
          } else {
            if (handler != null) {
              handler.post(new Audio217104TrackInfoErrorRunnable(this));
            }
          }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
          case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
              // request creates a new one and fetches again.
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrack = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                }
              });
              ret = progressDialog;
          }
          break;

          case DIALOG_TRACK_INFO:
              // The inflated layout is kept in trackInfoView because onPrepareDialog fills it and
              // onSaveInstanceState reads its scroll offset.
              trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
              ret = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Closing the dialog either way clears the flag, so it is not
                                    // shown again after a rotation.
                                    showingTrackInfo = false;
                                }
                            })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(final DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                  .create();
              break;

          default:
              ret = super.onCreateDialog(id);
        }

        return ret;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Keeps statusText in step with the shown title, because the receivers compare it against the
     * no_track text and it is saved across recreation.
     */
    private void setTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The time views are looked up lazily and cached.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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
     * Looks the seek bar up again on each call, then enables it only while the service is playing
     * this playlist. Its maximum is the duration, a position or duration of -1 shows "0:00", and
     * the progress updater starts if playback is running.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTime(TimeFormatter.format(time));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update seek bar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is being played; changes made
                // in code, such as those from the progress updater, are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                              if (isPlayingPlaylist()) {
                                  audioService.seekTo(progress);
                              }
                              setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Plays the same role as a state broadcast for the buttons when the screen
                // attaches to a playing service.
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time once per second, posting itself again only while the service
     * keeps playing; a pause or stop ends the chain until bindSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update seek bar.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * If the menu has not been created yet, the request is parked in progressPending and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears any parked request as well, so a spinner requested earlier does not start once the
     * menu appears.
     */
    private void hideRefresh()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }


    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyTextColor);
	}

    /**
     * Derives textColor from the toolbar theme when given -1, otherwise from the given colour.
     * iconTint becomes the theme's secondary text colour, falling back to textColor when the theme
     * attribute is missing. Both colours are then applied to every control.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarHeaderStyle = ThemeUtils.resolveStyle(this, toolbarTheme);
                textColor = ThemeUtils.getTextColor(toolbarHeaderStyle);
            }
        }
        else {
            textColor = bodyTextColor;
        }

        iconTint = textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarHeaderStyle = ThemeUtils.resolveStyle(this, toolbarTheme);
            iconTint = ThemeUtils.getSecondaryTextColor(toolbarHeaderStyle, textColor);
        }

        ImageView playImg = (ImageView)findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(textColor);
        }
        ImageView prevImg = (ImageView)findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView)findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(textColor);
        }
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217104_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
}
