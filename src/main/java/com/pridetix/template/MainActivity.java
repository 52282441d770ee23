/*
 * Runs a WebView-based app whose start URL, behavior switches and every visible or protocol string
 * come from a LicenseChecker built first in onCreate, so config must exist before any other method
 * here runs. All WebView set-up happens only when config.ready is true; otherwise the layout shows
 * and webView stays null. Page downloads go through DownloadManager, and geolocation prompts go
 * through the runtime permission flow. When a permission is missing, the pending request is parked
 * in a field and resumed later by onRequestPermissionsResult (code 99 for location, 100 for
 * storage). After each finished page load, config.verify decides whether the app keeps running or
 * kills its own process.
 */
package com.pridetix.template;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Fetched once in onCreate and used both to enqueue requests and to query a finished
     * download's status and file.
     */
    private DownloadManager downloadManager;
    /**
     * Holds only the latest enqueued id, so a later enqueue overwrites an earlier one; the
     * completion receiver skips work when it is -1 and sets it back to -1 after handling a
     * download.
     */
    private long downloadId;
    /**
     * Held while the location permission dialog is showing; invoked and cleared in
     * onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * Only one request is parked, so a second download started before the storage answer replaces
     * the first.
     */
    DownloadManager.Request pendingDownloadRequest = null;
    private WebView webView;
    private TextView textView;
    /**
     * Assigned at the start of onCreate; nearly every method dereferences it.
     */
    private LicenseChecker config;
    private ProgressBar progressBar;

    /**
     * requestWindowFeature must run before setContentView, or Android throws, which is why
     * onCreate calls this before inflating the layout.
     */
    private void enableFullscreen() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Sensor landscape allows either landscape direction, chosen by the device sensor, but never
     * portrait.
     */
    private void lockOrientation() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Finishes the activity first so it leaves the task, then ends the whole process; the exit
     * call with status 1 runs only if the process is still alive.
     */
    private void exitApp() {
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Below Android M the permission is granted at install, so the method always returns true
     * there. On M and later a missing grant returns false and fires the system dialog with request
     * code 100, so the caller must resume the work in onRequestPermissionsResult rather than retry
     * at once. Each branch logs a pair of decrypted strings at error level.
     */
    public boolean hasStoragePermission() {
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e(config.decryptPayload("0.4884597603320344", "Uq/XlCwDnxPoPw5rYqIpbA7oG6kOf3In5jKK3enC0xM="),
                        config.decryptPayload("0.8002102467780787", "3RvXpTtxBvyxG8GhfvlsddIDvluxOBaHPjUMAerJOX4="));
                granted = true;
            } else {
                Log.e(config.decryptPayload("0.7231931070873543", "kgzcLUQnbexQBMcgT2JmmbkFmOQd7rjtaLn7Rwvpxb4="),
                        config.decryptPayload("0.15186216812776365", "dyBTohzweG979xpzVfEpbdggdIQ6mbxzLfybp7kADpc="));
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        } else {
            Log.e(config.decryptPayload("0.906815578890928", "bLQXQKPdAWd2/MsqDr+vOcXyHB8a7hysiJLTt9rc8oA="),
                    config.decryptPayload("0.546532543747162", "pJkXnMbNabYyYSwkclhHhNNhCt5NubcToLNvJyFqvxA="));
            granted = true;
        }
        return granted;
    }

    /**
     * Web history is used first, so the app only closes once the WebView has no page to go back
     * to; webView is null when config.ready was false.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (config.quitTip) {
                // The positive button kills the process outright through exitApp instead of taking
                // the normal back handling.
                new AlertDialog.Builder(this)
                        .setTitle(config.decryptPayload("0.20158580731367692", "1HskU8RRNAfvWVT6KA+ZraXZQceKM9y6rIgzni1h36E="))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(config.decryptPayload("0.784559875351988", "rnyZgQhD2JnWPiz4fuYl3A=="), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                exitApp();
                            }
                        })
                        .setNegativeButton(config.decryptPayload("0.8733129249167177", "bEFRAmGmeHmMnnybTPPY6g=="), new DialogInterface.OnClickListener() {
                            // Left empty: the dialog still dismisses itself, and the app stays
                            // open.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                // Without the prompt, the default back handling finishes the activity.
                super.onBackPressed();
            }
        }
    }

    /**
     * Order matters here: config is built first because every later step reads it, fullscreen is
     * requested before setContentView, and the clients are attached in the same UI-thread pass as
     * loadUrl, so they are in place before any page callback can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = new LicenseChecker(getApplicationContext());
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        if (config.fullScreen) enableFullscreen();

        setContentView(R.layout.activity_main);

        if (!config.showTitle) {
            if (getSupportActionBar() != null) getSupportActionBar().hide();
        } else {
            // An empty title leaves the default label from the manifest.
            if (!config.title.isEmpty()) setTitle(config.title);
        }

        if (config.ready) {
            webView = findViewById(R.id.activity_main_webview);
            progressBar = findViewById(R.id.pb);
            if (config.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (config.landscape) lockOrientation();

            // Exposes an object to page script under a decrypted name. Bridge calls arrive on a
            // WebView background thread, so refresh posts its work to the UI thread, where WebView
            // methods must run. Despite its name, refresh only steps back one history entry when
            // there is one.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void refresh() {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            if(webView.canGoBack()) webView.goBack();
                        }
                    });
                }
            }, config.decryptPayload("0.21637993376134546", "k2dKDVrqsoHT4tBvh6Fhmg=="));

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // Pages loaded from file URLs may not read other files or reach other origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setDatabaseEnabled(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            // Appends a decrypted separator and config.version to the default user agent, so every
            // request the WebView makes carries the app version.
            webSettings.setUserAgentString(webView.getSettings().getUserAgentString() + config.decryptPayload("0.4824990222696215", "yXJZsgDFwcGqLkKxxGf8sA==") + config.version);

            CookieManager.getInstance().setAcceptCookie(true);

            // Third-party cookies are set per WebView only from Lollipop; older releases have no
            // such switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView , true);
            }

            webView.loadUrl(config.url);

            if (config.verified) Toast.makeText(this, config.decryptPayload("0.5845047960283409", "QZ6IYfiyRWEuZyPzJhf9lwEXTFh3xvoqoD+Xaxwl4votYf+dUEqHegZkfcLs0OJ//keh+Lx8NdBfo7eKi0hrVg==") + "\n" + config.decryptPayload("0.7592840450306539", "mcCI6UIy6IS7TqRsalLwQOLwDtio1DeLIPmU5Vx3W/U="), Toast.LENGTH_LONG).show();

            // Debug-only toast listing the URL, each config flag and the title, each behind a
            // decrypted label.
            if (config.debug) {
                Toast.makeText(getApplicationContext(),
                        config.decryptPayload("0.05788307869033815", "o7n4bbJbnBX6E+qR+wzpfQ==") + config.url + "\n" +
                                config.decryptPayload("0.6611578703250416", "KjzvynK0sfVAknfQOAFhjQ==") + Boolean.toString(config.fullScreen) + "\n" +
                                config.decryptPayload("0.6837590713821555", "U6+clg9c18UqVy4f9JooyQ==") + Boolean.toString(config.quitTip) + "\n" +
                                config.decryptPayload("0.6235467693500141", "b2E4U1u1tGB0rq5a/kKgpg==") + Boolean.toString(config.landscape) + "\n" +
                                config.decryptPayload("0.2668124169058501", "/hzunmATt62fXICTYEebeQ==") + Boolean.toString(config.keepScreenOn) + "\n" +
                                config.decryptPayload("0.11860107267239073", "pD9R6eUk6LTf4p8tUBoxMA==") + Boolean.toString(config.showTitle) + "\n" +
                                config.decryptPayload("0.8268612002384543", "LqoevoPmgMiTgUxaB6mfMCXKLzDASgVIo419HXHfmgw=") + Boolean.toString(config.showProgressBar) + "\n" +
                                config.decryptPayload("0.17330503849007073", "on/W4FBX2ovBVPiKviSeiQ==") + config.title + "\n",
                        Toast.LENGTH_LONG).show();
            }

            // Each download registers its own receiver for ACTION_DOWNLOAD_COMPLETE. The receiver
            // reacts to the first completion broadcast of any download and then looks up the id in
            // downloadId, not the id carried by the intent.
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

                    BroadcastReceiver onComplete = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Unregistering first makes the receiver run at most once.
                            getApplicationContext().unregisterReceiver(this);
                            if (downloadId != -1) {
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);
                                Cursor c = downloadManager.query(query);
                                // An empty cursor, for an id the manager no longer knows, skips
                                // straight to close.
                                if (c.moveToFirst()) {
                                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                        String fpath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                        // The first seven characters of the local URI are matched
                                        // against a decrypted pattern and, on a match, removed;
                                        // what remains is handed to File as a path.
                                        String local = fpath.substring(0, 7);
                                        if (local.matches(config.decryptPayload("0.21146556884195888", "1RRVwapOQFLx/t5J1N+cCQ=="))) {
                                            fpath = fpath.substring(7);
                                        }
                                        String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                                        File file = new File(fpath);
                                        // The authority is the package name plus a decrypted
                                        // suffix; getUriForFile throws IllegalArgumentException
                                        // unless it matches a FileProvider declared for the app.
                                        Uri fileURI = FileProvider.getUriForFile(context, getApplicationContext().getPackageName() + config.decryptPayload("0.6186664300048506", "CIf4H1Cwx3R2PLFyMrcNww=="), file);
                                        // NEW_TASK is required because the intent is started from
                                        // the application context, not from an activity.
                                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // From Android N, handing a file URI to another app throws
                                        // FileUriExposedException, so a content URI with a read
                                        // grant is used there; older releases get the plain file
                                        // URI.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            viewIntent.setDataAndType(fileURI, mimeType);
                                        } else {
                                            viewIntent.setDataAndType(Uri.fromFile(file), mimeType);
                                        }
                                        try {
                                            getApplicationContext().startActivity(viewIntent);
                                        } catch (ActivityNotFoundException ex) {
                                            Toast.makeText(getApplicationContext(), config.decryptPayload("0.6857870938533779", "TA5OtxKJNLLE7SywQ5QZVz+8LvZo8Up+icFbPdlzHZoz3WwHG7WK8HpokV9PXVrc"), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                c.close();
                                downloadId = -1;
                            }
                        }
                    };

                    // Registered before enqueue, so a fast completion cannot finish before anyone
                    // listens.
                    getApplicationContext().registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    // Copies the WebView's cookies for this URL and the page's user agent into
                    // request headers with decrypted names, so the download runs in the same
                    // session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader(config.decryptPayload("0.9538628408772638", "SbZtcx7nPDCv6GhZpiaYTQ=="), cookies);
                    request.addRequestHeader(config.decryptPayload("0.13160479348880472", "mJLf33sec52j2NJWybe7CA=="), userAgent);
                    request.setDescription(config.decryptPayload("0.773311952910035", "E0frgx0fC1R5Nj1SUhv3nxN/Dgm1OFddC9SxR0WBh2I="));
                    // guessFileName derives the name from the URL, Content-Disposition and MIME
                    // type; the same name serves as the notification title and the saved file
                    // name.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saving to a public external directory with a decrypted name is what needs
                    // WRITE_EXTERNAL_STORAGE, hence the check below.
                    request.setDestinationInExternalPublicDir(config.decryptPayload("0.7845208436629036", "6fWjVXtEPebp8DoJNwWnBg=="), URLUtil.guessFileName(url, contentDisposition, mimeType));

                    // With permission the download starts now; otherwise the request waits for the
                    // code-100 result, which enqueues it.
                    if(hasStoragePermission()) {
                        downloadId = downloadManager.enqueue(request);
                        Toast.makeText(getApplicationContext(), config.decryptPayload("0.2525737140167621", "sIYz18RWHHyasboAng5hOe3lms7Sa2aQsRF4iKE5/gw="), Toast.LENGTH_LONG).show();
                    } else {
                        pendingDownloadRequest = request;
                        Toast.makeText(getApplicationContext(), config.decryptPayload("0.01925105413576489", "PWErRv5iA2E3hlLNZlZfu4R7/bwqw/VDzu+shM0WAtBCp1iQds/AaP4Cubd675uVv8YFg1EpP2tx1ptjfBu6Dw=="), Toast.LENGTH_LONG).show();
                    }
                }
            });

            webView.setWebViewClient(new WebViewClient() {

                // Reads a whole asset into memory, Base64-encodes it without line breaks, and
                // loads a URL built from decrypted fragments with the encoded asset in the middle.
                // The buffer is sized by available() and filled by a single read.
                private void injectScript(WebView view) {
                    try {
                        InputStream inputStream = getAssets().open(config.decryptPayload("0.29175843374741817", "DTxKSqsa10124krbvMSHMg=="));
                        byte[] buffer = new byte[inputStream.available()];
                        inputStream.read(buffer);
                        inputStream.close();
                        String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                        view.loadUrl(
                                config.decryptPayload("0.27592040485251346", "pl3l7J4h3WyC96IBY7/6FV9tyZPRccgYF/1aQsc7C38=") +
                                config.decryptPayload("0.25150181834169416", "HT0kpF8yKon6Uav0eMgttnGvicpmDLCrMUtGMzVKHDqVFtKwaG79sZTxPre0hKVLiAV/ZdRLO310Jf2UdhQA/g==") +
                                config.decryptPayload("0.10951148383719556", "kyaBC5q3Hw/u+aJUYSxR/J/zj+VNc+SMINtVwshcKnodQF54WNLRpILIPo//HmbJ") +
                                config.decryptPayload("0.4482664138013206", "OaAy3p4nJoTgnfheXWSve3bm5z1p1pX9gaRNQgf/ahtHUTSBUONFre9VVeb6FTzu") +
                                config.decryptPayload("0.489979130881693", "aBdpKWSrHXPcdfhLuj3ehPXnkzSuQ8oLKtPN8eyvRGTMEhYb8y+Plv6rf+m++ZKh") +
                                encoded +
                                config.decryptPayload("0.6475524782490538", "dHHwbFJ4BzjzFFRbimf/wQ==") +
                                config.decryptPayload("0.726480845371043", "rSKbV7XL04ElBWUYxGxWzDJLCEdyLEBq/P7beP157aU=") +
                                config.decryptPayload("0.38007139137880586", "Cz3Sux+b3eMrS4pDt3unvw==")
                        );
                    } catch (IOException ex) {
                        // A missing or unreadable asset surfaces only as a debug toast; the page
                        // itself is unaffected.
                        if (config.debug)
                            Toast.makeText(MainActivity.this, config.decryptPayload("0.8937889778330828", "bwWEUoJXcmchZUFkudqXtKpqgV9KiImUoMDsoGXpBsU=") + "\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }

                // The asset script is injected only in debug mode. Verification runs after every
                // finished page, and a false result from config.verify kills the process, so one
                // failed check ends the session on any navigation.
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (config.debug) injectScript(view);
                    boolean v = config.verify(getApplicationContext(), config.verified);
                    if (!v) exitApp();
                }

                // This older callback reports main-frame load errors. Unless the WebView's current
                // URL equals one decrypted string, it loads another decrypted URL in place of the
                // failed page.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (config.debug) Toast.makeText(MainActivity.this, description, Toast.LENGTH_SHORT).show();
                    if (!config.decryptPayload("0.4734724052814272", "2cGQ16COmAFyw+ZzKIPXwRENG4D/zCX17HL1+XFnZ9IuNn7+TDYLX6+VSp2j4KVB").equals(webView.getUrl())) webView.loadUrl(config.decryptPayload("0.25146296071216057", "LO94KXwa2AZdKseIFaMjbl0sRhNCMhg9XHUSmrCC5UXKMoOE+xpgDJQSM9XRC5xe"));
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                // URLs starting with any of three decrypted prefixes stay in the WebView (false).
                // Anything else goes to the system as ACTION_VIEW and is reported as handled
                // (true), even when no app accepts it, so the WebView never navigates to such a
                // URL itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean operation;
                    if ((url.startsWith(config.decryptPayload("0.03524534118514566", "uvHzb0A6sY2O+mdfqanLuA==")) || url.startsWith(config.decryptPayload("0.8834764880921284", "bw3Gf6E/EkHtYH8206ldwA==")) || url.startsWith(config.decryptPayload("0.7312274522400912", "Nd8C1QHqHOXuCzCc4GGOvg=="))) == false) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            operation = true;
                        } catch (Exception ex) {
                            if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.4533867633317641", "4DiSXIQIPGWprRRTXxEBy/D67kl+S6F5lKFnmiYzw24=") + "\n" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                            operation = true;
                        }
                    } else operation = false;
                    return operation;
                }

            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.8222999160698237", "Y4EqU31sS9QF5aLWzTCm2rTdfu/RqBK6HYblO/ESFZg="), Toast.LENGTH_SHORT).show();
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        pendingGeoCallback = callback;
                        pendingGeoOrigin = origin;
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                    } else {
                        callback.invoke(origin, true, true);
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (progress < 100 && progressBar.getVisibility() == android.widget.ProgressBar.GONE) {
                        if (config.showProgressBar) progressBar.setVisibility(android.widget.ProgressBar.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressBar.setVisibility(android.widget.ProgressBar.GONE);
                    }
                }
            });

            // The label gets decrypted text; when verified it is visible and opens a decrypted URL
            // through ACTION_VIEW when tapped.
            textView = findViewById(R.id.textView);
            textView.setText(config.decryptPayload("0.19303350777045125", "didV1teGYveWlG0kK/6jYC3ONuUMEnBklH4/0RvaXdkEr9tNgsylAcRFS2AA9ob2gHjipdJnFmEPxAJP0B0y+w=="));

            if (config.verified) {
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(config.decryptPayload("0.5570030280691753", "a+H0fZICHXWYM3ZBd3Rpmw6s0D4o8wkpZnbWr6Rh5LIFRQEyqpV/hf/OqNxgu5d9")));
                    startActivity(i);
                    }
                });
            } else {
                // When not verified, the label is hidden and every WebView margin is zeroed, so
                // the page takes up the space the layout gave it.
                textView.setVisibility(View.INVISIBLE);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, 0);
                webView.setLayoutParams(marginLayoutParams);
            }

            // Starts ConfigFetchTask with a URL joined from a decrypted prefix, config.token, a
            // decrypted separator and config.version.
            new ConfigFetchTask().execute(config.decryptPayload("0.26038196790614165", "97lqyfeI6/H4bMPtJB0AbxnP3IoEXKHGyl+ODg6Nf4u00oxoA3hXbtq0Lh5H1jfq") + config.token + config.decryptPayload("0.2867949010342272", "bKRQxrbxCIP7wPxPnXhYAQ==") + config.version);

        }
    }

    /**
     * Code 99 answers the location request and code 100 the storage request; any other code
     * returns at once. A location grant that passes the re-check resumes the parked geolocation
     * callback and returns. Every other location outcome, and every storage outcome, continues to
     * the shared block below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99:
                // grantResults can be empty when the dialog is interrupted, hence the length test
                // before indexing.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, true, true);
                        }
                        pendingGeoCallback = null;
                        pendingGeoOrigin = null;
                        if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.23362762036276763", "S+wahg6MuLYn7hgpNO6co6Pd/Vlw2hWO7fLztCkWbKW0jquGBqF/1dDUi2bSGK4e77Mm+R7wnrZ3wq5qagpjXQ=="), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.2804311269237587", "RLKZj8LVKd800sj9fifLMG/ql3HAUhf+mubljT7bByg="), Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
                break;
            default:
                return;
        }
        // Storage results, and location results not handled above, continue here
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // The permission is re-checked here instead of trusting only the first grant result.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // A geolocation callback parked earlier is also resumed here, not only in case 99.
                if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
                    pendingGeoCallback.invoke(pendingGeoOrigin, true, true);
                }
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
                if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.5373953175258066", "4zQqLehjHxEgALzuIeW50inRnwGLgr7IPMZrwJA82vpanuMLxoQBgomRmdSqP142oOH1phYR39u4aLlx/d7Cmg=="), Toast.LENGTH_SHORT).show();
                if(pendingDownloadRequest != null) {
                    // The parked request is enqueued now, and its id replaces downloadId so the
                    // receiver registered when the download started can find and open the file.
                    downloadId = downloadManager.enqueue(pendingDownloadRequest);
                    Toast.makeText(getApplicationContext(), config.decryptPayload("0.18364590569535721", "b5dGoIhBIzszY81Bm65Wd7eWoD+6xtjQzGGhDHhXcMQ="), Toast.LENGTH_LONG).show();
                    pendingDownloadRequest = null;
                }
            }
        }
        else {
            if (config.debug) Toast.makeText(MainActivity.this, config.decryptPayload("0.07636898180317075", "6sPLBf2mCqGMPUNT+UzVffh+DR5YYErxLc093YWTL+U="), Toast.LENGTH_SHORT).show();
        }
    }

}
