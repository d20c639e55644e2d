/*
 * Robolectric checks of the web ad overlay in HybridActivity through its JavaScript bridge. They
 * cover when the ad may show, how it is revealed and counted once loaded, how a tapped link opens
 * outside the app, and how hiding, fullscreen and the daily cap remove or refuse it. They also
 * cover the pure rules of AdExperiencePolicy.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class AdOverlayTest {
    /**
     * The overlay is found by its tag in the content view; the result is null once the overlay has
     * been removed.
     */
    private static View overlay(HybridActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).findViewWithTag("ys_web_alliance_ad_overlay");
    }

    /**
     * Invokes the private markLoaded of the object registered as YsAdHost by reflection, as the ad
     * page would, and then idle runs the UI work it posts.
     */
    private static void markLoaded(WebView ad) throws Exception {
        Object host = shadowOf(ad).getJavascriptInterface("YsAdHost");
        java.lang.reflect.Method markLoaded = host.getClass().getDeclaredMethod("markLoaded");
        markLoaded.setAccessible(true);
        markLoaded.invoke(host);
        idle();
    }

    @Test public void theAdIsRevealedWhenLoadedCountedAndATappedLinkOpensOutside() throws Exception {
        HybridActivity activity = launch();
        // The detail placement is refused while app_session is accepted.
        assertFalse(bridge(activity).maybeShowWebAllianceAd("detail"));
        assertTrue(bridge(activity).maybeShowWebAllianceAd("app_session"));
        View overlay = overlay(activity);
        // The overlay is added hidden and stays so until the page reports that it has loaded.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        WebView ad = (WebView) ((ViewGroup) overlay).getChildAt(0);
        assertEquals("file:///android_asset/web-alliance-ad/index.html", shadowOf(ad).getLastLoadedUrl());
        markLoaded(ad);
        // A second load report leaves the count at 1, so one show is counted once.
        markLoaded(ad);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(script("'--ys-native-ad-inset','132px'"));
        SharedPreferences prefs = activity.getSharedPreferences("web_alliance_ad_policy", 0);
        assertEquals(1, prefs.getInt("count", 0));

        // A tapped link is handled by the app and sent out as an ACTION_VIEW intent; the click
        // time is stored, the overlay is removed, the content inset drops to 0px, and the click
        // pause then refuses a new show.
        assertTrue(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, request("https://ads.videoapp.example/landing", true, true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.videoapp.example/landing", opened.getDataString());
        assertTrue(prefs.getLong("last_clicked", 0) > 0);
        assertNull(overlay(activity));
        assertNotNull(script("'--ys-native-ad-inset','0px'"));
        assertFalse(bridge(activity).maybeShowWebAllianceAd("app_session"));
    }

    @Test public void fullscreenAndHideDismissTheAdAndTheDailyCountRestartsTheNextDay() {
        HybridActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("web_alliance_ad_policy", 0);
        Calendar today = Calendar.getInstance();
        // The day number is year times 1000 plus day of year, so day 45 of year Y is Y*1000+45;
        // storing the day before with a full count shows that a new day resets the cap.
        int day = today.get(Calendar.YEAR) * 1000 + today.get(Calendar.DAY_OF_YEAR);
        prefs.edit().putInt("day", day - 1).putInt("count", AdExperiencePolicy.DAILY_CAP).commit();
        assertTrue(bridge(activity).maybeShowWebAllianceAd("app_session"));
        bridge(activity).hideWebAllianceAd();
        idle();
        assertNull(overlay(activity));

        assertTrue(bridge(activity).maybeShowWebAllianceAd("app_session"));
        // Entering inline fullscreen removes the overlay and refuses new shows until fullscreen
        // ends.
        bridge(activity).setInlineFullscreen(true);
        idle();
        assertNull(overlay(activity));
        assertFalse(bridge(activity).maybeShowWebAllianceAd("app_session"));
        bridge(activity).setInlineFullscreen(false);
        idle();
        // On the same day, a count at the cap refuses the ad.
        prefs.edit().putInt("day", day).putInt("count", AdExperiencePolicy.DAILY_CAP).commit();
        assertFalse(bridge(activity).maybeShowWebAllianceAd("app_session"));
    }

    @Test public void policyCapsADayWaitsAfterAClickAndStaysOffFullscreen() {
        // Arguments are the day's count, the time since the last click (Long.MAX_VALUE when none)
        // and fullscreen; exactly CLICK_QUIET_MS already allows a show, one millisecond less does
        // not.
        assertTrue(AdExperiencePolicy.mayShowWebAllianceAd(0, Long.MAX_VALUE, false));
        assertTrue(AdExperiencePolicy.mayShowWebAllianceAd(AdExperiencePolicy.DAILY_CAP - 1, Long.MAX_VALUE, false));
        assertFalse(AdExperiencePolicy.mayShowWebAllianceAd(AdExperiencePolicy.DAILY_CAP, Long.MAX_VALUE, false));
        assertFalse(AdExperiencePolicy.mayShowWebAllianceAd(0, AdExperiencePolicy.CLICK_QUIET_MS - 1, false));
        assertTrue(AdExperiencePolicy.mayShowWebAllianceAd(0, AdExperiencePolicy.CLICK_QUIET_MS, false));
        assertFalse(AdExperiencePolicy.mayShowWebAllianceAd(0, Long.MAX_VALUE, true));
        // The inset passes through only while the ad is shown, and is 0 otherwise.
        assertEquals(132, AdExperiencePolicy.contentBottomInsetCssPx(132, true));
        assertEquals(0, AdExperiencePolicy.contentBottomInsetCssPx(132, false));
    }
}
