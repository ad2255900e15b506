/*
 * Drives each listed playlist screen through the harness by launching it, tapping rows, pressing
 * buttons and menu items and opening row context menus. It then reads the views, the player
 * service, toasts, dialogs, preferences and started intents. Every action goes through settle, so
 * the intents the screen starts reach their services before an assertion reads the outcome.
 * Several tests change what the harness's local server answers (m3u, playlistStatus,
 * statusPageStatus, downloadGate) before they act. Each test except
 * withoutAPlaylistYetTheControlsSaySo calls launch first, so the five-row list and the player's
 * data sources exist before any row is touched.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs every playlist screen does the same way, run on each of the 24 screens. What a group of
 * screens does its own way is in {@link PlaylistScreenRulesTest}.
 */
public class PlaylistScreenTest extends ScreenHarness {
    /**
     * Each name becomes the screen parameter of the harness, and the name pattern shows it in each
     * test's display name, so every test below runs once per screen.
     */
    @Parameters(name = "{0}")
    public static List<String> screens() {
        return screens("088 094 095 103 104 108 109 110 111 112 114 115 116 117 118 122 123 124 126 128 129 130 131 133");
    }

    /** Plays the row's track as a tap on it does. */
    private void tap(int position) {
        row(position).performClick();
        settle();
    }

    /**
     * Reads the status kept in the preferences file named after this screen and PlaylistManager;
     * it is null when nothing was written there.
     */
    private String managerStatus() {
        return app.getSharedPreferences(PREFIX + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    /**
     * A hidden text view reads as an empty string, so a hidden line and an empty line compare
     * alike.
     */
    private String rowText(int position, int id) {
        TextView text = (TextView) row(position).findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the view, then settles so the intents the click started are handled before the caller
     * reads anything.
     */
    private void press(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /**
     * The row's state is read from the marker's content description, and a hidden marker reads as
     * empty, as on rows that are neither playing, paused nor current.
     */
    private String marker(int position) {
        View marker = row(position).findViewById(R.id.row_marker);
        return marker.getVisibility() == View.VISIBLE ? marker.getContentDescription().toString() : "";
    }

    /**
     * The modes are kept in one preferences file that does not include the screen's name, unlike
     * the PlaylistManager file read above.
     */
    private SharedPreferences modes() {
        return app.getSharedPreferences(PREFIX + "AudioActivity", 0);
    }

    /** The options menu as the screen fills and checks it. */
    private Menu optionsMenu() {
        // A fresh menu is built on each call, so its checked states come from the screen's current
        // onPrepareOptionsMenu and not from an earlier menu.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void clickMenuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /**
     * Takes the next started activity and removes it from the queue, so two shares in a row read
     * their two send intents in order.
     */
    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Sets the write-settings app-op for this app's uid; the permission test sets MODE_ERRORED to
     * get the request dialog, then MODE_ALLOWED before the settings result comes back.
     */
    private void setWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void listsTheTracksOfItsArraysWithTheRemotePlaylistExpanded() throws Exception {
        launch();
        // Four rows come from the screen's arrays and one from the served M3U, which is expanded
        // into row 4.
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Morning tone", rowText(0, R.id.row_title));
        assertEquals("A short tone at 440 Hz", rowText(0, R.id.row_description));
        assertEquals("Mivorio radio", rowText(2, R.id.row_title));
        assertEquals("Night tone", rowText(3, R.id.row_title));
        assertEquals("Dusk tone", rowText(4, R.id.row_title));
        // SAVED shows that the remote playlist was expanded and stored.
        assertEquals(PlaylistStatus.SAVED.name(), managerStatus());
    }

    @Test
    public void playPauseAndTheTitleLineFollowTheService() throws Exception {
        launch();
        tap(0);
        assertTrue(player().isPlaying());
        assertEquals("Morning tone", text(R.id.track_title));
        // The 1:30 total is the 90000 ms duration that launch gives every data source.
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(app.getString(R.string.row_playing), marker(0));

        press(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        assertEquals(app.getString(R.string.row_paused), marker(0));

        press(R.id.play);
        assertTrue(player().isPlaying());
        // Resuming keeps the first track current instead of moving elsewhere in the list.
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextPreviousAndStopMoveThePlayer() throws Exception {
        launch();
        tap(0);
        // Next moves the marker from row 0 to row 1, and previous moves it back.
        press(R.id.next);
        assertEquals("Evening tone", text(R.id.track_title));
        assertEquals(app.getString(R.string.row_playing), marker(1));
        assertEquals("", marker(0));
        press(R.id.prev);
        assertEquals("Morning tone", text(R.id.track_title));

        // Stop clears the title and resets the time, while row 0 stays marked as the current
        // track.
        clickMenuItem(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        assertEquals(app.getString(R.string.row_current), marker(0));
    }

    @Test
    public void seekBarSeeksAndFollowsThePosition() throws Exception {
        launch();
        tap(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The maximum is the track's 90000 ms duration, so progress is counted in milliseconds.
        assertEquals(90000, seekBar.getMax());

        // fromUser is true, as for a drag; 30000 ms should then read as 0:30 below.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        settle();
        // The player runs on from where it was sought to.
        assertEquals(30, player().getPosition() / 1000);
        // The bar is moved back to the player's position after settle, not only by the drag.
        assertEquals(30, seekBar.getProgress() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launch();
        // Nothing has been played yet, so a toast is the only answer.
        clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptInPreferences() throws Exception {
        launch();
        // The first repeat press sets one-track repeat, and the second moves it on to all tracks,
        // as the preferences read next show.
        press(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        press(R.id.indicator_repeat);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // A new screen takes the kept modes.
        controller.pause().stop().destroy();
        player().setPlaylist(null);
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersFigures() throws Exception {
        launch();
        // Row 2 is the live stream, and its info dialog reads the status page that the harness
        // serves.
        Dialog info = trackInfo(2);
        String lines = System.getProperty("line.separator");
        // The stream's name and the status page's song title are joined with a blank line between
        // them.
        assertEquals("Mivorio radio" + lines + lines + "Evening news", shown(info, R.id.title_text));
        // The figures are those of the harness's default status page.
        assertEquals(String.join(lines, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), shown(info, R.id.shoutcast_text));
    }

    /**
     * The info of an asset is still being read when the screen turns: the new screen prepares the
     * restored wait dialog while its playlist is being loaded again. Robolectric keeps no managed
     * dialog across a recreate, so the test shows it again as Android's restore does.
     */
    @Test
    public void turningTheScreenWhileAnAssetsInfoIsReadKeepsTheScreen() throws Exception {
        launch();
        // The replacement executor runs nothing, so the info task never finishes and its wait
        // dialog stays up through the recreate.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(0);
        // Finds the wait dialog's managed id by trying ids from zero until the dialog for that id
        // is the latest dialog shown.
        int waitDialog = 0;
        while (shadowOf(activity).getDialogById(waitDialog) != ShadowDialog.getLatestDialog()) {
            waitDialog++;
        }
        controller.recreate();
        activity = controller.get();
        activity.showDialog(waitDialog);
        // The test passes once the new screen lists all five rows again while the restored dialog
        // is up.
        waitFor(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 5);
    }

    @Test
    public void soundItemsAreSwitchedOffInThisApp() throws Exception {
        launch();
        // Row 0 is an asset track; its menu holds info and share but none of the three sound
        // items.
        List<String> items = contextMenuTitles(0);
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_track_info)));
        assertTrue(items.contains(app.getString(R.string.audio_context_menu_share)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_ringtone)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_notification_sound)));
        assertFalse(items.contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }

    /** The sound items stay off (soundItemsAreSwitchedOffInThisApp); this is the flow they guard. */
    @Test
    public void setAsNotificationSoundAsksForBothPermissions() throws Exception {
        launch();
        // Sets on this activity instance every boolean field whose name mentions ringtone,
        // notification or alarm, in any case, so the sound items appear in its menu.
        for (Field field : screenClass.getDeclaredFields()) {
            if (field.getType() == boolean.class && field.getName().matches("(?i).*(ringtone|notification|alarm).*")) {
                field.setAccessible(true);
                field.set(activity, true);
            }
        }
        // With the op errored, choosing a sound item first shows the write-settings request
        // dialog.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shown(confirm, android.R.id.message));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the dialog opens the system write-settings page for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The op is granted before the result arrives, so the screen goes on to ask for storage.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Robolectric records the request but gives no answer, so the test hands the grant to the
        // screen itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();

        // settle keeps SetRingtoneService's intents instead of running them, so the first kept
        // intent is the request for row 0.
        Intent set = unhandledStarts.get(0);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Morning tone", ((AudioItem) set.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(player().getPlaylist().folder, set.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));

        // Granted once, a live stream is refused at once.
        choose(2, R.string.audio_context_menu_alarm_sound);
        // Row 2, the live stream, is refused with a toast that names the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        launch();
        tap(0);
        // The menu share sends only the playing track's title, while the row share below also adds
        // the artist and the track's address.
        clickMenuItem(R.id.share);
        assertEquals("Listening to Morning tone", sharedText());

        choose(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Dusk tone (Mivorio) http://media.mivorio.example/dusk_tone.wav", sharedText());
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
        launch();
        // The refresh item must be in the menu before it is clicked.
        assertNotNull(optionsMenu().findItem(R.id.refresh));
        // Adds a second entry to the served playlist, so the refresh should produce six rows.
        m3u = M3U + "#EXTINF:-1,Mivorio - Night radio\nhttp://radio.mivorio.example:8000/night\n";
        clickMenuItem(R.id.refresh);
        assertEquals(6, recycler().getAdapter().getItemCount());
        assertEquals("Night radio", rowText(5, R.id.row_title));
        assertEquals(6, player().getPlaylist().size());
    }

    @Test
    public void downloadShowsItsCacheStateAndDeleteRemovesIt() throws Exception {
        launch();
        // Row 3 is the remote track that the server sends in two halves, and its URL keys the
        // cache file.
        String url = player().getPlaylist().getUri(3);
        // An uncached track offers no delete, and row 0, an asset, offers no download at all.
        assertFalse(contextMenuTitles(3).contains(app.getString(R.string.audio_context_menu_delete)));
        assertFalse(contextMenuTitles(0).contains(app.getString(R.string.audio_context_menu_download)));
        choose(3, R.string.audio_context_menu_download);
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_downloaded)));
        File file = new File(cache().getFilePath(url));
        // The cached file holds all 4000 bytes that the server sent.
        assertEquals(TONE.length, file.length());
        assertFalse(contextMenuTitles(3).contains(app.getString(R.string.audio_context_menu_download)));

        choose(3, R.string.audio_context_menu_delete);
        waitFor(() -> rowText(3, R.id.row_cache_state).isEmpty());
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        launch();
        // A closed gate holds the server halfway through the track, and settle leaves the
        // IntentService workers unrun while the gate is closed.
        downloadGate = new CountDownLatch(1);
        choose(3, R.string.audio_context_menu_download_and_play);
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_downloading)));

        choose(3, R.string.audio_context_menu_cancel_download);
        // The gate is opened only after the cancel is chosen, so the workers run again after the
        // cancel was sent and the state becomes cancelled.
        downloadGate.countDown();
        waitFor(() -> rowText(3, R.id.row_cache_state).equals(app.getString(R.string.cache_cancelled)));
        assertFalse(cache().isCached(player().getPlaylist().getUri(3)));
    }

    @Test
    public void withoutAPlaylistYetTheControlsSaySo() throws Exception {
        // Skips launch and its wait for rows, so the screen is read before any playlist exists.
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        // Only the main looper runs; without settle, no started service intent is handled.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // An adapter that is not yet set counts as an empty list.
        assertEquals(0, recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount());
    }

    @Test
    public void aStatusPageAnsweringAnErrorGivesNoFigures() throws Exception {
        // A 503 answer carries no body, so the dialog shows only the stream's name and an empty
        // figures line.
        statusPageStatus = 503;
        launch();
        Dialog info = trackInfo(2);
        assertEquals("Mivorio radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void aFailedRefreshKeepsTheList() throws Exception {
        launch();
        // Set after launch, so only the refresh fails; the status becomes ERROR_EXPANDING while
        // the earlier five rows stay.
        playlistStatus = 500;
        clickMenuItem(R.id.refresh);
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), managerStatus());
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Dusk tone", rowText(4, R.id.row_title));
    }
}
