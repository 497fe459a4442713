/*
 * Holds one screen's ordered tracks and walks through them: advance and previous move currentIndex
 * according to repeatMode, and shuffle reorders the list while keeping the current track current.
 * PlaylistExpander turns parallel resource arrays into a Playlist; it fetches each FEED track over
 * HTTP and parses the feed's items into remote episodes, and build must come after addTracks.
 * PlaylistStore saves a playlist's fields and tracks as one JSON object and reads them back in two
 * steps, load and then getPlaylist. Both helpers poll flags that another thread can set to cancel
 * them, and expose volatile flags it can read to follow their progress.
 */
package com.galbevel.sholala;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current index (-1 for none) and its shuffle and repeat
 * modes. Screens build it through a PlaylistExpander; their playlist managers keep it in a JSON
 * file through a PlaylistStore.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Built from the resource arrays by the screen, or expanded by the screen's manager. */
    public enum ExpandMode { AUTOMATIC, MANUAL }

    /**
     * Compared by isSamePlaylist; a playlist from PlaylistExpander takes the expander's key as its
     * id.
     */
    public String id;
    public String title;
    /** The asset folder that asset uris are relative to. */
    public String folder;
    public String ownerClassName;
    public String itemClassName;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String language;
    public String link;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the service does with this list; it keeps it current while it plays it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor does not copy this list, so shuffle reorders the list it was given; build
     * and getPlaylist each pass in a fresh ArrayList.
     */
    private final List<AudioItem> items;
    /**
     * -1 when nothing is current. It is volatile, so a value set on one thread is seen by readers
     * on another.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check here; an out-of-range index makes getCurrentItem return null and isCurrent
     * false for every row.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        // The index >= 0 test keeps -1 from matching while nothing is current, so no row is marked
        // then.
        return index >= 0 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Matches by isSameTrack rather than identity, so a reloaded copy of a track is still found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    /** The first index whose item has this uri, -1 if there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison, so uris that differ only in case or a trailing slash do not
            // match.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, though perhaps another copy of it (reloaded or expanded again). */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists with null ids never count as the same, even as each other.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // Sizes are compared first, so the loop can index other.items without going past its end.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current item is taken before shuffling because its index is about to change.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // Finds the item again through items.indexOf; with nothing current, the index keeps its
        // old value, e.g. -1.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the next track. A track that ended repeats under ONE_TRACK; past the last track
     * the list starts again under ALL_TRACKS, and otherwise stays where it is.
     *
     * @return false when the end was reached and there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Only an ended track repeats under ONE_TRACK, and a MANUAL advance moves on. A valid
        // current index is required, so from -1 the call falls through and starts at 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // E.g. with 3 tracks, index 1 goes to 2, and index 2 falls through to the wrap check; from
        // -1 the index goes to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // At the end under OFF or ONE_TRACK, the index stays on the last track and the caller gets
        // false.
        return false;
    }

    /** Moves to the previous track; before the first, to the last under ALL_TRACKS. */
    public void previous() {
        // At index 0 or -1 with ALL_TRACKS off, the index stays put. E.g. 4 tracks at index 0
        // under ALL_TRACKS go to index 3.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
    }

    /** Called before comparing playlists; there is nothing to prepare. */
    public static void validate() {
    }

    /** Whether one of the tracks is a feed, which makes the list the manager's to expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        String[] types = context.getResources().getStringArray(typesArrayId);
        String[] files = context.getResources().getStringArray(filesArrayId);
        // Stops at the shorter array. valueOf throws IllegalArgumentException for a name that is
        // not a TrackType constant.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist. A screen makes the template with (Context) and sets its key; a manager
     * makes one with (id, title) and expands the resource tracks into it: a feed becomes its
     * episodes, every other track stays one item. Expanding can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Becomes the playlist's id; build also takes the folder from it.
         */
        public String key;
        public String title;
        public String ownerClassName;
        public String itemClassName;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String language;
        public String link;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * started is set once addTracks runs and never cleared, while running is true only during
         * addTracks; both are volatile so another thread can poll them through isPending and
         * isRunning.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set when a feed fails to download or parse; build then returns null even if items
         * already holds earlier tracks.
         */
        private boolean failed;

        /**
         * Takes nothing from the context, so key and title stay null until the caller sets them.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel: index i of each describes the same track.
         */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                             res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // cancelled is checked before each track. Tracks added before a cancel stay, and
                // build still makes a playlist of them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    // A FEED entry's own title and description are not used; its episodes bring
                    // their own.
                    if (type == AudioItem.TrackType.FEED)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared in finally, so isRunning turns false even when a feed fails.
                running = false;
            }
            return this;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // Cancel is checked between parser events, so it can end a feed midway; episodes
                // completed before it are kept.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        // Each item start tag begins a fresh episode. Elements outside an item,
                        // such as the channel's title, are ignored because item is null there.
                        if ("item".equals(name)) {
                            item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                        } else if (item != null && "enclosure".equals(name)) {
                            // If an item has several enclosures, the last one's url is kept.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (item != null && "title".equals(name)) {
                            // nextText returns the element's text and moves the parser to its end
                            // tag.
                            item.title = parser.nextText().trim();
                        } else if (item != null && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (item != null && "pubDate".equals(name)) {
                            item.pubDate = parser.nextText().trim();
                        } else if (item != null && "duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                        // An episode without an enclosure has nothing to play.
                        if (item.uri != null)
                            items.add(item);
                        // Reset so elements between items are not written into an episode that is
                        // already finished.
                        item = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** itunes:duration is seconds, M:SS or H:MM:SS; 0 when it is none of these. */
        static int parseDuration(String text) {
            // E.g. "1:02:03" gives 1, then 1*60+2=62, then 62*60+3=3723; "45" gives 45. An empty
            // string or "1:xx" throws on parseInt and gives 0, never a partial sum.
            int seconds = 0;
            try {
                for (String part : text.split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed)
                return null;
            // Copies items, so later addTracks calls do not change a playlist that was already
            // built.
            Playlist playlist = new Playlist(key, title, new ArrayList<>(items));
            // The key "talks/list.json" gives the folder "talks"; a key with no slash, or one that
            // starts with a slash, leaves folder null.
            if (key != null && key.indexOf('/') > 0)
                playlist.folder = key.substring(0, key.indexOf('/'));
            playlist.ownerClassName = ownerClassName;
            playlist.itemClassName = itemClassName;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.language = language;
            playlist.link = link;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Starts on the first track, or on -1 for an empty list.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            // Only sets a flag that addTracks and readFeed see at their next check; a network read
            // that is blocked is not interrupted.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not started yet. */
        public boolean isPending() {
            // An expander cancelled before it started is not pending.
            return !started && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as JSON in app-private storage. load reads the file and its
     * header (the save time in timestamp); getPlaylist then builds the playlist from the tracks.
     * Setting cancelMode to CANCEL from another thread stops the work under way.
     */
    public static class PlaylistStore {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Read only through checkCancelled, which latches it into cancelled; setting it back to
         * NONE does not undo a cancel that was already seen.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file from load, which getPlaylist builds from; it stays null after a
         * cancelled load.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean failed;
        /**
         * Latched and never cleared, so a store that has seen a cancel stays cancelled for every
         * later load, getPlaylist and save.
         */
        private boolean cancelled;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * An IOException from opening or reading the file, such as a missing file, goes to the
         * caller; bad JSON only sets failed.
         */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read, so the chunk just read is dropped and load
                // returns with json still null.
                for (int n; (n = in.read(buffer)) > 0 && !checkCancelled(); )
                    bytes.write(buffer, 0, n);
                if (cancelled)
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws here; json is already set, but failed makes
                // getPlaylist return null.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** The loaded playlist; null after a failed or cancelled load. */
        public Playlist getPlaylist(Context context) {
            // Call after load. Each check also latches a pending cancel.
            if (json == null || failed || checkCancelled())
                return null;
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && !checkCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and source are required, so a missing one fails the whole load. A
                    // missing title or description reads as "", while the optional fields below
                    // read as null.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                                                   AudioItem.TrackType.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    item.pubDate = t.optString("pubDate", null);
                    // Reads as 0 when duration is absent.
                    item.duration = t.optInt("duration");
                    items.add(item);
                }
                // Reads the latched flag set by the loop's checks.
                if (cancelled)
                    return null;
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.itemClassName = json.optString("itemClassName", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                loaded.language = json.optString("language", null);
                loaded.link = json.optString("link", null);
                // An unknown enum name throws IllegalArgumentException, which is caught below like
                // bad JSON.
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Taken as stored, with no range check against the number of items read.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Sticky: every later getPlaylist call returns null at once.
                failed = true;
                return null;
            }
        }

        /** Writes the playlist, overwriting the file without warning. */
        public void save(Context context, String fileName) throws IOException {
            // Needs a store made with a playlist.
            saving = true;
            try {
                JSONObject out = new JSONObject();
                // The save time, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // Per org.json, put with a null value leaves the key out, and the optString(...,
                // null) reads in getPlaylist turn that back into null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("itemClassName", playlist.itemClassName);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("language", playlist.language);
                out.put("link", playlist.link);
                out.put("expandMode", playlist.expandMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                // Cancel is checked once per track, so saving an empty playlist never checks it.
                for (int i = 0; i < playlist.size() && !checkCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("pubDate", item.pubDate);
                    t.put("duration", item.duration);
                    t.put("source", item.source.name());
                    tracks.put(t);
                }
                out.put("items", tracks);
                // Uses the latched flag, so only a cancel seen by a loop check stops the write;
                // the file then keeps its old content.
                if (cancelled)
                    return;
                // MODE_PRIVATE replaces any existing file with this name.
                try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        private boolean checkCancelled() {
            if (cancelMode == CancelMode.CANCEL)
                cancelled = true;
            return cancelled;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isCancelled() {
            // Also latches, so calling this can itself leave the store cancelled.
            return checkCancelled();
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
