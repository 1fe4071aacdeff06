package com.mivorio.dev468896.app507958;

import android.net.Uri;

/** Kinds of links the web screens meet, and their display forms. */
public final class UriUtils {
    private UriUtils() {
    }

    /** A link to a screen of this app (scheme mivorio). */
    public static boolean isInternalLink(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link the WebView loads itself (http, https). */
    public static boolean isWebUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /** The link as a reader sees it: percent-escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http(s):// prefix and trailing slash. */
    public static String formatForDisplay(String url) {
        String shown = url.replaceFirst("^(?i)https?://", "");
        return shown.endsWith("/") ? shown.substring(0, shown.length() - 1) : shown;
    }

    /** A tel: link as the dialer takes it: tel:&lt;number&gt;, without "//" after the scheme. */
    public static Uri toDialUri(Uri uri) {
        return Uri.parse("tel:" + uri.getEncodedSchemeSpecificPart().replaceFirst("^//", ""));
    }
}
