/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls and a
 * seek bar. Playback is handed to a bound AudioService, and per-track download state to a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio217118_PlaylistManager, whose results arrive as
 * broadcasts in PlaylistManagerReceiver. onStart binds the services and registers the receivers,
 * and onStop releases them, so audioService and cacheService stay null until their connections
 * fire. Shuffle and repeat modes persist in shared preferences, and the ringtone, notification and
 * alarm actions pass through a permission round trip carried by pendingRequestType and
 * pendingTrackIndex.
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

public class Audio217118 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Name of the preference file that holds the shuffle and repeat modes. savePlaybackPosition
     * and bindPlaylistToList use getPreferences instead, which is a separate file owned by this
     * activity, for the list scroll position and player state.
     */
    private static final String PREFS_NAME = "com.mivorio.dev674155.app695224.AudioActivity";

    /**
     * Keys inside PREFS_NAME. Their values are enum constant names, read back through valueOf in
     * loadRepeatMode and loadShuffleMode, so renaming a RepeatMode or ShuffleMode constant makes
     * valueOf throw on a previously stored value.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences, written by savePlaybackPosition. Of these,
     * bindPlaylistToList reads LIST_INDEX to scroll the list back to where the user left it.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for the track info dialog. onSaveInstanceState writes them and onCreate reads
     * them, so an open dialog, or a lookup still in progress, keeps its content across a
     * configuration change.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys for the refresh action. They let onCreateOptionsMenu decide, after recreation,
     * whether the refresh item stays in the menu and whether its progress view must be expanded as
     * soon as the item exists.
     */
    private static final String KEY_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Saved because onCreate recomputes the expandable flag only when the playlist manager is idle
     * or there is no saved state; a recreated activity that finds the manager busy keeps the value
     * from the bundle.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Requested types for various things.
    private static final int REQUEST_TYPE_RINGTONE = 1;
    /**
     * These three values also serve as permission request codes in requestStorageForSet, and
     * onRequestPermissionsResult matches them again, so they must differ from any other code this
     * activity passes to requestPermissions.
     */
    private static final int REQUEST_TYPE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_TYPE_ALARM_SOUND = 3;

    /**
     * 86,400,000 ms is 24 hours. onCreate passes it with the load request unless a track info
     * dialog is being restored, in which case it passes 0. onRestart passes it when the manager
     * reports a saved playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Delay between reposts of progressUpdater, so the seek bar and elapsed time advance once per
     * second while the service is playing.
     */
    static final int UPDATE_RUNNABLE_INTERVAL_IN_MILLSECONDS = 1000;

    /**
     * Ids for the managed showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WORKING = 3;

    /**
     * Returns the lowercased prefix plus "_event", which is "audio_event" on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True from the moment track info is ready until the dialog is dismissed with OK or cancel. It
     * is saved with the instance state, so a recreated dialog is refilled from the trackInfo
     * fields below.
     */
    boolean showingTrackInfo;

    /**
     * Contents of the track info dialog. showTrackInfo fills them for streams and the listener in
     * onPrepareDialog fills them for files; onPrepareDialog then reads them, and a null or empty
     * value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description. onSaveInstanceState captures it and a posted
     * scrollTo in onPrepareDialog reapplies it. Each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog each time the track info dialog is created; null until then.
     * onPrepareDialog and onSaveInstanceState find the dialog's fields through it.
     */
    private View trackInfoView;

    /**
     * onPrepareDialog compares a stream's uri with this value through isNewHtml. When they are
     * equal, it skips the MetadataTask and shows the dialog with an empty stream section. The
     * value is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_WORKING), read by
     * onPrepareDialog, and cleared when the result is shown or the lookup is cancelled. It is
     * saved as a parcelable so it outlives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running lookup, kept so that cancelling the working dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text put in the title line by setTrackTitle. It is saved and restored across
     * recreation, and it is compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Passed to NowPlayingText.getText whenever share text has to fall back to a generic
     * now-playing line.
     */
    int themeColor = 0xFFFFFFFF;
    private int toolbarColor;


    /**
     * True when the track resources describe a playlist that the playlist manager must expand,
     * instead of one built inline. It decides whether onRestart reloads the list and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bindPlaylistToList or audio service connection plays track 0 and then
     * clears the flag. onCreate sets it to false.
     */
    private boolean needsRefresh;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a showRefreshAction call made before the menu item existed, so that
     * onCreateOptionsMenu can expand the progress view once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * The ringtone-type request and track index carried across the permission or settings round
     * trip; -1 in both means nothing is pending. Each path that finishes the request, whether
     * granted or refused, resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    private CacheLoader loader;

    /**
     * Views found lazily on first use. onStop clears titleView and seekBar so they are looked up
     * again after a restart. playTrackAt clears titleView so that updateSeekBar fetches the
     * now-playing text again.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * A single toast reused by showToast, so rapid mode changes replace its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    /**
     * iconColor marks active controls and iconTint marks inactive shuffle and repeat states.
     * applyThemeColors recomputes both from the toolbar theme or from an explicit colour.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * serviceStarting stops onStart and playTrackAt from issuing a second bind while one is
     * pending. onServiceConnected sets serviceBound, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the result of bindService, so it stays false when binding fails, and onStop unbinds
     * only a connection that was actually made.
     */
    private boolean cacheBound;
    private CacheStateTask cacheTask;

    /**
     * These gate both the context menu entries and their handlers in onContextItemSelected. With
     * the values they start with here, only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action shows permanently in the toolbar or
     * is removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinker runnable on each run, so the elapsed time view alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread along with the activity, so runnables posted to it from
     * background callbacks run on the UI thread, where dialog and view calls are allowed.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    private static boolean firstLaunch = true;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio217118_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the share line for one track. It starts with the title, then puts the artist, album
     * and year that are present inside parentheses, separated by commas, then adds the uri for
     * remote items, and wraps the result in listening_to. For title "Song", artist "Ann", no album
     * and year "2001", it gives "Song (Ann, 2001)". An untitled item contributes only its uri, and
     * a null item contributes an empty string.
     */
    private String describeTrack(AudioItem item)
    {
        StringBuilder sb = new StringBuilder();

        if (item != null)
        {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;

            // Artist, album and year appear only next to a title; without a title they are ignored
            // even when set.
            if (hasTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                sb.append(title);

                boolean hasOthers = hasArtist || hasAlbum || hasYear;

                // Parentheses are added only when at least one of the three is present, so a bare
                // title produces no empty "()".
                if (hasOthers)
                {
                    sb.append(" (");

                    if (hasArtist)
                    {
                        sb.append(artist);

                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }

                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        sb.append(album);

                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear)
                    {
                        sb.append(year);
                    }

                    sb.append(")");
                }

                // Remote items add their uri after a space, so whoever receives the text also gets
                // the stream's address.
                if (item.isRemote())
                {
                    if (sb.length() > 0)
                    {
                        sb.append(" ");
                    }

                    String uri = item.uri;
                    sb.append(uri);
                }
            }
            else
            {
                // For an untitled item the uri stands alone, whether it is remote or local.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }


    /**
     * Sets a track as ringtone, notification or alarm once system settings are writable. Without
     * storage permission it records the request and asks for the permission, first through a
     * rationale dialog when the system says one is due, and the answer resumes in
     * onRequestPermissionsResult. With the permission already granted, it dispatches on
     * requestCode at once and clears the pending fields.
     */
    private void requestStorageForSet(int requestCode, int trackIndex)
    {
        // Recorded before any dialog appears, so the dialog callback and
        // onRequestPermissionsResult can tell which request and track they are completing.
        pendingRequestType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener confirmButtonCallback = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the recorded type as the request code, so the result
                                // arrives in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio217118.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so a later settings or
                                // permission result cannot replay this request.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), confirmButtonCallback, cancelCallback);
            }
            else
            {
                // No rationale is due, so the system prompt is shown directly, with the sound type
                // as its request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // A requestCode other than the three types matches no case, and this block then only
            // clears the pending state.
            switch (requestCode)
            {
                case REQUEST_TYPE_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_TYPE_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_TYPE_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * accepted age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver answers the second with expandPlaylist.
     */
    private void refreshPlaylist(long maxAgeMillisecs)
    {
        Intent loadRequest = new Intent("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.LOAD", null, this, Audio217118_PlaylistManager.class);
        loadRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217118_playlist.json");
        loadRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadRequest);
    }

    /**
     * Shows the track info dialog for a stream, and may be called from a background callback. It
     * clears the lookup fields at once and posts the dialog work to the main-thread handler. With
     * stream info, the title gains the current song as a separate paragraph, and the stream
     * section lists status, listener counts, peak, maximum and bitrate. With null info, or with
     * ShoutcastInfo.empty(), only the item title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_WORKING);

                    // The test against ShoutcastInfo.empty() compares references, not contents.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        String s = info.getSongTitle();

                        // For example, item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune". An empty song title leaves just "Radio".
                        if (s.length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + s;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sbShoutcast = new StringBuilder();
                        boolean online = info.online != 0;

                        sbShoutcast.append(online ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sbShoutcast.append(newline);
                        sbShoutcast.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sbShoutcast.append(newline);
                        sbShoutcast.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sbShoutcast.append(newline);
                        sbShoutcast.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sbShoutcast.append(newline);
                        sbShoutcast.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sbShoutcast.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog leads to onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both this activity's playlist and the service's. It then refreshes
     * the icon, persists the choice and shows an optional toast. Choosing SHUFFLE reshuffles the
     * local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Null while the service is unbound; in that case only the local playlist and the
        // preference change.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only reshuffle the service's playlist when it doesn't match this activity's playlist.

                boolean isActivePlayList = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!isActivePlayList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the new mode is stored before loadShuffleMode next reads
        // it, for example in onPrepareOptionsMenu.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and change the mode without a toast; the toolbar button passes
        // a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colours it with iconColor. SEQUENTIAL, and any other
     * value, reload the shuffle drawable and colour it with iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable in iconTint. ONE_TRACK swaps in the repeat-one drawable
     * in iconColor. ALL_TRACKS shows the plain drawable in iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the mode to the service through its setter and to the local playlist field, updates
     * the icon, and stores the mode's name under REPEAT_MODE, so loadRepeatMode and the menu
     * checks return it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service's playlist is this
     * activity's list; otherwise play is shown. When both buttons exist, exactly one is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound, the uri is non-empty, and the path the service maps
     * the uri to exists on disk. CacheStateTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Callers pass a track uri. Returns true unless the uri is null or equals lastBadHtml, so
     * while lastBadHtml is null every non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are ignored. The toast is created once, with empty text, and its text
     * is replaced on each call.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not write system settings. It records the request, explains why in a
     * dialog, and on OK opens the system's manage-write-settings screen for this package.
     * onActivityResult then rechecks the permission and, if it was granted, continues with
     * requestStorageForSet for the recorded type and track.
     */
    private void requestWriteSettingsForSet(int triggerCode, int trackIndex)
    {
        pendingRequestType = triggerCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener confirmCallback = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent toOpen = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        toOpen.setData(Uri.parse("package:com.mivorio.dev674155.app695224"));
                        // 50 is the request code that onActivityResult matches to resume the
                        // pending request.
                        startActivityForResult(toOpen, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmCallback, cancelCallback);
    }

    // Moves the service onto the new playlist, keeping the service's current track selected when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Runs only with a bound service and a non-null new list. If the service already holds a
        // list, the service's current track is carried into the new list, and the new list takes
        // the service's playback state. The service is then given the new list and a start
        // position of 0.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.sync();

                // Callers assign newPlaylist to the playlist field before calling, so here
                // playlist and newPlaylist are the same object.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        // If the service's list is unrelated to the new one, returning here also
                        // skips setPlaylist below, so the service keeps its own list.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's index is -1 or points to a different item than the one
                    // playing, the playing item is searched for in the new list, first by item and
                    // then by uri. For example, if the service sits on index 3 but plays an item
                    // now at index 5, indexOf finds 5 and that index becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();

                        if (nowPlaying != null)
                        {
                            index = newPlaylist.indexOf(nowPlaying);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state into the new list, so displays driven by the
                // list agree with what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Resets startPosition to 0, as the other call sites that hand the service a playlist
            // also do.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Only request code 50, the write-settings screen, is handled here. Every result, including
     * that one, is passed to super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // The permission is checked again with canWriteSettings instead of relying on
                // resultCode.
                if (canWriteSettings())
                {
                    // Retry the previous operation.

                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    {
                        requestStorageForSet(pendingRequestType, pendingTrackIndex);
                    }
                }
                else
                {
                    // Still not writable, so the pending request is dropped.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the service position into the seek bar and time label, and reposts itself on the seek
     * bar every second while the service is playing. It ends by itself once playback pauses or
     * stops, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position to report; the label then falls back to
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar ties each run to that view's message queue.
                        seekBar.postDelayed(progressUpdater, UPDATE_RUNNABLE_INTERVAL_IN_MILLSECONDS);
                    }
                }
            }
        }
    };


    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recolours the player controls. -1 means no explicit colour: iconColor then comes from the
     * text colour of the toolbar theme when that attribute resolves, and otherwise keeps its
     * previous value. Opaque white, 0xFFFFFFFF, is the same int as -1, so it also takes the theme
     * path. The play, pause, previous and next icons and the title and time texts get iconColor,
     * and shuffle and repeat get iconTint until updateModeIcons recolours them by mode.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = color;
        }

        // iconTint starts equal to iconColor and is replaced by the theme's secondary text colour
        // only when a toolbar theme exists.
        iconTint = iconColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, theme), iconColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null)
        {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(iconColor);
        }

        ImageView previousIcon = (ImageView)findViewById(R.id.prev);

        if (previousIcon != null)
        {
            previousIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null)
        {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * Checks the request and hands it to SetRingtoneService. It needs mounted external storage, a
     * playlist, a valid track index and a track that is not live. A plain ringtone also needs a
     * device with a phone radio, per isMobileDataCapable, while notification and alarm sounds do
     * not. Each failure shows a long toast naming the problem. On success the service receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean withStorage = "mounted".equals(Environment.getExternalStorageState());

        if (withStorage)
        {
            AudioItem selected = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    selected = playlist.getItem(trackIndex);
                }

                if (selected != null)
                {
                    if (selected.type.isLive())
                    {
                        String typeLabel = getTypeLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean isMobileDataCapable = isMobileDataCapable();

                        // For example, TYPE_NOTIFICATION passes on a device without telephony,
                        // while TYPE_RINGTONE there shows unable_to_set_ringtone_on_wifi.
                        if (isMobileDataCapable || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", selected);
                            setRingtone.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtone.putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtone);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeLabel = getTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up first when needed, so it also works before updateSeekBar has run.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Hands the toggle runnable defined at the end of the class to BlinkController; called when
     * the service reports Paused.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Also forces the time view visible, since the toggle may have stopped with it invisible.
     * Nothing happens until currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the persisted modes rather than the playlist fields, so the icons show what the
     * preferences hold.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    /**
     * Wires the controls, restores dialog and menu state, and then obtains a playlist by one of
     * three routes. If the playlist manager is already loading or expanding, it waits for that
     * broadcast. If the track resources need expansion, it asks the manager to load the saved
     * file. Otherwise it builds the list directly from the resource arrays and binds it. It ends
     * by applying the theme's default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217118_activity_title);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            // -1 is View.NO_ID, so the inflated root keeps the id from the music_controls layout
            // instead of taking one from the stub.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();

            if (musicControls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, which lets it
        // skip a full layout pass on item updates.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        boolean isSaved = false;

        // isSaved becomes true when a lookup was in progress or the dialog was open; onCreate uses
        // it to pick the age passed to refreshPlaylist.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BAD_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            isSaved = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // Puts the last title back before the service reconnects, so the title line is not
            // blank after rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        needsRefresh = false;

        // While the manager is busy, this instance must not start another load; the result reaches
        // it through PlaylistManagerReceiver, which onStart registers.
        boolean isExpandingOrLoading = Audio217118_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpandingOrLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio217118_track_types, R.array.Audio217118_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist regardless of its age when restoring the track info dialog.

                boolean skipRefresh = showingTrackInfo || isSaved;
                long maxAge = skipRefresh ? 0L : PLAYLIST_MAX_AGE_MILLISECS;

                refreshPlaylist(maxAge);
            }
            else
            {
                // A fixed list is built synchronously. Tracks come from parallel resource arrays
                // of files, titles, descriptions and types, and the modes come from preferences.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio217118/playlist_695224_674155_217118";

                Playlist.PlaylistExpander withTracks = pe.addTracks(this, R.array.Audio217118_track_files
                        , R.array.Audio217118_track_titles, R.array.Audio217118_track_descriptions
                        , R.array.Audio217118_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.ownerClassName = getClass().getName();

                playlist = withTracks.build();

                // audioService is still null here, so the needsRefresh branch in
                // bindPlaylistToList cannot start playback yet.
                bindPlaylistToList();
            }
        }
        else
        {
            // On a fresh start with the manager busy, the flags are still computed; a recreated
            // activity keeps the values read from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio217118_track_types, R.array.Audio217118_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio217118_PlaylistManager.isExpanding(this);

            // Only an expansion shows the refresh progress; a plain load runs without it.
            if (expanding)
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 takes the theme path in applyThemeColors; onToolbarSwatchReady may repaint later with
        // the swatch text colour.
        applyThemeColors(-1);
    }

    /**
     * Inflates the options menu, then removes the share and refresh items when they are not
     * wanted. refreshMenuItem is captured here because showRefreshAction can run before the menu
     * exists, and a deferred request recorded in startProgressWhenReady is replayed once the item
     * is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without the refresh action, refreshMenuItem is cleared so that showRefreshAction and
        // hideRefreshAction do nothing to a stale item.
        if (needRefreshAction)
        {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView, and both OK and cancel clear showingTrackInfo, so it is not brought back
     * after recreation. The working dialog is an indeterminate spinner whose cancel aborts the
     * running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_WORKING:
                ProgressDialog working = new ProgressDialog(this);
                dialog = working;

                working.setMessage(getString(R.string.getting_track_info));
                working.setIndeterminate(true);
                working.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a lookup is running. removeDialog drops the managed
                        // instance, so the dialog is not restored after recreation.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_WORKING);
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
     * Cancels any lookup so that its listener does not act on a destroyed activity. The service
     * reference is dropped here, while unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;
    }


    /**
     * Dispatches the control bar. Play hands this activity's playlist to the service and sends the
     * play action for its current index. Previous and next go through the service only when it is
     * already playing this playlist; otherwise they move the local selection and redraw the list.
     * Shuffle toggles and repeat cycles from the persisted modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play makes this playlist the service's, replacing whatever list it held.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The service supplies its own action strings and the intent targets its
                    // runtime class, so the command reaches onStartCommand even while the service
                    // is bound.
                    Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist the index defaults to 0. A playlist without a current track
                    // sends -1, which this class treats as no selection.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    startPlaying.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
                    startPlaying.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);

                    startService(startPlaying);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseRequest = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseRequest);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopRequest);
                }
            }
            else if (viewId == R.id.prev)
            {
                boolean isSamePlaylist = isPlayingThisPlaylist();

                if (isSamePlaylist)
                {
                    // isPlayingThisPlaylist has already checked that audioService is non-null.
                    Intent moveLeftRequest = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(moveLeftRequest);
                }
                else
                {
                    if (playlist != null)
                    {
                        // While another list plays, previous and next only move this list's
                        // selection, and nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                boolean isSamePlaylist = isPlayingThisPlaylist();

                if (isSamePlaylist)
                {
                    Intent moveRightRequest = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(moveRightRequest);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle starts from the persisted mode, not playlist.shuffleMode, so it works
                // before any playlist exists.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Each tap advances one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF, each with its own toast.
                switch (repeatMode)
                {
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
     * Reads the persisted shuffle mode, with SEQUENTIAL as the default when nothing is stored.
     * valueOf throws rather than returning null, so the fallbacks below apply only when the
     * preferences object itself is null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            result = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        // Fallback order: the playlist's mode, then the service's, then SEQUENTIAL.
        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same scheme as loadShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            result = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }
            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Handles the per-track context menu: the item id carries the track index and the group id
     * carries the action. Groups 1 to 3 set ringtone, notification or alarm sound, 4 shares, 6
     * opens track info, and 11 to 19 download, play, pause, stop, rewind, cancel or delete the
     * track's cache. Each known group reports the event consumed even when its feature is
     * disabled. An id of -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean consumed = false;

        // onCreateItemContextMenu adds each entry with the track index as its item id, so the
        // index is read back from here.
        int trackIndex = (int)item.getItemId();

        boolean validIndex = trackIndex != -1;

        if (validIndex)
        {
            switch (item.getGroupId())
            {
                case 1:
                    consumed = true;

                    if (ringtoneEnabled)
                    {
                        // System settings must be writable before storage permission is even
                        // requested. Otherwise the write-settings screen comes first, and
                        // onActivityResult resumes the request with requestStorageForSet.
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings)
                        {
                            requestStorageForSet(REQUEST_TYPE_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSet(REQUEST_TYPE_RINGTONE, trackIndex);
                        }
                    }

                    break;

                case 2:
                    consumed = true;

                    if (notificationEnabled)
                    {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings)
                        {
                            requestStorageForSet(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSet(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    break;

                case 3:
                    consumed = true;

                    if (alarmEnabled)
                    {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings)
                        {
                            requestStorageForSet(REQUEST_TYPE_ALARM_SOUND, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsForSet(REQUEST_TYPE_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;

                case 4:
                    consumed = true;

                    // The share text describes the chosen row through describeTrack, not what the
                    // service is playing, unlike the toolbar share in onOptionsItemSelected.
                    if (shareEnabled)
                    {
                        String description = "";
                        Intent share = null;

                        if (playlist != null)
                        {
                            AudioItem nowPlaying = playlist.getItem(trackIndex);

                            if (nowPlaying != null)
                            {
                                description = describeTrack(nowPlaying);

                                if (description.length() == 0)
                                {
                                    description = getString(R.string.listening_to, NowPlayingText.getText(this, themeColor));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }

                    break;

                case 11:
                    consumed = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            // Only downloadable tracks that are not live are fetched. With the
                            // cache service bound, download is called directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true is sent to AudioCacheService.
                            // Group 12 does the same with false in place of true.
                            boolean doCache = audioItem.isDownloadable() && !audioItem.type.isLive();

                            if (doCache)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent request = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    request.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                    request.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);

                                    startService(request);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    consumed = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            boolean doCache = audioItem.isDownloadable() && !audioItem.type.isLive();

                            if (doCache)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent request = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    request.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                    request.putExtra("com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);

                                    startService(request);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    consumed = true;
                    // Cancelling needs the bound cache service; when it is unbound this group does
                    // nothing beyond consuming the event.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem cachedTrack = playlist.getItem(trackIndex);

                        if (cachedTrack != null)
                        {
                            cacheService.cancelDownload(cachedTrack.uri);

                        }
                    }
                    break;

                // Groups 14 and 15 both play the track through playTrackAt.
                case 14:
                    consumed = true;
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    consumed = true;
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause applies only when the service is on this list and this track is current.
                // startPosition 0 and setAutoStart(false) are set before the pause command. Group
                // 17 does the same with stop.
                case 16:
                    consumed = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (isPlayingThisTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent pauseRequest = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseRequest);
                        }
                    }
                    break;

                case 17:
                    consumed = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (isPlayingThisTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopRequest);
                        }
                    }
                    break;

                // Rewinds a track. If it is the one playing, the service seeks to 0. In either
                // case a bound cache service stores progress 0 for the uri, and the list is
                // redrawn only when something changed.
                case 18:
                    consumed = true;
                    if (audioService != null && playlist != null)
                    {
                        boolean needsUpdate = false;
                        boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                        if (isPlayingThisTrack)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            needsUpdate = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                needsUpdate = true;
                            }
                        }

                        if (needsUpdate)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the track's cached file directly when the cache service is bound, and
                // otherwise through a DELETE intent to AudioCacheService.
                case 19:
                    consumed = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteRequest = new Intent("com.mivorio.dev674155.app695224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteRequest.putExtra("com.mivorio.dev674155.app695224.extra.FROM_URI", audioItem.uri);
                                startService(deleteRequest);
                            }
                        }
                    }
                    break;

                // Starts a track info lookup: the item is recorded in gettingTrackInfo, and the
                // working dialog's onPrepareDialog reads it and starts the matching task.
                case 6:
                    consumed = true;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            gettingTrackInfo = audioItem;

                            showDialog(DIALOG_WORKING);
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    /**
     * Tapping a row plays it; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track menu, using the track index as each item's id and the action as its
     * group id, to match the switch in onContextItemSelected. Nothing is added for an invalid
     * index or a missing playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A valid index with a null item gets the generic header and the remaining
                // entries, but no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone-capable device, the same check
            // setRingtoneOrSound applies.
            if (ringtoneEnabled && isMobileDataCapable())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String typeLabel;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeLabel;
    }

    /**
     * Selects a track and asks the service to play it. The item is read back through the adapter,
     * so nothing is sent when no adapter is attached or the service is not connected; the local
     * index is set either way. When the service is not yet bound, the play intent is also used to
     * bind, and onServiceConnected then refreshes the seek bar.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (selected != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent startPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlaying.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);

            startService(startPlaying);
            // Clearing titleView makes updateSeekBar fetch the now-playing text again for the new
            // track.
            titleView = null;

            // serviceStarting marks the bind as pending, so onStart does not bind a second time.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(startPlaying, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves the scroll position and playback state on every pause, so they survive the process
     * being killed while in the background.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Stores the list's scroll position, which is the first fully visible row or 0 when none is
     * fully visible, together with the playlist's player state and current index. These go to
     * getPreferences, this activity's own file, not to PREFS_NAME.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION)
            {
                currentPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, currentPosition);

                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs on every showDialog. For the track info dialog it copies the trackInfo fields into the
     * view and hides each section whose value is empty. For the working dialog it starts the
     * lookup for gettingTrackInfo: live streams fetch stream metadata unless the uri equals
     * lastBadHtml, assets read tags from the bundled file, and other items read tags remotely.
     * Each path ends by showing the track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // If the dialog is shown while showingTrackInfo is false, the view keeps whatever it
            // displayed last time.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (trackInfoTitleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            trackInfoTitleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section follows the same rule: a null or empty value hides the heading,
                    // divider line and text; otherwise all three are shown and the text is set.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setText(trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoArtistHeading != null)
                        {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistLine != null)
                        {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }

                        if (trackInfoArtistText != null)
                        {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setText(trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoAlbumHeading != null)
                        {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumLine != null)
                        {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }

                        if (trackInfoAlbumText != null)
                        {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setText(trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoYearHeading != null)
                        {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoYearLine != null)
                        {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }

                        if (trackInfoYearText != null)
                        {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setText(trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (trackInfoShoutcastHeading != null)
                        {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastLine != null)
                        {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }

                        if (trackInfoShoutcastText != null)
                        {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setText(trackInfoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description's
                            // height is known and the offset is not clamped to a shorter view.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (trackInfoDescriptionHeading != null)
                        {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionLine != null)
                        {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }

                        if (trackInfoDescriptionText != null)
                        {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_WORKING)
        {
            // Copied to a final local, so the listener and the posted runnables keep this track
            // after the field is cleared.
            final AudioItem getting = gettingTrackInfo;

            if (getting != null)
            {
                boolean isLiveBroadcast = getting.type.isLive();

                if (isLiveBroadcast)
                {
                    if (isNewHtml(getting.uri))
                    {
                        gettingTrackInfo = getting;

                        // MetadataTask fetches stream details for the uri; its callback is given
                        // this activity and the item.
                        MetadataTask metadataTask = new MetadataTask(new Audio217118StreamInfoCallback(this, getting));

                        // Stored before execute, so cancelling the working dialog can reach the
                        // task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {getting.uri});
                    }
                    else
                    {
                        // A uri equal to lastBadHtml skips the network and shows the dialog with
                        // no stream section.
                        showTrackInfo(getting, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = getting;

                    // The listener only sets fields and then posts the dialog switch to handler,
                    // so the dialog calls run on the main thread whichever thread delivers the
                    // result.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A file that cannot be read (null) leaves every tag empty.
                            trackInfoTitle = info != null ? info.title : null;
                            trackInfoAlbum = info != null ? info.album : null;
                            trackInfoArtist = info != null ? info.artist : null;
                            trackInfoYear = info != null ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = getting.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // The working dialog is removed and the info dialog shown in one
                            // posted step, so the two never appear together.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_WORKING);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened under the playlist folder when one is set: uri "a.mp3"
                    // with folder "tracks" opens "tracks/a.mp3". A null or empty folder uses the
                    // uri as given.
                    if (getting.isAsset())
                    {
                        AssetTrackInfoTask atit = new AssetTrackInfoTask(listener);
                        trackInfoTask = atit;

                        try
                        {
                            String uri = getting.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = uri;

                            if (folder != null && !"".equals(folder))
                            {
                                fullPath = folder + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed in the package; the catch then shows the dialog with just
                            // the title and description.
                            atit.execute(new AssetFileDescriptor[] {getAssets().openFd(fullPath)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Posted through handler, like the success path, so the
                                        // dialog work happens on the main thread.
                                        showTrackInfo(getting, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any item that is neither live nor an asset is read remotely from its uri
                        // through the same listener.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {getting.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // The removal and its toast are posted rather than run inline. showDialog
                    // shows the dialog only after onPrepareDialog returns, so an inline removal
                    // would be followed by the dialog appearing anyway.
                    handler.post(new Audio217118TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the persisted shuffle and repeat modes each time the
     * menu is prepared, so changes made with the toolbar buttons also show here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;

                switch (repeatMode)
                {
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

                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes requestStorageForSet: the request code names the sound type and pendingTrackIndex
     * names the track. A denied or cancelled request sets nothing. The pending pair is cleared in
     * every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_TYPE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_TYPE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user returns from the background, an expandable playlist is refreshed according to
     * the manager's status: EXPANDED triggers a new expansion and SAVED a load limited to
     * PLAYLIST_MAX_AGE_MILLISECS. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.isEnabled();

            PlaylistStatus status = Audio217118_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Sets retainingInstance on a configuration change; the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back. The track being fetched
     * is written only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog shows. Otherwise the key is absent
        // and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_REFRESH_ACTION_NEEDED, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is already pending or done, binds the cache service,
     * and registers three receivers, each only if not already registered. onStop undoes each of
     * these. The service fields stay null until each connection's onServiceConnected runs, so the
     * updateSeekBar call at the end finds no service on a fresh start and disables the bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // bindService with BIND_AUTO_CREATE creates the service when needed but does not
            // deliver the intent to onStartCommand; the action and PLAYER_TYPE travel with the
            // bind intent.
            Intent bindRequest = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, this, AudioService.class);
            bindRequest.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(bindRequest, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // A null field means the receiver is not registered; onStop nulls each field after
        // unregistering, which keeps registration and unregistration paired.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it, the cache scan is cancelled, both services are unbound and all three receivers
     * are unregistered. The cached views are cleared so they are looked up fresh after a restart,
     * and the refresh progress is collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids sending a second request for the same
        // file.
        if (playlistExpandable && !Audio217118_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Synchronises the seek bar with the service. The bar is enabled only when the service is
     * connected and playing this playlist. When the service is prepared, the maximum becomes the
     * track duration, the bar and both times come from the service, and progressUpdater is posted
     * while playing. It then installs a listener that seeks on user drags and refreshes the play
     * and pause buttons.
     */
    private void updateSeekBar()
    {
        // Always looked up again, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // An unprepared service has no duration or position yet, so the bar only resets to
                // 0.
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, UPDATE_RUNNABLE_INTERVAL_IN_MILLSECONDS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only the user's drags seek. Progress set from code also calls this
                        // listener and is ignored. The label follows a drag even if the service
                        // has since moved to another list, but the seek is sent only for this
                        // playlist.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Handles the toolbar and overflow items. Repeat entries report handled only when a playlist
     * exists. Share builds its text from the service's now-playing title plus a remote uri, or
     * else from the playlist's current track, and falls back to the NowPlayingText line.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopRequest = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopRequest);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // After acting, the shuffle entries leave result false, so super.onOptionsItemSelected
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Without a playlist the repeat entry changes nothing and falls through to super.
            case R.id.repeat_mode_off:
                result = playlist != null;

                if (result)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                result = playlist != null;

                if (result)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                result = playlist != null;

                if (result)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Saving the scroll position first lets bindPlaylistToList scroll back to it once the
            // expanded list arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share:
                result = true;

                String description = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder counts as having no title, so it never appears in
                    // shared text.
                    boolean hasTitle = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track));

                    if (hasTitle)
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    boolean hasShareableUri = currentItem != null && currentItem.isRemote();

                    if (hasShareableUri)
                    {
                        if (description.length() > 0)
                        {
                            description = description + " ";
                        }

                        description = description + currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // With an unprepared service, the playlist's current track, if any, is
                    // described instead.
                    boolean hasTrack = playlist.getCurrentIndex() != -1;

                    if (hasTrack)
                    {
                        description = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, NowPlayingText.getText(this, themeColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(share);
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so this returns true;
     * from M onward it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True only when both sides exist and the service's list is the same as this activity's; much
     * of this class uses it to decide between acting through the service and acting on the local
     * list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a null TelephonyManager also
     * counts as capable.
     */
    private boolean isMobileDataCapable()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is kept in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, so a deferred request cannot reappear when the menu is
     * next built.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Background pass that reconciles each playlist track's cache entry with playback. The caller
     * must set audio before execute. It clears the complete flag of entries that are not kept or
     * whose file is gone, starts queued downloads when auto-download is on, marks stale playing or
     * streaming entries stopped, and gives the current track its playing, streaming or paused
     * state. onPostExecute redraws the list when something changed.
     */
    final class CacheStateTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads; cacheConnection assigns it
         * before execute.
         */
        Audio217118 audio;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object booleanObj)
        {
            Boolean changed = (Boolean)booleanObj;

            // Not called after cancellation by the AsyncTask contract; the isCancelled check and
            // the recycler null check guard the redraw as well.
            if (!isCancelled() && changed && audio.recycler != null)
            {
                RecyclerView.Adapter adapter = audio.recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;

            if (audio.playlist != null && audio.cacheService != null)
            {
                boolean keepExpired = CacheSettings.isAutoDelete();
                boolean cacheQueued = CacheSettings.isAutoDownload();

                if (audio.audioService != null)
                {
                    boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When another list is playing, nowPlaying is AudioItem.empty() and
                    // samePlaylist is false, so no track of this list counts as current.
                    AudioItem nowPlaying = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    changed = false;

                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++)
                    {
                        AudioItem playlistTrack = audio.playlist.getItem(ii);

                        if (playlistTrack != null)
                        {
                            String uri = playlistTrack.uri;
                            boolean isNowPlaying = playlistTrack.isSameAs(nowPlaying);

                            if (audio.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);

                                // A complete entry is marked incomplete unless it is kept and its file still exists.

                                if (cacheItem.complete && !(keepExpired && audio.isCachedFileAvailable(uri)))
                                {
                                    audio.cacheService.setComplete(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the track is downloadable and not live.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistTrack.isDownloadable() && !playlistTrack.type.isLive())
                                    {
                                        audio.cacheService.download(playlistTrack.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isNowPlaying))
                                {
                                    // Clears PLAYING or STREAMING marks left from earlier playback
                                    // whenever the service is on another list or another track.
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not hasItem was true for the uri, so the current
                            // track's status is set even if the check above found no entry.
                            if (samePlaylist && isNowPlaying)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the complete flags are checked.
                    int trackCount = audio.playlist.size();
                    changed = false;

                    for (int ii = 0; ii < trackCount && !isCancelled(); ii++)
                    {
                        AudioItem playlistTrack = audio.playlist.getItem(ii);

                        if (playlistTrack != null)
                        {
                            String uri = playlistTrack.uri;

                            if (audio.cacheService.hasItem(uri) && audio.cacheService.getItem(uri).complete && !(keepExpired && audio.isCachedFileAvailable(uri)))
                            {
                                audio.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (audio.playlist != null)
                {
                    AudioCacheService service = audio.cacheService;
                }

                changed = false;
            }

            // Boxes the result for onPostExecute, which casts it back to Boolean.
            return new Boolean(changed);
        }
    }

    /**
     * Receives colours sampled for the toolbar. A colour of -1 leaves the controls' background
     * unchanged. The text colour always goes to applyThemeColors, where -1 again means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * On connection the service is taken from the binder, the seek bar is refreshed, and paused
     * playback starts the blinker. The playlists are then reconciled: if the service holds the
     * same non-empty list, the activity adopts the service's instance so both share one object; if
     * the service's list is missing or empty, it is given this activity's list. A pending
     * needsRefresh plays the first track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A null or empty service list is replaced below with this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's copy when it holds the same playlist.

                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's instance brings in the current index and player
                        // state the service has moved on to.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service gets this activity's list without being told to start playing;
                    // setAutoStart(false) is set alongside.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                if (needsRefresh)
                {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection, asks the cache service to load this screen's cache file and starts a
     * CacheStateTask for this activity. onStop cancels the task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            // The file name is specific to this activity, so its cache entries are kept apart from
            // other screens'.
            cacheService.requestLoad("Audio217118_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.audio = Audio217118.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState saves it
     * and onCreate restores it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Reacts to service broadcasts only while the service plays this activity's playlist;
     * broadcasts about another list are ignored. State changes update the title, buttons, progress
     * and blinking, then redraw the list. Position and now-playing changes update the bar and
     * title, and an error puts its message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checked once per broadcast, before the action is examined.
            boolean isPlayingThisList = isPlayingThisPlaylist();

            if (isPlayingThisList)
            {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action))
                {
                    String message = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name for valueOf to
                    // accept it.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(message);

                    switch (newState)
                    {
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The no_track placeholder is left in place when playback stops; any
                            // other title is cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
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
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        // While stopped, clear the title unless it already shows the no-track text.

                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                    else
                    {
                        // Missing or empty now-playing text shows the no_track placeholder.
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                }
                else if (!"com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev674155.app695224.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the playlist manager. A loaded or expanded list replaces this
     * activity's list, takes the persisted modes, is synced into the service and bound to the
     * RecyclerView; a loaded list is also saved back. NOT_LOADED falls back to expansion, and an
     * ERROR broadcast with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;

                // updateService is decided before playlist is replaced. It stays true only when
                // the service exists and either holds no list or holds one matching the old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The list arrives through the manager's shared slot, not through the intent.
                Playlist loadedPlaylist = Audio217118_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    updateModeIcons();
                    // Saving right after a load writes the list back with the modes applied here.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // The blinker is restarted when this list is the one paused in the service,
                    // matching what onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio217118_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    bindPlaylistToList();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden whether or not a list arrived, since the expansion has finished.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusTextString = intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");

                if (statusTextString != null)
                {
                    // The STATUS extra must hold a PlaylistStatus constant name for valueOf to
                    // accept it.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusTextString);

                    switch (status)
                    {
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

    /**
     * Asks the manager to rebuild the list from the track resource arrays and to save it
     * afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and progress shows in the
     * meantime.
     */
    private void expandPlaylist()
    {
        Intent expandRequest = new Intent("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio217118_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio217118/playlist_695224_674155_217118";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.ownerClassName = getClass().getName();

        // A playlist without tracks, carrying the path, modes and owner, goes into the manager's
        // shared slot before the request starts, while the intent carries only resource ids and
        // the file name.
        Audio217118_PlaylistManager.setCurrentPlaylist(pe.build());
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID", R.array.Audio217118_track_files);
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio217118_track_titles);
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio217118_track_descriptions);
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio217118_track_types);
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217118_playlist.json");
        expandRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandRequest);
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list: the adapter is created on first use and later only given
     * the new playlist. It then scrolls to the position saved by savePlaybackPosition. If
     * needsRefresh is set and the service is connected, track 0 may start, and the flag is
     * cleared.
     */
    private void bindPlaylistToList()
    {
        if (recycler != null)
        {
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio217118));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                // Defaults to row 0 when no position was ever saved.
                int userIndex = settings.getInt(LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(userIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. A service paused on this same list is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE request, and only the file
     * name travels in the intent.
     */
    private void savePlaylist()
    {
        Intent saveRequest = new Intent("com.mivorio.dev674155.app695224.Audio217118.PlaylistManager.action.SAVE", null, this, Audio217118_PlaylistManager.class);
        saveRequest.putExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME", "Audio217118_playlist.json");
        Audio217118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveRequest);
    }

    /**
     * Each run flips the elapsed time view between visible and invisible; BlinkController decides
     * when it runs, and stopBlinking makes the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
}
