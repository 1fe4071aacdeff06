package com.mivorio.dev468896.app507958;

/**
 * The two questions the screens ask before they reconcile their lists with the cache: may
 * downloaded files be used, and may queued downloads be resumed. Both need the external storage
 * the cache files live on.
 */
public final class CacheSettings {
    public static boolean isCacheEnabled() {
        return StorageUtils.isStorageAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return StorageUtils.isStorageAvailable();
    }
}
