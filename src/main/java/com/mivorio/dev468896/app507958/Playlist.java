package com.mivorio.dev468896.app507958;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current track) and the repeat and shuffle modes
 * the player follows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the screen's arrays are expanded without the user asking; MANUAL: on refresh. */
    public enum ExpandMode { MANUAL, AUTOMATIC }

    /** MANUAL: the user skipped; AUTOMATIC: the track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Identifies the playlist ("Screen/playlist_N"); also the asset folder of its tracks. */
    public String id;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String link;
    public String imageUrl;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Class name of the screen that built the playlist. */
    public String ownerClassName;
    /** Class name of the screen that shows one item (podcast episode screens). */
    public String itemClassName;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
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
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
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
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist: built from the same screen's arrays. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very playlist object. */
    public boolean isSamePlaylist(Playlist other) {
        return this == other;
    }

    /** Same items in the same order. */
    public boolean hasSameOrder(Playlist other) {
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
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int next = currentIndex + 1;
        if (next >= items.size()) {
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
            currentIndex = items.indexOf(current);
        }
    }
}
