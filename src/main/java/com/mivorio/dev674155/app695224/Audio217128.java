/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle,
 * repeat and seek controls, and drives playback by binding to AudioService and sending it action
 * intents. The playlist is either built at once from resource arrays or, when those arrays need
 * expansion, loaded or expanded by the Audio217128_PlaylistManager service, whose broadcasts reach
 * PlaylistManagerReceiver and replace the playlist field. onStart binds the audio and cache
 * services and registers the broadcast receivers, and onStop undoes each of those steps, so the
 * two must stay balanced. AudioServiceReceiver and the once-a-second progressUpdater keep the seek
 * bar, times, title and play/pause buttons in step with the service, while PlaylistCacheTask
 * reconciles cache records once the cache service connects. Context-menu actions cover a track
 * info dialog, downloads, and setting a track as ringtone, notification or alarm sound after the
 * needed permissions are granted.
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
 * Handles clicks on its own control buttons and also serves as the item-click and context-menu
 * callback of PlaylistAdapter; refreshPlaylistView passes this activity to the adapter in all
 * three roles.
 */
public class Audio217128 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Toolbar
    private int toolbarBackgroundColor;

    // Audio service
    private AudioService audioService;

    /**
     * Tint for the play, pause, previous and next buttons and the title and time texts, and for
     * shuffle and repeat when they are active; the initial value is replaced by applyToolbarColors
     * during onCreate.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors
     * derives it from the toolbar theme and primaryColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it
     * without dropping the audioService reference.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not bind a second time while a bind is pending; onStop clears it together
     * with serviceBound.
     */
    private boolean bindRequested = false;

    // Music control views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView; it can be replaced by the manager's loaded playlist in
     * PlaylistManagerReceiver or by the service's own instance in onServiceConnected, so code
     * should not hold on to an old reference.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // Toggles the visibility of the current time while paused
    private boolean timeBlinkVisible = false;

    private View trackInfoView;

    /**
     * Created anew each time the cache service connects and cancelled in onStop so its loop stops
     * touching the activity after it stops.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Sound type of the pending ringtone request: 1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu groups and permission request codes; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, holds the playlist position of the track to use, not a RingtoneManager
     * type; it travels with pendingRequestCode through the permission flows and is reset to -1
     * with it.
     */
    private int pendingRingtoneType = -1;

    /**
     * Contents of the track info dialog; onSaveInstanceState writes all of them and onCreate reads
     * them back, so dialog 2 can be refilled in onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; preparing dialog 3 starts the query for it, and a
     * non-null value restored in onCreate counts as showing track info when choosing the playlist
     * load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info query; callbacks compare it with null to learn that the query was cancelled or
     * already finished, so every exit path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata query returned no data; isNewBadHtml compares
     * against it so the same stream is not queried again. It is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Whether the track arrays must be expanded through the playlist manager; it decides the load
     * path in onCreate, the reload in onRestart and the save in onStop, and is restored from saved
     * state while the manager is still loading.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Records a request to show the refresh progress made before the options menu exists;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to run toasts and dialog changes there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 means the display could not be obtained.
     */
    private int lastRotation = -1;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; the findViewById calls below depend on the views it makes
        // available.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio217128_activity_title);

        // Add in any media controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music controls layout; NO_ID as inflated id lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often; the null test keeps an existing reference.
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

        // The other control buttons are not cached; applyToolbarColors and the icon update methods
        // look them up again when needed.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: the result is used without a null check here and
        // in every later adapter access.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the track info state.
        boolean showTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            // The local flag is also set when a query was in progress, so the playlist load below
            // treats a pending query like an open dialog.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the saved title re-sends it to the title view so the text survives
            // rotation before any broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // If the manager is not already loading, a load is started here; otherwise the running
        // load will answer through PlaylistManagerReceiver and only the flags are settled.
        if (!Audio217128_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded through the playlist manager,
            // other playlists are built directly from the resources.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio217128_track_types,
                    R.array.Audio217128_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh menu entry so the user can expand them
                // again.
                needRefreshAction = true;
                // Maximum age of the saved playlist; none while track info is shown.
                loadPlaylistWithMaxAge(
                        (!showingTrackInfo && !showTrackInfo)
                                ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // Non-expandable playlists are built synchronously here from the four resource
                // arrays, so the list is shown without waiting for the manager.
                Playlist.PlaylistExpander playlistSpec =
                        new Playlist.PlaylistExpander(this);
                playlistSpec.path = "Audio217128/playlist_695224_674155_217128";
                Playlist.PlaylistExpander trackSpec = playlistSpec.addTracks(
                        this,
                        R.array.Audio217128_track_files,
                        R.array.Audio217128_track_titles,
                        R.array.Audio217128_track_descriptions,
                        R.array.Audio217128_track_types);

                trackSpec.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved shuffle and repeat modes are copied in so the new playlist matches the
                // indicators drawn from the same preferences.
                trackSpec.shuffleMode = getSavedPlaylistMode();
                trackSpec.repeatMode = getSavedRepeatMode();
                trackSpec.ownerClassName = getClass().getName();
                playlist = trackSpec.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the bundle already supplied these flags; they are only computed on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio217128_track_types,
                        R.array.Audio217128_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu does not exist yet at this point, so showRefreshAction only records
            // the request in startProgressWhenReady.
            if (Audio217128_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys change the music stream while this activity is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Determine if ads should be shown
        LinearLayout llContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, llContentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff tells applyToolbarColors to take the color from the toolbar theme instead of
        // using the value itself.
        applyToolbarColors(0xffffffff);
    }

    /**
     * Apply toolbar swatch/title colors to the various UI elements.
     *
     * @param color The new color
     */
    private void applyToolbarColors(int color) {
        // With the sentinel, primaryColor becomes the toolbar theme's text color; if the theme
        // attribute resolves to 0 the previous value is kept, which on first use is 0xdfffffff.
        // Because 0xffffffff is the sentinel, an opaque white title color is never applied as
        // given.
        if (color == 0xffffffff) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // The accent starts equal to the primary so it has a value when the toolbar theme cannot
        // be resolved; otherwise the theme's secondary text color, worked out from primaryColor,
        // replaces it.
        accentColor = primaryColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, themeId), primaryColor);
        }

        // Every lookup is null-checked because the music controls stub may not have produced these
        // views.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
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
    protected void onDestroy() {
        // Cancelling the task and clearing trackInfoTask makes any late callback return early at
        // its null check instead of showing a dialog on a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Dialog 2 shows the collected track info and dialog 3 is the progress shown while the info is
     * fetched; as managed dialogs, each is created once until removeDialog and refilled in
     * onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so a later rotation does not
                                // reopen the dialog.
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
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the query and removes the dialog so
                        // the next showDialog(3) creates a fresh one; clearing the pending item
                        // keeps onCreate from treating the query as still running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the query each time it is
        // prepared, so showing it is what triggers the fetch.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Initialize the controls based on the length and content of
                // each field.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional field has a heading, a divider line and a text view; an empty
                // value hides all three and a non-empty value shows them and sets the text. The
                // same pattern repeats for album, year, stream data and description.
                // showTrackInfoDialog sets artist, album and year to empty strings, so after that
                // path these three sections are hidden.
                View titleView = trackInfoView.findViewById(R.id.artist_heading);
                View childView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.album_heading);
                childView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.year_heading);
                childView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Stream data is the multi-line status text built in showTrackInfoDialog; it is
                // empty when the stream gave no metadata.
                titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                childView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                titleView = trackInfoView.findViewById(R.id.description_heading);
                childView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (titleView != null) {
                        titleView.setVisibility(View.GONE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (titleView != null) {
                        titleView.setVisibility(View.VISIBLE);
                    }
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown;
                        // the scroll is posted so it runs after the current pass, once the dialog
                        // content has been laid out and has a height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == 3) {
            // Copied into a final local so the callbacks below keep the item even after the field
            // is cleared.
            final AudioItem trackInfoItem = pendingTrackInfoItem;
            if (trackInfoItem != null) {
                // Live streams ask the stream server for metadata unless this URI already failed
                // once, in which case the dialog opens at once with the item's own data.
                if (trackInfoItem.type.isLive()) {
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        pendingTrackInfoItem = trackInfoItem;
                        trackInfoTask = new MetadataTask(
                                new MetadataTask.TrackCallback() {

                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo trackData) {
                                        // Null data marks the URI in lastBadHtml, so later
                                        // requests skip the query, and the dialog still opens with
                                        // the item's own data. After handleExpansionError there
                                        // is nothing left to show.
                                        if (trackInfoTask == null) {
                                            return;
                                        }
                                        trackInfoTask = null;
                                        if (trackData == null) {
                                            lastBadHtml = trackInfoItem.uri;
                                            trackData = ShoutcastInfo.empty();
                                        }
                                        showTrackInfoDialog(trackInfoItem, trackData);
                                    }

                                    // MetadataTask reports a server it could not reach (-2)
                                    // here, before the null data above.
                                    @Override
                                    public void onError(String url, int code) {
                                        // Other error codes are ignored here.
                                        if (code == -2) {
                                            handleExpansionError(url);
                                        }
                                    }

                                    public void handleExpansionError(String url) {
                                        // Clearing both fields makes a later onShoutcastInfo
                                        // return at its null check, so the failure produces only
                                        // the toast.
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        if (uiHandler != null) {
                                            uiHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(
                                                            Audio217128.this,
                                                            R.string.unable_starting_download,
                                                            Toast.LENGTH_LONG).show();
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                });
                        ((MetadataTask) trackInfoTask).execute(new String[] {trackInfoItem.uri});
                    } else {
                        // ShoutcastInfo.empty() makes showTrackInfoDialog use the item's title and
                        // leave the stream data empty.
                        showTrackInfoDialog(trackInfoItem, ShoutcastInfo.empty());
                    }
                } else {
                    // For files, the query reads the track's tags. The dialog then shows the item's
                    // title and description with the artist, album and year, without stream data.
                    pendingTrackInfoItem = trackInfoItem;
                    // Both asset and remote file tracks report through this listener; null info is
                    // handled like a read failure, and real info is passed on together with the
                    // item to Audio217128TrackInfoCallback.
                    TrackInfoListener callbacks = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info == null) {
                                handleAssetError(null);
                                return;
                            }
                            new Audio217128TrackInfoCallback(Audio217128.this, trackInfoItem).onTrackInfo(info);
                        }

                        public void handleAssetError(String msg) {
                            pendingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                Audio217128.this,
                                                R.string.unable_starting_download,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled tracks are read from an AssetFileDescriptor; when the playlist has a
                    // non-empty folder it is prefixed, so folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (trackInfoItem.isAsset()) {
                        trackInfoTask = new AssetTrackInfoTask(callbacks);
                        try {
                            String uri = trackInfoItem.uri;
                            String topFolder = playlist != null ? playlist.folder : null;
                            if (topFolder != null && !"".equals(topFolder)) {
                                uri = topFolder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is missing; the catch below then
                            // undoes the request like handleAssetError.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            ((AssetTrackInfoTask) trackInfoTask).execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                Audio217128.this,
                                                R.string.unable_starting_download,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other file tracks are queried by URI through RemoteInfoTask.
                        trackInfoTask = new RemoteInfoTask(callbacks);
                        ((RemoteInfoTask) trackInfoTask).execute(new String[] {trackInfoItem.uri});
                    }
                }
            } else {
                // Reached when the progress dialog is prepared while no item is pending; the error
                // handling is posted to the UI thread via Audio217128TrackInfoErrorRunnable.
                if (uiHandler != null) {
                    uiHandler.post(new Audio217128TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine the requested action and handle it
        boolean isRequestHandled = true;
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so such items go straight to the base class.
        if (itemId != -1) {
            // The group ID selects the action and the item ID holds the
            // position of the track.
            switch (item.getGroupId()) {
                case 1: {
                    // The show flags are tested again here, so a disabled sound type does nothing
                    // even if its menu item arrives.
                    if (showRingtoneMenu) {
                        // Sound changes need WRITE_SETTINGS first; when it is missing the user is
                        // sent to system settings and onActivityResult resumes the save with the
                        // same pending values.
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareMenu) {
                        // Sharing sends the label built by buildTrackLabel as plain text; an
                        // unknown position or a missing playlist only shows a toast.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String message = buildTrackLabel(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            NowPlayingText.getText(this, lastStreamId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLive();
                            // Storing the item and showing dialog 3 is enough: onPrepareDialog for
                            // id 3 picks up the pending item and starts the query.
                            pendingTrackInfoItem = trackInfoItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download this track and play it when ready.
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        // Only downloadable, non-live tracks are downloaded; the bound cache
                        // service is used when connected, otherwise an intent starts it with the
                        // URI and an autoplay flag.
                        if (downloadItem != null && downloadItem.isDownloadable()) {
                            if (!downloadItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    // The third argument and the AUTOPLAY extra are true here and
                                    // false in group 12, which downloads without playing.
                                    audioCacheService.download(downloadItem.uri, false, true);
                                } else {
                                    Intent intentToService = new Intent(
                                            "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intentToService.putExtra(
                                            "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                            downloadItem.uri);
                                    intentToService.putExtra(
                                            "com.mivorio.dev674155.app695224.extra.AUTOPLAY", true);
                                    startService(intentToService);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {// Download for Later
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable()) {
                            if (!downloadItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(downloadItem.uri, false, false);
                                } else {
                                    Intent intentToService = new Intent(
                                            "com.mivorio.dev674155.app695224.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intentToService.putExtra(
                                            "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                            downloadItem.uri);
                                    intentToService.putExtra(
                                            "com.mivorio.dev674155.app695224.extra.AUTOPLAY", false);
                                    startService(intentToService);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel a queued track download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(itemId);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the track at the given position.
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    // Pause and stop act only when the service is on this playlist and its current
                    // index is this row, so the menu of a different row never pauses the playing
                    // track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, Audio217128.this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, Audio217128.this,
                                audioService.getClass()));
                    }
                    break;
                }
                case 18: { // Reset playback to start.
                    // When the row is the playing track, the player seeks to 0 and the stored
                    // cache progress is reset; for other rows only the stored progress is reset,
                    // which needs the cache service. The list is redrawn only if something
                    // changed.
                    boolean update = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            // Reset the media player if it's playing this track.
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        // Reload the playlist view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: { // Remove from Cache
                    // Removal uses the bound cache service when connected, else a DELETE intent to
                    // the cache service carrying the URI.
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(itemId);
                        if (removeItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(removeItem.uri);
                            } else {
                                Intent intentToService = new Intent(
                                        "com.mivorio.dev674155.app695224.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intentToService.putExtra(
                                        "com.mivorio.dev674155.app695224.extra.FROM_URI",
                                        removeItem.uri);
                                startService(intentToService);
                            }
                        }
                    }
                    break;
                }
                default: {
                    isRequestHandled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            isRequestHandled = super.onContextItemSelected(item);
        }
        return isRequestHandled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen opened in
        // requestWriteSettingsPermission; when the permission is now granted the pending save
        // resumes and may still ask for storage permission, otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Name of the playlist file to be loaded or saved
    private static final String PLAYLIST_FILENAME = "Audio217128_playlist.json";

    /**
     * The group id of each entry names the action and the item id carries the position, matching
     * how onContextItemSelected decodes them; only groups 1, 2, 3, 4 and 6 are added here.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets a menu with a generic header but no track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set as ringtone
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Set as notification sound
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Set as alarm sound
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to the audio service's broadcasts only while the service is playing this activity's
     * playlist; otherwise every broadcast is ignored, including errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // The service has been paused.
                    case Paused: {
                        // On pause the play button shows again and the current time starts
                        // blinking.
                        updatePlayPauseVisibility(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseVisibility(false);
                        // Stopping the blink can leave the time hidden mid-cycle, so it is made
                        // visible explicitly.
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the status
                        if (statusText != null
                                && !statusText.equals(getString(
                                        R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    // The media player is preparing the track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause is shown
                        // while the track loads.
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Preparation has completed, so the playing track can be
                    // queried.
                    case Playing: {
                        // updateSeekBarState sets the range and position and starts
                        // progressUpdater once the track is prepared.
                        updateSeekBarState();
                        updatePlayPauseVisibility(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                    }
                    // Every state change redraws the rows so the playing row reflects the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position updates are dropped while seekBar is null, that is after onStop
                    // until updateSeekBarState finds it again.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev674155.app695224.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT");
                    // Example: empty text becomes the no_track string; non-empty text that arrives
                    // while the service is stopped and the title is not no_track becomes empty, so
                    // a stopped player shows no stale title.
                    if (s != null && s.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(
                                        R.string.no_track))) {
                            s = "";
                        }
                    } else {
                        s = getString(R.string.no_track);
                    }

                    setTrackTitleText(s);

                } else if ("com.mivorio.dev674155.app695224.broadcast.ERROR".equals(action)) {
                    String s = intent.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE");
                    // Error messages replace the title text; a missing message leaves the title
                    // unchanged.
                    if (s != null) {
                        setTrackTitleText(s);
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
     * Registered in onStart for the ringtone service's success and error broadcasts.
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
     * Hand the given playlist to the audio service, keeping the current
     * track of the service playlist.
     */
    private void updateServicePlaylist(Playlist updatePlaylist) {
        // When the service has no playlist yet, the new one is simply handed over. When its
        // playlist differs from this one and is not the same as the update, the method returns and
        // leaves the service on its own list. Otherwise the current track is carried over: the old
        // current index is kept if it still points at the service's current item, else the item is
        // searched by identity and then by URI. Example: the playing URI sits at index 3 in the
        // old list and index 5 in the new one, so index 5 becomes current.
        if (audioService != null && updatePlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // Callers pass the playlist field, so the update is the same playlist compared
                // here.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSameAs(updatePlaylist)) {
                        return;
                    }
                    int newCurrent = oldPlaylist.getCurrentIndex();
                    if (newCurrent == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(newCurrent), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First see if the item is in the playlist,
                            // then look for an item at this path.
                            newCurrent = updatePlaylist.indexOf(currentItem);
                            if (newCurrent == -1) {
                                newCurrent = updatePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }

                    if (updatePlaylist.isValidIndex(newCurrent)) {
                        updatePlaylist.setCurrentIndex(newCurrent);
                    }
                }
                // The player state is copied so rows drawn from the new playlist show the
                // service's real state.
                updatePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatePlaylist);
            // startPosition 0 makes the next playback start at the beginning of the track.
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the field and is
     * pushed to the service, a failed load triggers an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the field is replaced: true when the service is bound and either
                // has no playlist or is on the old version of this playlist. Example: service null
                // gives false; service with a null playlist gives true.
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }

                // Retrieve the playlist from the playlist manager
                Playlist loadedPlaylist = Audio217128_PlaylistManager.getCurrentPlaylist();
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedPlaylistMode();
                if (loadedPlaylist != null) {
                    // Saved shuffle and repeat modes override whatever the loaded file held, so
                    // the list, icons and preferences agree.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Refresh the shuffle and repeat indicators.
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the playlist back to the filesystem.
                    savePlaylistToFile();

                    // The service gets the new instance again with startPosition 0 when it was on
                    // the old version of this playlist.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarState();

                    // The blink task is restarted because a paused service sends no new Paused
                    // broadcast after the reload.
                    if (audioService != null && isPlayingThisPlaylist()
                                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expand it again.
                expandPlaylist();
            } else if ("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    wasPlaying = false;
                }
                Playlist loadedPlaylist = Audio217128_PlaylistManager.getCurrentPlaylist();
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedPlaylistMode();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Refresh the shuffle and repeat indicators.
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden whether or not a playlist was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev674155.app695224.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus lastError = PlaylistStatus.valueOf(statusString);
                    switch (lastError) {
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
     * Reconciles the cache service's records with the playlist on a background thread: completed
     * records are checked against their files, queued downloads may restart, and stale playing
     * states are reset. The activity field must be set before execute, since doInBackground
     * dereferences it without a check. It returns true when any record changed, and onPostExecute
     * then redraws the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Integer, Boolean> {

        Audio217128 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isUpdated = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // Get the cache policy
                    boolean deleteFiles = CacheSettings.isAutoDelete();
                    boolean restartMissingDownloads = CacheSettings.isAutoDownload();

                    if (activity.audioService == null) {
                        // Nothing is playing, so only reset completed items
                        // whose files are missing.
                        int cItems = activity.playlist.size();
                        for (int i = 0; i < cItems; ++i) {
                            // Checked per item so onStop's cancel ends the loop early instead of
                            // finishing the whole list.
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;

                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem cacheItem = activity.audioCacheService
                                            .getItem(fromUri);
                                    if (cacheItem.complete) {
                                        boolean shouldBeCompleted = false;
                                        if (deleteFiles) {
                                            // The file test needs a connected cache service and a
                                            // non-empty URI; new File(...).exists() then checks
                                            // the path the service reports for that URI.
                                            shouldBeCompleted = activity.audioCacheService != null
                                                    && fromUri != null
                                                    && fromUri.length() > 0
                                                    && new File(
                                                            activity.audioCacheService.getFilePath(
                                                                    fromUri))
                                                            .exists();
                                        }
                                        if (!shouldBeCompleted) {
                                            isUpdated = true;

                                            // Mark the item as not completed.
                                            activity.audioCacheService.setComplete(
                                                    fromUri, false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Reset completed items whose files are missing,
                        // restart queued downloads and update the state of
                        // the playing track.
                        AudioItem keepItem = AudioItem.empty();
                        boolean playingThisPlaylist = activity.playlist
                                .isSameAs(activity.audioService.getPlaylist());
                        if (playingThisPlaylist) {
                            keepItem = activity.audioService.getCurrentItem();
                        }

                        int cItems = activity.playlist.size();
                        for (int i = 0; i < cItems; ++i) {
                            if (isCancelled()) {
                                break;
                            }
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String fromUri = item.uri;

                                boolean keepThis = playingThisPlaylist && item.isSameAs(keepItem);
                                if (activity.audioCacheService.hasItem(fromUri)) {
                                    CacheItem cacheItem = activity.audioCacheService
                                            .getItem(fromUri);
                                    if (cacheItem.complete) {
                                        boolean shouldBeCompleted = false;
                                        if (deleteFiles) {
                                            shouldBeCompleted = activity.audioCacheService != null
                                                    && fromUri != null
                                                    && fromUri.length() > 0
                                                    && new File(
                                                            activity.audioCacheService.getFilePath(
                                                                    fromUri)).exists();
                                        }
                                        if (!shouldBeCompleted) {
                                            isUpdated = true;

                                            // Mark the item as not completed.
                                            activity.audioCacheService.setComplete(
                                                    fromUri, false);
                                        }
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // With auto-download on, a record still queued is restarted
                                    // without autoplay, but only for downloadable, non-live
                                    // tracks.
                                    if (restartMissingDownloads
                                                    && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLive()) {
                                            activity.audioCacheService.download(item.uri, false,
                                                            false);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A record left in a playing or streaming state for any
                                        // track other than the current one is set to STOPPED, and
                                        // continue skips the current-track update.
                                        if (!keepThis) {
                                            isUpdated = true;
                                            // Only the current track may stay playing.
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.STOPPED);
                                            continue;
                                        }
                                    }
                                }
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, unchanged
                                // otherwise; this runs even when the cache has no record for the
                                // URI.
                                if (keepThis) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            isUpdated = true;
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.STREAMING);
                                        } else {
                                            isUpdated = true;
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        isUpdated = true;
                                        activity.audioCacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(isUpdated);
        }

        @Override
        protected void onPostExecute(Boolean isUpdated) {
            if (!isCancelled()) {
                // Only a run that changed records refreshes the adapter, so a no-op reconcile does
                // not redraw the list.
                if (isUpdated.booleanValue() && activity.recyclerView != null) {
                    // Refresh the list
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
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAge milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, the second of which leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intentToLoadPlaylist =
                new Intent(
                        "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.LOAD",
                        null, this,
                        Audio217128_PlaylistManager.class);
        intentToLoadPlaylist.putExtra(
                "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intentToLoadPlaylist.putExtra(
                "com.mivorio.dev674155.app695224.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intentToLoadPlaylist);
    }

    /**
     * Publishes a base playlist to the manager, then starts the EXPAND request with the four
     * resource array ids; unlike onCreate no tracks are added to the expander here, since the
     * arrays travel in the intent. SAVE_AFTER_EXPANDING asks the manager to write the result to
     * PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intentToExpandPlaylist =
                new Intent(
                        "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio217128_PlaylistManager.class);

        Playlist.PlaylistExpander playlistSpec = new Playlist.PlaylistExpander(this);
        playlistSpec.path = "Audio217128/playlist_695224_674155_217128";
        playlistSpec.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistSpec.shuffleMode = getSavedPlaylistMode();
        playlistSpec.repeatMode = getSavedRepeatMode();
        playlistSpec.ownerClassName = getClass().getName();
        Playlist dynamicPlaylist = playlistSpec.build();
        // setCurrentPlaylist must run before startService so the manager finds the base playlist
        // when the request is handled.
        Audio217128_PlaylistManager.setCurrentPlaylist(dynamicPlaylist);

        intentToExpandPlaylist
                .putExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio217128_track_files);
        intentToExpandPlaylist
                .putExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio217128_track_titles);
        intentToExpandPlaylist
                .putExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio217128_track_descriptions);
        intentToExpandPlaylist
                .putExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio217128_track_types);
        intentToExpandPlaylist.putExtra(
                "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intentToExpandPlaylist
                .putExtra(
                        "com.mivorio.dev674155.app695224.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(intentToExpandPlaylist);

        // Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // hideRefreshAction.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist so the RecyclerView
            // keeps its adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio217128));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePlaylistPosition into this activity's own
                // preferences, so the list returns to the row that was first fully visible; it
                // defaults to row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay starts track 0 if the service is stopped, or paused on a different
                // playlist; a service paused on this playlist is left alone. The flag is cleared
                // either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo trackData) {
        // Both fields are cleared before posting so late callbacks of the finished query return
        // early.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread: the progress dialog goes away before the
                            // result dialog is shown.
                            removeDialog(3);
                            // The empty marker is compared by reference, so only the instance
                            // returned by ShoutcastInfo.empty() selects the short form without
                            // stream data.
                            if (trackData == null || trackData == ShoutcastInfo.empty()) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String linebreak = System.getProperty("line.separator");

                                // A song title is appended after a blank line. Example: item
                                // "Radio" and song "Tune" give "Radio", an empty line, then
                                // "Tune".
                                if (trackData.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + linebreak + linebreak
                                            + trackData.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // Five lines of stream status: online or offline (any non-zero
                                // online value counts as online), current and unique listeners,
                                // peak listeners, maximum listeners and bitrate.
                                trackInfoShoutcast =
                                        new StringBuilder()
                                                .append(
                                                        trackData.online != 0 ? getString(
                                                                R.string.metadata_status_online)
                                                                : getString(
                                                                R.string.metadata_status_offline))
                                                .append(linebreak)
                                                .append(
                                                        getString(
                                                                R.string.metadata_current_listeners,
                                                                trackData.currentListeners,
                                                                trackData.uniqueListeners))
                                                .append(linebreak)
                                                .append(
                                                        getString(
                                                                R.string.metadata_peak_listeners,
                                                                trackData.peakListeners))
                                                .append(linebreak)
                                                .append(
                                                        getString(
                                                                R.string.metadata_max_listeners,
                                                                trackData.maxListeners))
                                                .append(linebreak)
                                                .append(
                                                        getString(R.string.metadata_bitrate,
                                                                trackData.bitrate)).toString();
                            }
                            // Artist, album and year are emptied so values from an earlier track
                            // do not remain in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            // A new dialog starts at the top; onSaveInstanceState records later
                            // scrolling.
                            trackInfoScrollY = 0;

                            // The flag is set before showDialog because onPrepareDialog fills
                            // dialog 2 only while it is true.
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }

    private boolean isNewBadHtml(String fromUri) {
        // True for a non-null URI other than the last failed one. Example: with lastBadHtml null,
        // any non-null URI returns true; a null URI returns false and is never queried.
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * Makes the given row current and asks the service to play it; nothing is sent when the
     * adapter has no item at that index or the service is not connected yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so recyclerView must already hold a
        // PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The playlist is pushed first so TRACK_INDEX in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached view makes the next updateSeekBarState re-fetch it and refresh
            // the title from the service.
            trackTitleView = null;

            // Binding with the play intent covers the case where the service connection is not up
            // yet; once connected, onServiceConnected updates the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    // Option Menu
    private MenuItem refreshMenuItem;
    /**
     * Share appears both in the action bar and in the track menu. The three sound flags are false
     * and not changed anywhere in this class, so groups 1 to 3 are not added to the track menu and
     * are ignored when selected.
     */
    private boolean showShareAction = true, showShareMenu = true;
    private boolean showRingtoneMenu = false, showNotificationMenu = false, showAlarmMenu = false;

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapsing ends the progress and the pending request is dropped even if the menu never
        // existed.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem menuItem;
        // Share is forced into the action bar with its icon, or removed from the menu entirely.
        if (showShareAction) {

            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat preferences each time the
     * menu opens, so they follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleMode = null;

                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
                // Any mode other than SEQUENTIAL counts as shuffle on.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleMode = submenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem repeatMode = null;

                Playlist.RepeatMode playlistMode = getSavedRepeatMode();
                switch (playlistMode) {
                case OFF:
                    repeatMode = submenu.findItem(R.id.repeat_mode_off);
                    break;

                case ONE_TRACK:
                    repeatMode = submenu.findItem(R.id.repeat_mode_single);
                    break;

                case ALL_TRACKS:
                    repeatMode = submenu.findItem(R.id.repeat_mode_all);
                    break;

                default:
                    repeatMode = submenu.findItem(R.id.repeat_mode_off);
                    break;
                }

                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // With a prepared service the message is "listening to" plus the now-playing text,
                // followed by the URI for remote items; without one it falls back to the label of
                // the playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(
                                    R.string.no_track))) {
                        statusText = getString(R.string.listening_to, statusText);
                        message = statusText;
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildTrackLabel(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            NowPlayingText.getText(this, lastStreamId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;

            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the base class also receives this item.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                // Without a playlist handled stays false and the item goes to the base class.
                if (playlist != null) {
                    handled = true;
                    setRepeatModeAndNotify(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatModeAndNotify(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatModeAndNotify(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView can return to it when
                // the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }

        // Items not handled here, or marked unhandled, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the
            // playlist's player state and current track; commit writes synchronously before the
            // activity moves on.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is connected, a playlist exists and the service's playlist is
        // the same as this one; most control paths gate on it.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylistToFile() {
        // The intent carries only the file name, so the playlist is published through
        // setCurrentPlaylist before the service starts.
        Intent intentToSavePlaylist = new Intent(
                "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.action.SAVE", null,
                this, Audio217128_PlaylistManager.class);
        intentToSavePlaylist.putExtra(
                "com.mivorio.dev674155.app695224.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio217128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intentToSavePlaylist);
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when playing and the service is on
        // this playlist, play in every other case.
        boolean onThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateSeekBarState() {
        // Looked up every call, since onStop clears the field and other code relies on it being
        // refreshed here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service is missing or plays another playlist, so
            // dragging it cannot seek a foreign track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The range is the track duration, so progress values are playback positions
                    // in the service's time unit.
                    seekBar.setMax(audioService.getDuration());
                    // A cleared title view means the title has to be refreshed, as after
                    // playTrackAt or a restart.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 marks an unknown position or duration, shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater is only scheduled while playing; it reschedules itself every
                    // second until playback stops.
                    if (audioService.isPlaying()) {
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
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time text updates in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // Button state follows the service's actual playing flag.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Lazy lookups cache each view in its field; onStop clears trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is stored before the view check so saved state and the Stopped handling see
        // the text even if the view is missing.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play pushes this playlist and starts its current track, or index 0 when
                    // there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int currentPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", currentPosition);
                    serviceIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }

            case R.id.prev: {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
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
                break;
            }

            case R.id.next: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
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
                break;
            }

            case R.id.indicator_shuffle: {
                // The indicator toggles between sequential and shuffle and shows a toast naming
                // the new mode.
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                switch (mode) {
                case OFF:
                    setRepeatModeAndNotify(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatModeAndNotify(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatModeAndNotify(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, updates the icon and saves
     * the mode under PLAYLIST_MODE in the shared AudioActivity preferences; a non-empty msg is
     * shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldPlaylist = null;

        // Update the service
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;

            // If we've gone to shuffle mode but the playlist is different from
            // the one we loaded,
            // then we shuffle it.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !oldPlaylist.hasSameOrder(playlist) : true)) {
                oldPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and the playlist, updates the icon and saves the mode under
     * REPEAT_MODE in the same preferences file that getSavedRepeatMode reads.
     */
    private void setRepeatModeAndNotify(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            // Shuffle on keeps the current drawable and tints it with the primary color; off
            // restores the shuffle drawable with the accent tint.
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            // One-track repeat uses the repeat-one drawable, all-tracks the plain repeat drawable,
            // both in the primary color; off uses the plain drawable in the accent color.
            switch (mode) {
            case ONE_TRACK:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(ThemeUtils.getAttrColor(
                        this, R.attr.colorPrimary));
                imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
            default:
                imageButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the present parts, then adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title "T", artist
     * "A", no album, year "1999" gives "T (A, 1999)". Without a title the URI alone is used.
     */
    private String buildTrackLabel(AudioItem item) {
        String tracklabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                tracklabel = title;
                String artistname = item.artist;
                String albumname = item.album;
                String year = item.year;
                boolean hasArtist = artistname != null && artistname.length() > 0;
                boolean hasAlbum = albumname != null && albumname.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    tracklabel += " (";
                    if (hasArtist) {
                        tracklabel += artistname;

                        if (hasAlbum) {
                            tracklabel += ", " + albumname;
                        }

                        if (hasYear) {
                            tracklabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        tracklabel += albumname;

                        if (hasYear) {
                            tracklabel += ", " + year;
                        }
                    } else if (hasYear) {
                        tracklabel += year;
                    }
                    tracklabel += ")";
                }

                if (item.isRemote()) {
                    if (tracklabel.length() > 0) {
                        tracklabel += " ";
                    }
                    tracklabel += item.uri;
                }
            } else {
                // Without a title, use the URL; without either, an empty string.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    tracklabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, tracklabel);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable playlist is refreshed according to the
        // manager's saved status: EXPANDED expands again, SAVED reloads the file if it is no older
        // than one day, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.isEnabled();
            PlaylistStatus status = Audio217128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences with OFF as the default; valueOf throws if the
     * stored name is not a RepeatMode. The playlist, service and OFF fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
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
     * Same scheme for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the playlist, the service and
     * then SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev674155.app695224.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so refreshPlaylistView can restore it
        // later.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present, so onCreate can tell whether a query was
        // still running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not saved again.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Each run copies the service position to the seek bar and time text and schedules itself one
     * second later while the service is playing; it stops rescheduling once playback stops or the
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * On connection the service's state is shown at once, and the playlists are reconciled: an
     * empty service gets this playlist; a service on the same playlist has its instance adopted
     * here so both share one object; a service on another playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder exposes the service through a reference whose get() yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) boundService).service.get();
            serviceBound = true;

            updateSeekBarState();
            // A service already paused sends no Paused broadcast, so the blink is started here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Update the service playlist if necessary.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null
                            || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    } else {
                        if (playlist.isSameAs(oldPlaylist)) {
                            // Use the playlist the service is already playing.
                            playlist = oldPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(oldPlaylist);
                            }
                        }
                    }

                    if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, so it is true as soon as binding is
     * accepted, before the connection arrives.
     */
    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).service.get();
            cacheServiceBound = true;
            // The cache records are requested from "Audio217128_cache.dat" before the reconcile
            // task is started.
            audioCacheService.requestLoad("Audio217128_cache.dat");
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio217128.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    private CacheLoader cacheState;

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onStart() {
        // Both services are bound and the three receivers registered here; onStop reverses each
        // step, and the null and flag tests keep a second start from binding or registering twice.
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind intent uses the START action with player type 0; onServiceConnected takes over
        // once the service is up.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev674155.app695224.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev674155.app695224.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's result, so a refused bind leaves it false and
            // is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Subscribe to updates on the service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is received but matches none of AudioServiceReceiver's branches.
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev674155.app695224.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Subscribe to updates on the ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev674155.app695224.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Subscribe to updates on the playlist service
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev674155.app695224.Audio217128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refresh the seek bar.
        updateSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on every stop unless the manager is already
        // saving.
        if (playlistExpandable) {
            if (!Audio217128_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        // Cancel the playlist cache task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the playback service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unsubscribe from updates on the service
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unsubscribe from updates on the playlist manager
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Reset the track title view so it looks for it later if it needs it.
        trackTitleView = null;
        seekBar = null;

        // Stop showing the refresh progress.
        hideRefreshAction();

    }

    /**
     * Query the Telephony system to see if the device is capable of receiving
     * phone calls.
     *
     * @return boolean
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasCellular = false;

        // A missing TelephonyManager is treated as having telephony; otherwise a phone type other
        // than PHONE_TYPE_NONE counts. Example: a device reporting PHONE_TYPE_NONE returns false.
        if (tm == null) {// no telephony
            hasCellular = true;
        } else {
            int type = tm.getPhoneType();
            hasCellular = type != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasCellular;
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent is
     * reachable.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Save a ringtone requiring the saver to have permission to write to
     * external storage. Permission is requested when it is missing.
     *
     * @param requestCode  The receiver request code to uniquely identify the
     *                     sound type
     * @param ringtoneType Position of the track in the playlist
     */
    private void saveRingtoneWithPermission(int requestCode, int ringtoneType) {
        // The pending values are stored first so the permission result and the rationale dialog
        // can act on them later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Without storage permission, a rationale dialog or a direct request follows; the request
        // code is the sound type (1, 2 or 3), so onRequestPermissionsResult can map it back. With
        // permission the sound is set at once and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request and ask again once the user agrees.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt for permission
                                        ActivityCompat.requestPermissions(Audio217128.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or cancelling drops the pending request so no
                                        // later result acts on it.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // We already have permission, just save the ringtone
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Display a confirmation dialog with OK and Cancel buttons with the
     * specified message and callback listeners.
     *
     * @param message  Message to show
     * @param listener Listener to execute
     * @param cancel   Cancel listener to execute
     */
    private void showChoiceDialog(
                    String message,
                    DialogInterface.OnClickListener listener,
                    DialogInterface.OnCancelListener cancel) {
        // The same listener serves OK and Cancel; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 WRITE_SETTINGS needs no runtime grant, so the result stays true.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Request a permission by launching system settings.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // OK opens the system screen that grants WRITE_SETTINGS for this package under request
        // code 50; onActivityResult then resumes or drops the pending request.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt for permission
                                Intent permIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:"
                                        + "com.mivorio.dev674155.app695224"));
                                startActivityForResult(permIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm; the track position comes from
        // pendingRingtoneType. The pending values are cleared afterwards whatever the code or
        // outcome.
        switch (requestCode) {
            case 1: { // RINGTONE
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { // NOTIFICATION SOUND
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { // ALARM SOUND
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void setAsSound(int requestIndex, int mode) {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                // An out-of-range position yields no item and the "could not get selected item"
                // toast.
                if (playlist.isValidIndex(requestIndex)) {
                    AudioItem item = playlist.getItem(requestIndex);
                    selectedItem = item;
                }
                if (selectedItem != null) {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if (selectedItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(mode)),
                                Toast.LENGTH_LONG).show();
                    } else { // Copy selectedItem to a ringtone
                        boolean isAllowed = true;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony()) {
                            if (mode == RingtoneManager.TYPE_RINGTONE) {
                                isAllowed = false;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        if (isAllowed) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its result arrives as a broadcast for
                            // SetRingtoneReceiver.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE",
                                    mode);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types handled here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String msg = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return msg;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        // A swatch of 0xffffffff means none was found, so the control background keeps its color.
        if (swatch != 0xffffffff) {
            toolbarBackgroundColor = swatch;

            // Use the swatch as background of the player controls
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // The title color may itself be 0xffffffff, in which case applyToolbarColors uses the
        // theme's color.
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstLaunch = true;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stream id passed to NowPlayingText.getText for the fallback share text; -1 here.
     */
    int lastStreamId = -1;

    private Toast toast = null;

    /**
     * Example: "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        String lastEventName = "Audio";
        return lastEventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio217128_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
}
