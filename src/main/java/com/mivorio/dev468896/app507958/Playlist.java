/*
 * Holds an ordered track list with a current index and the repeat and shuffle modes, together with
 * two helpers that produce and persist it. PlaylistBuilder turns a screen's parallel string arrays
 * into AudioItems. It fetches and parses feed and .m3u entries over HTTP, then build() creates the
 * Playlist and shuffles it if asked. PlaylistLoader writes a Playlist as JSON into the app's files
 * directory and reads it back through open() followed by read(). Each helper keeps a volatile
 * state that cancel() can set from another thread, and a cancelled or failed helper hands back no
 * playlist.
 */
package com.mivorio.dev468896.app507958;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current track) and the repeat and shuffle modes
 * the player follows.
 */
public class Playlist {

    /**
     * ONE_TRACK affects only an automatic advance. ALL_TRACKS wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the screen's arrays are expanded without the user asking; MANUAL: on refresh. */
    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** MANUAL: the user skipped; AUTOMATIC: the track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identifies the playlist ("Screen/playlist_N"); also the asset folder of its tracks. */
    public String id;
    /**
     * The constructor sets this to the id; PlaylistLoader.read replaces it with the stored value.
     */
    public String folder;
    public String title;
    public String author;
    public String description;
    public String link;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this list, as the screens last saw it (not saved with the list). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Class name of the screen that built the playlist. */
    public String ownerClassName;
    /** Class name of the screen that shows one item (podcast episode screens). */
    public String itemClassName;

    /**
     * The constructor copies the caller's elements into this list, so later changes to the
     * caller's list do not reach it.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means there is no current track. The constructor sets 0 when there are items, and an
     * empty list keeps -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id;
        this.items.addAll(items);
        if (!this.items.isEmpty()) {
            currentIndex = 0;
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index returns null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check, so after an invalid index getCurrentItem and getUri return
        // null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped. The first match wins, so a duplicate uri further
            // on is never found.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which AudioItem.isSameAs is true.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist: built from the same screen's arrays. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very playlist object. */
    public boolean isSamePlaylist(Playlist other) {
        return this == other;
    }

    /** Same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // The sizes must match, and then each pair is compared in order with AudioItem.isSameAs.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track and returns its index, or -1 at the end of the list when the repeat
     * mode does not wrap. A track that ended is repeated in ONE_TRACK mode; a skip is not.
     */
    public int advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // For example, in ONE_TRACK mode at index 2, an automatic advance returns 2 without
        // moving, while a manual skip goes on to 3.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // From -1, the first advance goes to 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            // For example, with 3 items, index 2 and repeat OFF, this returns -1 and the index
            // stays 2.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        currentIndex = next;
        return currentIndex;
    }

    /** Moves to the previous track; before the first it wraps only in ALL_TRACKS mode. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int prev = currentIndex - 1;
        if (prev < 0) {
            // For example, at index 0 with OFF the index stays 0 and 0 is returned. With
            // ALL_TRACKS and 5 items it moves to 4. Starting from -1 takes the same branch.
            prev = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        currentIndex = prev;
        return currentIndex;
    }

    /** Puts the items in random order; the current track stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The old current item is found again with List.indexOf, which uses equals. An empty
            // list leaves the index at -1.
            currentIndex = items.indexOf(current);
        }
    }

    /** Type codes of the `_types` arrays that stand for a list to fetch, not for one track. */
    static final String TYPE_FEED = "feed";
    static final String TYPE_PLAYLIST = "playlist";

    /** Whether a screen's arrays name a feed or a remote playlist, which must be fetched. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the shorter of the two arrays, and type codes match regardless of
        // case.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FEED.equalsIgnoreCase(types[i]) || TYPE_PLAYLIST.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a Playlist from a screen's four parallel arrays (file, title, description, type code).
     * A "feed" entry is fetched and replaced by the feed's episodes, a "playlist" entry by the
     * entries of the remote .m3u file. Fetching runs on the caller's thread; cancel() may be
     * called from another one.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks runs; RUNNING while entries are added; DONE after a full pass;
         * FAILED after a fetch or parse error; CANCELLED once cancel() is called.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The playlist id; also the assets folder of its tracks. */
        public String id;
        public String title;
        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String ownerClassName;
        public String itemClassName;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so the working thread sees a cancel() made on another thread. The synchronized
         * blocks make each check-and-set atomic with cancel().
         */
        private volatile State state = State.PENDING;

        /**
         * The context is not used, and id and title stay null until set.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            return addTracks(context.getResources().getStringArray(filesRes),
                    context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes),
                    context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                // Only CANCELLED and FAILED stop a call. After DONE, a further addTracks runs
                // again and appends to the same item list.
                if (state == State.CANCELLED || state == State.FAILED) {
                    return this;
                }
                state = State.RUNNING;
            }
            try {
                // The state is checked before each entry, so a cancel takes effect before the next
                // entry starts. titles, descriptions and types are indexed with i up to
                // files.length.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    // Lower-cased with the default locale; trackType below matches these
                    // lower-case codes.
                    String type = types[i].toLowerCase();
                    if (TYPE_FEED.equals(type)) {
                        addFeed(fetch(files[i]));
                    } else if (TYPE_PLAYLIST.equals(type)) {
                        addPlaylistFile(files[i], fetch(files[i]), titles[i], descriptions[i]);
                    } else {
                        // Any code other than stream, file or asset becomes LOCAL_FILE.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(type)));
                    }
                }
                synchronized (this) {
                    // Only RUNNING moves to DONE, so a cancel made during the loop stays
                    // CANCELLED.
                    if (state == State.RUNNING) {
                        state = State.DONE;
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // Items added before the error stay in the list, but build() returns null once the
                // state is FAILED.
                e.printStackTrace();
                synchronized (this) {
                    // A cancelled build whose truncated text then fails to parse stays CANCELLED
                    // rather than FAILED.
                    if (state == State.RUNNING) {
                        state = State.FAILED;
                    }
                }
            }
            return this;
        }

        /** Null if an entry could not be fetched or read, or the builder was cancelled. */
        public Playlist build() {
            // PENDING, RUNNING and DONE all build. Calling build before addTracks gives an empty
            // playlist.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            // Playlist copies the items, so this builder's list is not shared with the result.
            Playlist pl = new Playlist(id, items);
            pl.title = title;
            pl.author = author;
            pl.description = description;
            pl.link = link;
            pl.imageUrl = imageUrl;
            pl.ownerClassName = ownerClassName;
            pl.itemClassName = itemClassName;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs after the modes are copied. Playlist.shuffle keeps the first track, at
                // index 0, as the current one.
                pl.shuffle();
            }
            return pl;
        }

        /** Stops the building at the next entry or the next block of data fetched. */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private static AudioItem.TrackType trackType(String code) {
            switch (code) {
                case "stream": return AudioItem.TrackType.STREAM;
                case "file": return AudioItem.TrackType.REMOTE_FILE;
                case "asset": return AudioItem.TrackType.ASSET;
                default: return AudioItem.TrackType.LOCAL_FILE;
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // 30-second connect and read timeouts. A timeout is an IOException, which marks
                // the builder FAILED.
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] buf = new byte[8192];
                    // The state is checked before each 8 KB read, so a cancel stops the download
                    // and only the text read so far is returned.
                    for (int n; state == State.RUNNING && (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        }

        /** Reads an RSS 2.0 podcast feed: the channel's fields and one item per enclosure. */
        private void addFeed(String xml) throws XmlPullParserException, IOException {
            XmlPullParser p = Xml.newPullParser();
            // With namespace processing on, getNamespace tells iTunes elements apart from plain
            // RSS elements that share a local name, such as title, image and author.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            p.setInput(new StringReader(xml));
            // A document whose first tag is not <rss> raises an exception, and the builder becomes
            // FAILED.
            if (p.nextTag() != XmlPullParser.START_TAG || !"rss".equals(p.getName())) {
                throw new XmlPullParserException("not an RSS feed", p, null);
            }
            String channelTitle = null;
            AudioItem item = null;
            boolean inImage = false;
            for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT && state == State.RUNNING; ev = p.next()) {
                String name = p.getName();
                // Any namespace URI that contains "itunes" counts as iTunes.
                boolean itunes = p.getNamespace() != null && p.getNamespace().contains("itunes");
                if (ev == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && item != null) {
                        // An item without an enclosure url is dropped.
                        if (item.uri != null) {
                            // The album is the channel title read so far; it is null if the
                            // channel's title comes after this item.
                            item.album = channelTitle;
                            if (item.artist == null) {
                                // The fallback is the builder's author: the channel-level
                                // itunes:author read before this item, or a value the caller set
                                // beforehand.
                                item.artist = author;
                            }
                            items.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name) && !itunes) {
                        inImage = false;
                    }
                    continue;
                }
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE_FILE);
                } else if ("enclosure".equals(name) && item != null) {
                    item.uri = p.getAttributeValue(null, "url");
                } else if ("image".equals(name) && itunes) {
                    if (item == null) {
                        // Only a channel-level itunes:image is used, and it replaces any image URL
                        // set earlier.
                        imageUrl = p.getAttributeValue(null, "href");
                    }
                } else if ("image".equals(name)) {
                    // Flags the children of a plain <image>, whose <url> child is read further
                    // down.
                    inImage = true;
                } else if (item != null) {
                    if ("title".equals(name) && !itunes) {
                        // nextText consumes the element through its end tag, so the loop never
                        // sees that END_TAG.
                        item.title = p.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = p.nextText().trim();
                    } else if ("pubDate".equals(name)) {
                        item.date = p.nextText().trim();
                    } else if ("duration".equals(name) && itunes) {
                        // For example, "1:02:03" gives 3723 seconds.
                        item.duration = seconds(p.nextText().trim());
                    } else if ("author".equals(name) && itunes) {
                        item.artist = p.nextText().trim();
                    }
                } else if (inImage) {
                    // A plain image url is used only if no image URL has been set yet.
                    if ("url".equals(name) && imageUrl == null) {
                        imageUrl = p.nextText().trim();
                    }
                } else if ("title".equals(name) && !itunes) {
                    channelTitle = p.nextText().trim();
                    // The channel title also replaces the builder's own title.
                    title = channelTitle;
                } else if ("description".equals(name)) {
                    description = p.nextText().trim();
                } else if ("link".equals(name) && "".equals(p.getNamespace())) {
                    link = p.nextText().trim();
                } else if ("author".equals(name) && itunes) {
                    author = p.nextText().trim();
                }
            }
        }

        /** "1:02:03", "02:03" or "123" to seconds; 0 if unreadable. */
        private static int seconds(String text) {
            int total = 0;
            try {
                for (String part : text.split(":")) {
                    // For "1:02:03": 0*60+1 = 1, then 1*60+2 = 62, then 62*60+3 = 3723. An empty
                    // part such as the one in "1::2" fails to parse, and the result is 0.
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }

        /**
         * Reads a remote .m3u playlist. Entries whose length is -1 are live streams; a
         * missing title falls back to the entry's own title in the screen's arrays.
         */
        private void addPlaylistFile(String base, String text, String title, String description) throws IOException {
            // Splits on both LF and CRLF line endings.
            String[] lines = text.split("\r?\n");
            List<String[]> entries = new ArrayList<String[]>(); // {file, title, length}
            // pending carries an #EXTINF length and title forward to the next line that is not a
            // comment. A URL line with no #EXTINF before it gets a null length and is treated as a
            // live stream.
            String[] pending = new String[]{null, null, null};
            for (String raw : lines) {
                String line = raw.trim();
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // substring(8) skips the 8 characters of "#EXTINF:", so "#EXTINF:123,Song"
                    // gives length "123" and title "Song". Without a comma, the whole rest of the
                    // line is the length and the title is null.
                    pending[2] = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    pending[1] = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // Lines starting with "#" other than #EXTINF, and blank lines, are ignored.
                    pending[0] = line;
                    entries.add(pending);
                    pending = new String[]{null, null, null};
                }
            }
            for (String[] e : entries) {
                boolean live = e[2] == null || "-1".equals(e[2]);
                // Entries are resolved against the .m3u URL, so an entry a.mp3 in .../lists/x.m3u
                // becomes .../lists/a.mp3. A malformed URL throws an IOException, and the builder
                // becomes FAILED.
                AudioItem item = new AudioItem(new URL(new URL(base), e[0]).toString(),
                        e[1] != null && !e[1].isEmpty() ? e[1] : title, description,
                        live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE_FILE);
                if (!live) {
                    // For example, "123" gives 123 seconds; an unreadable length gives 0.
                    item.duration = seconds(e[2]);
                }
                items.add(item);
            }
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's private storage and reads it back. The
     * file's modification time is the playlist's timestamp (for the manager's max-age check).
     */
    public static class PlaylistLoader {
        /**
         * IDLE until open or write; LOADING between open and read; SAVING during write; DONE,
         * FAILED or CANCELLED at the end.
         */
        private enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Modification time of the opened file, in milliseconds. */
        public long timestamp;

        private volatile State state = State.IDLE;
        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Opens the file and reads its text; FileNotFoundException if there is none. */
        public void open(Context context, String filename) throws IOException {
            synchronized (this) {
                // A cancel made before open stops it at once. read then returns null, because the
                // state is not LOADING.
                if (state == State.CANCELLED) {
                    return;
                }
                state = State.LOADING;
            }
            File file = new File(context.getFilesDir(), filename);
            try {
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // The timestamp is taken before the text is read, and it is kept even if the read
                // fails.
                timestamp = file.lastModified();
                json = new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The opened file's playlist; null if cancelled. */
        public Playlist read(Context context) throws IOException {
            // read needs a successful open first; otherwise it returns null.
            if (state != State.LOADING) {
                return null;
            }
            try {
                JSONObject o = new JSONObject(json);
                JSONArray a = o.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = a.getJSONObject(i);
                    // uri and trackType are required. A missing key throws JSONException, an
                    // unknown enum name throws IllegalArgumentException, and either one ends as an
                    // IOException with the state FAILED.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("trackType")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    item.date = t.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = t.optInt("duration");
                    list.add(item);
                }
                Playlist pl = new Playlist(o.optString("id", null), list);
                pl.folder = o.optString("folder", null);
                pl.title = o.optString("title", null);
                pl.author = o.optString("author", null);
                pl.description = o.optString("description", null);
                pl.link = o.optString("link", null);
                pl.imageUrl = o.optString("imageUrl", null);
                pl.ownerClassName = o.optString("ownerClassName", null);
                pl.itemClassName = o.optString("itemClassName", null);
                pl.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                pl.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                // The stored index replaces the constructor's 0 or -1 without a range check
                // against the item count.
                pl.currentIndex = o.optInt("currentIndex", pl.currentIndex);
                playlist = pl;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            synchronized (this) {
                // A cancel made during parsing makes read return null, even though the playlist
                // was parsed.
                if (state != State.LOADING) {
                    return null;
                }
                state = State.DONE;
            }
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject o = new JSONObject();
                // org.json's put with a null value leaves the key out, and optString(key, null)
                // turns it back into null on read.
                o.put("id", playlist.id).put("folder", playlist.folder).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("link", playlist.link).put("imageUrl", playlist.imageUrl)
                        .put("ownerClassName", playlist.ownerClassName).put("itemClassName", playlist.itemClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.items) {
                    a.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("date", item.date)
                            .put("duration", item.duration).put("trackType", item.trackType.name()));
                }
                o.put("items", a);
                // Replaces any existing file, so the next open reports the time of this write as
                // the timestamp.
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.DONE;
            } catch (JSONException e) {
                // Every failure leaves the state FAILED and is rethrown as an IOException.
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public synchronized void cancel() {
            // Synchronized, like the check-and-set blocks in open and read, so a cancel cannot
            // slip in between a check and its state change.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
