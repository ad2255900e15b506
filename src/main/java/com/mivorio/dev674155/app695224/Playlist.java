/*
 * Holds one screen's tracks in resource order, together with a current index and a separate play
 * order that next() and previous() walk through in SHUFFLE mode. PlaylistExpander builds a
 * playlist from parallel resource arrays, fetching and parsing any M3U playlist they name.
 * PlaylistLoader writes a playlist to, and reads it back from, a JSON file in private storage.
 * Both helpers move from PENDING to RUNNING and then to FINISHED or FAILED, but once another
 * thread sets CANCELLED that state sticks. Identity checks compare the key and the track URIs, not
 * object references.
 */
package com.mivorio.dev674155.app695224;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen in resource order, the current index, the shuffled play order and the
 * play modes. A screen and AudioService may share one instance. Built by PlaylistExpander, kept in
 * a file by PlaylistLoader.
 */
public class Playlist extends PlaylistInfo {

    /**
     * In SEQUENTIAL mode a play position is the item index itself; in SHUFFLE mode it goes through
     * playOrder.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How the playlist came about; the screens build theirs from resources, AUTOMATIC. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on; the screens move it by hand. */
    public enum AdvanceReason { MANUAL }

    /** The playlist's key, e.g. "Audio217088/playlist_695224_674155_217088". */
    public String id;
    /** The asset folder of the playlist's asset tracks: the same key. */
    public String folder;
    /** The player's state as last copied from AudioService, for the rows' playing/paused marks. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Always in resource order, even when shuffled; indexes, isSameAs and the saved file all use
     * this order.
     */
    private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in SHUFFLE mode: a permutation of the item indexes. */
    private int[] playOrder = new int[0];
    /**
     * -1 means no current track; getItem and isCurrentIndex treat any out-of-range value the same
     * way.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so only code in this package creates playlists; here that is
     * PlaylistExpander.build and PlaylistLoader.load.
     */
    Playlist() {
    }

    /**
     * Whether the arrays name a remote playlist, so the list must be expanded by the screen's
     * PlaylistManager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // The two arrays are parallel, and files must have at least as many entries as types.
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            // A PLAYLIST entry whose file is empty does not count, so only an entry that names a
            // source makes the list expandable.
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists
     * compare their tracks afresh on every call and hold nothing that would need updating.
     */
    public static void sync() {
    }

    /**
     * Copies the tracks, resets playOrder to the identity order 0..n-1 and clears the current
     * index, so playOrder always has one slot per item; shuffle() must come after this, not
     * before.
     */
    private void setItems(List<AudioItem> tracks) {
        items.clear();
        items.addAll(tracks);
        playOrder = new int[items.size()];
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = i;
        }
        currentIndex = -1;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Gives null for -1 or any other out-of-range index, which is how getCurrentItem reports
        // that there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The value is not checked; an out-of-range value acts like -1 for reads, and next() and
        // previous() then restart from an end.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match by AudioItem.isSameAs, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item that
            // has no uri.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    private int positionOf(int index) {
        // Linear search, giving -1 when the index is not in playOrder.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < playOrder.length; position++) {
                if (playOrder[position] == index) {
                    return position;
                }
            }
            return -1;
        }
        return index;
    }

    private int indexAt(int position) {
        // In SHUFFLE mode the position must lie within 0..size-1, or the array access throws.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[position] : position;
    }

    /** Moves to the next track in play order; after the last comes the first. */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Sequential example with 3 items: current 2 gives position 3, which wraps to 0; with no
        // current track, play starts at position 0, the first in play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Shuffled example: playOrder {2,0,1} and current 0 give position 1, then position 2, so
        // the next index is 1.
        currentIndex = indexAt(position < items.size() ? position : 0);
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track this gives -1, which wraps to the last position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : -1;
        // Sequential example with 3 items: current 0 gives position -1, so the current index
        // becomes 2.
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /** A new random play order, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle uses its own default random source, so each call gives a new order.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Removes by value, not by position, hence Integer.valueOf. Example: order {3,0,2,1}
            // with current 2 becomes {2,3,0,1}.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        // After setItems, playOrder has one slot per item, so this copy fills it exactly.
        for (int i = 0; i < playOrder.length; i++) {
            playOrder[i] = order.get(i);
        }
    }

    /** The same playlist: same key and the same tracks. A reloaded copy counts. */
    public boolean isSameAs(Playlist other) {
        // Compares uris in resource order, so two different shuffles of one list still count as
        // the same.
        if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same playlist, shuffled the same way. */
    public boolean hasSameOrder(Playlist other) {
        // Example: two copies of one list with play orders {1,0} and {0,1} are isSameAs but not
        // hasSameOrder; unshuffled copies both keep the identity order and match.
        return isSameAs(other) && Arrays.equals(playOrder, other.playOrder);
    }

    /**
     * Builds a playlist from a screen's four resource arrays (on the screen) or from the arrays
     * a PlaylistManager reads, fetching each remote playlist the arrays name (on the manager's
     * worker thread). Another thread may cancel it.
     */
    public static class PlaylistExpander extends PlaylistInfo {
        /** The playlist's key; it becomes the playlist's id and folder. */
        public String path;

        /**
         * Collects the tracks from every expand call, in order; build copies them into the
         * playlist.
         */
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Volatile, so a cancel from another thread is seen by the worker thread's loops.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * Leaves path and title unset, so a playlist built from it has a null id and folder unless
         * path is set first.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayRes, int titlesArrayRes,
                int descriptionsArrayRes, int typesArrayRes) {
            Resources resources = context.getResources();
            // The arrays are read in files, titles, descriptions, types order, matching expand's
            // parameters.
            return expand(resources.getStringArray(filesArrayRes), resources.getStringArray(titlesArrayRes),
                    resources.getStringArray(descriptionsArrayRes), resources.getStringArray(typesArrayRes));
        }

        /**
         * One track per entry; an entry of type "playlist" is replaced by the tracks of the M3U
         * playlist at its URL. A failed fetch leaves the expander failed, and build() then gives
         * null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // When already cancelled, nothing is read and build() will give null.
            if (!moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return this;
            }
            try {
                // All four arrays are parallel and must have at least files.length entries; the
                // cancel check stops the work between entries.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        readRemotePlaylist(files[i], titles[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // Has no effect if the expander was cancelled meanwhile, so CANCELLED is kept.
                moveTo(PlaylistLoader.LoaderState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.LoaderState.FAILED);
            }
            return this;
        }

        /**
         * "#EXTINF:seconds,Artist - Title" lines name the track that follows; -1 seconds marks a
         * live stream. Relative entries are taken relative to the playlist's URL.
         */
        private void readRemotePlaylist(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Allows 15 seconds for connecting and 15 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // An HTTP error status makes this throw, which ends in FAILED.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String extinf = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    // Kept until the next entry line, so it labels only that one entry.
                    if (line.startsWith("#EXTINF:")) {
                        extinf = line.substring("#EXTINF:".length());
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each track starts with the array entry's title and description as
                        // fallbacks; a relative line such as "track1.mp3" resolves against the
                        // folder of the playlist's URL.
                        AudioItem item = new AudioItem(new URL(base, line).toString(), title, description,
                                AudioItem.TrackType.REMOTE);
                        if (extinf != null) {
                            int comma = extinf.indexOf(',');
                            // Any negative duration marks a live stream: "#EXTINF:-1,Band - Song"
                            // gives a LIVE item with artist "Band" and title "Song".
                            if (extinf.trim().startsWith("-")) {
                                item.type = AudioItem.TrackType.LIVE;
                            }
                            // Without a comma the name is empty, so the title from the array
                            // stays.
                            String name = comma >= 0 ? extinf.substring(comma + 1).trim() : "";
                            int dash = name.indexOf(" - ");
                            // dash > 0 requires text before " - "; "#EXTINF:215,Song" keeps type
                            // REMOTE and sets only the title.
                            if (dash > 0) {
                                item.artist = name.substring(0, dash);
                                name = name.substring(dash + 3);
                            }
                            if (name.length() > 0) {
                                item.title = name;
                            }
                            extinf = null;
                        }
                        tracks.add(item);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Any other state, including PENDING when expand never ran, builds from whatever
            // tracks were gathered, possibly none.
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            // copyInfo takes the expander's PlaylistInfo fields, among them the shuffleMode
            // checked below.
            playlist.copyInfo(this);
            playlist.id = path;
            playlist.folder = path;
            // setItems resets the play order, so it must run before shuffle().
            playlist.setItems(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Synchronized with cancel(), so a cancel cannot slip between the check and the set; once
         * the state is CANCELLED, no transition replaces it.
         */
        private synchronized boolean moveTo(PlaylistLoader.LoaderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The file
     * keeps the time it was saved, which the managers compare with their maximum age. Setting
     * state to CANCELLED from another thread stops a running load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels by assigning CANCELLED, and moveTo then
         * refuses any further change.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * The playlist to save when it is given to the constructor; load replaces it with the
         * playlist it reads.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and throws nothing.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                // openFileInput throws FileNotFoundException for a missing file, which is caught
                // below as an IOException.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                // A file without a timestamp fails with a JSONException, which is reported as an
                // IOException.
                timestamp = json.getLong("timestamp");
                Playlist loaded = new Playlist();
                loaded.readInfo(json);
                // optString with a null fallback gives null for a missing key, so a playlist saved
                // with a null id reads back with a null id.
                loaded.id = json.optString("id", null);
                loaded.folder = loaded.id;
                JSONArray array = json.getJSONArray("items");
                ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    tracks.add(item);
                }
                // Neither the play order nor the current index is in the file: setItems starts
                // with no current track, and a SHUFFLE list gets a fresh order, so hasSameOrder
                // against the saved copy may be false.
                loaded.setItems(tracks);
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) {
                    loaded.shuffle();
                }
                // A cancel during the item loop stops it early; the tracks read so far still
                // become the playlist, while the state stays CANCELLED.
                playlist = loaded;
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                // The state becomes FAILED before the rethrow, unless the loader was cancelled.
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist the last load read, or null. */
        public Playlist read(Context context) {
            return playlist;
        }

        /**
         * Needs the playlist that was given to the constructor.
         */
        public void save(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try {
                JSONObject json = new JSONObject();
                playlist.writeInfo(json);
                json.put("id", playlist.id);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    // Android's JSONObject.put drops a key whose value is null, so null fields are
                    // simply absent from the file and load reads them back as null.
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                // Taken just before writing, and kept in the field even if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.FINISHED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * Follows the same rule as the expander's: once the state is CANCELLED, it stays.
         */
        private synchronized boolean moveTo(LoaderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
