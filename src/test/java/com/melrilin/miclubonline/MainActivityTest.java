/*
 * Drives MainActivity under Robolectric through entering a club code and looking it up, joining
 * the club, routing links from its pages, opening pages from push notifications and deep links,
 * choosing among several built-in clubs, uploading files and downloading. Tests build the screen
 * with start, enter codes through typeCode, which taps the real button through tap, and read what
 * the web view loaded through web and lastUrl. Lookups go out as LOOKUP followed by the code, and
 * each reply's body is set per URL with server.answer before the screen starts. Tests that need a
 * current centre store one with saveCentres first.
 */
package com.melrilin.miclubonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.melrilin.miclubonline.barcode.BarcodeCaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends AppTestBase {
    /**
     * A saved centre as the saved set holds it: name, web address and code joined by "@#@", the
     * same order the assertion on the saved set in codeJoinsClubAndLoadsItsPushPage expects.
     */
    static final String CLUB = "Club@#@https://club.example@#@C1";

    /**
     * setup() takes the activity through create, start and resume, so views, clients and any
     * start-up lookup are in place on return.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The shadow gives the last URL passed to loadUrl and the WebViewClient, WebChromeClient and
     * DownloadListener the activity installed.
     */
    static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webViewGPA));
    }

    /**
     * Null until the activity has called loadUrl at least once.
     */
    static String lastUrl(Activity activity) {
        return web(activity).getLastLoadedUrl();
    }

    /**
     * No lookup may go out before a code is entered; entering ABC must then send one to LOOKUP
     * plus ABC.
     */
    @Test
    public void startShowsVersionAndCodeForm() throws Exception {
        MainActivity activity = start();
        assertEquals("v1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutQR).getVisibility());
        assertTrue(server.urls.isEmpty());
        typeCode(activity, "ABC");
        waitFor(() -> server.urls.contains(LOOKUP + "ABC"));
    }

    /**
     * With a single built-in code the form is skipped and that code's lookup goes out at start.
     */
    @Test
    public void buildWithOneCodeLooksUpItsClubAtOnce() throws Exception {
        Config.codeQR = "CLUB1";
        MainActivity activity = start();
        waitFor(() -> server.urls.contains(LOOKUP + "CLUB1"));
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutQR).getVisibility());
    }

    /**
     * Taps the view at its centre on screen through the window, so that whatever covers it takes
     * the touch instead.
     */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        // Window coordinates, because the touch is dispatched to the decor view, which spans the
        // whole window.
        view.getLocationInWindow(at);
        // For example, a view placed at 100,40 and sized 200 by 60 is tapped at 200,70.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View decor = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a click on whichever view is on top
        // there.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handler and any work it posts on the main thread before the test goes on.
        shadowOf(activity.getMainLooper()).idle();
    }

    void typeCode(MainActivity activity, String code) {
        // Runs pending main-thread work first so the form is laid out and has a real position and
        // size for tap.
        shadowOf(activity.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.editTextQR)).setText(code);
        tap(activity, activity.findViewById(R.id.codeBtn));
    }

    @Test
    public void codeJoinsClubAndLoadsItsPushPage() throws Exception {
        // A lookup reply is web address, name and logo joined by "@#@"; the trailing space in the
        // name is trimmed, so the saved entry and the label read "My Club".
        server.answer(LOOKUP + "ABC", "https://club.example@#@My Club @#@file:///no/logo.png");
        MainActivity activity = start();
        typeCode(activity, "ABC");
        // The token is only known once the app has it, so the wait matches the prefix and the full
        // URL, address plus /push/ plus token plus /android, is checked afterwards.
        waitFor(() -> lastUrl(activity) != null && lastUrl(activity).startsWith("https://club.example/push/"));
        assertEquals("https://club.example/push/" + appDelegate.token + "/android", lastUrl(activity));
        assertFalse(appDelegate.token.isEmpty());
        assertTrue(prefs().getStringSet("appNameURLQRSet", null).contains("My Club@#@https://club.example@#@ABC"));
        assertEquals("ABC", prefs().getString("appQR", ""));
        assertEquals("My Club", ((TextView) activity.findViewById(R.id.logoname)).getText().toString());
    }

    @Test
    public void emptyCodeSendsNothing() throws Exception {
        MainActivity activity = start();
        typeCode(activity, "");
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(server.urls.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutQR).getVisibility());
    }

    @Test
    public void rejectedCodeBringsFormBackAndRemovesTheCentre() throws Exception {
        // C1 is the current centre, so its code is looked up at start.
        saveCentres("C1", CLUB);
        prefs().edit().putBoolean("firstTime", true).commit();
        // A lookup answered "KO" rejects the code: the centre leaves the saved set, the form shows
        // again and MainActivity is started anew.
        server.answer(LOOKUP + "C1", "KO");
        MainActivity activity = start();
        waitFor(() -> !prefs().getStringSet("appNameURLQRSet", null).contains(CLUB));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutQR).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkErrorShowsPopupAndRetry() throws Exception {
        MainActivity activity = start();
        // No answer is set for XYZ, so its lookup fails; the test waits for the reload button,
        // then checks a dialog is showing.
        typeCode(activity, "XYZ");
        waitFor(() -> activity.findViewById(R.id.reloadBtn).getVisibility() == View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void scannedQrLooksUpItsLastPart() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.scanqrBtn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Only checks that the scan screen can be created and torn down with the intent it was
        // started with.
        Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().destroy();

        Barcode barcode = new Barcode();
        barcode.displayValue = "https://portal.example/qr/CODE9";
        // The result carries a Barcode under the "Barcode" extra; the part after the last slash of
        // its display value, CODE9, is the code looked up.
        shadowOf(activity).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
        waitFor(() -> server.urls.contains(LOOKUP + "CODE9"));
    }

    @Test
    public void linksInsideClubPages() throws Exception {
        saveCentres("C1", CLUB);
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webViewGPA);
        WebViewClient client = web(activity).getWebViewClient();

        // A true return means the app handles the URL itself and the web view does not load it;
        // this PDF on the club's own host is handed out in a view intent with that address.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://club.example/files/rules.pdf"));
        assertEquals("https://club.example/files/rules.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Cleared so that the null check after the four in-page URLs sees only activities they
        // might have started.
        shadowOf(activity).clearNextStartedActivities();
        // Returning false keeps these in the web view: a subdomain of the club host, the other
        // addresses below and the club's back page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.club.example/page"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://evilclub.example.net/ceca/pay"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://bank.example/confirm"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://club.example/back"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A different path on the same bank host is handed out instead of loaded.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/other"));
        assertEquals("https://bank.example/other", shadowOf(activity).getNextStartedActivity().getDataString());

        // The change-center page opens the drawer of centres instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://club.example/change-center"));
        waitForDrawerOpen(activity);

        webView.loadUrl("https://club.example/other");
        // The shadow records only loadUrl calls, so the wait below passes only if the app itself
        // loads a push page after gettoken is let through.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://club.example/push/gettoken"));
        waitFor(() -> lastUrl(activity) != null && lastUrl(activity).contains("/push/"));
    }

    Intent openedByNotification(String url) {
        // The messaging service is started directly with a message whose extras carry title, body
        // and url.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Aviso").putExtra("body", "Nueva reserva").putExtra("url", url);
        // Flags 0, start id 1.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; each test starts with none, so this is the one just made.
        android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Aviso", notification.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Nueva reserva", notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        // The intent the notification's PendingIntent would launch when tapped.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessageOpensItsUrl() throws Exception {
        saveCentres("C1", CLUB);
        // The URL is on the current centre's host, so it is loaded as it is.
        Intent intent = openedByNotification("https://club.example/news/1");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://club.example/news/1", lastUrl(activity));
    }

    @Test
    public void pushMessageOfAnotherSavedCentreSwitchesToIt() throws Exception {
        saveCentres("C1", CLUB, "Other@#@https://other.example@#@O2");
        Intent intent = openedByNotification("https://www.other.example/news/2");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("O2", prefs().getString("appQR", ""));
        waitFor(() -> server.urls.contains(LOOKUP + "O2"));
    }

    @Test
    public void pushMessageOfUnknownHostIsDropped() throws Exception {
        saveCentres("C1", CLUB);
        Intent intent = openedByNotification("https://unknown.example/x");
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> lastUrl(activity) != null);
        assertTrue(lastUrl(activity).startsWith("https://club.example/push/"));
        assertTrue(server.urls.isEmpty());
    }

    @Test
    public void deepLinkOpensSsoPage() throws Exception {
        saveCentres("C1", CLUB);
        // The token is kept percent-encoded in the SSO path, T%201, not decoded to a space.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gpa://open?token=T%201&appKey=K"));
        Activity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor(() -> lastUrl(activity) != null);
        assertEquals("https://club.example/trainingym/sso/T%201/K", lastUrl(activity));

        // Without token and appKey the link opens the usual push page.
        Intent bare = new Intent(Intent.ACTION_VIEW, Uri.parse("gpa://open"));
        Activity plain = Robolectric.buildActivity(MainActivity.class, bare).setup().get();
        waitFor(() -> lastUrl(plain) != null);
        assertTrue(lastUrl(plain).startsWith("https://club.example/push/"));
    }

    @Test
    public void severalClubsInOneBuildOpenTheDrawerForAChoice() throws Exception {
        // Comma lists are paired by position: A1 with alpha and Alpha, B2 with beta and Beta.
        Config.codeQR = "A1,B2";
        Config.urlWeb = "https://alpha.example,https://beta.example";
        Config.appName = "Alpha,Beta";
        MainActivity activity = start();
        waitForDrawerOpen(activity);
        android.widget.ListView list = activity.findViewById(R.id.listView);
        assertEquals("Alpha", list.getAdapter().getItem(0));
        assertEquals("Beta", list.getAdapter().getItem(1));
        // Choosing the second club stores B2 as current and restarts MainActivity.
        list.performItemClick(null, 1, 1);
        assertEquals("B2", prefs().getString("appQR", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileChosenForUploadReachesThePage() throws Exception {
        saveCentres("C1", CLUB);
        MainActivity activity = start();
        // A one-element array so the lambda can store what the page receives.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;
        // True tells the web view the app will answer the callback itself; a chooser intent is
        // started for result.
        assertTrue(web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webViewGPA), callback, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Both an empty result intent and a null one give the same single file ending in
        // MiClubOnlineImageUpload/IMG.jpg.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertNotNull(received[0]);
        assertTrue(received[0][0].getPath().endsWith("MiClubOnlineImageUpload/IMG.jpg"));

        // Cleared so the second assertion reads only what the second callback received.
        received[0] = null;
        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webViewGPA), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(received[0][0].getPath().endsWith("MiClubOnlineImageUpload/IMG.jpg"));
    }

    @Test
    public void fileInputIsAnsweredWhenNoPickerOpens() throws Exception {
        saveCentres("C1", CLUB);
        MainActivity activity = start();
        // With checking on, Robolectric throws when no activity can take a started intent, so no
        // chooser opens.
        shadowOf(app).checkActivities(true);
        boolean[] answered = new boolean[1];
        // The flag is set only if the callback is given null, so the page's file input is not left
        // waiting.
        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webViewGPA), value -> answered[0] = value == null, null);
        assertTrue(answered[0]);
    }

    @Test
    public void downloadFromPageGoesToDownloadManager() {
        saveCentres("C1", CLUB);
        MainActivity activity = start();
        // A blob: URL is not queued; only the https download reaches DownloadManager, giving one
        // request.
        web(activity).getDownloadListener().onDownloadStart("blob:https://club.example/5f1c", "agent", "", "application/pdf", 10);
        web(activity).getDownloadListener().onDownloadStart("https://club.example/files/invoice.pdf", "agent", "", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse("https://club.example/files/invoice.pdf"), shadowOf(shadowOf(manager).getRequest(0)).getUri());
    }
}
