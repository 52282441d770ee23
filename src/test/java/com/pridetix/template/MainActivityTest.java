/*
 * Robolectric tests that build MainActivity through its lifecycle, then inspect the WebView's
 * shadow, toasts, dialogs, started intents and permission requests. A test that needs a changed
 * configuration builds it with asset(), which encrypts and checksums JSON in the same format as
 * the shipped bootstrap asset. layOver() adds that asset before start() builds the activity, so
 * layOver must come first. Expected messages are recovered through LicenseChecker.decryptPayload
 * rather than written out. Most callbacks are driven by calling the shadowed WebViewClient,
 * WebChromeClient and download listener directly, not through real page loads.
 */
package com.pridetix.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The shipped config's JSON, for tests that lay a changed one over it. */
    static final String SHIPPED = "{\"fullScreen\":false,\"url\":\"index.html\",\"quitTip\":true,\"landscape\":false,"
            + "\"debug\":false,\"keepScreenOn\":false,\"showTitle\":true,\"title\":\"Web App\",\"progressBar\":true,"
            + "\"userAgent\":\"\",\"mc\":\"demo\",\"isFreeVersion\":true,\"version\":\"1.0\"}";

    /**
     * config is built when the test instance is created, before any layOver in a test body. The
     * overlays below never change url, title or mc, so its values still match what the activity
     * loads.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final LicenseChecker config = new LicenseChecker(app);
    /**
     * Both fields are null until start() runs.
     */
    MainActivity activity;
    WebView webView;

    /** The config asset format: MD5 hex of the payload, then the payload, keyed by the package name. */
    static String asset(String json) throws Exception {
        // Key and IV are both the first 16 bytes of the package name, which gives AES-128. A
        // package name shorter than 16 characters makes substring throw.
        byte[] key = RuntimeEnvironment.getApplication().getPackageName().substring(0, 16).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String payload = java.util.Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
        // The MD5 is taken over the Base64 text of the ciphertext, not over the JSON.
        byte[] digest = MessageDigest.getInstance("MD5").digest(payload.getBytes("UTF-8"));
        // %032x left-pads the unsigned digest to exactly 32 hex digits, so the checksum prefix
        // always has a fixed width. alteredConfigShowsErrorAndLoadsNothing cuts at that width.
        return String.format("%032x", new BigInteger(1, digest)) + payload;
    }

    static void layOver(String bootstrap) throws Exception {
        File zip = File.createTempFile("config", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Putting the entry under assets/ makes it openable as the asset bootstrap once the
            // zip is added as an asset path. The tests expect it to take the place of the shipped
            // one.
            out.putNextEntry(new ZipEntry("assets/bootstrap"));
            out.write(bootstrap.getBytes("UTF-8"));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
    }

    void start() {
        // setup() drives create, start, resume and visible, so the config check and first load
        // have all run on return.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    static void idle() {
        // Runs tasks queued on the main looper. Tests call it where the effect they check is
        // posted rather than done at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheBundledPageAndReportsUsage() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(4);
        // Port 0 picks a free loopback port. The backlog of 4 matches the queue's capacity.
        ServerSocket proxy = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Each connection records only its first line, the request line. The loop ends when
            // proxy.close() makes accept throw.
            while (true) try (Socket socket = proxy.accept()) {
                requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                // A bare 200 reply with no body lets the client's read loop end at once.
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            } catch (Exception closed) {
                return;
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            start();
            // Waits up to ten seconds because the report is sent from a background thread.
            String request = requests.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("GET ") && request.contains(config.token) && request.contains(config.version));
            // The pause followed by the empty-queue check asserts that starting sends exactly one
            // request.
            Thread.sleep(200);
            assertTrue(requests.isEmpty());
        } finally {
            proxy.close();
            // Leaves the property pointing at port 9 rather than at this test's closed port.
            System.setProperty("http.proxyPort", "9");
        }
        assertEquals(config.url, shadowOf(webView).getLastLoadedUrl());
        // The start URL must be an /android_asset/ URL whose remaining path opens as an existing
        // asset.
        assertNotNull(app.getAssets().open(Uri.parse(config.url).getPath().substring("/android_asset/".length())));
        assertEquals(config.title, activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.pb));
        View banner = activity.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The latest toast is two decrypted texts joined by a newline.
        assertEquals(config.decryptPayload("0.5845047960283409", "QZ6IYfiyRWEuZyPzJhf9lwEXTFh3xvoqoD+Xaxwl4votYf+dUEqHegZkfcLs0OJ//keh+Lx8NdBfo7eKi0hrVg==") + "\n"
                + config.decryptPayload("0.7592840450306539", "mcCI6UIy6IS7TqRsalLwQOLwDtio1DeLIPmU5Vx3W/U="), ShadowToast.getTextOfLatestToast());
        // Clicking the banner must start a VIEW intent whose data is another decrypted text.
        banner.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(config.decryptPayload("0.5570030280691753", "a+H0fZICHXWYM3ZBd3Rpmw6s0D4o8wkpZnbWr6Rh5LIFRQEyqpV/hf/OqNxgu5d9"), link.getDataString());
    }

    @Test
    public void startAppliesScreenSettings() throws Exception {
        // Each replace flips one flag from its SHIPPED value. A match string that drifts from
        // SHIPPED silently does nothing, and the test would then check the default.
        layOver(asset(SHIPPED.replace("\"fullScreen\":false", "\"fullScreen\":true").replace("\"landscape\":false", "\"landscape\":true")
                .replace("\"keepScreenOn\":false", "\"keepScreenOn\":true").replace("\"showTitle\":true", "\"showTitle\":false")));
        start();
        int flags = activity.getWindow().getAttributes().flags;
        // Masks to the two flags so that any other window flags do not matter.
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Passes whether there is no action bar at all or it is hidden.
        assertFalse(activity.getSupportActionBar() != null && activity.getSupportActionBar().isShowing());
        assertEquals(config.url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void alteredConfigShowsErrorAndLoadsNothing() throws Exception {
        String expected = config.decryptPayload("0.12753228323799704", "b1aSP17UlzmK6uBllyjHRw==");
        // Replaces the MD5 prefix with 32 zeros but keeps a valid encrypted payload, so only the
        // checksum fails.
        layOver("0".repeat(32) + asset(SHIPPED).substring(32));
        start();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // With nothing loaded, back finishes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configWithoutAKeyShowsErrorAndLoadsNothing() throws Exception {
        String expected = config.decryptPayload("0.025081204432353843", "p9ei/A9Fz7/UzzvuEXWUMA==");
        // Removes only the version key. Checksum and encryption stay valid, so the error comes
        // from the missing key itself.
        layOver(asset(SHIPPED.replace(",\"version\":\"1.0\"", "")));
        start();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenAsksBeforeQuitting() {
        start();
        // With history, back calls goBack. Without history, the second press shows the quit
        // dialog, and its negative button leaves the activity running.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The activity is checked only after queued tasks run, so a finish posted by the button
        // would also be seen.
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithoutQuitPromptFinishes() throws Exception {
        // With quitTip false, back finishes directly and no dialog is created.
        layOver(asset(SHIPPED.replace("\"quitTip\":true", "\"quitTip\":false")));
        start();
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeRefreshGoesBack() throws Exception {
        start();
        shadowOf(webView).setCanGoBack(true);
        Object bridge = shadowOf(webView).getJavascriptInterface("extensions");
        // getMethod finds only public methods. setAccessible covers a bridge class that is not
        // itself public.
        java.lang.reflect.Method refresh = bridge.getClass().getMethod("refresh");
        refresh.setAccessible(true);
        refresh.invoke(bridge);
        // goBack is counted only after idle, so the bridge's effect reaches the WebView through
        // the main looper.
        idle();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void debugShowsSettingsAndInjectsConsole() throws Exception {
        layOver(asset(SHIPPED.replace("\"debug\":false", "\"debug\":true")));
        start();
        // With debug on, the toast begins with a decrypted label, then config.url and a newline.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                config.decryptPayload("0.05788307869033815", "o7n4bbJbnBX6E+qR+wzpfQ==") + config.url + "\n"));
        InputStream console = app.getAssets().open("vconsole.min.js");
        // NO_WRAP keeps line breaks out of the expected text. The javascript: URL loaded on page
        // finish must carry this exact Base64 of vconsole.min.js.
        String encoded = android.util.Base64.encodeToString(console.readAllBytes(), android.util.Base64.NO_WRAP);
        client().onPageFinished(webView, config.url);
        String script = shadowOf(webView).getLastLoadedUrl();
        assertTrue(script.startsWith("javascript:") && script.contains(encoded));
    }

    @Test
    public void otherSchemesOpenInAnotherApp() {
        start();
        for (String url : new String[]{"tel:+10000000000", "mailto:someone@example.com"}) {
            // true means the WebView does not load the URL itself. Each of these must instead
            // start a VIEW intent carrying the same URI.
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // http, https and the start URL stay in the WebView and must start no activity.
        for (String url : new String[]{"http://localhost/", "https://localhost/", config.url})
            assertFalse(client().shouldOverrideUrlLoading(webView, url));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsErrorPageOnce() throws Exception {
        start();
        // The first load error makes the client load a decrypted asset URL, which must exist in
        // the assets.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", "http://localhost/");
        String errorPage = shadowOf(webView).getLastLoadedUrl();
        assertEquals(config.decryptPayload("0.25146296071216057", "LO94KXwa2AZdKseIFaMjbl0sRhNCMhg9XHUSmrCC5UXKMoOE+xpgDJQSM9XRC5xe"), errorPage);
        assertNotNull(app.getAssets().open(Uri.parse(errorPage).getPath().substring("/android_asset/".length())));
        webView.loadUrl("about:blank");
        // Sets the error page as the history URL, then reports an error on it. The error page's
        // own failure must not trigger another load, so the last URL stays about:blank.
        webView.loadDataWithBaseURL(null, "", null, null, errorPage);
        client().onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "gone", errorPage);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void locationIsAnsweredAtOnceOrOnceGranted() {
        start();
        List<String> answered = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Without location permission the callback is held and request code 99 is asked.
        chrome.onGeolocationPermissionsShowPrompt("http://localhost", (origin, allow, retain) -> answered.add(origin));
        assertTrue(answered.isEmpty());
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant answers the held http origin before the https prompt, which is answered at
        // once, so the order is fixed.
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        chrome.onGeolocationPermissionsShowPrompt("https://localhost", (origin, allow, retain) -> answered.add(origin));
        assertEquals(List.of("http://localhost", "https://localhost"), answered);
    }

    @Test
    public void progressBarShowsUntilLoaded() {
        start();
        ProgressBar bar = activity.findViewById(R.id.pb);
        // Any value below 100 shows the bar with that value. 100 hides it with GONE, not
        // INVISIBLE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void pageFinishedRechecksTheFreeVersionFlag() {
        start();
        client().onPageFinished(webView, config.url);
        assertFalse(activity.isFinishing());
        // verify must return true only when its second argument equals config.verified, whichever
        // value that holds.
        assertTrue(config.verify(app, config.verified));
        assertFalse(config.verify(app, !config.verified));
    }

    /** Host plumbing: Robolectric's download cursor lacks the media type column. */
    @Implements(DownloadManager.class)
    public static class ShadowMimeDownloadManager extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            // Answers with the MIME type set on the matching request, so asking for the downloaded
            // file's type gives, e.g., application/pdf.
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    DownloadManager.Request download(String url) {
        // The cookie is set first so the request's cookie header can be checked. The listener
        // takes URL, user agent, content disposition, MIME type and length.
        CookieManager.getInstance().setCookie(url, "session=1");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent", "attachment; filename=report.pdf", "application/pdf", 10);
        return lastRequest();
    }

    DownloadManager.Request lastRequest() {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = downloads.query(new DownloadManager.Query());
        long id = -1;
        while (cursor.moveToNext()) id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        return shadowOf(downloads).getRequest(id);
    }

    @Test
    @Config(shadows = ShadowMimeDownloadManager.class)
    public void downloadIsQueuedAndOpensWhenDone() {
        // Points the public directory at the emulated external storage so the download has a place
        // to go.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        DownloadManager.Request request = download("http://localhost/files/report.pdf");
        assertEquals("report.pdf", shadowOf(request).getTitle());
        // Exactly two headers, in order: one decrypted name paired with the cookie value, then
        // another paired with the user agent.
        assertEquals(List.of(Pair.create(config.decryptPayload("0.9538628408772638", "SbZtcx7nPDCv6GhZpiaYTQ=="), "session=1"),
                Pair.create(config.decryptPayload("0.13160479348880472", "mJLf33sec52j2NJWybe7CA=="), "TestAgent")), shadowOf(request).getRequestHeaders());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // idle delivers the completion broadcast. The file is then opened through the application
        // rather than the activity.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        // The file is shared as a content URI under the package's fileprovider authority. NEW_TASK
        // is required because the intent is started outside an activity.
        assertEquals(app.getPackageName() + ".fileprovider", view.getData().getAuthority());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, view.getFlags() & flags);
    }

    @Test
    public void downloadWaitsForStoragePermission() {
        start();
        // Without storage permission nothing is queued and request code 100 is asked. The grant
        // then queues the held download.
        assertNull(download("http://localhost/files/report.pdf"));
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(lastRequest());
    }
}
