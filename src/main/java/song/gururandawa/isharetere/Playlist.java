/*
 * Holds an ordered track list with a current index and moves through it with advance and previous
 * under the shuffle and repeat modes. step walks an order of play: either the plain index sequence
 * or shuffleOrder, which is redrawn whenever its size no longer matches the track count. Builder
 * copies resource arrays into tracks as they stand. PlaylistExpander, meant for a worker thread,
 * replaces each playlist-file entry with the lines of its M3U file and can be cancelled.
 * PlaylistLoader writes a playlist as JSON with a "saved" time into the app's private files; load
 * parses the file and getPlaylist builds the playlist from it later.
 */
package song.gururandawa.isharetere;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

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
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, and the shuffle and repeat rules that move
 * through it. Asset tracks are found in the playlist's folder under the app's assets.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** MANUAL is the user asking for the next track; AUTOMATIC is a track ending by itself. */
    public enum AdvanceType {MANUAL, AUTOMATIC}

    /** AUTOMATIC expands playlist-file entries into their tracks. */
    public enum ExpansionMode {NONE, AUTOMATIC}

    /**
     * Shared by all playlists and made lazily by prepare; shuffle calls prepare first, so it is
     * never null when drawn from.
     */
    private static Random random;

    public String id;
    public String name;
    public String author;
    public String artwork;
    public String description;
    public String language;
    public String folder;
    public long dateStamp;
    /**
     * Set to the item count by both builders and by fromJson; size() reads the list itself.
     */
    public int trackCount;
    /**
     * -1 means no current track; any index outside the list makes currentItem null.
     */
    public int currentIndex = -1;
    public long lastPlayed;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansion = ExpansionMode.NONE;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only when a playlist is built or loaded; Playlist itself offers no way to add or
     * remove tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The order of the track indices while shuffling. */
    private List<Integer> shuffleOrder;

    /** Makes the random source that shuffling draws from ready. */
    static synchronized void prepare() {
        // The null check runs under the class lock, so concurrent callers end up sharing one
        // Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether the playlist the resource arrays describe needs expanding: it has an entry of type
     * playlist.
     */
    static boolean loadFromResources(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indices present in both arrays are checked: with three types and two files, the
        // third type is never looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean hasItem(int index) {
        // -1 and every index from size() up are out of range, which is how itemAt, locationAt and
        // isPlayableAt return null or false instead of throwing.
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return hasItem(index) ? items.get(index) : null;
    }

    public String locationAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.location : null;
    }

    /** A track can be played when it has a location and is not an unexpanded playlist file. */
    public boolean isPlayableAt(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.hasLocation() && item.source != AudioItem.Source.PLAYLIST;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check: an out-of-range index makes currentItem null, and the next step then
        // starts from the first or last entry of the order.
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching goes through AudioItem.isSameTrackAs, and the first match wins when a track
            // appears twice.
            if (items.get(i).isSameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfLocation(String location) {
        for (int i = 0; i < items.size(); i++) {
            // The null check sits inside the loop, so a null location scans the whole list and
            // gives -1.
            if (location != null && location.equals(items.get(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /** This very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same playlist: both have the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, not even one instance compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isSimilarTo(Playlist other) {
        // Sizes are compared first so that the loop below can index other.items without going out
        // of range.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrackAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new order for shuffling, starting from the current track when there is one. */
    public void shuffle() {
        // Makes sure random exists before Collections.shuffle draws from it.
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out of the shuffle and put back at the front, so it stays
            // first and the rest follow it: with 4 tracks and current 2, an order could be [2, 0,
            // 3, 1].
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        // With no current track (-1 or out of range) every index is shuffled and none is pinned
        // first.
        if (hasItem(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none. A track that ends
     * by itself repeats under ONE_TRACK; the end of the list wraps around under ALL_TRACKS.
     */
    public int advance(AdvanceType type) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK still steps
        // forward, and at the end of the order it gives -1 because ONE_TRACK is not ALL_TRACKS.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && hasItem(currentIndex)) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous track and returns its index, or -1 when there is none. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Previous never repeats the same track; at the start of the order it wraps only under
        // ALL_TRACKS.
        return step(-1);
    }

    private int step(int direction) {
        // The order is fetched on each call, so a change of shuffleMode takes effect on the next
        // step.
        List<Integer> order = orderOfPlay();
        int position = order.indexOf(currentIndex);
        int next = position + direction;
        // When the current track is not in the order, forward starts at the first entry and
        // backward at the last, whatever the repeat mode.
        if (position == -1) {
            next = direction > 0 ? 0 : order.size() - 1;
        } else if (next < 0 || next >= order.size()) {
            // Past either end only ALL_TRACKS wraps; otherwise -1 is returned and currentIndex is
            // left as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Adding the size first keeps the modulo non-negative: in a 5-track order, stepping
            // back from position 0 gives (-1 + 5) % 5 = 4, and forward from 4 gives (5 + 5) % 5 =
            // 0.
            next = (next + order.size()) % order.size();
        }
        // currentIndex takes the track index stored at that position, not the position itself;
        // under shuffle the two differ.
        currentIndex = order.get(next);
        return currentIndex;
    }

    private List<Integer> orderOfPlay() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one drawn for a different number of tracks, is redrawn, and that
            // redraw pins the current track first.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is simply 0 to size-1, built anew on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Builds a playlist, from the resource arrays of a screen or by hand. */
    public static class Builder {
        public String id;
        /**
         * Becomes the built playlist's folder.
         */
        public String sourcePath;
        public ExpansionMode expansion = ExpansionMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds a track for each entry of the four arrays, playlist-file entries unexpanded. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // Tracks are appended, so calling fromResources twice adds both sets in order.
            addEntries(items, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = sourcePath;
            playlist.expansion = expansion;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The playlist gets its own list holding the tracks added so far; name, author and the
            // other details stay null and currentIndex stays -1.
            playlist.items.addAll(items);
            playlist.trackCount = items.size();
            return playlist;
        }
    }

    private static void addEntries(List<AudioItem> into, String[] files, String[] titles, String[] descriptions, String[] types) {
        // files sets the number of entries, and extra titles, descriptions or types are ignored; a
        // missing title or description becomes "" and a missing type is passed to fromType as
        // null.
        for (int i = 0; i < files.length; i++) {
            into.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], AudioItem.Source.fromType(i < types.length ? types[i] : null)));
        }
    }

    /**
     * Builds a playlist from the resource arrays, replacing each playlist-file entry by the tracks
     * its M3U file lists. It runs on a worker thread and can be cancelled between entries.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while adding, DONE after build, and CANCELLED
         * once cancel is called; no step leaves CANCELLED.
         */
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        private final String id;
        private final String name;
        /**
         * volatile so that a cancel made on another thread is seen by the loop in addTracks.
         */
        private volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();
        public String author;
        public String artwork;
        public String description;
        public String language;
        /** The playlist's folder in the assets, where asset playlist files are read. */
        public String folder;
        /**
         * Must be set before addTracks meets an asset playlist file, which is opened through it.
         */
        public AssetManager assets;
        public long dateStamp;
        public int trackCount;
        /**
         * Kept only if it names a track of the built playlist; otherwise build uses -1.
         */
        public int currentIndex = -1;
        public long lastPlayed;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /** Adds the entries of the four arrays; a playlist file that can't be read is skipped. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves PENDING to RUNNING; a cancelled expander stays cancelled
            // and the loop below returns at once.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            List<AudioItem> entries = new ArrayList<>();
            addEntries(entries, files, titles, descriptions, types);
            for (AudioItem entry : entries) {
                // Cancellation is checked once per entry, so a file being read is finished before
                // the loop stops; tracks added so far remain, but build then returns null.
                if (state == State.CANCELLED) {
                    return this;
                }
                if (entry.source != AudioItem.Source.PLAYLIST) {
                    items.add(entry);
                    continue;
                }
                try {
                    // readPlaylistFile returns only after reading the whole file, so a file that
                    // fails adds none of its tracks and expansion goes on with the next entry.
                    for (String location : readPlaylistFile(entry.location)) {
                        // http and https lines become remote tracks; anything else, relative paths
                        // included, is taken as an asset.
                        boolean remote = location.startsWith("http://") || location.startsWith("https://");
                        // The title is the part after the last slash: "music/a.mp3" gives "a.mp3",
                        // and a line with no slash is used whole because lastIndexOf gives -1.
                        String title = location.substring(location.lastIndexOf('/') + 1);
                        items.add(new AudioItem(title, entry.description, location,
                                remote ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /** The expanded playlist, or null when expanding was cancelled. */
        public Playlist build() {
            // A cancelled expander builds nothing and stays CANCELLED.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.language = language;
            playlist.folder = folder;
            playlist.dateStamp = dateStamp;
            playlist.lastPlayed = lastPlayed;
            // Always AUTOMATIC here, since the playlist files were already replaced by their
            // tracks.
            playlist.expansion = ExpansionMode.AUTOMATIC;
            playlist.items.addAll(items);
            playlist.trackCount = items.size();
            // currentIndex may have been set before the tracks were known, so it is checked
            // against the final list: with 3 tracks, 5 becomes -1.
            playlist.currentIndex = playlist.hasItem(currentIndex) ? currentIndex : -1;
            return playlist;
        }

        /** The locations an M3U file lists, one a line; blank lines and # lines are skipped. */
        private List<String> readPlaylistFile(String location) throws IOException {
            InputStream in;
            // Asset paths are relative to folder when it is set: folder "radio" and location
            // "list.m3u" open "radio/list.m3u".
            if (location.startsWith("http://") || location.startsWith("https://")) {
                // An error answer (400 or above) makes getInputStream throw IOException, which
                // addTracks catches.
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                in = connection.getInputStream();
            } else {
                in = assets.open(folder != null && folder.length() > 0 ? folder + "/" + location : location);
            }
            List<String> locations = new ArrayList<>();
            // Closing the reader through try-with-resources also closes the stream, even when
            // reading fails.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines are trimmed first, so indented # lines and lines of only spaces are
                    // skipped too.
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        locations.add(line);
                    }
                }
            }
            return locations;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Public and volatile: another thread may set CANCELLED directly, and begin, finish and
         * fail keep it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Given to the constructor for save, or built from json by getPlaylist after load.
         */
        private Playlist playlist;
        /**
         * The whole parsed file from load, holding the "saved" and "playlist" keys.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            begin();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // When cancelled, the loop returns quietly after a read with json still unset,
                    // so getPlaylist then gives only what the constructor was given.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The whole file is read before parsing; bad JSON or a missing "saved" key becomes
                // an IOException below, with state FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("saved");
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // The playlist is built from json only once, and later calls return the same object;
            // before a successful load it is whatever the constructor was given, or null.
            if (playlist == null && json != null) {
                try {
                    playlist = fromJson(json.getJSONObject("playlist"));
                } catch (JSONException e) {
                    // A missing or malformed "playlist" entry throws IOException but leaves state
                    // as it was after load.
                    throw new IOException("Bad playlist", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            begin();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject file = new JSONObject();
                // The current time in milliseconds, which load reads back into timestamp.
                file.put("saved", System.currentTimeMillis());
                // The playlist must have been given to the constructor; toJson reads its fields
                // and tracks.
                file.put("playlist", toJson(playlist));
                out.write(file.toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("Unable to write the playlist", e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * begin, finish and fail each leave CANCELLED in place, so a cancel set during a load or
         * save is never overwritten.
         */
        private void begin() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // JSONObject.put drops a key whose value is null, so null fields are left out of the
            // file, and fromJson's optString with a null default reads them back as null.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("language", playlist.language);
            json.put("folder", playlist.folder);
            json.put("dateStamp", playlist.dateStamp);
            // Only the modes are stored, not shuffleOrder; after loading, the first step under
            // SHUFFLE draws a new order.
            json.put("currentIndex", playlist.currentIndex);
            json.put("lastPlayed", playlist.lastPlayed);
            // Enums are stored by name and read back with valueOf, so renaming a constant stops
            // older files from loading.
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("expansion", playlist.expansion.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("location", item.location);
                track.put("source", item.source.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.description = json.optString("description", null);
            playlist.language = json.optString("language", null);
            playlist.folder = json.optString("folder", null);
            playlist.dateStamp = json.optLong("dateStamp");
            // A missing currentIndex reads as -1, meaning no current track; it is not checked
            // against the tracks.
            playlist.currentIndex = json.optInt("currentIndex", -1);
            playlist.lastPlayed = json.optLong("lastPlayed");
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.expansion = ExpansionMode.valueOf(json.optString("expansion", ExpansionMode.NONE.name()));
            // getJSONArray makes tracks required, unlike the optional fields above.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                // source is read with getString, so a track without it throws JSONException, which
                // getPlaylist turns into IOException.
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("location", null), AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
            // Recomputed from the loaded tracks rather than stored in the file.
            playlist.trackCount = playlist.items.size();
            return playlist;
        }
    }
}
