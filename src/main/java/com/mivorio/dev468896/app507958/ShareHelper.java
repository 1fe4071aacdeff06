package com.mivorio.dev468896.app507958;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents that share the app, open links outside it, and open the app's own screens from mivorio: links. */
public final class ShareHelper {
    private ShareHelper() {
    }

    /** A text share of the app: its name and its store link. */
    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text,
                activity.getString(R.string.app_name), "market://details?id=" + activity.getPackageName()));
        return intent;
    }

    /** Opens url in the app that views it; throws ActivityNotFoundException when there is none. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen a link mivorio://&lt;Screen&gt;/&lt;page&gt; names (a class listed in
     * R.array.activity_000_classes), at its bundled page &lt;page&gt; if one is given.
     * Returns false when the link names no listed screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || AppUtils.getActivityIndex(activity, activity.getPackageName() + "." + screen) < 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.mivorio.dev468896.app507958.NAVIGATION_PAGE", page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** An sms:/smsto: link as a message to write: its recipients, and its body= query as the text. */
    public static Intent createMessageIntent(Uri uri, String scheme) {
        String recipients = uri.getEncodedSchemeSpecificPart();
        int query = recipients.indexOf('?');
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(scheme + ":" + (query < 0 ? recipients : recipients.substring(0, query))));
        String body = Uri.parse("x://x?" + (query < 0 ? "" : recipients.substring(query + 1))).getQueryParameter("body");
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
