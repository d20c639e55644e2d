/*
 * Shows a bottom-anchored WebView ad over an Activity's content frame, gated by a persisted daily
 * ad count, the time since the last ad click and the playback state. tryShow checks the frame and
 * the policy, builds the overlay hidden, registers it per activity and loads a bundled page. When
 * that page calls markLoaded, the overlay becomes visible, the content WebView gets a CSS bottom
 * inset and today's count goes up by one. User-gesture navigations go out through ACTION_VIEW,
 * store the click time and dismiss the overlay, which tears down the ad WebView and drops its
 * registry entry.
 */
package com.garvato.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局 WebView 广告层。
 *
 * <p>该类位于 Activity 顶层，而不是播放器内部。
 * 它只负责广告展示与点击分发；外链统一通过 ACTION_VIEW 转交系统
 * 浏览器或应用商店处理。</p>
 */
public final class WebAllianceAdOverlay {

    /**
     * Tag set on the overlay so tryShow can find an overlay already present in the host frame.
     */
    private static final String OVERLAY_TAG = "ys_web_alliance_ad_overlay";
    private static final String PREFS = "web_alliance_ad_policy";
    private static final String KEY_DAY = "day";
    private static final String KEY_COUNT = "count";
    private static final String KEY_LAST_CLICKED = "last_clicked";
    /**
     * Converted to pixels for the layout height, but passed as dp to the policy when it computes
     * the CSS inset.
     */
    private static final int AD_HEIGHT_DP = 132;

    /**
     * Per-activity registry that lets dismissActive reach an overlay it did not create; dismiss
     * removes entries.
     */
    private static final Map<Activity, WebAllianceAdOverlay> activeOverlays = new HashMap<>();

    private final Activity activity;
    private final FrameLayout host;
    private final FrameLayout overlay;
    private final WebView adWebView;
    private final WebView contentWebView;
    private final int adHeightPx;
    /**
     * Makes repeated markLoaded calls count as one impression per overlay.
     */
    private boolean adLoadRecorded;
    /**
     * Makes dismiss run once and blocks a reveal that arrives after dismissal.
     */
    private boolean dismissed;

    /** 若频控、位置与当前播放状态允许，则立即尝试展示覆盖广告层。 */
    public static boolean tryShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof FrameLayout)) {
            return false;
        }
        FrameLayout host = (FrameLayout) contentView;
        if (host.findViewWithTag(OVERLAY_TAG) != null) {
            return false;
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        int today = dayKey();
        // A stored day key that differs from today's counts as zero ads, so the daily count resets
        // without a scheduled job.
        int adCountToday = prefs.getInt(KEY_DAY, 0) == today ? prefs.getInt(KEY_COUNT, 0) : 0;
        long lastClickedAt = prefs.getLong(KEY_LAST_CLICKED, 0L);
        // A click time of zero (never clicked) maps to Long.MAX_VALUE so the policy sees it as
        // long ago; max clamps a negative gap if the clock moved backwards.
        long sinceLastClick = lastClickedAt <= 0L ? Long.MAX_VALUE : Math.max(0L, System.currentTimeMillis() - lastClickedAt);
        // Only a HybridActivity can report fullscreen playback; other activities pass false.
        boolean playbackFullscreen = activity instanceof HybridActivity
                && ((HybridActivity) activity).isPlaybackFullscreenForAds();
        if (!AdExperiencePolicy.mayShowWebAllianceAd(adCountToday, sinceLastClick, playbackFullscreen)) {
            return false;
        }

        // Registered before show so dismissActive can close it while the page is still loading.
        WebAllianceAdOverlay activeOverlay = new WebAllianceAdOverlay(activity, host);
        activeOverlays.put(activity, activeOverlay);
        activeOverlay.show();
        return true;
    }

    /** 关闭属于该 Activity 的当前广告层。 */
    public static void dismissActive(Activity activity) {
        WebAllianceAdOverlay activeOverlay = activeOverlays.get(activity);
        if (activeOverlay != null) {
            activeOverlay.dismiss();
        }
    }

    private WebAllianceAdOverlay(Activity activity, FrameLayout host) {
        this.activity = activity;
        this.host = host;
        this.adHeightPx = dp(AD_HEIGHT_DP);
        contentWebView = activity.findViewById(R.id.webView);

        overlay = new FrameLayout(activity);
        overlay.setTag(OVERLAY_TAG);
        overlay.setElevation(dp(24));
        overlay.setBackgroundColor(Color.TRANSPARENT);
        // Stays hidden until the page calls markLoaded, so a page that never loads or never calls
        // it shows no empty strip.
        overlay.setVisibility(View.INVISIBLE);

        adWebView = new WebView(activity);
        WebSettings settings = adWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The bridge name must match the one the bundled page calls and the one dismiss removes.
        adWebView.addJavascriptInterface(new AdLoaderBridge(), "YsAdHost");
        adWebView.setBackgroundColor(Color.TRANSPARENT);
        adWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the URL itself; this happens for subframe
                // loads, navigations without a gesture, and schemes that openExternalUrl rejects.
                return request.isForMainFrame()
                        && request.hasGesture()
                        && openExternalUrl(request.getUrl());
            }
        });
        adWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Windows opened by script without a user gesture are refused.
                if (!isUserGesture) {
                    return false;
                }
                // This popup WebView is never added to a view; it only catches the first URL the
                // new window tries to load, forwards it and destroys itself.
                WebView popupWebView = new WebView(activity);
                popupWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView popupView, WebResourceRequest request) {
                        openExternalUrl(request.getUrl());
                        popupView.destroy();
                        return true;
                    }
                });
                // Handing the popup back through the transport and sending the message completes
                // the window creation that the ad page asked for.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        overlay.addView(adWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                adHeightPx,
                Gravity.BOTTOM);
        host.addView(overlay, params);
        adWebView.loadUrl("file:///android_asset/web-alliance-ad/index.html");
    }

    private void revealLoadedAd() {
        // markLoaded is posted to the UI thread, so it can run after dismiss or while the activity
        // is finishing.
        if (dismissed || activity.isFinishing()) {
            return;
        }
        setContentBottomInset(true);
        overlay.setVisibility(View.VISIBLE);
    }

    private void setContentBottomInset(boolean enabled) {
        if (contentWebView == null) {
            return;
        }
        // The content page reads this CSS custom property to leave room for the ad; dismiss passes
        // false to ask the policy for the value without the ad.
        int insetCssPx = AdExperiencePolicy.contentBottomInsetCssPx(AD_HEIGHT_DP, enabled);
        contentWebView.evaluateJavascript(
                "document.documentElement.style.setProperty('--ys-native-ad-inset','" + insetCssPx + "px')",
                null);
    }

    private boolean openExternalUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Any scheme other than http, https and market is refused and nothing is recorded.
        if (!"http".equalsIgnoreCase(scheme)
                && !"https".equalsIgnoreCase(scheme)
                && !"market".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(viewIntent);
            // The click time is stored only after startActivity returns; if it throws (for
            // example, when no app handles the URI), the method returns false and the overlay
            // stays.
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_CLICKED, System.currentTimeMillis())
                    .apply();
            dismiss();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        setContentBottomInset(false);
        adWebView.stopLoading();
        // The blank load and the interface removal happen before destroy, which ends all use of
        // this WebView.
        adWebView.loadUrl("about:blank");
        adWebView.removeJavascriptInterface("YsAdHost");
        adWebView.destroy();
        host.removeView(overlay);
        // The entry is removed only if it still points here, since a later overlay of the same
        // activity may have replaced it.
        if (activeOverlays.get(activity) == this) {
            activeOverlays.remove(activity);
        }
    }

    private static int dayKey() {
        Calendar calendar = Calendar.getInstance();
        // Year times 1000 plus day of year, so day 45 of year Y gives Y*1000+45; because the day
        // of year never exceeds 366, keys for different days never collide and they increase over
        // time.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    private int dp(int value) {
        // For example, 132 dp at density 2.75 gives 363 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private final class AdLoaderBridge {
        @JavascriptInterface
        public void markLoaded() {
            // JavaScript interface methods run on a WebView background thread, so state and views
            // are touched only inside this UI-thread task.
            activity.runOnUiThread(() -> {
                if (adLoadRecorded || dismissed || activity.isFinishing()) {
                    return;
                }
                adLoadRecorded = true;
                // The ad is shown before the count is written, and the count is written once
                // because adLoadRecorded is set just above.
                revealLoadedAd();
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
                int today = dayKey();
                int countToday = prefs.getInt(KEY_DAY, 0) == today ? prefs.getInt(KEY_COUNT, 0) : 0;
                prefs.edit()
                        .putInt(KEY_DAY, today)
                        .putInt(KEY_COUNT, countToday + 1)
                        .apply();
            });
        }
    }
}
