/*
 * Builds the activity once with the real shipped assets and prints what it shows, asserting
 * nothing. Each line pairs a label with the loaded URL, the title, whether the banner is visible,
 * and the toast count with the latest toast text.
 */
package com.pridetix.template;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android does, with the shipped assets, and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);
        View banner = activity.findViewById(R.id.textView);
        // A missing WebView prints null instead of throwing.
        System.out.println("Loaded: " + (webView == null ? null : shadowOf(webView).getLastLoadedUrl()));
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Banner: " + (banner.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        // The latest toast text is null when no toast was shown.
        System.out.println("Toasts: " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
    }
}
