/*
 * Keeps one MediaPlayer, created for the first track and reset for each later one. prepareTrack
 * points the playlist at an index, sets the data source and calls prepareAsync; onPrepared then
 * starts playback, and onCompletion either prepares the next track or stops. Failures from IO or
 * from the player go through fail, which stops and broadcasts an error. Every state change passes
 * through setState, which also mirrors it into playlist.playerState. Until setPlaylist is called,
 * play, next and previous do nothing.
 */
package com.mivorio.dev674155.app695224;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the tracks of the shared Playlist with a MediaPlayer. Clients bind it to reach the
 * playlist and the player state, and send the play/pause/stop/next/previous actions with
 * startService. Every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is the initial state and also
     * follows stop and fail.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev674155.app695224.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev674155.app695224.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev674155.app695224.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev674155.app695224.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.mivorio.dev674155.app695224.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev674155.app695224.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev674155.app695224.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev674155.app695224.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev674155.app695224.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev674155.app695224.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev674155.app695224.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev674155.app695224.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev674155.app695224.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev674155.app695224.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev674155.app695224.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev674155.app695224.broadcast.ERROR";

    /**
     * Position in milliseconds at which the next prepared track begins, when auto start is on.
     */
    public int startPosition;

    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only from onPrepared until the next prepareTrack or stop. While it is true the player
     * exists and can be queried, which getPosition, getDuration and seekTo rely on.
     */
    private boolean prepared;
    /** The track the last play request started; in shuffle a run without repeat ends before it. */
    private int firstIndex;
    /**
     * The last EXTRA_PLAYER_TYPE received; an intent without it keeps the old value. It is only
     * echoed in state broadcasts.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Updated before the action runs, so the state broadcast the action causes carries the
            // new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    // Next and previous bypass play, so firstIndex keeps the track of the last
                    // play request. The new track always starts playing once prepared, even after
                    // a pause.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    prepareTrack(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.size() > 0) {
                    playlist.previous();
                    prepareTrack(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not restart the service after killing it, unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Nulled after release so the next prepareTrack builds a new player instead of using
            // the released one.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto start on, the next prepared track begins at startPosition; off, at its beginning.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * True once a track is prepared, until it is stopped.
     */
    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, its uri when it has none, or "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the given track, or the playlist's current one for -1. A paused track that is asked
     * for again resumes where it stopped.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: -1 with current index 4 plays track 4, while an index that isValidIndex rejects
        // falls back to track 0.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A prepared match resumes without a reset, so a paused track continues from its position;
        // a track still Preparing has prepared false and is prepared again from the start.
        if (prepared && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            // Only a request that starts a new track moves firstIndex; resuming keeps it.
            firstIndex = index;
            prepareTrack(index);
        }
    }

    private void pause() {
        // Pause in any other state is ignored, so a track still preparing will start playing once
        // it is prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // reset returns the player to its idle state but keeps it. currentItem and the
            // playlist index stay, so a later play of -1 prepares the same track again.
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * An asset track is read from the playlist's asset folder, any other from its uri.
     */
    private void prepareTrack(int index) {
        // The index and currentItem change first, so the broadcasts below and any error message
        // name the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Cleared first so getPosition and getDuration return -1 until the new track is prepared.
        prepared = false;
        if (player == null) {
            player = new MediaPlayer();
            // A partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            player.reset();
        }
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to playlist.folder: with folder music and uri a.mp3,
                // music/a.mp3 is opened from the assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before the Playing
            // that onPrepared sends.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Only IOException is caught here; fail stops the player and reports the new track's
            // text.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only with auto start on and startPosition above 0. startPosition is never reset here, so
        // it applies to every track prepared while auto start stays on.
        if (autoStart && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the next track in play order follows; with
     * repeat OFF playback stops when that would be the first of the list again: track 0 in
     * sequence, or in shuffle the track this run of playback began with.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            int first = playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE ? firstIndex : 0;
            // Example, sequential, repeat OFF, three tracks: when track 2 ends and next moves back
            // to 0, 0 equals first and playback stops. In shuffle, a run begun at track 5 stops
            // when the order returns to 5.
            if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == first) {
                // The playlist stays on the first track, so a later play of -1 starts there.
                stop();
                return;
            }
        }
        // With ONE_TRACK, the same index is prepared again.
        prepareTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Sent for every finished seek, including the one onPrepared makes for startPosition.
        sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
    }

    private void fail(String reason) {
        stop();
        // Built after stop, which keeps currentItem, so the text still names the failed track.
        sendBroadcast(newBroadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getNowPlayingText(), reason)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
