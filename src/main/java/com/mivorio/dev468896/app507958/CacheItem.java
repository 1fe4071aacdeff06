package com.mivorio.dev468896.app507958;

import android.content.Context;

/** One cache entry: the local file of a track, whether that file can be used, its state and saved play position. */
public class CacheItem {
    public String fileName = "";
    public boolean available;
    public CacheState state = CacheState.NONE;
    /** saved play position, negative if none */
    int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(R.string.cache_state_none), QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading), DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled), ERROR(R.string.cache_state_error), READY(R.string.cache_state_ready),
        PLAYING(R.string.cache_state_playing), PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped), STREAMING(R.string.cache_state_streaming);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return context.getString(label);
        }
    }
}
