/*
 * Drives both web screens listed in SCREENS by class name, so every test holds them to the same
 * behaviour. A screen is opened with or without a page extra. The tests then call its WebView
 * shadow, WebViewClient and download listener directly. They check which URL loads, which intent
 * each link kind starts, and which toast appears when nothing resolves the intent. They also check
 * refresh, back, and the offline dialog whose retry reloads the main page.
 */
package com.mivorio.dev468896.app507958;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    /**
     * The extra carries a relative page path; a link in the app's own scheme also passes its path
     * to the target screen through it, as the first link row checks.
     */
    private static final String PAGE_EXTRA = "com.mivorio.dev468896.app507958.NAVIGATION_PAGE";
    private static final String[] SCREENS = {"Website_1610286071_fb30f712bc", "Htmlarchive_1610288008_5fd9fb1fea"};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the activity class from the screen name so one loop serves both screens; a null
     * page leaves the extra out, so the screen loads its remote address rather than a bundled
     * asset.
     */
    private Activity open(String screen, String page) throws Exception {
        Intent intent = new Intent().setClassName(app, app.getPackageName() + "." + screen);
        if (page != null) {
            intent.putExtra(PAGE_EXTRA, page);
        }
        // setup runs create, start and resume, so the WebView has already loaded its first URL
        // when the activity is returned.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    private static ShadowWebView web(Activity screen) {
        // The shadow records loaded URLs, back calls, and the installed client and download
        // listener, which the tests inspect instead of real network traffic.
        return shadowOf((WebView) screen.findViewById(R.id.webView1));
    }

    @Test
    public void eachScreenLoadsItsPageOrTheBundledPage() throws Exception {
        for (String screen : SCREENS) {
            // Without the extra, the screen loads its page from the local host under /web/, named
            // after the screen; with /page.html, it loads that path inside the screen's own asset
            // folder.
            assertEquals("http://localhost:8089/web/" + screen + ".html", web(open(screen, null)).getLastLoadedUrl());
            assertEquals("file:///android_asset/" + screen + "/page.html", web(open(screen, "/page.html")).getLastLoadedUrl());
            // Opening and closing the asset proves the bundled file exists, since
            // AssetManager.open throws IOException when it does not.
            app.getAssets().open(screen + "/page.html").close();
        }
    }

    @Test
    public void linksGoWhereTheCodeSendsThem() throws Exception {
        // Each row holds a link, the action expected on the started intent, and the value to
        // compare. The action is null for the app's own scheme, which opens a screen and is
        // compared through the page extra; other rows compare the intent data. The sms row shows
        // the query being dropped: sms:+15550100?body=Hi gives sms:+15550100.
        String[][] links = {
                {"mivorio://Htmlarchive_1610288008_5fd9fb1fea/page.html", null, "/page.html"},
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"tel:*123%23", Intent.ACTION_DIAL, "tel:*123%23"},
                {"sms:+15550100?body=Hi", Intent.ACTION_SENDTO, "sms:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Berlin", Intent.ACTION_VIEW, "geo:0,0?q=Berlin"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView view = activity.findViewById(R.id.webView1);
            WebViewClient client = shadowOf(view).getWebViewClient();
            // An ordinary http link returns false, so the WebView keeps that load itself; each
            // table link must return true and start an activity instead.
            assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8089/web/other.html"));
            for (String[] link : links) {
                assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
                // getNextStartedActivity removes the intent it returns, so each row sees only the
                // intent started by its own link.
                Intent sent = shadowOf(activity).getNextStartedActivity();
                assertEquals(link[1], sent.getAction());
                assertEquals(link[2], link[1] == null ? sent.getStringExtra(PAGE_EXTRA) : sent.getData().toString());
            }
            // A download is handed on as an intent typed with the reported MIME type, here
            // application/pdf.
            shadowOf(view).getDownloadListener().onDownloadStart("http://localhost/a.pdf", "", "", "application/pdf", 1);
            assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
        }
    }

    @Test
    public void eachLinkKindToastsWhenNoAppHandlesIt() throws Exception {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which is the case the screens answer with a toast.
        shadowOf(app).checkActivities(true);
        // The message depends on the link kind: sms and YouTube links share the generic no-app
        // text, the unknown own-scheme screen gets a message naming its URL, and the other kinds
        // each have their own.
        String[][] links = {
                {"mivorio://NoSuchScreen/", app.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/")},
                {"tel:1", app.getString(R.string.dialer_not_available)},
                {"sms:1", app.getString(R.string.no_app_found_to_open_url)},
                {"mailto:a@b.c", app.getString(R.string.no_email_clients_configured)},
                {"geo:0,0", app.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", app.getString(R.string.no_app_found_to_open_url)}};
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView view = activity.findViewById(R.id.webView1);
            for (String[] link : links) {
                shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link[0]);
                // Only the latest toast is read, so a row that showed no toast would still see the
                // previous row's text and fail.
                assertEquals(link[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void refreshReloadsAndBackGoesBack() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            ShadowWebView web = web(activity);
            WebView view = activity.findViewById(R.id.webView1);
            // The page start is reported with the main URL, then about:blank is loaded, so the
            // refresh assertion passes only if refresh loads the main page again rather than the
            // current one.
            web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
            view.loadUrl("about:blank");
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            assertEquals("http://localhost:8089/web/" + screen + ".html", web.getLastLoadedUrl());
            // With back history present, the back key is consumed and becomes exactly one goBack
            // call.
            web.setCanGoBack(true);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, web.getGoBackInvocations());
            // After the render process is reported gone, one more back press must not throw; its
            // return value is not checked.
            web.getWebViewClient().onRenderProcessGone(view, null);
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
    }

    @Test
    public void failingMainPageShowsOfflineDialogWhoseRetryLoadsItAgain() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView view = activity.findViewById(R.id.webView1);
            String page = shadowOf(view).getLastLoadedUrl();
            shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
            // The error is reported for the same URL the screen loaded, so it counts as the main
            // page failing, and the screen swaps in about:blank.
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, "offline", page);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("No Internet connection", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs any work the retry click posted before the test checks
            // that the original page is loaded again.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, shadowOf(view).getLastLoadedUrl());
        }
    }
}
