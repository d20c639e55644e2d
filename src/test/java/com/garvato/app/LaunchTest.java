package com.garvato.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchLoadsPageAndBridge() {
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/h5/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getJavascriptInterface("YsNative"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startupArtwork).getVisibility());
    }
}
