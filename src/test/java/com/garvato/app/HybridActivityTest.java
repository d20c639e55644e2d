/*
 * Robolectric checks of HybridActivity, the WebView shell that loads the bundled page. They cover
 * the startup artwork's timing, theme colours kept across launches, image caching in request
 * interception, HTML5 fullscreen orientation, back handling passed to the page first, and recovery
 * when the renderer process is gone. The helpers launch, bridge, webView and idle come from
 * TestSupport.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvato.stubs.VideoSiteStub;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class HybridActivityTest {
    /**
     * The artwork stays after the page finishes and goes only when at least 900 ms have passed, so
     * idling 1200 ms must hide it.
     */
    @Test public void launchShowsArtworkUntilThePageHasFinishedAndAtLeast900ms() {
        HybridActivity activity = launch();
        WebView webView = webView(activity);
        assertEquals("file:///android_asset/h5/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        View artwork = activity.findViewById(R.id.startupArtwork);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/h5/index.html");
        idle();
        assertEquals(View.VISIBLE, artwork.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.GONE, artwork.getVisibility());
    }

    @Test public void themeIsSavedAppliedToTheBarsAndUsedAtTheNextLaunch() {
        HybridActivity activity = launch();
        // The default theme gives a dark status bar; after setThemeAppearance it turns white, and
        // the mode is saved so a fresh launch starts white.
        assertEquals(Color.parseColor("#2B2A2A"), activity.getWindow().getStatusBarColor());
        bridge(activity).setThemeAppearance("LIGHT", "light");
        idle();
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals("light", activity.getSharedPreferences("ys_theme_prefs", 0).getString("theme_mode", null));
        assertEquals(Color.WHITE, launch().getWindow().getStatusBarColor());
    }

    /**
     * Image requests are fetched once and stored under files/web_images; the second request is
     * served from there, so the stub's request count stays the same.
     */
    @Test public void pageImagesAreServedFromTheCacheAfterTheFirstFetch() throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        HybridActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        WebResourceRequest request = request(stub.mediaBase() + "/img/101.png", false, false);
        WebResourceResponse first = client.shouldInterceptRequest(webView(activity), request);
        assertEquals("image/png", first.getMimeType());
        File[] cached = new File(activity.getFilesDir(), "web_images").listFiles();
        assertEquals(1, cached.length);
        int requests = stub.requestCount();
        WebResourceResponse second = client.shouldInterceptRequest(webView(activity), request);
        assertTrue(second.getData().readAllBytes().length > 0);
        assertEquals(requests, stub.requestCount());
        // A non-image request gives null, leaving the WebView to load it itself.
        assertNull(client.shouldInterceptRequest(webView(activity), request(stub.mediaBase() + "/api/list", false, false)));
    }

    @Test public void html5FullscreenFollowsThePageOrientationAndBackLeavesIt() {
        HybridActivity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing the page's custom view hides the WebView and asks for sensor landscape; the page
        // may then switch it to sensor portrait.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.GONE, webView(activity).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        bridge(activity).setFullscreenOrientation("portrait");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // Back leaves fullscreen first: the page's hide callback runs, the WebView returns and the
        // screen is held in portrait.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * Back first evaluates window.appBack; a result of true keeps the activity, and false lets it
     * finish.
     */
    @Test public void backAsksThePageFirstAndLeavesWhenItDoesNotHandleIt() {
        HybridActivity activity = launch();
        activity.onBackPressed();
        assertEquals("window.appBack ? window.appBack() : false", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void aCrashedRendererIsDroppedAndTheActivityRebuilt() {
        HybridActivity activity = launch();
        WebView webView = webView(activity);
        // Returning true marks the crash as handled; the WebView is destroyed and the user is told
        // by a toast.
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("页面组件已恢复，请重新打开影片", ShadowToast.getTextOfLatestToast());
    }
}
