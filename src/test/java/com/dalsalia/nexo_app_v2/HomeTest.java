/*
 * Robolectric tests of HomeActivity. Before each test a token is saved, a stale session cookie is
 * set and the activity is launched; the tests then call the AxWebView's WebViewClient callbacks
 * directly instead of loading real pages. Each test checks what a callback or user action leads
 * to: the action bar, the saved token, the intents started, the scripts evaluated, DownloadManager
 * requests, permission requests and download notifications. The helpers visit, lastScript, started
 * and rotate keep these steps short.
 */
package com.dalsalia.nexo_app_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalsalia.nexo_app_v2.Activitys.ConnectLoginActivity;
import com.dalsalia.nexo_app_v2.Activitys.HomeActivity;
import com.dalsalia.nexo_app_v2.Fragments.MainFragment.MainFragment;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxFileInterface;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.AxWebView;
import com.dalsalia.tangomobilecommon.Utils.AxWebView.BlobToFileInterface;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Kept so that rotate can push configuration changes to the running activity.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private AxWebView webView;
    /**
     * Taken from the shadow so the tests can invoke page callbacks by hand.
     */
    private WebViewClient client;

    @Before
    public void openHome() {
        // The token has to be saved before launch: the first test expects it in the first URL
        // loaded. The cookie's "old" value lets that test check the stale session was dropped.
        TestApp.defaults().saveString("token", "tok-1");
        CookieManager.getInstance().setCookie("https://connect.dalsalia.com/", "NEXOSESSIONID=old");
        controller = TestApp.launch(HomeActivity.class);
        activity = controller.get();
        webView = activity.findViewById(R.id.axWebView);
        client = shadowOf(webView).getWebViewClient();
    }

    /** A WebView that records the scripts the client asks of it. */
    private static class RecordingWebView extends WebView {
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /**
     * Only onPageStarted is called; no page loads. The main looper is idled afterwards so any work
     * the client posts runs before the caller asserts.
     */
    private void visit(String url) {
        client.onPageStarted(webView, url, null);
        shadowOf(activity.getMainLooper()).idle();
    }

    /**
     * Only the most recent script is kept, so each check must come right after the action that
     * injects it.
     */
    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * The tests call this to take started intents one at a time, so a null return means nothing
     * new was started since the previous call.
     */
    private Intent started() {
        return TestApp.nextStarted(activity);
    }

    /**
     * Copies the current configuration and changes only the orientation. Later assertions keep
     * using the same activity and webView fields.
     */
    private void rotate(int orientation) {
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = orientation;
        controller.configurationChange(configuration);
    }

    @Test
    public void opensTheWebAppWithTheSavedTokenAndStartScripts() {
        // The first load goes to LogOnApp with the token saved in openHome as the token query
        // value.
        assertEquals("https://connect.dalsalia.com/Account/LogOnApp?token=tok-1", shadowOf(webView).getLastLoadedUrl());
        assertFalse(CookieManager.getInstance().getCookie("https://connect.dalsalia.com/").contains("old"));
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        assertEquals("MainFragment", fragment.getArguments().getString("webViewTag"));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A recording view is passed here so that all injected scripts are captured. The first
        // script joins six string resources inside a document-ready handler; the second is the
        // header script alone.
        RecordingWebView page = new RecordingWebView(activity);
        client.onPageCommitVisible(page, "https://connect.dalsalia.com/");
        assertEquals("$(document).ready(function() {" + activity.getString(R.string.hideHeader) + activity.getString(R.string.connect)
                + activity.getString(R.string.controlCloseSearch) + activity.getString(R.string.bodyMargin)
                + activity.getString(R.string.hideSearchButton) + activity.getString(R.string.preventHome) + "});", page.scripts.get(0));
        assertEquals(activity.getString(R.string.hideHeader), page.scripts.get(1));

        // The checks look at the last script's content. getMonth is zero-based in JavaScript,
        // hence the + 1. getDate is the day of the month, while getDay would be the weekday.
        client.onPageFinished(page, "https://connect.dalsalia.com/");
        String axpost = page.scripts.get(page.scripts.size() - 1);
        assertTrue(axpost.contains("(date.getMonth() + 1).toString()") && axpost.contains("date.getDate().toString()"));
        assertFalse(axpost.contains("getDay()"));
        assertTrue(axpost.contains("encodeURIComponent(value)"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void onATabletTheHeaderScriptIsLeftOutAndRotationInjectsLayoutScripts() {
        assertFalse(activity.getSupportActionBar().isShowing());
        RecordingWebView page = new RecordingWebView(activity);
        client.onPageCommitVisible(page, "https://connect.dalsalia.com/");
        assertTrue(page.scripts.get(0).startsWith("$(document).ready(function() {" + activity.getString(R.string.connect)));

        visit("https://tangonexo.dalsalia.com/Account/LogOnApp");
        assertFalse(activity.getSupportActionBar().isShowing());

        // Each rotation injects the tablet layout script for the new orientation into the home web
        // view.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(activity.getString(R.string.connectTabletLandscape), lastScript());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(activity.getString(R.string.connectTabletPortrait), lastScript());
    }

    @Test
    public void routingByHostAndPath() {
        // Order matters, because each visit changes the action bar state that the next assertion
        // reads. The LogOnApp path shows the action bar, while other paths on the same host hide
        // it.
        visit("https://connect.dalsalia.com/Account/LogOnApp?token=tok-1");
        assertTrue(activity.getSupportActionBar().isShowing());

        visit("https://connect.dalsalia.com/Inicio");
        assertFalse(activity.getSupportActionBar().isShowing());

        // The intermediate logon page on the second host shows the bar and also clears the back
        // history.
        visit("https://tangonexo.dalsalia.com/Account/IntermediateLogOn");
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(shadowOf(webView).wasClearHistoryCalled());

        // A host outside the app's domains is not opened; the web view is sent back to the connect
        // root.
        visit("https://otro.example.com/pagina");
        assertEquals("https://connect.dalsalia.com/", shadowOf(webView).getLastLoadedUrl());

        // Pages on the help host open in an outside app through ACTION_VIEW with the same URI.
        visit("https://ayudas.dalsalia.com/manual");
        Intent help = started();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("https://ayudas.dalsalia.com/manual"), help.getData());

        // The connect path on the second host removes the saved token and clears the cache, disk
        // files included. It starts no activity and leaves the activity running.
        visit("https://tangonexo.dalsalia.com/connect");
        assertNull(TestApp.defaults().getString("token"));
        assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles());
        assertNull(started());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logOffDeletesTheTokenAndOpensTheLoginInAFreshTask() {
        // Both the log-off page and the log-on page with a return URL must log the user out. The
        // token is saved again each time because the previous round deleted it.
        for (String url : new String[]{"https://connect.dalsalia.com/Account/LogOff", "https://connect.dalsalia.com/Account/LogOn?ReturnUrl=%2f"}) {
            TestApp.defaults().saveString("token", "tok-1");
            visit(url);
            assertNull(TestApp.defaults().getString("token"));
            Intent login = started();
            assertEquals(ConnectLoginActivity.class.getName(), login.getComponent().getClassName());
            // Masking leaves other flags free but requires all three. Together they open the login
            // screen as a new task with no way back to Home.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY;
            assertEquals(flags, login.getFlags() & flags);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void userAgentPerHost() {
        // The login page and a Google accounts URL both get the Google user agent. The connect
        // host gets one that contains "Android 6.0.1", and any other host gets
        // AxWebView.UserAgent.
        String google = activity.getString(R.string.googleUserAgent);
        visit(activity.getString(R.string.loginPage));
        assertEquals(google, webView.getSettings().getUserAgentString());
        visit("https://accounts.google.com/signin");
        assertEquals(google, webView.getSettings().getUserAgentString());
        visit("https://connect.dalsalia.com/Inicio");
        assertTrue(webView.getSettings().getUserAgentString().contains("Android 6.0.1"));
        visit("https://otro.example.com/");
        assertEquals(AxWebView.UserAgent, webView.getSettings().getUserAgentString());
    }

    @Test
    public void bottomNavigationGoesHomeHidesOnScrollAndInLandscape() {
        BottomNavigationView navigation = activity.findViewById(R.id.homeBottonNavigation2);
        // Selecting the notification item moves the page to the connect root with a script, not
        // with loadUrl.
        navigation.setSelectedItemId(R.id.notificationButton);
        assertEquals("window.location.href = 'https://connect.dalsalia.com/';", lastScript());

        // Scrolling to 300 hides the navigation bar, and scrolling back to 100 shows it again.
        webView.scrollTo(0, 300);
        assertEquals(View.GONE, navigation.getVisibility());
        webView.scrollTo(0, 100);
        assertEquals(View.VISIBLE, navigation.getVisibility());

        // Landscape hides the bar and portrait brings it back.
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        assertEquals(View.GONE, navigation.getVisibility());
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(View.VISIBLE, navigation.getVisibility());
    }

    @Test
    public void menuButtonRefreshAndBack() {
        // The up button does not navigate; it runs the controlMenu script in the page.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(activity.getString(R.string.controlMenu), lastScript());

        // MainFragment itself is the swipe-refresh listener. Calling it directly must reload the
        // web view exactly once.
        SwipeRefreshLayout.OnRefreshListener refresh = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        refresh.onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // While the web view can go back, the back key moves back in web history and the activity
        // stays open.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void phoneWhatsappOtherLinksAndSslErrors() {
        // A tel link is consumed (true), and CALL_PHONE is requested under the phonePermissions
        // request code.
        assertTrue(client.shouldOverrideUrlLoading(webView, SignInTest.request("tel:+5491155550000")));
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int code = activity.getResources().getInteger(R.integer.phonePermissions);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        started(); // the system's permission prompt
        // A result under a different request code is ignored, so nothing is started.
        activity.onRequestPermissionsResult(code + 1000, new String[0], new int[0]);
        assertNull(started());
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. The dialer then opens on the
        // same number through ACTION_DIAL, not ACTION_CALL.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{0});
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+5491155550000"), dial.getData());

        // A WhatsApp web link is consumed and opened outside the app with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, SignInTest.request("https://api.whatsapp.com/send?phone=5491155550000")));
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=5491155550000"), started().getData());
        // With checkActivities on, starting an intent that no app resolves throws
        // ActivityNotFoundException. The whatsapp: link must still return true without that
        // exception reaching the test. Checking is turned off again so that later starts are
        // recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, SignInTest.request("whatsapp://send?phone=5491155550000")));
        shadowOf(activity.getApplication()).checkActivities(false);

        // Pages on the app's own host return false, so the web view loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, SignInTest.request("https://connect.dalsalia.com/Inicio")));
        assertNull(started());

        List<String> answers = new ArrayList<>();
        // The handler records every answer. A null SslError is passed in, and the client cancels
        // at once and shows a dialog. Pressing the dialog's positive button afterwards still adds
        // no proceed.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        client.onReceivedSslError(webView, handler, null);
        assertEquals(List.of("cancel"), answers);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void plainDownloadGoesToDownloadManagerWithNameAndCookies() {
        // The cookie stored for the files host must come back as a Cookie header on the download
        // request.
        CookieManager.getInstance().setCookie("https://files.dalsalia.com", "ASP.NET_SessionId=abc");
        // The slash in the Content-Disposition file name becomes an underscore:
        // "Reporte/enero.pdf" gives "Reporte_enero.pdf" as both the title and the end of the
        // destination.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.dalsalia.com/reportes/1", "agent",
                "attachment; filename=Reporte/enero.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("Reporte_enero.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("Reporte_enero.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "ASP.NET_SessionId=abc")));

        // With no Content-Disposition, the name comes from the URL's last path segment, here
        // "Resumen.pdf".
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.dalsalia.com/blobs/Resumen.pdf", "agent", null, "application/pdf", 10);
        assertEquals("Resumen.pdf", shadowOf(shadowOf(manager).getRequest(1)).getTitle().toString());
    }

    /**
     * Reads the notification posted under id 1. The download tests read it right after each save.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Checks the download notification's title and type; returns the saved file's text. */
    private String notifiedFile(String title, String type) throws Exception {
        Notification notification = notification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(type, open.getType());
        return new String(activity.getContentResolver().openInputStream(open.getData()).readAllBytes(), "UTF-8");
    }

    @Test
    public void blobDownloadIsReadByThePageAndSavedThroughTheAndroidBridge() throws Exception {
        // A blob URL is not sent to DownloadManager. Instead the web view loads a script that
        // hands the blob to the "Android" bridge as base64.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://connect.dalsalia.com/5f1c", "agent", "", "application/pdf", 4);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("Android.getBase64FromBlobData(base64data)"));

        // The test calls the bridge method itself, as the page's script would.
        BlobToFileInterface android = (BlobToFileInterface) shadowOf(webView).getJavascriptInterface("Android");
        android.getBase64FromBlobData("data:application/pdf;base64,JVBERg==");
        String first = notification().extras.getString(Notification.EXTRA_TITLE);
        // Blob downloads are saved as prueba_ followed by digits and the .pdf extension; the
        // message is the test's own, shown if the match fails.
        assertTrue(first, first.matches("prueba_\\d+\\.pdf"));
        assertEquals("%PDF", notifiedFile(first, "application/pdf"));
        assertEquals("Se descargo", ShadowToast.getTextOfLatestToast());

        // The page's blob may carry another type than the download; each file gets its own name.
        Thread.sleep(5);
        // Although this blob says octet-stream, the name keeps .pdf and the notification keeps
        // application/pdf.
        android.getBase64FromBlobData("data:application/octet-stream;base64,JVBERg==");
        String second = notification().extras.getString(Notification.EXTRA_TITLE);
        assertTrue(second, second.matches("prueba_\\d+\\.pdf") && !second.equals(first));
        assertEquals("%PDF", notifiedFile(second, "application/pdf"));
    }

    @Test
    public void flutterBridgeNamesTheFileByTypeAndAsksForStorage() throws Exception {
        AxFileInterface flutter = (AxFileInterface) shadowOf(webView).getJavascriptInterface("Flutter");
        // The "Ventas/2024" name has its slash replaced and gets .xlsx from the spreadsheet MIME
        // type. Without storage permission, the call only requests it, and nothing is inserted
        // until the grant arrives.
        flutter.blobData("data:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;base64,UEsDBA==", "Ventas/2024");
        int code = activity.getResources().getInteger(R.integer.writeInternalStorage);
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("PK\3\4", notifiedFile("Ventas_2024.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));

        // Once the permission is granted, each call saves the file at once. For octet-stream data,
        // a given ".pdf" name still leads to application/pdf.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        flutter.blobData("data:application/octet-stream;base64,JVBERg==", "Factura.pdf");
        assertEquals("%PDF", notifiedFile("Factura.pdf", "application/pdf"));
        flutter.blobData("data:application/pdf;base64,JVBERg==", "Recibo.pdf");
        assertEquals("%PDF", notifiedFile("Recibo.pdf", "application/pdf"));
    }
}
