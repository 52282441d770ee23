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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The shipped config's JSON, for tests that lay a changed one over it. */
    static final String SHIPPED = "{\"fullScreen\":false,\"url\":\"index.html\",\"quitTip\":true,\"landscape\":false,"
            + "\"debug\":false,\"keepScreenOn\":false,\"showTitle\":true,\"title\":\"Web App\",\"progressBar\":true,"
            + "\"userAgent\":\"\",\"mc\":\"demo\",\"isFreeVersion\":true,\"version\":\"1.0\"}";

    final Application app = RuntimeEnvironment.getApplication();
    final LicenseChecker config = new LicenseChecker(app);
    MainActivity activity;
    WebView webView;

    /** The config asset format: MD5 hex of the payload, then the payload, keyed by the package name. */
    static String asset(String json) throws Exception {
        byte[] key = RuntimeEnvironment.getApplication().getPackageName().substring(0, 16).getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        String payload = java.util.Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes("UTF-8")));
        byte[] digest = MessageDigest.getInstance("MD5").digest(payload.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest)) + payload;
    }

    static void layOver(String bootstrap) throws Exception {
        File zip = File.createTempFile("config", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/bootstrap"));
            out.write(bootstrap.getBytes("UTF-8"));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheBundledPageAndReportsUsage() throws Exception {
        BlockingQueue<String> requests = new ArrayBlockingQueue<>(4);
        ServerSocket proxy = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) try (Socket socket = proxy.accept()) {
                requests.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            } catch (Exception closed) {
                return;
            }
        }).start();
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        try {
            start();
            String request = requests.poll(10, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("GET ") && request.contains(config.token) && request.contains(config.version));
            Thread.sleep(200);
            assertTrue(requests.isEmpty());
        } finally {
            proxy.close();
            System.setProperty("http.proxyPort", "9");
        }
        assertEquals(config.url, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(app.getAssets().open(Uri.parse(config.url).getPath().substring("/android_asset/".length())));
        assertEquals(config.title, activity.getTitle().toString());
        assertNotNull(activity.findViewById(R.id.pb));
        View banner = activity.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(config.decryptPayload("0.5845047960283409", "QZ6IYfiyRWEuZyPzJhf9lwEXTFh3xvoqoD+Xaxwl4votYf+dUEqHegZkfcLs0OJ//keh+Lx8NdBfo7eKi0hrVg==") + "\n"
                + config.decryptPayload("0.7592840450306539", "mcCI6UIy6IS7TqRsalLwQOLwDtio1DeLIPmU5Vx3W/U="), ShadowToast.getTextOfLatestToast());
        banner.performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(config.decryptPayload("0.5570030280691753", "a+H0fZICHXWYM3ZBd3Rpmw6s0D4o8wkpZnbWr6Rh5LIFRQEyqpV/hf/OqNxgu5d9"), link.getDataString());
    }

    @Test
    public void alteredConfigShowsErrorAndLoadsNothing() throws Exception {
        String expected = config.decryptPayload("0.12753228323799704", "b1aSP17UlzmK6uBllyjHRw==");
        String bootstrap = asset(SHIPPED);
        layOver(new StringBuilder(bootstrap).reverse().substring(bootstrap.length() - 32) + bootstrap.substring(32));
        start();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void configWithoutAKeyShowsErrorAndLoadsNothing() throws Exception {
        String expected = config.decryptPayload("0.025081204432353843", "p9ei/A9Fz7/UzzvuEXWUMA==");
        layOver(asset(SHIPPED.replace(",\"version\":\"1.0\"", "")));
        start();
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
