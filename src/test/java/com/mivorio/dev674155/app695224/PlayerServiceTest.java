/*
 * Runs AudioService and SetRingtoneService under Robolectric, with ShadowMediaPlayer given media
 * info for two tone assets and one stream URL. setUp binds the service once and gives it a
 * three-track playlist: two asset tones followed by one remote stream. Each test sends start
 * commands through the service controller, then reads the state broadcasts collected by a receiver
 * and the playlist's current index. Every command is followed by idling the main looper, because
 * the player's callbacks and the broadcasts are delivered there.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Asset folder that holds the two tone files; the playlist is built with it as its id.
     */
    private static final String FOLDER = "Audio217088/playlist_695224_674155_217088";
    /**
     * Loopback address on port 9; the shadow player never connects and only matches this string
     * against its registered media info.
     */
    private static final String STREAM_URL = "http://127.0.0.1:9/stream.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in order of arrival; tests read entries by position.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // An asset is handed to the player as a descriptor into the APK; its offset names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[] { "morning_tone.wav", "evening_tone.wav" }) {
            // The offset of each asset inside the APK becomes its key, matching the transform
            // above; MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation
            // delay.
            long offset = app.getAssets().openFd(FOLDER + "/" + name).getStartOffset();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(1000, 0));

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // The ringtone service's broadcasts land in the same list, so the ringtone test reads them
        // at positions 0 and 1.
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // A filter matches only if it lists every category the intent carries, so adding the
        // default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        playlist = new Playlist.PlaylistExpander(FOLDER, "Tones").expand(
                new String[] { "morning_tone.wav", "evening_tone.wav", STREAM_URL },
                new String[] { "Morning", "Evening", "Radio" },
                new String[] { "", "", "" },
                new String[] { "asset", "asset", "remote" }).build();
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("com.mivorio.dev674155.app695224.audio.action.START", null, app, AudioService.class);
        // Calls onBind directly and unwraps the binder's service, so the test holds the same
        // instance that the controller's start commands reach.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).service.get();
        // The playlist must be set before any command, since play actions choose their track from
        // it by index.
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -1 means the command carries no track index, as for pause, stop, next and previous.
        if (trackIndex != -1) {
            intent.putExtra("com.mivorio.dev674155.app695224.extra.TRACK_INDEX", trackIndex);
        }
        // Flags 0 and start id 1 for every command; idling afterwards lets preparation and the
        // broadcasts it causes finish before the test looks.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                // Keeps only state changes, so track-change and error broadcasts never appear in
                // the lists compared.
                states.add(intent.getStringExtra("com.mivorio.dev674155.app695224.extra.STATE"));
            }
        }
        return states;
    }

    private void playToEnd() {
        // 1001 ms is just past the 1000 ms duration set in setUp, so exactly one track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    @Test
    public void playPauseResumeAndStopAreBroadcast() {
        send(service.getPlayAction(), 1);
        // Playing track 1 broadcasts Preparing then Playing; with no preparation delay both arrive
        // within one idle.
        assertEquals(List.of("Preparing", "Playing"), states());
        Intent playing = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Evening", ((AudioItem) playing.getParcelableExtra("com.mivorio.dev674155.app695224.extra.CURRENT_ITEM")).title);
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with the paused track's index resumes it, which is broadcast as Playing again
        // without a new Preparing.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Track 2 is the only remote item, so it plays as a stream and is last in order; with
        // repeat off, its end stops the service.
        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        playToEnd();
        assertTrue("repeat off stops after the last track", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // ALL_TRACKS wraps from the last track to index 0; ONE_TRACK then replays index 0 when it
        // ends.
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleWithoutRepeatPlaysEachTrackOnce() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        // Shuffling after play has started keeps the playing track first, so three completions
        // visit each track once, and with repeat off the third completion stops the service.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(service.isPlaying());
            played.add(playlist.getCurrentIndex());
            playToEnd();
        }
        assertEquals(3, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order begins with the current track 2, so three nexts visit every track and
        // end back on index 2.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < playlist.size(); i++) {
            send(service.getNextAction(), -1);
            assertTrue(service.isPlaying());
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void dataSourceErrorIsBroadcast() {
        // Makes setting the stream URL as data source throw; the service must turn this into an
        // error broadcast naming the track title "Radio" and a stopped state.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URL), new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra("com.mivorio.dev674155.app695224.extra.ERROR_MESSAGE").contains("Radio"));
        assertTrue(service.isStopped());
    }

    private void setRingtone(AudioItem item, String folder) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev674155.app695224.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // Runs the intent service's handler on the test thread, then idles so its broadcast is
        // delivered before the test reads it.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ringtoneIsWrittenAndReported() throws IOException {
        setRingtone(playlist.getItem(0), FOLDER);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            // The alarm URI must now read back the 2044-byte file written for the tone.
            assertEquals(2044, in.readAllBytes().length);
        }

        // A folder without that asset must fail, and the failure arrives as the second broadcast.
        setRingtone(playlist.getItem(0), "missing");
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(1).getAction());
    }
}
