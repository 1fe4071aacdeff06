/*
 * Shows one web page in a WebView set up for scripts, storage, cookies and zoom, and sends link
 * clicks either into the WebView or out to other apps. onCreate builds the view and picks the
 * first page from an intent extra, saved state or a string resource. The inner PageClient tracks
 * the last page URL, the loading flag and load errors, while ChromeClient grows storage quotas and
 * answers geolocation prompts. The lifecycle methods pause and resume the WebView and cookie
 * syncing, and a geolocation prompt left waiting in pendingGeoCallback and pendingGeoOrigin is
 * answered in onRequestPermissionsResult under request code 1.
 */
package com.mivorio.dev468896.app507958;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Website_1610286071_fb30f712bc extends MivorioActivity {
   WebView webView;
   /**
    * -1 means the index has not been looked up yet; onCreate fills it from
    * AppUtils.getActivityIndex only while it still holds -1.
    */
   int startupMode = -1;
   private int unusedMode = -1;
   MenuItem refreshItem;
   /**
    * When false, sms and smsto links go through launchExternalUri. When true, they skip that
    * branch and reach the generic branch, which also takes every other scheme not matched earlier.
    */
   private boolean nativeSchemeHandling = false;
   private boolean pageLoading = false;
   /**
    * Holds the URL of the page whose load last started, never about:blank. Refresh and the error
    * dialog's Retry reload it, and handleLoadError compares failing URLs against it.
    */
   private String lastUrl;
   /**
    * True between onResume and onPause; handleLoadError opens its dialog only while this is set.
    */
   private boolean resumed;
   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * Both fine and coarse location are requested together, and ChromeClient needs both granted
    * before it allows a site's location request.
    */
   private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
   /**
    * Set when a site's location request must wait for the runtime permission dialog;
    * onRequestPermissionsResult answers it and then clears both fields.
    */
   private GeolocationPermissions.Callback pendingGeoCallback = null;
   private String pendingGeoOrigin = null;
   /**
    * Static, so one helper is shared by every instance of this activity.
    */
   private static MivorioActivity.AdHelper sharedHelper = new MivorioActivity.AdHelper();
   
   /**
    * Calls a public no-argument WebView method by name through reflection. If the method is
    * missing, not accessible or throws, the call is silently skipped, and it does nothing once the
    * WebView has been destroyed and set to null.
    */
   private void invokeWebViewMethod(String methodName) {
      if (this.webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(this.webView);
         } catch (NoSuchMethodException e) {
         } catch (IllegalAccessException e) {
         } catch (InvocationTargetException e) {
         }
      }

   }
   
   @Override
   protected final boolean isSubActivity() {
      return false;
   }

   @Override
   public final String[] getActivityClasses() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected final String getActivityType() {
      return "Website";
   }

   @Override
   protected final String getActivityTitle() {
      return this.getString(R.string.Website_1610286071_fb30f712bc_activity_title);
   }
   
   @Override
   protected final boolean shouldShowAds() {
      return sharedHelper.isEnabled(this, "none");
   }

   @Override
   protected final void setContentLayout() {
      this.setContentView(R.layout.webview_main);
   }

   /**
    * Runs the base refresh first, then reloads the content banner into contentAdLayout, the same
    * slot onCreate fills.
    */
   @Override
   public final void refreshAds() {
      super.refreshAds();
      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
   }
   
   /**
    * refreshItem is null until the options menu is inflated, so a load that starts earlier is
    * shown later by onCreateOptionsMenu, which checks pageLoading.
    */
   protected final void updateRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
      }

   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(this.startupMode == -1) {
         this.startupMode = AppUtils.getActivityIndex(this);
      }

      this.setActivityTitle(R.string.Website_1610286071_fb30f712bc_activity_title);
      // CookieSyncManager.getInstance throws unless createInstance has run, so this must come
      // before onPause, onResume and onPageFinished use it.
      CookieSyncManager.createInstance(this);
      this.webView = (WebView)this.findViewById(R.id.webView1);
      this.webView.setWebChromeClient(new Website_1610286071_fb30f712bc.ChromeClient());
      // geolocationEnabled is also checked in ChromeClient; with it false, every location prompt
      // is refused.
      if(this.geolocationEnabled) {
         this.webView.getSettings().setGeolocationEnabled(true);
      }

      this.webView.setWebViewClient(new Website_1610286071_fb30f712bc.PageClient());
      this.webView.getSettings().setJavaScriptEnabled(true);
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      this.webView.getSettings().setLightTouchEnabled(true);
      this.webView.getSettings().setDatabaseEnabled(true);
      // Keeps the WebView's database files in the app's own databases directory under its package
      // name.
      this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
      this.webView.getSettings().setDomStorageEnabled(true);
      CookieManager.getInstance().setAcceptCookie(true);
      CookieManager.getInstance().setAcceptFileSchemeCookies(true);
      if(Build.VERSION.SDK_INT >= 21) {
         this.webView.getSettings().setMixedContentMode(2);
         CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
      }

      if(Build.VERSION.SDK_INT > 7) {
         this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // One flag drives zoom support, built-in pinch zoom, overview mode and wide viewport
      // together, while the on-screen zoom buttons stay hidden.
      this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
      this.webView.getSettings().setDisplayZoomControls(false);
      this.webView.getSettings().setSupportZoom(this.zoomEnabled);
      this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
      this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
      // A download is handed to any app that can view the URL with its MIME type; if none exists,
      // ShareHelper.openUrl opens the URL instead.
      this.webView.setDownloadListener(new DownloadListener() {
         @Override
         public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent i = new Intent("android.intent.action.VIEW");
            i.setDataAndType(Uri.parse(url), mimetype);

            try {
               Website_1610286071_fb30f712bc.this.startActivity(i);
            } catch (ActivityNotFoundException e) {
               ShareHelper.openUrl((Context)Website_1610286071_fb30f712bc.this.webView.getContext(), url);

            }
         }
      });
      String page = "";
      Intent content = this.getIntent();
      if(content != null) {
         page = content.getStringExtra("com.mivorio.dev468896.app507958.NAVIGATION_PAGE");
      }

      if(page != null && !page.equals("")) {
         String content1 = "file:///android_asset/" + "Website_1610286071_fb30f712bc" + page;
         this.webView.loadUrl(content1);
      } else if(savedInstanceState != null) {
         this.webView.restoreState(savedInstanceState);
      } else {
         this.webView.loadUrl(this.getString(R.string.Website_1610286071_fb30f712bc_webview_content));
      }

      AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.webview_options_menu, menu);
      this.refreshItem = menu.findItem(R.id.refresh);
      // The menu can be built after a load has already started, so the refresh item is expanded
      // here to match pageLoading.
      if(this.pageLoading) {
         this.updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The back key steps back through WebView history first, and leaves the activity only when
      // there is none.
      if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
         this.webView.goBack();
         return true;
      } else {
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case R.id.refresh:
         if(this.webView != null) {
            // Loading lastUrl instead of calling reload() matters after an error: the WebView then
            // shows about:blank, and reload() would only reload that blank page.
            if(this.lastUrl != null) {
               this.webView.loadUrl(this.lastUrl);
            } else {
               this.webView.reload();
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
      // Order matters: the WebView and cookie sync stop, then resumed turns false so load errors
      // no longer open dialogs.
      this.invokeWebViewMethod("onPause");
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Request code 1 is the code ChromeClient uses for location; other codes, or results with no
      // waiting prompt, go to the base class.
      if(requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
         boolean allowed = false;
         // Allowed only if every result equals 0, the granted value. For [0, 0] the answer is
         // true, for [0, -1] the loop breaks with false, and an empty array stays false.
         if(grantResults.length > 0) {
            int[] results = grantResults;
            int count = grantResults.length;

            for(int index = 0; index < count; ++index) {
               int result = results[index];
               if(result != 0) {
                  allowed = false;
                  break;
               }

               allowed = true;
            }
         }

         // The final false asks the WebView not to remember the decision, so the site is asked
         // again next time.
         this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
         this.pendingGeoCallback = null;
         this.pendingGeoOrigin = null;
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.webView != null) {
         // Saves WebView history into the same bundle that onCreate later passes to restoreState.
         this.webView.saveState(outState);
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

   /**
    * Returning true from the override methods keeps the WebView from loading the URL; returning
    * false lets it load in place.
    */
   final class PageClient extends WebViewClient {
      /**
       * Separate from the activity's lastUrl. handleUrlOverride and the launch helpers write it,
       * and only the about:blank branch reads it, while refresh and Retry use the activity's
       * field.
       */
      String lastUrl = "";

      @Override
      public final void onPageStarted(WebView view, String url, Bitmap icon) {
         // about:blank is skipped so the blank error page never replaces the URL that refresh and
         // Retry reload.
         if(!url.equals("about:blank")) {
            Website_1610286071_fb30f712bc.this.lastUrl = url;
         }

         Website_1610286071_fb30f712bc.this.pageLoading = true;
         Website_1610286071_fb30f712bc.this.updateRefreshItem();
      }

      @Override
      public final void onPageFinished(WebView view, String url) {
         // Collapses the refresh item that onPageStarted expanded and flushes cookies to storage
         // after each page.
         Website_1610286071_fb30f712bc.this.pageLoading = false;
         if(Website_1610286071_fb30f712bc.this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(Website_1610286071_fb30f712bc.this.refreshItem);
         }
         CookieSyncManager.getInstance().sync();
         // Clearing history on the blank error page removes the failed entry, so back does not
         // return to it.
         if(url.equals("about:blank")) {
            view.clearHistory();
         }

      }

      /**
       * Newer platforms call this form; both forms share handleUrlOverride so links are routed the
       * same way.
       */
      @Override
      @TargetApi(24)
      public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
         return this.handleUrlOverride(view, request.getUrl());
      }

      @Override
      @SuppressWarnings("deprecation")
      public final boolean shouldOverrideUrlLoading(WebView view, String url) {
         // A null or empty URL is recorded and blocked rather than parsed.
         if(url != null && !url.equals("")) {
            return this.handleUrlOverride(view, Uri.parse(url));
         } else {
            this.lastUrl = url;
            return true;
         }
      }

      /**
       * The order of checks decides which handler wins: internal links, then tel, sms or smsto,
       * mailto, geo, market and vnd.youtube. Next comes the generic external branch when
       * nativeSchemeHandling is set, then the asset webkit root and about:blank. Anything else
       * loads in the WebView.
       */
      private boolean handleUrlOverride(final WebView view, Uri uri) {
         final String scheme = uri.getScheme();
         String url = uri.toString();
         // Internal links are always consumed, even when opening them fails; the failure only
         // shows a toast naming the link.
         if(UriUtils.isInternalLink(uri)) {
            if(!ShareHelper.openInternalLink(Website_1610286071_fb30f712bc.this, uri)) {
               Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), Website_1610286071_fb30f712bc.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
            }

            this.lastUrl = uri.toString();
            return true;
         } else if("tel".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.DIAL", UriNormalizer.normalizeWithOptions(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
            return true;
         } else if(!Website_1610286071_fb30f712bc.this.nativeSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            this.launchExternalUri(UriNormalizer.normalizeWithOptions(uri, 5432), scheme);
            return true;
         } else if("mailto".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriNormalizer.normalizeWithOptions(uri, 5418), R.string.no_email_clients_configured);
            return true;
         } else if("geo".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriNormalizer.normalizeWithOptions(uri, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         } else if("market".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriNormalizer.normalizeWithOptions(uri, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         } else if("vnd.youtube".equals(scheme)) {
            this.launchIntentWithFallback("android.intent.action.VIEW", UriNormalizer.normalizeWithOptions(uri, 5383), R.string.no_app_found_to_open_url);
            return true;
         } else if(Website_1610286071_fb30f712bc.this.nativeSchemeHandling) {
            String finalUrl = null;
            Uri externalUri = null;

            try {
               if(UriUtils.isWebUri(uri)) {
                  this.lastUrl = url;
                  return false;
               }

               externalUri = UriNormalizer.normalize(uri);
               finalUrl = externalUri.toString();

               try {
                  ShareHelper.openUrl(view.getContext(), finalUrl);
               } catch (ActivityNotFoundException e) {
                  Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = finalUrl;
               return true;
            } catch (Exception e) {
               if(UriUtils.isWebUri(uri)) {
                  Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), Website_1610286071_fb30f712bc.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatForDisplay(UriUtils.getDisplayUrl(uri))}), Toast.LENGTH_SHORT).show();
               } else if(externalUri != null) {
                  Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), Website_1610286071_fb30f712bc.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(externalUri)}), Toast.LENGTH_SHORT).show();
                  this.lastUrl = finalUrl;
                  return true;
               } else {
                  Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), Website_1610286071_fb30f712bc.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.getDisplayUrl(uri)}), Toast.LENGTH_SHORT).show();
               }

               this.lastUrl = url;
               return true;
            }
         } else if("file:///android_asset/webkit/".equals(url)) {
            return false;
         } else if("about:blank".equalsIgnoreCase(url)) {
            // about:blank stands in for a failed page; reopen the previous link instead
            uri = Uri.parse(this.lastUrl);
            boolean isSpecialScheme = false;
            if(uri != null) {
               String lastScheme = uri.getScheme();
               isSpecialScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            }

            // A special scheme goes back through handleUrlOverride so the external app is launched
            // again; any other URL simply reloads in the WebView.
            if(isSpecialScheme) {
               this.handleUrlOverride(view, uri);
            } else {
               view.loadUrl(this.lastUrl);
            }

            return true;
         } else {
            this.lastUrl = url;
            return false;
         }
      }

      @Override
      public final void onLoadResource(WebView view, String url) {}

      @Override
      public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
         return super.shouldInterceptRequest(view, url);
      }

      /**
       * Both error callbacks pass only the failing URL to handleLoadError; the error code is not
       * used for the decision.
       */
      @Override
      @TargetApi(24)
      public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();
         this.handleLoadError(view, request.getUrl().toString());
      }

      @Override
      @SuppressWarnings("deprecation")
      public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
         this.handleLoadError(view, failingUrl);
      }

      /**
       * Returning true reports the crash as handled so the app process is not killed with the
       * renderer. The dead WebView is destroyed and the field nulled, and the code that checks
       * webView for null then does nothing.
       */
      @Override
      public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
         if(Website_1610286071_fb30f712bc.this.webView != null) {
            Website_1610286071_fb30f712bc.this.webView.destroy();
            Website_1610286071_fb30f712bc.this.webView = null;
         }

         return true;
      }

      /**
       * Only a failure of the page in lastUrl counts; failures of other resources, whose URLs
       * differ, are ignored. The page is then replaced with about:blank, which onPageStarted and
       * onPageFinished treat as the error placeholder.
       */
      private void handleLoadError(final WebView view, String failingUrl) {
         if(Website_1610286071_fb30f712bc.this.lastUrl != null && Website_1610286071_fb30f712bc.this.lastUrl.equals(failingUrl)) {
            view.loadUrl("about:blank");
            // The dialog opens only while the activity is resumed and not finishing, so an error
            // in the background leaves just the blank page.
            if(Website_1610286071_fb30f712bc.this.resumed && !Website_1610286071_fb30f712bc.this.isFinishing()) {
               android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1610286071_fb30f712bc.this);
               builder.setTitle("No Internet connection");
               builder.setMessage("Please check your connection and try again.");
               // Retry reads lastUrl when pressed, not when the dialog was built, so it reloads
               // whatever page was recorded last.
               builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if(Website_1610286071_fb30f712bc.this.lastUrl != null) {
                        view.loadUrl(Website_1610286071_fb30f712bc.this.lastUrl);
                     }

                  }
               });
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               builder.create().show();
            }
         }

      }

      /**
       * Records the URL before starting the activity, so the about:blank branch can retry it. Any
       * failure, not just a missing app, ends in a toast and a false result.
       */
      private boolean launchExternalUri(Uri uri, String scheme) {
         boolean supported = false;
         this.lastUrl = uri.toString();

         try {
            Intent intent = ShareHelper.createMessageIntent(uri, scheme);
            Website_1610286071_fb30f712bc.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return supported;
         }
      }

      /**
       * Same pattern as launchExternalUri, but it builds a plain intent from the action and URI;
       * passing 0 as errorMsg skips the toast.
       */
      private boolean launchIntentWithFallback(String action, Uri uri, int errorMsg) {
         boolean supported = false;
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent(action, uri);
            Website_1610286071_fb30f712bc.this.startActivity(intent);
            return true;
         } catch (Exception e) {
            if(errorMsg != 0) {
               Toast.makeText(Website_1610286071_fb30f712bc.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }

            return supported;
         }
      }
   }

   final class ChromeClient extends WebChromeClient {
      @Override
      public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Each time a site runs past its quota, the new quota is twice its estimate; a 5 MB
         // estimate, for example, gives 10 MB.
         quotaUpdater.updateQuota(estimatedSize * 2L);
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         if(Website_1610286071_fb30f712bc.this.geolocationEnabled) {
            // checkSelfPermission returns 0 for granted, so the site is allowed at once only when
            // both location permissions are already held.
            if(ContextCompat.checkSelfPermission(Website_1610286071_fb30f712bc.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Website_1610286071_fb30f712bc.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
               callback.invoke(origin, true, false);
            } else {
               // The callback and origin are kept so the answer can be given after the permission
               // dialog, in onRequestPermissionsResult or in the listeners below.
               Website_1610286071_fb30f712bc.this.pendingGeoCallback = callback;
               Website_1610286071_fb30f712bc.this.pendingGeoOrigin = origin;
               // With no rationale needed for either permission, the system dialog is shown
               // straight away; otherwise an explanation dialog comes first.
               if(!ActivityCompat.shouldShowRequestPermissionRationale(Website_1610286071_fb30f712bc.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website_1610286071_fb30f712bc.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                  ActivityCompat.requestPermissions(Website_1610286071_fb30f712bc.this, Website_1610286071_fb30f712bc.locationPermissions, 1);
               } else {
                  String message = Website_1610286071_fb30f712bc.this.getString(R.string.location_permission_request);
                  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE, which refuses the site, and -1 is
                        // BUTTON_POSITIVE, which goes on to the system request with code 1.
                        switch(which) {
                        case -2:
                           Website_1610286071_fb30f712bc.this.pendingGeoCallback.invoke(Website_1610286071_fb30f712bc.this.pendingGeoOrigin, false, false);
                           break;
                        case -1:
                           ActivityCompat.requestPermissions(Website_1610286071_fb30f712bc.this, Website_1610286071_fb30f712bc.locationPermissions, 1);
                           break;
                        default:
                           break;
                        }

                     }
                  };
                  // Dismissing the explanation dialog, for example with back, refuses the site
                  // just as Cancel does.
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        Website_1610286071_fb30f712bc.this.pendingGeoCallback.invoke(Website_1610286071_fb30f712bc.this.pendingGeoOrigin, false, false);
                     }
                  };
                  (new android.support.v7.app.AlertDialog.Builder(Website_1610286071_fb30f712bc.this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }

      }
   }
}
