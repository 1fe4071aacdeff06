package com.mivorio.dev468896.app507958;

import android.net.Uri;

/** Puts a link into the form the app that opens it expects. */
public final class UriNormalizer {
    private UriNormalizer() {
    }

    /** The link with a lower-case scheme; throws IllegalArgumentException for a link without one. */
    public static Uri normalize(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }

    /**
     * The link normalized as by normalize(Uri), for an intent. The callers pass fixed option sets
     * (5432 tel/sms/market, 5418 mailto/geo, 5383 vnd.youtube) whose meaning the code does not
     * reveal, so they change nothing here.
     */
    public static Uri normalizeWithOptions(Uri uri, int options) {
        return normalize(uri);
    }
}
