/*
 * Groups the screen-specific track info rules into nested parameterized classes run by JUnit's
 * Enclosed runner; each class lists the screens it applies to through screens() and the
 * ScreenHarness it extends. A case launches the screen, sets up the asset, tags or stream status
 * page the rule needs, asks for track info, and then checks the text the info dialog shows, the
 * latest toast, or which managed dialogs remain. Dialog 2 is the track info and dialog 3 the wait
 * dialog. Tracks 0 and 1 are the morning and evening tone assets, track 2 a stream with a status
 * page and track 3 a remote track.
 */
package com.mivorio.dev674155.app695224;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a group of playlist screens does its own way, each group run on exactly its screens. The
 * jobs every screen does the same way are in {@link PlaylistScreenTest}.
 */
@RunWith(Enclosed.class)
public class PlaylistScreenRulesTest {
    /** Screens whose track info of an asset is its playlist entry; the other screens read the file's tags. */
    public static class InfoFromTheList extends ScreenHarness {
        /**
         * Runs are named after the screen so a failure shows which screen broke; each number in
         * the string picks one screen.
         */
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("095 104 109 114 118 122");
        }

        @Test
        public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
            launch();
            Dialog info = trackInfo(0);
            // 118 takes the title from the file's tags alone, and these tone files have none.
            assertEquals(screen.equals("Audio217118") ? app.getString(R.string.track_has_no_title) : "Morning tone",
                    shown(info, R.id.title_text));
            // On all these screens the description comes from the list entry, and the stream field
            // stays empty for an asset.
            assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
            assertEquals("", shown(info, R.id.shoutcast_text));
        }
    }

    /** Screens that show a missing asset's track from the list; the others report it their own way. */
    public static class MissingAssetFromTheList extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("088 095 103 104 108 109 110 115 116 118 122 124 126 130 131");
        }

        @Test
        public void trackInfoOfAMissingAssetShowsTheTrackOnly() throws Exception {
            launch();
            // Track 1's asset is made unavailable before asking, so the dialog can be filled only
            // from the playlist entry.
            missingAsset(1);
            Dialog info = trackInfo(1);
            assertEquals("Evening tone", shown(info, R.id.title_text));
            assertEquals("A short tone at 330 Hz", shown(info, R.id.description_text));
        }
    }

    /** Screens that read an asset's tags for its track info. */
    public static class ReadsTags extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("094 095 104 108 109 114 118 122 130 133");
        }

        @Test
        public void trackInfoOfAnAssetShowsItsTags() throws Exception {
            launch();
            // Gives track 0's file title, artist, album and year tags, which these screens show
            // instead of the list title.
            tags(0, "Morning song", "Mivorio", "Tones", "2024");
            Dialog info = trackInfo(0);
            assertEquals("Morning song", shown(info, R.id.title_text));
            assertEquals("Mivorio", shown(info, R.id.artist_text));
            assertEquals("Tones", shown(info, R.id.album_text));
            assertEquals("2024", shown(info, R.id.year_text));
        }
    }

    /** Screens that show an asset's artist, album and year from its tags under its title from the list. */
    public static class TagsUnderTheListTitle extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("088 103 110 111 112 115 116 117 123 124 126 128 129 131");
        }

        @Test
        public void trackInfoOfAnAssetShowsItsTagsUnderItsListTitle() throws Exception {
            launch();
            // Uses the same tags as ReadsTags, but the title must stay the list's, so a screen
            // that shows the tag title fails here.
            tags(0, "Morning song", "Mivorio", "Tones", "2024");
            Dialog info = trackInfo(0);
            assertEquals("Morning tone", shown(info, R.id.title_text));
            assertEquals("Mivorio", shown(info, R.id.artist_text));
            assertEquals("Tones", shown(info, R.id.album_text));
            assertEquals("2024", shown(info, R.id.year_text));
        }
    }

    /** Screens that show the track from the list when its file cannot be read. */
    public static class UnreadableAssetFromTheList extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("088 095 103 104 109 110 111 112 114 115 116 117 126 129 131");
        }

        @Test
        public void trackInfoOfAnUnreadableAssetShowsTheTrackOnly() throws Exception {
            launch();
            // Track 0's file cannot be read, so the artist stays empty while the title and
            // description come from the list.
            unreadable(0);
            Dialog info = trackInfo(0);
            assertEquals("Morning tone", shown(info, R.id.title_text));
            assertEquals("", shown(info, R.id.artist_text));
            assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
        }
    }

    /** Screens that show a toast instead of the track info for an asset they cannot open. */
    public static class ToastForMissingAsset extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("111 112 123 128 129 133");
        }

        @Test
        public void aMissingAssetIsReportedInAToast() throws Exception {
            // Each screen words the failure its own way: most use a string resource, 123 a literal
            // text, and 129 formats the track title into its message.
            Map<String, String> toast = new HashMap<>();
            toast.put("Audio217111", app.getString(R.string.error_could_not_get_selected_item));
            toast.put("Audio217112", app.getString(R.string.error_getting_track_info));
            toast.put("Audio217123", "Unable to access file");
            toast.put("Audio217128", app.getString(R.string.unable_starting_download));
            toast.put("Audio217129", app.getString(R.string.audio_track_info_failed, "Evening tone"));
            toast.put("Audio217133", app.getString(R.string.error_could_not_get_selected_item));
            launch();
            missingAsset(1);
            askTrackInfo(1);
            // toast.get(screen) looks up the running screen's expected text, so every screen
            // listed above needs an entry in the map.
            assertEquals(toast.get(screen), ShadowToast.getTextOfLatestToast());
            assertFalse(trackInfoShown());
        }
    }

    /** Screens that remember a stream whose status page failed and do not ask it again. */
    public static class RememberBadStream extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("094 112 122 130 131");
        }

        @Test
        public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
            // The first status request answers 503 and any later one 200; statusPageHits counts
            // the requests, and it must stay at 1 because the failure is remembered.
            statusPageStatus = 503;
            launch();
            trackInfo(2).dismiss();
            // Robolectric prepares a dialog only when it creates it; forgetting the info dialog (id 2)
            // makes the next showDialog prepare it again, as Android does on every show.
            activity.removeDialog(2);
            statusPageStatus = 200;
            Dialog info = trackInfo(2);
            // The title comes from the list entry and the stream field stays empty, since the page
            // is not fetched again.
            assertEquals("Mivorio radio", shown(info, R.id.title_text));
            assertEquals("", shown(info, R.id.shoutcast_text));
            assertEquals(1, statusPageHits.get());
        }
    }

    /** Screens that do not ask a stream's server for its status page again once it gave none. */
    public static class RememberStreamWithoutStatusPage extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("088 095 103 104 108 109 110 111 112 114 115 116 117 118 122 123 124 126 129 133");
        }

        @Test
        public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
            // An HTML page with no status in it; the screen must remember that this server has
            // none and not fetch the page a second time.
            statusPage = "<html><body>No status here</body></html>";
            launch();
            trackInfo(2).dismiss();
            Dialog info = trackInfo(2);
            assertEquals("Mivorio radio", shown(info, R.id.title_text));
            assertEquals("", shown(info, R.id.shoutcast_text));
            assertEquals(1, statusPageHits.get());
        }
    }

    /** Screens that end the wait dialog with a toast when there is no track to ask about. */
    public static class ToastWithoutPendingItem extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("088 095 103 104 108 109 110 116 117 118 122 123 126 128 129 130 131 133");
        }

        @Test
        public void theWaitDialogWithoutATrackEndsInAToast() throws Exception {
            launch();
            // Shows the wait dialog directly without asking about any track, so the screen has no
            // pending item to look up.
            activity.showDialog(3);
            settle();
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // The wait dialog must be removed, not only dismissed, since getDialogById finds
            // nothing after the toast.
            assertNull(shadowOf(activity).getDialogById(3));
        }
    }

    public static class Screen094 extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("094");
        }

        /** Audio217094 names an untagged asset by its file, and gives a toast for one it cannot open. */
        @Test
        public void audio217094ShowsTheFileNameOfAnUntaggedAssetAndAToastForAMissingOne() throws Exception {
            launch();
            // A missing asset gives 094 the same toast text as 111 and 133, and no wait dialog is
            // left behind.
            missingAsset(1);
            askTrackInfo(1);
            assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));

            Dialog info = trackInfo(0);
            // An untagged asset shows its file name as both title and description.
            assertEquals("morning_tone.wav", shown(info, R.id.title_text));
            assertEquals("morning_tone.wav", shown(info, R.id.description_text));
        }
    }

    public static class Screen108 extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("108");
        }

        /** Audio217108 titles an asset by its tags alone, and shows nothing for one it cannot read. */
        @Test
        public void audio217108TitlesByTagsAloneAndShowsNothingForAnUnreadableAsset() throws Exception {
            launch();
            unreadable(1);
            askTrackInfo(1);
            // waitFor polls until the wait dialog is gone; the latest dialog then has no title
            // field, so no track info was shown.
            waitFor(() -> shadowOf(activity).getDialogById(3) == null);
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

            Dialog info = trackInfo(0);
            // An untagged tone has no title tag, so 108 shows the no-title text, while the
            // description still comes from the list.
            assertEquals(app.getString(R.string.track_has_no_title), shown(info, R.id.title_text));
            assertEquals("A short tone at 440 Hz", shown(info, R.id.description_text));
        }
    }

    public static class Screen114 extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("114");
        }

        @Test
        public void audio217114SaysInADialogThatAnAssetIsMissing() throws Exception {
            launch();
            missingAsset(1);
            askTrackInfo(1);
            // 114 puts the missing-asset message in a dialog's message view rather than a toast.
            assertEquals(app.getString(R.string.generic_could_not_load_info),
                    shown(ShadowDialog.getLatestDialog(), android.R.id.message));
        }

        /**
         * 114 keeps only a page that is not a status page, so a stream that answered an error is asked
         * again. Robolectric prepares a managed dialog only when it creates it, so the first track info
         * is removed, not just dismissed.
         */
        @Test
        public void audio217114AsksAStreamThatAnsweredAnErrorAgain() throws Exception {
            statusPageStatus = 503;
            launch();
            trackInfo(2);
            activity.removeDialog(2);
            statusPageStatus = 200;
            // The second request succeeds, so the stream field shows a status text beginning with
            // "Online", and the count shows both requests were made.
            assertTrue(shown(trackInfo(2), R.id.shoutcast_text).startsWith("Online"));
            assertEquals(2, statusPageHits.get());
        }
    }

    public static class Screen117 extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("117");
        }

        @Test
        public void trackInfoOfAMissingAssetSaysSo() throws Exception {
            launch();
            missingAsset(1);
            askTrackInfo(1);
            assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            // The wait (dialog 3) is removed and no track info (dialog 2) is made.
            assertNull(shadowOf(activity).getDialogById(3));
            assertNull(shadowOf(activity).getDialogById(2));
        }
    }

    public static class Screen128 extends ScreenHarness {
        @Parameters(name = "{0}")
        public static List<String> screens() {
            return screens("128");
        }

        /** 128 reports a remote track whose tags cannot be read as it reports a missing asset. */
        @Test
        public void anUnreadableRemoteTrackIsReportedInAToastBy128() throws Exception {
            launch();
            // Track 3's URI with an empty header map is the source the tag reader is given, so
            // this makes reading its tags throw.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(player().getPlaylist().getUri(3),
                    new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
            askTrackInfo(3);
            // The toast is polled for, and it is the same text 128 gives for a missing asset.
            waitFor(() -> app.getString(R.string.unable_starting_download).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(trackInfoShown());
        }

        /** 128 reports a stream whose server cannot be reached in a toast. */
        @Test
        public void anUnreachableStreamIsReportedInAToastBy128() throws Exception {
            launch();
            // With the HTTP proxy port set to 1, the request for the stream's status page cannot
            // connect.
            System.setProperty("http.proxyPort", "1");
            askTrackInfo(2);
            waitFor(() -> app.getString(R.string.unable_starting_download).equals(ShadowToast.getTextOfLatestToast()));
            // Both the wait dialog and the info are absent, so only the toast reports the failure.
            assertNull(shadowOf(activity).getDialogById(3));
            assertFalse(trackInfoShown());
        }
    }
}
