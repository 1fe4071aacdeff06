package com.mivorio.dev468896.app507958;

/** Read access to the cache entries by key (a track URL), as AudioCacheService gives it to the screens. */
public interface CacheList {
    /** @return the saved play position of the key, negative if none */
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
