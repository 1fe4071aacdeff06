/*
 * Shows web content inside a WebView. The page comes from a bundled asset path named by an intent
 * extra, from saved state, or from a URL in a string resource. PageWebViewClient sends
 * app-specific schemes (dial, messaging, mail, map, store, video and internal links) to other
 * activities through intents, lets the WebView load the rest, and remembers the last routed URL in
 * lastUrl so it can replay it when an about:blank page appears. PageChromeClient answers page
 * geolocation prompts; when runtime permission is missing it parks the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until a dialog button or onRequestPermissionsResult
 * settles it. The lifecycle methods pause and resume the WebView and cookie syncing and keep the
 * resumed flag that gates the connection-error dialog.
 */
package com.mivorio.dev468896.app507958;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivorio.dev468896.app507958.ads.AdPlacement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Htmlarchive_1610288008_5fd9fb1fea extends MivorioActivity {
    /**
     * Request code that onRequestPermissionsResult matches to tell this location request apart
     * from requests it passes to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and the result counts as granted only when
     * every entry in the result array is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one helper serves every instance of this activity; shouldShowAds asks it with
     * this activity and the key "none".
     */
    private static final MivorioActivity.AdHelper sharedHelper = new MivorioActivity.AdHelper();

    /**
     * The value -1 means unset; onCreate fills it from AppUtils.getActivityIndex only while it
     * still holds -1.
     */
    int configVersion = -1;

    /**
     * Assigned in onCreate and destroyed and set to null in onRenderProcessGone, which is why the
     * key, menu, pause, resume and save paths check it for null.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs; its action view is expanded while a page loads and
     * collapsed when it finishes.
     */
    MenuItem refreshItem;
    /**
     * Last URL whose load started, skipping about:blank; refresh reloads it, and the error dialog
     * fires only when the failing URL equals it.
     */
    private String currentUrl;
    private int pendingCode = -1;
    /**
     * True between onResume and onPause; the connection-error dialog is built only while it is
     * true.
     */
    private boolean resumed;
    /**
     * When true, handleUrl skips the sms/smsto branch, lets web URIs load in the WebView and hands
     * every other unmatched URI to ShareHelper.openUrl.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * created mid-load still shows the indicator.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every location request from a page is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the zoom, overview and wide-viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the WebView callback across the asynchronous permission request, paired with
     * pendingGeoOrigin, until one of the answer paths invokes it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    @Override
    protected boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isSubActivity() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Htmlarchive_1610288008_5fd9fb1fea_activity_title);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();

        // After the base refresh, reloads the content banner into the same container that onCreate
        // fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }


    protected void showLoadingIndicator() {
        // The null check covers a page that starts loading before the options menu exists;
        // onCreateOptionsMenu catches up using the loading flag.
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }


    /**
     * Answers geolocation prompts in order: deny when the feature is off, grant when both
     * permissions are already held, otherwise store the callback and ask the user, with an
     * explanation dialog first if the system says a rationale is due. It also grows the web
     * database quota on demand.
     */
    final class PageChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled == false) {
                // The third argument false means the WebView does not retain this decision, so the
                // origin is asked again next time.
                callback.invoke(origin, false, false);
                return;
            }

            if (ContextCompat.checkSelfPermission(Htmlarchive_1610288008_5fd9fb1fea.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Htmlarchive_1610288008_5fd9fb1fea.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
                return;
            }

            // Stored before asking, because the answer arrives later in a dialog listener or in
            // onRequestPermissionsResult.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // A rationale is due when the user has declined before, so the explanation dialog
            // comes before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1610288008_5fd9fb1fea.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Htmlarchive_1610288008_5fd9fb1fea.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK moves on to the system permission request; Cancel denies the page
                        // immediately with the stored callback.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Htmlarchive_1610288008_5fd9fb1fea.this, LOCATION_PERMISSIONS,
                                        LOCATION_PERMISSION_REQUEST_CODE);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                return;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside tap also denies, so the page still
                // gets an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    }
                };

                new AlertDialog.Builder(Htmlarchive_1610288008_5fd9fb1fea.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();

            } else {
                ActivityCompat.requestPermissions(Htmlarchive_1610288008_5fd9fb1fea.this, LOCATION_PERMISSIONS,
                        LOCATION_PERMISSION_REQUEST_CODE);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
                                            long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the estimated size, ignoring the current and total quotas; for example
            // an estimate of 5,000,000 bytes yields a quota of 10,000,000 bytes.
            long newQuota = estimatedDatabaseSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }
    }

    /**
     * Routes each navigation through handleUrl, tracks lastUrl for the about:blank replay, shows
     * the connection-error dialog, and drives the loading flag, the refresh indicator and cookie
     * syncing.
     */
    final class PageWebViewClient extends WebViewClient {

        /**
         * Last URL routed by handleUrl or its helpers; it starts empty and is set by nearly every
         * branch before a decision is returned.
         */
        String lastUrl = "";

        private void showConnectionErrorDialog(final WebView view, final String failingUrl) {
            // Only the main page's failure counts; a failed image or script has a different URL
            // and leaves the page alone.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // Replaces the error page with a blank one whether or not the dialog can be shown.
                view.loadUrl("about:blank");
                // The dialog is built only while the activity is resumed and not finishing.
                if (resumed && !isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Htmlarchive_1610288008_5fd9fb1fea.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failing URL because
                            // onPageStarted ignores the blank page.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback signature; both signatures feed the same helper.
            showConnectionErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload can report sub-resource failures too; the URL comparison in
            // showConnectionErrorDialog limits the dialog to the main page.
            int code = error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            showConnectionErrorDialog(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the crashed view and clears the field; returning true tells the WebView the
            // app has handled the lost renderer so the app process keeps running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes its Uri straight on; the string overload below
            // parses first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri url = Uri.parse(urlString);
            return handleUrl(view, url);
        }

        /**
         * Returns true when the app has consumed the navigation, so the WebView loads nothing, and
         * false to let the WebView load it. Checks run top to bottom and the first match wins; for
         * example "tel:123" reaches the dial branch and opens the dialer.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();


            // Internal links are checked before any scheme; if they fail to open, a toast names
            // the display form of the URL.
            if (UriUtils.isInternalLink(uri)) {
                if (!ShareHelper.openInternalLink(Htmlarchive_1610288008_5fd9fb1fea.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // The URI is converted with UriUtils.toDialUri before normalizing; ACTION_DIAL
                // opens the dialer with the number without placing a call.
                launchIntent(Intent.ACTION_DIAL, UriNormalizer.normalizeWithOptions(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            // With the external handler on, sms and smsto skip this branch and fall to the generic
            // external branch below.
            if (useExternalHandler == false &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openInExternalApp(UriNormalizer.normalizeWithOptions(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                // Each scheme branch passes its own option value to normalizeWithOptions and its
                // own message, which launchIntent shows if no activity can take the intent.
                launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriNormalizer.normalizeWithOptions(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            if (useExternalHandler) {
                Uri fixedUrl = null;
                String fixedUrlString = null;
                try {
                    // Web URIs still load inside the WebView even in external mode.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    fixedUrl = UriNormalizer.normalize(uri);
                    fixedUrlString = fixedUrl.toString();

                    try {
                        ShareHelper.openUrl(view.getContext(), fixedUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = fixedUrlString;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = urlString;
                    } else if (fixedUrl != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(fixedUrl)), Toast.LENGTH_SHORT).show();
                        lastUrl = fixedUrlString;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                    return true;
                }
            }

            // The asset webkit folder URL loads in the WebView without being recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Instead of showing the blank page, handle the last URL again
            if ("about:blank".equalsIgnoreCase(urlString)) {
                // For example, if lastUrl is "tel:123", the dialer is launched again; if it is an
                // ordinary page, that page is loaded instead of the blank one.
                boolean handleLastUrl = false;
                Uri lastUrlUri = Uri.parse(lastUrl);
                if (lastUrlUri != null) {
                    String lastUrlScheme = lastUrlUri.getScheme();
                    // Apart from the first entry, these are the schemes the branches above send to
                    // other apps.
                    if ("mivorio".equals(lastUrlScheme) ||
                            "tel".equals(lastUrlScheme) ||
                            "mailto".equals(lastUrlScheme) ||
                            "geo".equals(lastUrlScheme) ||
                            "market".equals(lastUrlScheme) ||
                            "vnd.youtube".equals(lastUrlScheme) ||
                            "sms".equals(lastUrlScheme) ||
                            "smsto".equals(lastUrlScheme)) {

                        handleLastUrl = true;
                    }
                }

                if (handleLastUrl) {
                    handleUrl(view, lastUrlUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // Default: record the URL and let the WebView load it.
            lastUrl = urlString;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl on the real page, for retry and refresh.
            if (url.equals("about:blank") == false) {
                currentUrl = url;
            }

            loading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);

            // Writes cookies to storage after each load; the manager instance is created in
            // onCreate.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Once the blank placeholder finishes, history is cleared so the back key cannot
                // step back to the page before it.
                view.clearHistory();
            }
        }


        /**
         * Sets lastUrl before the attempt, so the about:blank replay can retry it; on any
         * exception it shows a toast and returns false, a result handleUrl does not use.
         */
        private boolean openInExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = ShareHelper.createMessageIntent(uri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Sets lastUrl before the attempt; a messageId of 0 would suppress the toast, though every
         * call here passes a string resource.
         */
        private boolean launchIntent(String action, Uri uri, int messageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);

                return true;
            } catch (Exception e) {
                if (messageId != 0) {
                    Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; if the lookup or call
     * fails, nothing happens. Used for onPause and onResume.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method pauseMethod = WebView.class.getMethod(name);
                pauseMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (configVersion == -1) {
            configVersion = AppUtils.getActivityIndex(this);
        }

        setActivityTitle(R.string.Htmlarchive_1610288008_5fd9fb1fea_activity_title);

        // The sync manager must exist before onPageFinished, onResume and onPause call
        // getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new PageChromeClient());
        // The WebView setting is turned on only with the flag, but the chrome client is installed
        // either way so prompts are always answered.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases go under the app's private data directory, built from the package name.
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);


        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // API 21 and up: allow mixed content in compatibility mode and third-party cookies for
        // this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom and viewport follow zoomEnabled, while on-screen zoom buttons stay hidden, leaving
        // pinch zoom only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // The download is offered to any app that can view this URL with its MIME type.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // If there is no application that can open the file,
                    // open the URL externally
                    ShareHelper.openUrl(webView.getContext(), url);
                }
            }
        });


        String targetPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            targetPage = intent.getStringExtra("com.mivorio.dev468896.app507958.NAVIGATION_PAGE");
        }
        if (targetPage != null && !targetPage.equals("")) {
            String fullPath = "file:///android_asset/Htmlarchive_1610288008_5fd9fb1fea" + targetPage;
            webView.loadUrl(fullPath);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Htmlarchive_1610288008_5fd9fb1fea_webview_content));
        }

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a load started before the menu existed, the indicator is shown now, because the
        // earlier call saw a null item.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only falls to the default behavior when
        // there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Loads currentUrl rather than reloading, because after a connection error the
                    // WebView shows about:blank while currentUrl still holds the failed page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView through reflection, stops cookie syncing, and marks the activity as
        // not resumed so no error dialog is built.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handled here only for the location request code while a geolocation callback is pending;
        // anything else goes to the superclass.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denial; for example
        // GRANTED with DENIED also gives false.
        boolean allPermissionsGranted = grantResults.length > 0;
        if (allPermissionsGranted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        }

        // The callback is invoked once and both fields are cleared, so a later result cannot
        // answer a stale prompt.
        pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows the error
        // dialog again.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the WebView's navigation state, which onCreate restores when no asset page is
            // named in the intent.
            webView.saveState(outState);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

}
