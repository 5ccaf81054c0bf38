package com.bribevia.starfmlanka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String PAGE = "https://www.example.com/";

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Facebook53162 screen = host.launch(Facebook53162.class).get();
    private final WebView webView = screen.findViewById(R.id.webView1);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    /** A link the user taps, as the WebView hands it to its client. */
    private boolean tap(String url) {
        return client.shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private void failLoading(String url) {
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensThePageAndRoutesLinksToTheirApps() {
        assertEquals("Web Page", screen.getSupportActionBar().getTitle().toString());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        assertTrue(tap("tel:+94 (11) 234-5678"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+94112345678", dial.getDataString());

        assertTrue(tap("sms:+94112345678?body=Hello%20there"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+94112345678", sms.getDataString());
        assertEquals("Hello there", sms.getStringExtra("sms_body"));

        assertTrue(tap("mailto:news@example.com"));
        assertEquals("mailto:news@example.com", started().getDataString());

        assertTrue(tap("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent scan = started();
        assertEquals("com.example.scanner", scan.getPackage());
        assertEquals("zxing://scan/", scan.getDataString());

        // a plain link stays in the WebView
        assertFalse(tap(PAGE + "news"));
        assertNull(started());
    }

    @Test
    public void linksNoAppTakesShowAToast() {
        shadowOf(app).checkActivities(true);
        assertTrue(tap("tel:1234"));
        assertEquals("No dialer available", ShadowToast.getTextOfLatestToast());
        assertTrue(tap("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("Failed to open intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageGoesBackToTheLastLink() {
        assertFalse(tap(PAGE + "news"));
        assertTrue(tap("about:blank"));
        assertEquals(PAGE + "news", shadowOf(webView).getLastLoadedUrl());

        // after a special link the blank page starts its app again
        tap("geo:6.93,79.85");
        started();
        assertTrue(tap("about:blank"));
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:6.93,79.85", map.getDataString());
    }

    @Test
    public void loadErrorShowsOfflineDialogWhoseRetryLoadsThePageAgain() {
        client.onPageStarted(webView, PAGE, null);

        // a failing picture on the page is no reason for the dialog
        failLoading(PAGE + "logo.png");
        assertNull(ShadowDialog.getLatestDialog());

        failLoading(PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        client.onPageFinished(webView, "about:blank");
        host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("No Internet connection", title.getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        // so does the refresh action
        webView.loadUrl("about:blank");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRenderProcessDiedIsTakenByTheScreen() {
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void downloadsGoToAnAppOrElseTheBrowser() {
        String file = PAGE + "schedule.pdf";
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 2048);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(file, view.getDataString());
        assertEquals("application/pdf", view.getType());

        // no app for the file: a browser gets the link
        shadowOf(app).checkActivities(true);
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(file)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browse, browser);
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "agent", "attachment", "application/pdf", 2048);
        Intent opened = started();
        assertEquals(file, opened.getDataString());
        assertNull(opened.getType());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
