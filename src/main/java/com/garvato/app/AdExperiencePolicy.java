package com.garvato.app;

/** Frequency rules of the web ad overlay. */
final class AdExperiencePolicy {
    static final int DAILY_CAP = 3;
    static final long CLICK_QUIET_MS = 30L * 60L * 1000L;

    private AdExperiencePolicy() {}

    /**
     * At most DAILY_CAP impressions a day, none within CLICK_QUIET_MS of a click (Long.MAX_VALUE
     * means never clicked), and never over fullscreen playback.
     */
    static boolean mayShowWebAllianceAd(int adCountToday, long msSinceLastClick, boolean playbackFullscreen) {
        return !playbackFullscreen && adCountToday < DAILY_CAP && msSinceLastClick >= CLICK_QUIET_MS;
    }

    /** A WebView's CSS pixel is one dp, so the strip's height in dp is the page's inset. */
    static int contentBottomInsetCssPx(int adHeightDp, boolean enabled) {
        return enabled ? Math.max(0, adHeightDp) : 0;
    }
}
