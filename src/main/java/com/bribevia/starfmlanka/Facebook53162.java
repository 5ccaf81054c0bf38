/*
 * Hosts one web page inside a toolbar activity, with links, downloads, geolocation, errors and
 * lifecycle all routed through its own handlers. onCreate configures the WebView and then loads
 * exactly one of three things: a bundled asset page named by an intent extra, the restored browser
 * state, or the default URL resource. PageViewClient sends every navigation through handleUrl,
 * which hands special schemes to other apps and keeps the rest in the WebView. While doing so it
 * records lastLoadedUrl, so that landing on about:blank can be replaced by the previous target.
 * PageChromeClient parks geolocation prompts in fields that onRequestPermissionsResult later
 * answers under request code 1. The lifecycle methods pause and resume the WebView and cookie
 * syncing, and the refresh menu item follows the loading flag.
 */
package com.bribevia.starfmlanka;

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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook53162 extends AndromoActivity
{
    /**
     * Analytics labels and the window-color hook are read by the base activity; the title uses the
     * same string resource as the toolbar.
     */
    protected String getActivityTitleForAnalytics() { return getString(R.string.Facebook53162_activity_title); }
    protected String getActivityTypeForAnalytics() { return "Website"; }
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * When true, handleUrl sends every link that is not a special scheme or local asset out of the
     * app, and sms and smsto links take that path too.
     */
    private boolean external_handling = false;                                                          // Whether to open external links in system browser rather than the internal browser
    /**
     * Read in onCreate to turn on WebView geolocation and in PageChromeClient to decide whether a
     * site's location prompt is answered at all; false denies every prompt.
     */
    private boolean geolocation_enabled = false;
    /**
     * Drives the four zoom and viewport WebView settings in onCreate at once; the on-screen zoom
     * buttons stay hidden either way.
     */
    private boolean zoom_enabled = true;

    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    WebView webView;
    /**
     * Set by onResume and cleared by onPause; showOfflineDialog builds its dialog only while this
     * is true.
     */
    private boolean resumed;

    /**
     * -1 means not yet looked up; onCreate fills it once from ResourceHelper.
     */
    int pageId = -1;

    /**
     * Null until onCreateOptionsMenu runs; every use checks for null because page callbacks can
     * fire before the menu exists.
     */
    MenuItem refreshItem;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can show the
     * loading state straight away.
     */
    private boolean loading = false;
    /**
     * Last non-blank URL that started loading; used by refresh, by the offline dialog's Retry, and
     * to match failing URLs to the page being shown.
     */
    private String currentUrl;

    protected boolean isParentReachable() {	return reachabilityChecker.isReachable(this, "material");	}
    protected boolean isDetailActivity() { return false; }

    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    protected boolean isToolbarEnabled() { return true; }
    protected void setContentView() { this.setContentView(R.layout.webview_main); }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);					// Pass it to the super class to do its work

        if (pageId == -1) pageId = ResourceHelper.getPageId(this);	// Look up the page ID

        setToolbarTitle(R.string.Facebook53162_activity_title);

        // Created before any cookie use so the CookieSyncManager.getInstance calls in the page and
        // lifecycle callbacks have an instance to return.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        if (geolocation_enabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // These calls exist only from API 21, so older versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoom_enabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoom_enabled);
        webView.getSettings().setLoadWithOverviewMode(zoom_enabled);
        webView.getSettings().setUseWideViewPort(zoom_enabled);

        // Downloads go to whichever app handles the URL with its MIME type; if none exists, the
        // URL opens in a browser instead, so the WebView never downloads anything itself.
        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                Intent dl_intent = new Intent(Intent.ACTION_VIEW);
                dl_intent.setDataAndType(Uri.parse(url), mimetype);
                try { startActivity(dl_intent); }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Priority: an asset page from the intent extra beats saved state, which beats the default
        // URL; exactly one of the three loads.
        boolean hasLoaded = false;

        String initial_page = "";
        Intent initial_intent = getIntent();
        // A missing extra yields null, which the next check treats the same as an empty string.
        if (initial_intent != null) initial_page = initial_intent.getStringExtra("com.bribevia.starfmlanka.NAVIGATION_PAGE");
        if (initial_page != null && !initial_page.equals("")) {
            initial_page = "file:///android_asset/Facebook53162" + initial_page;
            webView.loadUrl(initial_page);
            hasLoaded = true;
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);      // Restore the state of the web browser.
            hasLoaded = true;
        }

        if (!hasLoaded) webView.loadUrl(getString(R.string.Facebook53162_webview_content));

        LinearLayout llContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad setup runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, llContentAdLayout, AdConfig.AdType.NONE);
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Only the WebView's history state is written here; onCreate reads it back through
        // restoreState when no asset page was requested.
        if (webView != null) webView.saveState(savedInstanceState);
    }

    /**
     * These hold a pending geolocation prompt from the moment PageChromeClient asks for
     * permissions until onRequestPermissionsResult answers it; both are cleared after use.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        // Any other request code, or a result with no pending prompt, is passed to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            // An empty result array counts as denied; otherwise every entry must be granted, so
            // {GRANTED, DENIED} gives false and the loop stops at the first denial.
            boolean allGranted = grantResults.length > 0;
            if (allGranted) {
                for (int grantResult : grantResults) {
                    allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
                    if (!allGranted) break;
                }
            }

            // The last argument false means the answer is not retained, so the page is asked again
            // on its next location request.
            geoCallback.invoke(geoOrigin, allGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Answers web pages' geolocation prompts and database quota requests.
     */
    final class PageChromeClient extends WebChromeClient
    {
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation disabled, the prompt is denied at once. Otherwise an immediate
            // allow needs both location permissions to be granted already.
            if (geolocation_enabled)
            {
                if (ContextCompat.checkSelfPermission(Facebook53162.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(Facebook53162.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // store the callback and origin for retrieval in onRequestPermissionsResult() once permissions have been granted
                    geoCallback = callback;
                    geoOrigin = origin;

                    // If permissions have not been previously declined, ask for permission
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook53162.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(Facebook53162.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Facebook53162.this, locationPermissions, 1);
                    } else {
                        // Provide explanation why permission is required.
                        String question = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // BUTTON_NEGATIVE denies the stored prompt and BUTTON_POSITIVE
                                // repeats the system request, whose answer arrives in
                                // onRequestPermissionsResult; other button values do nothing.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Facebook53162.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook53162.this).setMessage(question);
                        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Closing the dialog without choosing a button also denies the stored
                            // prompt.
                            public final void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        }).create().show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }

        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so an estimated 5,242,880-byte database gets
            // 10,485,760 bytes; the quota and totalQuota arguments are not used.
            quotaUpdater.updateQuota(2 * estimatedDatabaseSize);
        }
    }

    /**
     * Routes navigations, tracks the loading state and turns load errors on the current page into
     * an offline dialog.
     */
    final class PageViewClient extends WebViewClient
    {
        String lastLoadedUrl = "";  // Track the last URL handled, so it can be reloaded when the WebView navigates to "about:blank".

        /**
         * The WebView is destroyed and its field set to null, so code that checks webView for null
         * skips it while the activity stays open.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;    // Return true and the app will not be closed
        }

        private void showOfflineDialog(final WebView view, String url)
        {
            // Only an error for the page being shown counts; a failing sub-resource URL differs
            // from currentUrl and is ignored.
            if (currentUrl != null && currentUrl.equals(url))
            {
                // Loading about:blank does not change currentUrl (see onPageStarted), so Retry can
                // still reload the failed page.
                view.loadUrl("about:blank");    // Stop loading further

                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Facebook53162.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) view.loadUrl(currentUrl);
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so the blank page loaded on errors never replaces the URL
            // used by Retry and refresh.
            if (!url.equals("about:blank")) currentUrl = url;
            loading = true;
            showRefreshLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // Loading ends here; the refresh item is passed on only once the menu has been
            // created.
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();

            // History is cleared whenever the blank page finishes, so the back key cannot step to
            // pages visited before it.
            if (url.equals("about:blank")) view.clearHistory();
        }

        @Override
        public void	onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void	onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Returning true stops the WebView from loading the URL itself; handleUrl returns
            // false only for links the WebView should load, and an empty or null URL is swallowed.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                lastLoadedUrl = url;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public void onLoadResource (WebView view, String url) {
        }

        /**
         * lastLoadedUrl is set before the attempt, so it records the URI even when the launch
         * fails. Any exception shows resource_id as a toast unless it is 0, and the return value
         * tells whether an activity started.
         */
        private boolean launchActionOrToast(String action, Uri uri, int resource_id) {
            try {
                lastLoadedUrl = uri.toString();
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resource_id != 0) Toast.makeText(getApplicationContext(), resource_id, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchActionOrToast, but the intent comes from
         * IntentUtils.createSmsIntent and the failure toast is fixed.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            try {
                lastLoadedUrl = uri.toString();
                Intent intent = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Chooses, scheme by scheme, whether a link leaves the app or stays in the WebView; true
         * means it was handled here and the WebView must not load it. The special schemes are
         * tested before external_handling, so they never reach the browser branch, except sms and
         * smsto when external_handling is true.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            boolean result = false;

            // Intent-scheme links are always consumed, even when the launch fails and only a toast
            // appears.
            if (UrlUtils.isIntentScheme(uri)) {
                if (IntentUtils.launchIntentUri(Facebook53162.this, uri) == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                result = true;
            } else if ("tel".equals(scheme)) {
                // Results of the launch helpers are ignored here and in the branches below, so
                // these schemes report true even when no app opened them and the WebView never
                // tries to render them.
                launchActionOrToast(Intent.ACTION_DIAL, IntentBuilder.applyOptions(UrlUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
                result = true;
            } else if (external_handling == false && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentBuilder.applyOptions(uri, 5432), scheme);
                result = true;
            } else if ("mailto".equals(scheme)) {
                launchActionOrToast(Intent.ACTION_VIEW, IntentBuilder.applyOptions(uri, 5418), R.string.no_email_clients_configured);
                result = true;
            } else if ("geo".equals(scheme)) {
                launchActionOrToast(Intent.ACTION_VIEW, IntentBuilder.applyOptions(uri, 5418), R.string.no_app_found_to_open_map_location);
                result = true;
            } else if ("market".equals(scheme)) {
                launchActionOrToast(Intent.ACTION_VIEW, IntentBuilder.applyOptions(uri, 5432), R.string.no_app_found_to_open_market_link);
                result = true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchActionOrToast(Intent.ACTION_VIEW, IntentBuilder.applyOptions(uri, 5383), R.string.no_app_found_to_open_url);
                result = true;
            } else if (external_handling) {
                boolean success = false;
                String newUrl = null;
                Uri newUri = null;
                try {
                    // With external handling on, a local asset still loads in the WebView: result
                    // stays false.
                    if (UrlUtils.isLocalAsset(uri))    // If this is a local asset, launch internally.
                    {
                        result = false;
                        lastLoadedUrl = urlString;
                        success = true;
                    }
                    else {
                        newUri = IntentBuilder.toBrowsableUri(uri);
                        newUrl = newUri.toString();
                        try {
                            // A missing browser is reported here and still counts as success; the
                            // generic failure toast below runs only when an earlier step threw.
                            IntentUtils.openInBrowser(view.getContext(), newUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = newUrl;
                        success = true;
                        result = true;
                    }
                } catch (Exception e) {
                    // Ignore exceptions as we'll handle below
                }
                // Report the URL that could not be opened
                if  (!success) {
                    // The toast names the most specific URL known when the exception hit: the
                    // asset, the browsable rewrite if one was built, or the original link.
                    if (UrlUtils.isLocalAsset(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.shortenDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    } else if (newUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = newUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = urlString;
                    }
                    result = true;
                }
            } else {
                if ("file:///android_asset/webkit/".equals(urlString)) result = false;   // Ignore this URL
                else if ("about:blank".equalsIgnoreCase(urlString)) {
                    // Go back to the last handled URL instead of showing a blank page
                    Uri lastUri = Uri.parse(lastLoadedUrl);
                    boolean is_intent = false;
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        is_intent = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if (is_intent) handleUrl(view, lastUri);        // For intent schemes, take a shortcut and handle it again here
                    else view.loadUrl(lastLoadedUrl);               // For non-intent schemes, the URL will be loaded in internal browser so try again
                    result = true;
                }
                else {
                    // Allow url to be loaded in an internal WebView and just track history here
                    result = false;
                    // Recorded before the WebView loads it, so a later about:blank can return
                    // here.
                    lastLoadedUrl = urlString;
                }
            }

            return result;
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; onCreateOptionsMenu applies the
     * state then if a load is still running.
     */
    protected final void showRefreshLoading() {
        if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private int pendingCode = -1;

    public void onStart() {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can mark loading on it; a page already loading is shown at once.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) showRefreshLoading();

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloading currentUrl instead of calling reload() means that, after an error
                    // has left about:blank in the WebView, the failed page is requested again.
                    if (currentUrl != null) webView.loadUrl(currentUrl);
                    else webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause()
    {
        super.onPause();
        // Called by name through reflection, so it is skipped without error when webView has been
        // cleared or WebView has no such public method.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared after the WebView and cookie sync are paused; showOfflineDialog checks this
        // flag.
        resumed = false;
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        // Set once the WebView and cookie sync run again, which allows offline dialogs from now
        // on.
        resumed = true;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout llContentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, llContentAdLayout, AdConfig.AdType.NONE);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method, an access failure or an exception thrown by the method is dropped without notice,
     * and nothing happens when webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method invokeName = WebView.class.getMethod(name);
                invokeName.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
