/*
 * Holds a screen's ordered tracks, the index of the current one, and its repeat, shuffle and
 * descriptive fields. It moves that index for next, previous and shuffle under the object's lock.
 * Lists come from three places: Builder turns resource arrays into direct tracks only,
 * PlaylistExpander also replaces podcast entries with their feed episodes, and PlaylistLoader
 * writes a list as JSON with a timestamp and reads it back. The static appContext set by Builder
 * or fromBundle is what the expander uses to open asset feeds. A current index of -1 means no
 * track is current.
 */
package com.TalmeMex.goodapp;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A screen's list of tracks. Shared between a screen, its PlaylistManager worker thread and
 * AudioService, so the methods that touch the items or the current index are synchronized.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpansionPolicy { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Application context kept by Builder and fromBundle, so the expander (built without a
     * Context) can open asset feeds. A screen always makes a Builder before it sends EXPAND.
     */
    private static volatile Context appContext;

    public String id;
    public String title;
    public String author;
    public String artworkUrl;
    public String description;
    public String language;
    public String created;
    public String updateTime;
    public String version;
    public String genre;
    public String folder = "";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode mode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept at -1 or a valid index into items; setCurrentIndex maps anything else to -1.
     */
    private int currentIndex = -1;

    public boolean matches(final Playlist other) {
        // A null id never matches, not even another list whose id is also null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(final Object other) {
        if (other == this) return true;
        if (!(other instanceof Playlist)) return false;
        final Playlist playlist = (Playlist) other;
        // True only for the same id, the same uris in the same order, and the same current index.
        return matches(playlist) && sameTracksAs(playlist) && currentIndex() == playlist.currentIndex();
    }

    /** Takes one lock at a time, so two lists compared both ways cannot deadlock. */
    public boolean sameTracksAs(final Playlist other) {
        if (other == this) return true;
        // Each uris() call copies under one list's lock and equals runs with no lock held; order
        // counts, so [a, b] and [b, a] differ.
        return other != null && uris().equals(other.uris());
    }

    private synchronized List<String> uris() {
        final List<String> uris = new ArrayList<>();
        for (AudioItem item : items) {
            uris.add(item.uri);
        }
        return uris;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem itemAt(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int currentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(final int index) {
        // Out-of-range values, including any index into an empty list, become -1: with three
        // items, 5 gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public synchronized int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public synchronized int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            final String itemUri = items.get(i).uri;
            // Items with a null uri are skipped, and a null argument finds nothing.
            if (itemUri != null && itemUri.equals(uri)) return i;
        }
        return -1;
    }

    public synchronized String urlAt(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public synchronized boolean canPlay(final int index) {
        if (!isValidIndex(index)) return false;
        final String uri = items.get(index).uri;
        return uri != null && uri.length() > 0;
    }

    public synchronized void previous() {
        // From no current track it starts at the first. At the first track it wraps to the last
        // only under ALL_TRACKS, and otherwise stays: four items at index 0 under ALL_TRACKS gives
        // 3.
        if (currentIndex < 0) {
            currentIndex = items.isEmpty() ? -1 : 0;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    public synchronized void advance(final AdvanceReason reason) {
        // From -1 it starts at 0, or stays -1 when empty. ONE_TRACK repeats only on COMPLETED, and
        // a MANUAL advance still moves on. With three items at index 2: MANUAL under OFF stays at
        // 2, COMPLETED under OFF gives -1, and either reason under ALL_TRACKS gives 0.
        if (currentIndex < 0) {
            currentIndex = items.isEmpty() ? -1 : 0;
        } else if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The track repeats.
        } else if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else if (reason == AdvanceReason.COMPLETED) {
            // Only a completed last track ends the list; a MANUAL advance at the end leaves the
            // index unchanged.
            currentIndex = -1;
        }
    }

    /** The current item stays current at its new index. */
    public synchronized void shuffle() {
        final AudioItem current = itemAt(currentIndex);
        // The current item is remembered first because its position changes; the lock keeps other
        // synchronized callers from seeing the list mid-shuffle.
        Collections.shuffle(items);
        if (current != null) {
            // When nothing was current, the index stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    public static void refreshState() {
    }

    /** True when some track type is podcast, so the list must be expanded by the manager. */
    public static boolean fromBundle(final Context context, final int typesRes, final int filesRes) {
        try {
            // Stores the application context as a side effect, so calling this also lets the
            // expander open asset feeds.
            appContext = context.getApplicationContext();
            final Resources resources = context.getResources();
            final String[] types = resources.getStringArray(typesRes);
            // Types and files must pair one to one; a length mismatch reports no podcast.
            if (types.length != resources.getStringArray(filesRes).length) return false;
            for (String type : types) {
                // The match is exact and case-sensitive, as in the Builder and expander filters.
                if ("podcast".equals(type)) return true;
            }
        } catch (Exception e) {
            // A missing resource or any other failure is printed and reported as false.
            e.printStackTrace();
        }
        return false;
    }

    /** Adds one item per track entry that is not a podcast feed. */
    private static void addTrack(final List<AudioItem> items, final String[] files, final String[] titles,
                                 final String[] descriptions, final String[] types, final int i) {
        // Titles and descriptions may be shorter than files, since entry gives "". Types must
        // cover every index. The type is upper-cased in Locale.ROOT to match a Source constant,
        // and an unknown type makes valueOf throw IllegalArgumentException.
        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT))));
    }

    private static String entry(final String[] array, final int i) {
        // With a two-element array, i = 3 gives "".
        return i < array.length ? array[i] : "";
    }

    private static String optString(final JSONObject json, final String name) throws JSONException {
        // An absent key and a JSON null both give null, so a field that was null when saved reads
        // back as null rather than "" or "null".
        return json.isNull(name) ? null : json.getString(name);
    }

    private synchronized JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // Enums are stored by name so fromJson can turn them back with valueOf; playbackState is
        // not stored, and put leaves a null field out of the object.
        json.put("id", id).put("title", title).put("author", author).put("artworkUrl", artworkUrl)
                .put("description", description).put("language", language).put("created", created)
                .put("updateTime", updateTime).put("version", version).put("genre", genre)
                .put("folder", folder).put("repeatMode", repeatMode.name()).put("mode", mode.name())
                .put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year)
                    .put("description", item.description).put("source", item.source.name()));
        }
        // Runs under the lock, so items and currentIndex are written as one consistent snapshot.
        return json.put("items", array);
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = optString(json, "id");
        playlist.title = optString(json, "title");
        playlist.author = optString(json, "author");
        playlist.artworkUrl = optString(json, "artworkUrl");
        playlist.description = optString(json, "description");
        playlist.language = optString(json, "language");
        playlist.created = optString(json, "created");
        playlist.updateTime = optString(json, "updateTime");
        playlist.version = optString(json, "version");
        playlist.genre = optString(json, "genre");
        // optString with "" means a file without folder keeps the field non-null.
        playlist.folder = json.optString("folder", "");
        // repeatMode, mode, items and each item's source are required. A missing one throws
        // JSONException and an unknown name throws IllegalArgumentException, and readPlaylist
        // handles both.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.mode = ShuffleMode.valueOf(json.getString("mode"));
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem(optString(o, "uri"), optString(o, "title"),
                    optString(o, "description"), AudioItem.Source.valueOf(o.getString("source")));
            item.artist = optString(o, "artist");
            item.album = optString(o, "album");
            item.year = optString(o, "year");
            playlist.items.add(item);
        }
        // Set after the items are added so the saved index is checked against the loaded size; an
        // index past the end becomes -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a screen's list from its resource arrays.
     */
    public static class Builder {
        public String key;
        public ExpansionPolicy expansionPolicy;
        public ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(final Context context) {
            appContext = context.getApplicationContext();
        }

        public Builder withTracks(final Context context, final int filesRes, final int titlesRes,
                                  final int descriptionsRes, final int typesRes) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesRes);
            final String[] titles = resources.getStringArray(titlesRes);
            final String[] descriptions = resources.getStringArray(descriptionsRes);
            final String[] types = resources.getStringArray(typesRes);
            // Podcast entries are skipped here, so a built list holds only direct tracks; types
            // must be at least as long as files, and calling this again appends more tracks.
            for (int i = 0; i < files.length; i++) {
                if (!"podcast".equals(types[i])) {
                    addTrack(items, files, titles, descriptions, types, i);
                }
            }
            return this;
        }

        public Playlist build() {
            // The new list gets only id, modes and items. Its currentIndex starts at -1, and the
            // item objects are shared with this Builder and any other list it builds.
            final Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in app-private storage.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread; a read or write stops at its next step. */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The System.currentTimeMillis value saved by writePlaylist, known once readHeader
         * succeeds.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file that readHeader keeps for readPlaylist, so readHeader must run first.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(final LoadState newState) {
            // CANCELLED is final: a later RUNNING, DONE or FAILED never replaces it.
            if (state != LoadState.CANCELLED) state = newState;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public void readHeader(final Context context, final String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                // A missing file throws FileNotFoundException, an IOException, which marks the
                // loader FAILED and is rethrown.
                final InputStream in = context.openFileInput(filename);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked between 8192-byte reads, and a cancelled read
                    // returns without parsing and leaves json as it was.
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) return;
                json = new JSONObject(out.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // Malformed JSON or a missing timestamp surfaces as an IOException, so callers
                // handle one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public Playlist readPlaylist(final Context context) {
            // Null when readHeader has stored no file or the loader was cancelled.
            if (json == null || isCancelled()) return null;
            try {
                return fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
                return null;
            }
        }

        public void writePlaylist(final Context context, final String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                // Needs a loader made with a playlist; the timestamp written here is what
                // readHeader reads back.
                final JSONObject data = playlist.toJson().put("timestamp", System.currentTimeMillis());
                // Cancellation is checked only before the file is opened; once writing begins it
                // completes.
                if (isCancelled()) return;
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds the expanded list on the manager's worker thread: podcast entries are replaced by
     * the episodes of their RSS 2.0 feeds.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String author;
        public String artworkUrl;
        public String description;
        public String language;
        public String created;
        public String updateTime;
        public String version;
        public String genre;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so cancel() on another thread stops a running addTracks at its next entry or
         * XML event.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            if (!isCancelled()) state = PlaylistLoader.LoadState.RUNNING;
            // Entries keep file order, so direct tracks and feed episodes appear where their entry
            // stood.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (!"podcast".equals(types[i])) {
                    addTrack(items, files, titles, descriptions, types, i);
                    continue;
                }
                try {
                    readFeed(files[i]);
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    // An unreadable feed adds no episodes; the other entries are still expanded.
                    e.printStackTrace();
                }
            }
            // On cancel the state stays CANCELLED and the items gathered so far are kept.
            if (!isCancelled()) state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        /** Adds one FILE item per feed item that has an enclosure URL. */
        private void readFeed(final String feed) throws IOException, XmlPullParserException {
            HttpURLConnection connection = null;
            final InputStream in;
            // Only http and https addresses are fetched over the network; anything else is opened
            // as an asset path.
            if (feed.startsWith("http://") || feed.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(feed).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                final Context context = appContext;
                // Without a stored context the feed counts as missing, which addTracks catches and
                // skips.
                if (context == null) throw new FileNotFoundException(feed);
                in = context.getAssets().open(feed);
            }
            try {
                final XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                boolean inItem = false;
                String url = null;
                String itemTitle = "";
                String itemDescription = "";
                // Ends at the document's end or on cancel; non-tag events have a null namespace,
                // so the check below skips them too.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    // Only RSS elements count, not namespaced ones such as itunes:summary.
                    if (!"".equals(parser.getNamespace())) continue;
                    final String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            // Each item starts clean so an enclosure or title from the previous
                            // item never carries over; the channel's own title and description are
                            // ignored because inItem is false there.
                            inItem = true;
                            url = null;
                            itemTitle = "";
                            itemDescription = "";
                        } else if (inItem && "enclosure".equals(name)) {
                            url = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads up to the matching end tag and throws if the element
                            // has child elements, which abandons the rest of this feed.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item with no or an empty enclosure url is dropped; an item titled "Ep
                        // 1" with enclosure url "ep1.mp3" adds one FILE item.
                        if (url != null && url.length() > 0) {
                            items.add(new AudioItem(url, itemTitle, itemDescription, AudioItem.Source.FILE));
                        }
                    }
                }
            } finally {
                in.close();
                if (connection != null) connection.disconnect();
            }
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            // Copies the collected items into a new list with default modes and currentIndex -1;
            // build can run again on the same items.
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.artworkUrl = artworkUrl;
            playlist.description = description;
            playlist.language = language;
            playlist.created = created;
            playlist.updateTime = updateTime;
            playlist.version = version;
            playlist.genre = genre;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
