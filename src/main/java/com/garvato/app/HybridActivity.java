/*
 * Hosts the app's bundled HTML interface in a WebView and backs it with native services that page
 * scripts reach through the JavaScript bridge. These services are an inline ExoPlayer laid over
 * the page, a standalone player activity, playback line probing, DLNA casting, self-update
 * download and install, an on-disk image cache, and a one-time move of stored web data between
 * packages. Bridge calls arrive off the main thread, and most are posted to it with runOnUiThread;
 * native results go back by calling optional window functions through evaluateJavascript. Inline
 * playback state lives in shared fields, and a generation counter makes watchdogs, prepare threads
 * and failure reports from an older play request do nothing once a newer request or a stop has
 * bumped it. Lifecycle callbacks pause and later resume playback, or leave it running in
 * picture-in-picture, and the orientation listener is enabled only while a visible, focused inline
 * player qualifies.
 */
package com.garvato.app;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HybridActivity extends AppCompatActivity {
    /**
     * Every download writes to this one name with append off, so a new update download replaces
     * the previous file instead of piling up copies.
     */
    private static final String APK_FILE_NAME = "garvato-update.apk";
    /**
     * Manifest locations are tried in order; the first one that parses and passes the package,
     * version-code and APK checks in checkForUpdates wins, and the rest are not fetched.
     */
    private static final String[] UPDATE_URLS = {
        "https://tv.videoapp.example/latest-garvato.json",
        "https://c.videomirror.example/latest-garvato.json",
        "https://t.videomirror.example/latest-garvato.json"
    };
    private static final String NETWORK_PREFS = "ys_network_prefs";
    /**
     * The import flag under this file is set only after imported data has been written into web
     * storage, so a failed or empty import is tried again on a later launch.
     */
    private static final String MIGRATION_PREFS = "garvato_package_migration";
    private static final String MIGRATION_IMPORTED = "legacy_data_imported_provider_v2";
    /**
     * The stored mode is one of "light", "dark" or "system"; onCreate reads it with "dark" as the
     * default and Bridge.setThemeAppearance writes it.
     */
    private static final String THEME_PREFS = "ys_theme_prefs";
    private static final String THEME_MODE = "theme_mode";
    private static final String MIGRATION_GUIDE_URL = "https://d.videoapp.example/";
    private WebView webView;
    private View startupArtwork;
    /**
     * Set once the fade-out starts, so the page-finished call and the 4000 ms fallback cannot both
     * animate the artwork.
     */
    private boolean startupArtworkDismissed = false;
    private long startupArtworkShownAt;
    private static final long STARTUP_ARTWORK_MIN_MS = 900L;
    private final Handler startupHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can drop the pending fallback before
     * it is posted again with a shorter delay.
     */
    private final Runnable startupArtworkFallback = this::dismissStartupArtwork;
    /**
     * Non-null while the page's own HTML video sits in custom-view fullscreen on the decor view;
     * that state blocks orientation tracking and keeps lockPortraitUi from forcing portrait.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    private FullscreenChromeClient fullscreenChromeClient;
    /**
     * Orientation requested when custom-view fullscreen opens; the page can switch it to portrait
     * through the bridge, and onHideCustomView puts it back to landscape for the next time.
     */
    private int fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private AlertDialog apkProgressDialog;
    private ProgressBar apkProgressBar;
    private TextView apkProgressPercent;
    private TextView apkProgressSize;
    /**
     * Instance state, so the update check runs once per activity instance; recreate() after a
     * renderer crash makes a new instance and therefore another check.
     */
    private boolean updateCheckedThisLaunch = false;
    private FrameLayout inlinePlayerLayer;
    private PlayerView inlinePlayerView;
    private ImageButton inlineFullscreenExit;
    private ImageButton inlineCastButton;
    private ImageButton inlinePreviousButton;
    private ImageButton inlineNextButton;
    private ExoPlayer inlinePlayer;
    private TextView inlineGestureFeedback;
    private boolean inlineFullscreen = false;
    private OrientationEventListener playbackOrientationListener;
    private boolean playbackOrientationListening;
    private int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Decides from sensor angles when rotating the phone should enter or leave inline fullscreen;
     * evaluatePlaybackRotation feeds it and treats 0 as no change yet, 1 as enter and any other
     * value as leave.
     */
    private final PlaybackRotationPolicy playbackRotationPolicy = new PlaybackRotationPolicy();
    private final Handler playbackRotationHandler = new Handler(Looper.getMainLooper());
    private final Runnable playbackRotationCheck = this::evaluatePlaybackRotation;
    /**
     * Pending is true from the picture-in-picture request until the posted entry attempt or
     * onPictureInPictureModeChanged settles it; both flags hide the inline controls and stop
     * rotation handling.
     */
    private boolean inlinePictureInPicture = false;
    private boolean inlinePictureInPicturePending = false;
    private boolean inlineControllerVisible = false;
    private boolean inlineHasPreviousEpisode = false;
    private boolean inlineHasNextEpisode = false;
    /**
     * Identifies what the inline player is showing; a videoId of 0 or less means there is nothing
     * to save, so syncInlineProgressToWeb returns at once.
     */
    private int inlineVideoId = 0;
    private int inlineLine = 0;
    private int inlineEpisode = 0;
    /**
     * Page-supplied bounds already converted to pixels; a width or height of 0 means no bounds
     * have arrived yet, and applyInlinePlayerBounds then leaves the layout alone.
     */
    private int inlineLeftPx = 0;
    private int inlineTopPx = 0;
    private int inlineWidthPx = 0;
    private int inlineHeightPx = 0;
    /**
     * Displayed video size after the pixel aspect ratio and rotation are applied; 0 means unknown,
     * which makes fullscreen pick landscape and keeps rotation handling off.
     */
    private int inlineVideoWidth = 0;
    private int inlineVideoHeight = 0;
    /**
     * Incremented by every play request and every stop; callbacks capture the value and quit when
     * it no longer matches. A failure-reported value of -1 means nothing has been reported for the
     * current generation.
     */
    private int inlinePlayGeneration = 0;
    private int inlineFailureReportedGeneration = -1;
    /**
     * Volatile because the page bumps it from a bridge thread while a running probe reads it
     * through its cancel check.
     */
    private volatile int playbackLineProbeGeneration = 0;
    private String inlineOriginalUrl = "";
    private boolean inlineHasBeenReady = false;
    private boolean inlineBufferingReported = false;
    /**
     * True from a play request until stopInlinePlayer; while set, automatic line probes cancel
     * themselves so they do not compete with playback for bandwidth.
     */
    private volatile boolean playbackBlocksLineProbe = false;
    private ConnectivityManager playbackConnectivityManager;
    private ConnectivityManager.NetworkCallback playbackNetworkCallback;
    /**
     * Last network profile string sent to the page, so that only a real change in profile reaches
     * the page.
     */
    private String lastPlaybackNetworkProfile = "";
    private final Handler playbackNetworkHandler = new Handler(Looper.getMainLooper());
    private final Runnable playbackNetworkChanged = this::notifyPlaybackNetworkChanged;
    /**
     * Records whether playback should restart when the activity comes back: set in onPause from
     * playWhenReady, or by a play request that arrives while paused.
     */
    private boolean resumeInlinePlaybackOnResume = false;
    private boolean activityPaused = false;
    private boolean packageMigrationHandled = false;
    private boolean lightSystemBars = false;
    /**
     * The pending watchdog Runnables are kept so they can be removed from inlineProgressHandler;
     * null means none is scheduled.
     */
    private Runnable inlineStartupWatchdog;
    private Runnable inlineRebufferWatchdog;
    private static final int REQUEST_NATIVE_PLAYER = 810;
    private final Handler inlineProgressHandler = new Handler(Looper.getMainLooper());
    /**
     * Saves progress locally and pushes it to the page every 5000 ms while the inline player is
     * playing.
     */
    private final Runnable inlineProgressSaver = new Runnable() {
        @Override public void run() {
            if (inlinePlayer == null) return;
            syncInlineProgressToWeb();
            // Re-arm only while playing; onIsPlayingChanged restarts it when playback resumes.
            if (inlinePlayer.isPlaying()) inlineProgressHandler.postDelayed(this, 5000);
        }
    };
    /**
     * 0 means undecided or a tap, 1 a horizontal seek, 2 a vertical drag on the left half
     * (brightness), 3 a vertical drag on the right half (volume).
     */
    private int inlineGestureMode = 0; private float inlineTouchDownX = 0, inlineTouchDownY = 0;
    /**
     * Values captured on ACTION_DOWN; every drag is measured from these, not from the previous
     * move event, so a gesture can be reversed by dragging back.
     */
    private long inlineTouchStartPositionMs = 0, inlineTouchTargetPositionMs = 0;
    private float inlineTouchStartBrightness = 0.5f;
    private int inlineTouchStartVolume = 0;
    private float inlineTouchStartSpeed = 1f;
    private boolean inlineLongPressSpeedActive = false;
    private boolean inlinePlayerHiddenForTopPanel = false;
    /**
     * Fires 500 ms after ACTION_DOWN; it only speeds up to 2x when playback is running and the
     * finger has not yet started a drag gesture.
     */
    private final Runnable inlineLongPressSpeed = () -> {
        if (inlinePlayer != null && inlinePlayer.isPlaying() && inlineGestureMode == 0) {
            inlineLongPressSpeedActive = true; inlinePlayer.setPlaybackSpeed(2f); showGestureFeedback("2.0x 快速播放");
        }
    };
    private final Runnable hideGestureFeedback = () -> { if (inlineGestureFeedback != null) inlineGestureFeedback.setVisibility(View.GONE); };

    /**
     * Allows only one APK download at a time; it is set before the worker starts and cleared on
     * the main thread when the download succeeds or fails.
     */
    private volatile boolean apkDownloadInProgress = false;
    // A downloaded APK that waits for the install permission; onResume installs it once granted.
    private Uri pendingInstallApkUri;

    /**
     * Short timeouts suit image fetches done on WebView request threads; the same client also
     * fetches the update manifests.
     */
    private final OkHttpClient imageClient = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();
    private final OkHttpClient apkClient = ApkDownloadTransport.createClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page UI is portrait-only; landscape is requested only by inline fullscreen or
        // web-video fullscreen, and lockPortraitUi restores portrait afterwards.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_hybrid);
        getWindow().getDecorView().setFitsSystemWindows(true);
        SharedPreferences savedTheme = getSharedPreferences(THEME_PREFS, MODE_PRIVATE);
        String themeMode = savedTheme.getString(THEME_MODE, "dark");
        // "system" follows the device night mode: with night mode off it yields light bars, while
        // a missing preference falls back to "dark" and so to dark bars.
        boolean startsInLightTheme = "light".equals(themeMode)
                || (("system".equals(themeMode)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES));
        applySystemBarTheme(startsInLightTheme);
        webView = findViewById(R.id.webView);
        startupArtwork = findViewById(R.id.startupArtwork);
        // Start time for the minimum display time; the 4000 ms fallback hides the artwork even if
        // the page never reports a finished load.
        startupArtworkShownAt = SystemClock.uptimeMillis();
        startupHandler.postDelayed(startupArtworkFallback, 4000);
        inlinePlayerLayer = findViewById(R.id.inlinePlayerLayer);
        inlinePlayerView = findViewById(R.id.inlinePlayerView);
        inlineFullscreenExit = findViewById(R.id.inlineFullscreenExit);
        inlineCastButton = findViewById(R.id.inlineCastButton);
        inlinePreviousButton = findViewById(R.id.inlinePreviousButton);
        inlineNextButton = findViewById(R.id.inlineNextButton);
        inlineGestureFeedback = findViewById(R.id.inlineGestureFeedback);
        inlinePlayerView.setControllerAutoShow(true);
        inlinePlayerView.setControllerShowTimeoutMs(4000);
        // Tracks the controller's visibility because the tap handler toggles it and the fullscreen
        // exit button is shown only alongside it.
        inlinePlayerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            inlineControllerVisible = visibility == View.VISIBLE; updateInlineControlVisibility();
        });
        inlineFullscreenExit.setOnClickListener(v -> setInlineFullscreen(false));
        inlinePlayerView.setFullscreenButtonClickListener(this::setInlineFullscreen);
        // Each button calls an optional page function guarded with &&, so a page that lacks the
        // function simply ignores the tap.
        inlineCastButton.setOnClickListener(v -> evaluateWebPlayerAction("window.castSelected&&window.castSelected()"));
        inlinePreviousButton.setOnClickListener(v -> evaluateWebPlayerAction("window.prevEpisode&&window.prevEpisode()"));
        inlineNextButton.setOnClickListener(v -> evaluateWebPlayerAction("window.nextEpisode&&window.nextEpisode()"));
        findViewById(R.id.inlineRefreshButton).setOnClickListener(v -> evaluateWebPlayerAction("window.loadInlinePlayer&&window.loadInlinePlayer()"));
        findViewById(R.id.inlineWindowButton).setOnClickListener(v -> enterInlinePictureInPicture());
        setupInlinePlayerGestures();
        // Stores the latest sensor angle and re-evaluates rotation; it is created disabled and
        // enabled only by updatePlaybackOrientationListener.
        playbackOrientationListener = new OrientationEventListener(this) {
            @Override public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation; evaluatePlaybackRotation();
            }
        };
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Multiple windows together with script-opened windows make window.open reach
        // FullscreenChromeClient.onCreateWindow, which routes the target URL.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Lets the page start media without a tap, which autoplay after auto line switches relies
        // on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends an app token to the default user agent so servers and the page can recognise the
        // in-app WebView.
        settings.setUserAgentString(settings.getUserAgentString() + " DaishuVideoApp/1.1.26");
        webView.setWebViewClient(new CachedWebViewClient());
        fullscreenChromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(fullscreenChromeClient);
        webView.setDownloadListener(new ApkDownloadListener());
        // Exposes Bridge to page scripts as window.YsNative; its methods are called on a WebView
        // background thread, not the main thread.
        webView.addJavascriptInterface(new Bridge(), "YsNative");
        // Loading the bundled page triggers onPageFinished, which dismisses the startup artwork
        // and runs the one-time migration step.
        webView.loadUrl("file:///android_asset/h5/index.html");
        registerPlaybackNetworkMonitor();
        checkForUpdatesIfDue();
    }

    /**
     * Keeps the artwork up for at least STARTUP_ARTWORK_MIN_MS; for example, a page that finishes
     * 300 ms after onCreate leaves 600 ms, so the fallback is rescheduled for then, and the fade
     * of 180 ms starts only on that later call.
     */
    private void dismissStartupArtwork() {
        if (startupArtworkDismissed || startupArtwork == null) return;
        long elapsed = SystemClock.uptimeMillis() - startupArtworkShownAt;
        long remaining = STARTUP_ARTWORK_MIN_MS - elapsed;
        if (remaining > 0) {
            startupHandler.removeCallbacks(startupArtworkFallback);
            startupHandler.postDelayed(startupArtworkFallback, remaining); return;
        }
        startupArtworkDismissed = true;
        startupArtwork.animate().alpha(0f).setDuration(180)
                .withEndAction(() -> {
                    // The end action checks for null again because the view reference can be gone
                    // by the time the animation ends.
                    if (startupArtwork != null) startupArtwork.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * Clamped to 0 so that a missing player, a negative position or an unset duration is reported
     * as 0 instead of a negative number.
     */
    private long inlinePositionMs() { return inlinePlayer != null ? Math.max(0, inlinePlayer.getCurrentPosition()) : 0; }
    private long inlineDurationMs() { return inlinePlayer != null ? Math.max(0, inlinePlayer.getDuration()) : 0; }

    /**
     * Writes progress to local storage through PlayerActivity, then passes the same numbers to the
     * page. Nothing is sent without a video id or while both position and duration are 0, as
     * before the first load, so a blank load never overwrites saved progress.
     */
    private void syncInlineProgressToWeb() {
        if (webView == null || inlineVideoId <= 0) return;
        long position = inlinePositionMs(); long duration = inlineDurationMs();
        if (position <= 0 && duration <= 0) return;
        PlayerActivity.savePlaybackProgress(this, inlineVideoId, inlineLine, inlineEpisode, position, duration);
        webView.evaluateJavascript("window.YsNativeProgress && window.YsNativeProgress(" + position + "," + duration + "," + inlineVideoId + "," + inlineLine + "," + inlineEpisode + ")", null);
    }

    /**
     * Null and empty scripts are ignored, and so is a WebView already dropped after a renderer
     * crash.
     */
    private void evaluateWebPlayerAction(String script) {
        if (webView != null && script != null && !script.isEmpty()) webView.evaluateJavascript(script, null);
    }

    /**
     * Previous and next follow only the page's episode flags, while the fullscreen exit button
     * also needs the controller shown, no picture-in-picture, a visible layer and inline
     * fullscreen.
     */
    private void updateInlineControlVisibility() {
        boolean visible = inlineControllerVisible && !inlinePictureInPicture
                && !inlinePictureInPicturePending
                && inlinePlayerLayer != null && inlinePlayerLayer.getVisibility() == View.VISIBLE;
        if (inlinePreviousButton != null)
            inlinePreviousButton.setVisibility(inlineHasPreviousEpisode
                    ? View.VISIBLE
                    : View.GONE);
        if (inlineNextButton != null)
            inlineNextButton.setVisibility(inlineHasNextEpisode
                    ? View.VISIBLE
                    : View.GONE);
        if (inlineFullscreenExit != null)
            inlineFullscreenExit.setVisibility(visible && inlineFullscreen
                    ? View.VISIBLE
                    : View.GONE);
    }

    private void setInlineEpisodeNavigation(boolean hasPrevious, boolean hasNext) {
        inlineHasPreviousEpisode = hasPrevious; inlineHasNextEpisode = hasNext; updateInlineControlVisibility();
    }

    /**
     * The generation is bumped first so that any prepare thread, watchdog or failure report still
     * in flight for the old request sees a mismatch and does nothing.
     */
    private void stopInlinePlayer() {
        stopPlaybackOrientationListener();
        ++inlinePlayGeneration;
        cancelInlineLongPressSpeed(); cancelInlineStartupWatchdog(); cancelInlineRebufferWatchdog();
        inlineFailureReportedGeneration = -1;
        inlineProgressHandler.removeCallbacks(inlineProgressSaver);
        // Progress must be synced before release: once inlinePlayer is null the position reads as
        // 0 and the sync would return without saving.
        syncInlineProgressToWeb();
        if (inlinePlayer != null) { inlinePlayer.release(); inlinePlayer = null; }
        stopPlaybackOrientationListener(); playbackRotationPolicy.reset();
        if (inlinePlayerView != null) inlinePlayerView.setPlayer(null); if (inlinePlayerLayer != null) inlinePlayerLayer.setVisibility(View.GONE);
        inlinePlayerHiddenForTopPanel = false;
        if (inlineFullscreenExit != null) inlineFullscreenExit.setVisibility(View.GONE);
        inlineFullscreen = false; inlineControllerVisible = false;
        inlineHasPreviousEpisode = false; inlineHasNextEpisode = false;
        updateInlineControlVisibility(); inlineVideoWidth = 0; inlineVideoHeight = 0;
        inlineOriginalUrl = ""; inlineHasBeenReady = false; inlineBufferingReported = false;
        playbackBlocksLineProbe = false;
        // Resets the screen-on flag, returns to portrait unless web-video fullscreen is open, and
        // shows the system bars again.
        resumeInlinePlaybackOnResume = false; setPlaybackScreenOn(false); lockPortraitUi(); showSystemBars();
    }

    private void setPlaybackScreenOn(boolean keepAwake) {
        if (keepAwake)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void cancelInlineStartupWatchdog() {
        if (inlineStartupWatchdog != null) { inlineProgressHandler.removeCallbacks(inlineStartupWatchdog); inlineStartupWatchdog = null; }
    }

    private void cancelInlineRebufferWatchdog() {
        if (inlineRebufferWatchdog != null) { inlineProgressHandler.removeCallbacks(inlineRebufferWatchdog); inlineRebufferWatchdog = null; }
    }

    /**
     * Runs 16000 ms after a rebuffer that follows a ready state. It reports only if the same
     * generation is still buffering with the activity in the foreground and no gesture under way,
     * so a seek drag or a pause does not count as a stall.
     */
    private void scheduleInlineRebufferWatchdog(final int generation) {
        cancelInlineRebufferWatchdog();
        inlineRebufferWatchdog = () -> {
            // Clears the field first, so the fields show nothing pending once the check has run,
            // whichever way it returns.
            inlineRebufferWatchdog = null;
            if (generation != inlinePlayGeneration || inlinePlayer == null || !inlineHasBeenReady
                    || activityPaused || inlineGestureMode != 0
                    || inlinePlayer.getPlaybackState() != Player.STATE_BUFFERING) return;
            // Records the stall for line ranking, then tells the page about quality and congestion
            // so it can choose whether to switch lines.
            PlaybackLineSelector.recordStall(this, inlineOriginalUrl);
            if (webView != null) webView.evaluateJavascript(
                    "window.recordPlaybackQuality && window.recordPlaybackQuality('stall',16000,0);"
                    + "window.notifyPlaybackCongestion && window.notifyPlaybackCongestion('当前线路长时间缓冲')",
                    null);
        };
        inlineProgressHandler.postDelayed(inlineRebufferWatchdog, 16000);
    }

    /**
     * Fires 28000 ms after a play request unless playback starts or the request is superseded; a
     * player that exists but is not ready or ended gives a load-timeout message, and no player at
     * all, as when the prepare thread never delivered, gives a connection-timeout message.
     */
    private void scheduleInlineStartupWatchdog(final int generation) {
        cancelInlineStartupWatchdog();
        inlineStartupWatchdog = () -> {
            if (generation != inlinePlayGeneration) return;
            if (inlinePlayer != null) {
                int state = inlinePlayer.getPlaybackState();
                if (state != Player.STATE_READY && state != Player.STATE_ENDED)
                    reportInlinePlaybackFailure(generation, "片源加载超时，正在切换线路");
                return;
            }
            reportInlinePlaybackFailure(generation, "片源连接超时，正在切换线路");
        };
        inlineProgressHandler.postDelayed(inlineStartupWatchdog, 28000);
    }

    /**
     * Reports at most one failure per generation; for example, if the startup watchdog and
     * onPlayerError both fire for generation 5, only the first records a failure and asks the page
     * to switch lines.
     */
    private void reportInlinePlaybackFailure(int generation, String message) {
        if (generation != inlinePlayGeneration || inlineFailureReportedGeneration == generation) return;
        inlineFailureReportedGeneration = generation;
        cancelInlineStartupWatchdog();
        cancelInlineRebufferWatchdog();
        PlaybackLineSelector.recordFailure(this, inlineOriginalUrl);
        // Drops the filtered playlist kept for this URL, so a later retry of the same line
        // prepares it again.
        M3u8AdFilter.invalidate(this, inlineOriginalUrl);
        // JSONObject.quote turns the message into a quoted JavaScript string literal, so quotes or
        // backslashes in it cannot break the script.
        if (webView != null) webView.evaluateJavascript("window.autoSwitchLine && window.autoSwitchLine(" + JSONObject.quote(message == null ? "当前线路不可用，正在切换线路" : message) + ")", null);
    }

    /**
     * Skips the portrait request while either fullscreen mode is active, because each of those
     * manages orientation itself.
     */
    private void lockPortraitUi() {
        if (!inlineFullscreen && fullscreenView == null)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The touch listener always returns true and so consumes every event; taps, seeks, brightness,
     * volume and long-press speed are all handled here instead of by the player view.
     */
    private void setupInlinePlayerGestures() {
        inlinePlayerView.setOnTouchListener((view, event) -> {
            // Sizes are clamped to at least 1 so the per-pixel ratios in the drag handlers never
            // divide by zero.
            int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
            switch (event.getActionMasked()) {
            // Records where the finger went down and the starting position, brightness, volume and
            // speed, then arms the long-press timer.
            case MotionEvent.ACTION_DOWN:
                inlineGestureMode = 0; inlineLongPressSpeedActive = false;
                inlineTouchDownX = event.getX(); inlineTouchDownY = event.getY();
                inlineTouchTargetPositionMs = inlineTouchStartPositionMs = inlinePositionMs();
                inlineTouchStartBrightness = currentWindowBrightness();
                AudioManager downAudio = (AudioManager) getSystemService(AUDIO_SERVICE);
                inlineTouchStartVolume = downAudio != null ? downAudio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
                inlineTouchStartSpeed = inlinePlayer != null ? inlinePlayer.getPlaybackParameters().speed : 1f;
                inlineProgressHandler.removeCallbacks(inlineLongPressSpeed);
                inlineProgressHandler.postDelayed(inlineLongPressSpeed, 500);
                return true;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getX() - inlineTouchDownX, deltaY = event.getY() - inlineTouchDownY;
                // The gesture kind is fixed once movement passes the touch slop. A mostly
                // horizontal drag seeks, and a vertical one picks brightness or volume from where
                // the finger went down; for example, on a 1080 px wide view, a vertical drag
                // starting at x = 300 adjusts brightness.
                if (inlineGestureMode == 0) {
                    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    if (Math.max(Math.abs(deltaX), Math.abs(deltaY)) < slop) return true;
                    // Leaving the slop cancels the pending 2x speed-up, so a drag never changes
                    // speed.
                    cancelInlineLongPressSpeed();
                    if (Math.abs(deltaX) >= Math.abs(deltaY)) inlineGestureMode = 1;
                    else inlineGestureMode = inlineTouchDownX < width / 2f ? 2 : 3;
                }
                // During the drag only previews are shown; the seek itself happens once, on
                // release.
                if (inlineGestureMode == 1) updateSeekGesture(deltaX, width);
                else if (inlineGestureMode == 2) updateBrightnessGesture(deltaY, height);
                else if (inlineGestureMode == 3) updateVolumeGesture(deltaY, height);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Read before cancelInlineLongPressSpeed clears it, so release after a long press
                // only hides the feedback and does not also toggle the controller.
                boolean wasLongPressSpeed = inlineLongPressSpeedActive;
                cancelInlineLongPressSpeed();
                if (wasLongPressSpeed) hideGestureFeedbackDelayed();
                else if (inlineGestureMode == 1 && inlinePlayer != null) {
                    inlinePlayer.seekTo(inlineTouchTargetPositionMs); syncInlineProgressToWeb();
                } else if (inlineGestureMode == 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (inlineControllerVisible) inlinePlayerView.hideController();
                    else inlinePlayerView.showController();
                }
                inlineGestureMode = 0; hideGestureFeedbackDelayed(); return true;
            default: return true;
            }
        });
    }

    /**
     * Removes the pending speed-up and, if 2x was active, returns to the speed captured on
     * ACTION_DOWN, with 0.1 as the floor.
     */
    private void cancelInlineLongPressSpeed() {
        inlineProgressHandler.removeCallbacks(inlineLongPressSpeed);
        if (inlineLongPressSpeedActive && inlinePlayer != null)
            inlinePlayer.setPlaybackSpeed(Math.max(.1f, inlineTouchStartSpeed));
        inlineLongPressSpeedActive = false;
    }

    /**
     * A full-width drag moves by one fifth of the duration, clamped between 60 s and 600 s, or by
     * 300 s when the duration is unknown. For a 45-minute video (2,700,000 ms) the range is
     * 540,000 ms, so dragging half the width moves 270,000 ms, and the target is kept within 0 and
     * the duration.
     */
    private void updateSeekGesture(float deltaX, int width) {
        if (inlinePlayer == null) return;
        long duration = inlinePlayer.getDuration(); boolean known = duration > 0 && duration != C.TIME_UNSET;
        long range = known ? Math.min(600_000, Math.max(60_000, duration / 5)) : 300_000;
        long requested = inlineTouchStartPositionMs + Math.round(deltaX / width * range);
        inlineTouchTargetPositionMs = known ? Math.max(0, Math.min(duration, requested)) : Math.max(0, requested);
        showGestureFeedback("进度 " + formatPlaybackTime(inlineTouchTargetPositionMs) + (known ? " / " + formatPlaybackTime(duration) : ""));
    }

    /**
     * A negative window brightness means the window follows the system, so the system setting (0
     * to 255) is scaled to 0 to 1; for example, 128 gives about 0.50. A missing setting gives 0.5.
     */
    private float currentWindowBrightness() {
        float brightness = getWindow().getAttributes().screenBrightness;
        if (brightness >= 0) return brightness;
        try { return Math.max(.01f, Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f); }
        catch (Settings.SettingNotFoundException ignored) { return .5f; }
    }

    /**
     * Dragging up (negative deltaY) brightens; a full-height drag spans the whole range, and the
     * floor of 0.01 keeps the screen from going fully dark. The override affects only this window.
     */
    private void updateBrightnessGesture(float deltaY, int height) {
        float brightness = Math.max(.01f, Math.min(1f, inlineTouchStartBrightness - deltaY / height));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness; getWindow().setAttributes(params);
        showGestureFeedback("亮度 " + Math.round(brightness * 100) + "%");
    }

    /**
     * A full-height drag covers the stream's whole volume range; with a maximum of 15 and a 1000
     * px view, dragging up 200 px adds 3 steps. Flags 0 change the volume without showing the
     * system volume panel.
     */
    private void updateVolumeGesture(float deltaY, int height) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        int maximum = Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        int volume = Math.max(0, Math.min(maximum, inlineTouchStartVolume + Math.round(-deltaY / height * maximum)));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        showGestureFeedback("音量 " + Math.round(volume * 100f / maximum) + "%");
    }

    /**
     * Hours appear only when non-zero: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "1:05".
     */
    private String formatPlaybackTime(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000), hours = seconds / 3600;
        long minutes = seconds % 3600 / 60, remainingSeconds = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, remainingSeconds)
                : String.format(Locale.US, "%d:%02d", minutes, remainingSeconds);
    }

    /**
     * Removes any pending hide, so feedback stays visible for as long as the gesture keeps
     * updating it.
     */
    private void showGestureFeedback(String message) {
        if (inlineGestureFeedback == null) return;
        inlineProgressHandler.removeCallbacks(hideGestureFeedback);
        inlineGestureFeedback.setText(message);
        inlineGestureFeedback.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the feedback 650 ms after the gesture ends; a new gesture cancels this through
     * showGestureFeedback.
     */
    private void hideGestureFeedbackDelayed() {
        inlineProgressHandler.removeCallbacks(hideGestureFeedback);
        inlineProgressHandler.postDelayed(hideGestureFeedback, 650);
    }

    /**
     * Computes the size as displayed: the width is scaled by the pixel aspect ratio, and width and
     * height swap when the decoder has not applied a 90 or 270 degree rotation. For example,
     * 1440x1080 with a pixel ratio of 1.333 becomes 1920x1080.
     */
    private void updateInlineVideoSize(VideoSize videoSize) {
        if (videoSize == null || videoSize.width <= 0 || videoSize.height <= 0) return;
        int displayWidth = Math.max(1, Math.round(videoSize.width * videoSize.pixelWidthHeightRatio));
        int displayHeight = videoSize.height;
        if (videoSize.unappliedRotationDegrees == 90 || videoSize.unappliedRotationDegrees == 270) {
            int rotated = displayWidth; displayWidth = displayHeight; displayHeight = rotated;
        }
        inlineVideoWidth = displayWidth; inlineVideoHeight = displayHeight; applyInlineFullscreenOrientation();
        evaluatePlaybackRotation();
    }

    private void applyInlineFullscreenOrientation() {
        if (!inlineFullscreen) return;
        // Only a known size taller than it is wide gets sensor portrait; square, wide or unknown
        // sizes get sensor landscape.
        setRequestedOrientation(inlineVideoWidth > 0 && inlineVideoHeight > 0 && inlineVideoWidth < inlineVideoHeight
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void setInlineFullscreen(boolean enabled) {
        setInlineFullscreen(enabled, false);
    }

    /**
     * The automatic flag tells the rotation policy's own decisions apart from user actions; only a
     * user change that flips the state is reported to the policy and cancels its pending re-check.
     * Nothing changes while picture-in-picture is active.
     */
    private void setInlineFullscreen(boolean enabled, boolean automatic) {
        if (inlinePlayerLayer == null) return;
        if (inlinePictureInPicture) return;
        if (!automatic && inlineFullscreen != enabled) {
            playbackRotationPolicy.manualChange(); playbackRotationHandler.removeCallbacks(playbackRotationCheck);
        }
        inlineFullscreen = enabled;
        if (enabled) WebAllianceAdOverlay.dismissActive(this);
        inlinePlayerView.setFullscreenButtonState(enabled);
        if (enabled) {
            // Fullscreen fills the parent, while leaving fullscreen restores the last bounds the
            // page supplied.
            inlinePlayerLayer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else applyInlinePlayerBounds();
        // Keeps the player layer above the WebView after its layout parameters change.
        inlinePlayerLayer.bringToFront();
        if (enabled) {
            applyInlineFullscreenOrientation();
            inlinePlayerView.showController(); hideSystemBars();
        } else {
            lockPortraitUi(); showSystemBars();
            // The delay lets the bars and insets settle before the page measures its placeholder
            // again and sends fresh bounds.
            if (webView != null) webView.postDelayed(() -> webView.evaluateJavascript("window.syncNativePlayerBounds && window.syncNativePlayerBounds()", null), 300);
        }
        updateInlineControlVisibility();
    }

    /**
     * The listener may run only while the activity is resumed and focused, with a visible inline
     * player outside picture-in-picture and web-video fullscreen. A device that cannot detect
     * orientation leaves it off, and the listening flag prevents a second enable.
     */
    private void updatePlaybackOrientationListener() {
        boolean active = !activityPaused && inlinePlayer != null
                && !inlinePictureInPicture && !inlinePictureInPicturePending
                && fullscreenView == null
                && hasWindowFocus()
                && inlinePlayerLayer != null
                && inlinePlayerLayer.getVisibility() == View.VISIBLE;
        if (!active) { stopPlaybackOrientationListener(); return; }
        if (!playbackOrientationListening && playbackOrientationListener != null && playbackOrientationListener.canDetectOrientation()) {
            playbackOrientationListening = true; playbackOrientationListener.enable();
        }
    }

    /**
     * Also resets the policy's pending decision and the stored angle, so a later enable starts
     * from an unknown orientation.
     */
    private void stopPlaybackOrientationListener() {
        if (playbackOrientationListener != null) playbackOrientationListener.disable();
        playbackOrientationListening = false; playbackRotationHandler.removeCallbacks(playbackRotationCheck);
        playbackRotationPolicy.cancelPending(); deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    }

    /**
     * Rotation can switch fullscreen only for wide or square video that has not ended, and only
     * when system auto-rotate is on. A 0 decision re-checks after the policy's remaining delay;
     * any other value applies fullscreen at once, marked as automatic.
     */
    private void evaluatePlaybackRotation() {
        playbackRotationHandler.removeCallbacks(playbackRotationCheck);
        boolean eligible = playbackOrientationListening && !activityPaused && hasWindowFocus()
                && inlinePlayer != null
                && !inlinePictureInPicture && !inlinePictureInPicturePending
                && fullscreenView == null && !inlinePlayerHiddenForTopPanel
                && inlinePlayerLayer.getVisibility() == View.VISIBLE && inlineVideoWidth > 0
                && inlineVideoHeight > 0 && inlineVideoWidth >= inlineVideoHeight
                && inlinePlayer.getPlaybackState() != Player.STATE_ENDED;
        if (!eligible || Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            playbackRotationPolicy.cancelPending(); return;
        }
        long now = SystemClock.elapsedRealtime();
        int decision = playbackRotationPolicy.update(deviceOrientation, now, inlineFullscreen);
        if (decision != 0) setInlineFullscreen(decision == 1, true);
        else {
            long delay = playbackRotationPolicy.remainingDelay(now);
            if (delay > 0) playbackRotationHandler.postDelayed(playbackRotationCheck, delay);
        }
    }

    /**
     * Focus is one of the listener conditions, so a dialog or the notification shade taking focus
     * stops rotation handling until focus returns.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updatePlaybackOrientationListener();
    }

    /**
     * True while any playback surface covers the page: inline fullscreen, inline
     * picture-in-picture, including a pending request, or web-video fullscreen.
     */
    boolean isPlaybackFullscreenForAds() {
        return inlineFullscreen || inlinePictureInPicture
                || inlinePictureInPicturePending || fullscreenView != null;
    }

    /**
     * Returns true when the entry attempt has been scheduled, not when picture-in-picture has
     * started; the actual result arrives in the posted callback and in
     * onPictureInPictureModeChanged. It needs Android 8.0 and a visible player that is not already
     * entering picture-in-picture.
     */
    private boolean enterInlinePictureInPicture() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || inlinePlayer == null || inlinePlayerLayer == null
                || inlinePlayerLayer.getVisibility() != View.VISIBLE
                || inlinePictureInPicture || inlinePictureInPicturePending) return false;
        // Inline fullscreen is cleared directly, without setInlineFullscreen, so the rotation
        // policy is not told of a manual change and the layer is not sized back to page bounds
        // before it is made full size below.
        if (inlineFullscreen) {
            inlineFullscreen = false;
            if (inlineFullscreenExit != null) inlineFullscreenExit.setVisibility(View.GONE);
            inlinePlayerView.setFullscreenButtonState(false);
            showSystemBars();
        }
        // Unknown sizes fall back to 16:9, and the ratio is clamped to 0.42 to 2.38, inside the
        // platform's allowed picture-in-picture range. For example, 3840x1080 (3.56) becomes
        // 2570x1080, and 1080x3000 (0.36) becomes 1080x2571.
        int aspectWidth = inlineVideoWidth > 0 ? inlineVideoWidth : 16;
        int aspectHeight = inlineVideoHeight > 0 ? inlineVideoHeight : 9;
        float aspect = (float) aspectWidth / Math.max(1, aspectHeight);
        float maxPipAspect = 2.38f;
        float minPipAspect = 0.42f;
        if (aspect > maxPipAspect) { aspectWidth = Math.round(aspectHeight * maxPipAspect); }
        else if (aspect < minPipAspect) { aspectHeight = Math.round(aspectWidth / minPipAspect); }

        PictureInPictureParams params = PictureInPictureApi.createBuilder()
                .setAspectRatio(new Rational(Math.max(1, aspectWidth), Math.max(1, aspectHeight)))
                .build();
        // Pending is set before the layout changes, so control-visibility and rotation checks made
        // during the change already treat the player as entering picture-in-picture.
        WebAllianceAdOverlay.dismissActive(this); inlinePictureInPicturePending = true;
        stopPlaybackOrientationListener();
        webView.setVisibility(View.GONE);
        inlinePlayerView.hideController(); inlinePlayerView.setUseController(false);
        if (inlineGestureFeedback != null) inlineGestureFeedback.setVisibility(View.GONE);
        updateInlineControlVisibility();
        inlinePlayerLayer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inlinePlayerLayer.bringToFront();
        inlinePlayerLayer.requestLayout(); inlinePlayerLayer.invalidate();

        // Wait two animation frames so the full-size layout is in place before entering PiP.
        inlinePlayerLayer.postOnAnimation(() -> inlinePlayerLayer.postOnAnimation(() -> {
            // Conditions are checked again after the two frames; if playback was stopped, hidden
            // or the activity is finishing in the meantime, the page is restored instead.
            if (!inlinePictureInPicturePending || isFinishing()
                    || inlinePlayer == null
                    || inlinePlayerLayer.getVisibility() != View.VISIBLE) {
                restoreInlinePlayerFromPictureInPicture(); return;
            }
            boolean entered = false;
            try { entered = PictureInPictureApi.enterPictureInPictureMode(this, params); }
            catch (RuntimeException exception) { Log.w("HybridActivity", "Unable to enter picture-in-picture", exception); }
            // A false result or an exception restores the normal page, because
            // onPictureInPictureModeChanged will not be called to do it.
            inlinePictureInPicturePending = false; inlinePictureInPicture = entered;
            if (!entered) restoreInlinePlayerFromPictureInPicture();
        }));
        return true;
    }

    /**
     * Undoes what enterInlinePictureInPicture changed: it shows the WebView, re-enables the
     * controller, returns to page bounds and portrait, and then asks the page to resend its bounds
     * after 180 ms.
     */
    private void restoreInlinePlayerFromPictureInPicture() {
        inlinePictureInPicturePending = false; inlinePictureInPicture = false;
        if (webView != null) webView.setVisibility(View.VISIBLE);
        if (inlinePlayerView != null) inlinePlayerView.setUseController(true);
        updateInlineControlVisibility(); applyInlinePlayerBounds();
        lockPortraitUi();
        showSystemBars();
        updatePlaybackOrientationListener();
        if (webView != null) webView.postDelayed(() -> webView.evaluateJavascript(
                "window.syncNativePlayerBounds&&window.syncNativePlayerBounds()", null), 180);
    }

    /**
     * The callback is the final word on picture-in-picture state; leaving picture-in-picture
     * always goes back through restoreInlinePlayerFromPictureInPicture.
     */
    @Override public void onPictureInPictureModeChanged(
            boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        inlinePictureInPicturePending = false;
        inlinePictureInPicture = isInPictureInPictureMode;
        if (isInPictureInPictureMode) {
            WebAllianceAdOverlay.dismissActive(this);
            if (inlinePlayerView != null) {
                inlinePlayerView.hideController(); inlinePlayerView.setUseController(false);
            }
            if (inlineFullscreenExit != null) inlineFullscreenExit.setVisibility(View.GONE);
            updateInlineControlVisibility();
        } else restoreInlinePlayerFromPictureInPicture();
    }

    /**
     * Page coordinates are CSS pixels rounded to whole numbers and scaled by density; for example,
     * a width of 360 at density 3 gives 1080 px. Width and height are at least 1, and while
     * fullscreen the bounds are only stored, to be applied on exit.
     */
    private void setInlinePlayerBounds(double leftCss, double topCss, double widthCss, double heightCss) {
        inlineLeftPx = dp((int) Math.round(leftCss));
        inlineTopPx = dp((int) Math.round(topCss));
        inlineWidthPx = Math.max(1, dp((int) Math.round(widthCss)));
        inlineHeightPx = Math.max(1, dp((int) Math.round(heightCss)));
        if (!inlineFullscreen) applyInlinePlayerBounds();
    }

    private void applyInlinePlayerBounds() {
        if (inlinePlayerLayer == null || inlineWidthPx <= 0 || inlineHeightPx <= 0) return;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(inlineWidthPx, inlineHeightPx);
        params.leftMargin = inlineLeftPx; params.topMargin = inlineTopPx;
        inlinePlayerLayer.setLayoutParams(params);
    }

    /**
     * Hides the player with INVISIBLE, so its layout is kept, while a page panel overlaps it. It
     * is shown again only if this method hid it and a player still exists, and nothing is done in
     * fullscreen or picture-in-picture.
     */
    private void setTopPanelOpen(boolean opened) {
        if (inlinePlayerLayer == null || inlineFullscreen || inlinePictureInPicture) return;
        if (opened) {
            inlinePlayerHiddenForTopPanel = inlinePlayerLayer.getVisibility() == View.VISIBLE;
            if (inlinePlayerHiddenForTopPanel) inlinePlayerLayer.setVisibility(View.INVISIBLE);
        } else if (inlinePlayerHiddenForTopPanel) {
            inlinePlayerHiddenForTopPanel = false;
            if (inlinePlayer != null) inlinePlayerLayer.setVisibility(View.VISIBLE);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Ad-filter preparation runs on a worker thread; its result is used only if no newer request
     * or stop changed the generation and the activity is not finishing. The startup watchdog is
     * armed before preparation, so a preparation that hangs also ends in an automatic line switch.
     */
    private void playInlineNative(String url, String title, int videoId, int line, int episode, long startPositionMs) {
        if (url == null || url.trim().isEmpty()) return;
        final String originalUrl = url.trim();
        final int playbackGeneration = ++inlinePlayGeneration;
        inlineFailureReportedGeneration = -1; inlineOriginalUrl = originalUrl;
        playbackBlocksLineProbe = true;
        scheduleInlineStartupWatchdog(playbackGeneration);
        new Thread(() -> {
            final String media = M3u8AdFilter.prepare(getApplicationContext(), originalUrl);
            runOnUiThread(() -> {
                if (playbackGeneration != inlinePlayGeneration || isFinishing()) return;
                playPreparedInlineNative(media, title, videoId, line, episode, startPositionMs);
            });
        }).start();
    }

    /**
     * The start point is the larger of the requested and the saved position, and seeking happens
     * only past 5000 ms; a saved 3000 ms therefore starts from the beginning. The player and its
     * listener are created once and reused by later requests.
     */
    private void playPreparedInlineNative(String url, String title, int videoId, int line, int episode, long startPositionMs) {
        if (url == null || url.trim().isEmpty()) { Toast.makeText(this, "播放地址为空", Toast.LENGTH_SHORT).show(); return; }
        try {
            inlineVideoId = videoId; inlineLine = line; inlineEpisode = episode;
            long effectiveStart = Math.max(startPositionMs, PlayerActivity.getSavedPosition(this, videoId, line, episode));
            if (inlinePlayer == null) {
                // Decoder fallback lets playback try another decoder when the first one fails to
                // initialise, instead of ending in an error right away.
                DefaultRenderersFactory factory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true).forceDisableMediaCodecAsynchronousQueueing();
                inlinePlayer = new ExoPlayer.Builder(this, factory)
                        .setLoadControl(createPlaybackLoadControl())
                        .setMediaSourceFactory(PlaybackCache.mediaSourceFactory(this))
                        .build();
                inlinePlayer.addListener(new Player.Listener() {
                    @Override public void onVideoSizeChanged(VideoSize videoSize) { updateInlineVideoSize(videoSize); }
                    @Override public void onPlaybackStateChanged(int state) {
                        // Every state change pushes progress, so the page sees the position at
                        // ready, buffering and end.
                        syncInlineProgressToWeb();
                        if (state == Player.STATE_READY) {
                            cancelInlineStartupWatchdog(); cancelInlineRebufferWatchdog();
                            inlineHasBeenReady = true; inlineBufferingReported = false;
                            PlaybackLineSelector.recordReady(HybridActivity.this, inlineOriginalUrl);
                        }
                        else if (state == Player.STATE_BUFFERING && inlineHasBeenReady
                                && !inlineBufferingReported) {
                            inlineBufferingReported = true;
                            PlaybackLineSelector.recordStall(HybridActivity.this, inlineOriginalUrl);
                            scheduleInlineRebufferWatchdog(inlinePlayGeneration);
                        }
                        // At the end of a video the page is asked to go to the next episode; the
                        // true argument marks this as automatic rather than user-driven.
                        if (state == Player.STATE_ENDED && webView != null) {
                            cancelInlineRebufferWatchdog();
                            webView.evaluateJavascript("window.nextEpisode && window.nextEpisode(true)", null);
                        }
                    }
                    @Override public void onPlayerError(PlaybackException error) {
                        // Uses the current generation, so errors from a player whose media was
                        // replaced cannot report against an older request.
                        reportInlinePlaybackFailure(inlinePlayGeneration, "片源无法播放，正在切换线路");
                    }
                    // The screen stays on only while playing in the foreground, and the 5000 ms
                    // saver is restarted on every change to avoid two saver chains running at
                    // once.
                    @Override public void onIsPlayingChanged(boolean playing) {
                        updatePlaybackOrientationListener();
                        setPlaybackScreenOn(playing && !activityPaused);
                        syncInlineProgressToWeb();
                        inlineProgressHandler.removeCallbacks(inlineProgressSaver);
                        if (playing) {
                            cancelInlineStartupWatchdog();
                            inlineProgressHandler.postDelayed(inlineProgressSaver, 5000);
                        }
                    }
                });
                inlinePlayerView.setPlayer(inlinePlayer);
            }
            inlinePlayerLayer.setVisibility(View.VISIBLE);
            updatePlaybackOrientationListener();
            inlinePlayerView.setUseController(true); inlineControllerVisible = true;
            // A new play request always starts non-fullscreen with the controller shown, and the
            // page's last bounds are applied again.
            inlinePlayerView.showController(); setInlineFullscreen(false);
            inlineHasBeenReady = false; inlineBufferingReported = false;
            inlinePlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url.trim())));
            inlinePlayer.prepare();
            if (effectiveStart > 5000) inlinePlayer.seekTo(effectiveStart);
            // A request that lands while the activity is paused is prepared but held until
            // onResume starts it.
            if (activityPaused) resumeInlinePlaybackOnResume = true;
            else inlinePlayer.play();
        } catch (Exception exception) {
            // On any setup exception the inline player is torn down and the same request is handed
            // to the standalone player.
            Toast.makeText(this, "内嵌播放器启动失败，已切换播放器", Toast.LENGTH_SHORT).show();
            stopInlinePlayer(); openStandalonePlayer(url, title, videoId, line, episode, startPositionMs);
        }
    }

    /**
     * Runs the standalone player for a result; onActivityResult passes its final progress to the
     * page under REQUEST_NATIVE_PLAYER.
     */
    private void openStandalonePlayer(String url, String title, int videoId, int line, int episode, long startPositionMs) {
        Intent playerIntent = new Intent(this, PlayerActivity.class);
        playerIntent.putExtra("url", url);
        playerIntent.putExtra("title", title);
        playerIntent.putExtra("videoId", videoId);
        playerIntent.putExtra("line", line);
        playerIntent.putExtra("episode", episode);
        playerIntent.putExtra("positionMs", Math.max(0, startPositionMs));
        startActivityForResult(playerIntent, REQUEST_NATIVE_PLAYER);
    }

    private LoadControl createPlaybackLoadControl() {
        return new AdaptivePlaybackLoadControl(this);
    }

    /**
     * Routes navigation, serves cached images and recovers from renderer crashes for the main
     * WebView.
     */
    private class CachedWebViewClient extends WebViewClient {
        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissStartupArtwork();
            handlePackageMigrationAfterPageLoad(url);
        }
        /**
         * Returning true tells the WebView that the app has handled the crash; the dead view is
         * detached and destroyed, and the activity is rebuilt with a fresh WebView and page.
         */
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The renderer is gone: discard this WebView and rebuild the activity.
            Toast.makeText(HybridActivity.this, "页面组件已恢复，请重新打开影片", Toast.LENGTH_LONG).show();
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                view.destroy();
            }
            webView = null; recreate(); return true;
        }
        /**
         * APK links and market: or intent: links go to downloadApk, other outside URLs open
         * externally, and only bundled asset pages load in place. The string overload serves older
         * WebView versions.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request != null && shouldOpenOutside(request.getUrl())) { downloadApk(request.getUrl().toString(), null, "application/vnd.android.package-archive"); return true; }
            // Only the app's own pages load here, where the bridge is; other sites open outside.
            if (request != null && !isAppPage(request.getUrl())) { openExternal(request.getUrl()); return true; }
            return false;
        }
        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (shouldOpenOutside(uri)) { downloadApk(url, null, "application/vnd.android.package-archive"); return true; }
            if (!isAppPage(uri)) { openExternal(uri); return true; }
            return false;
        }
        /**
         * Called on a WebView background thread, so cachedImageResponse may block on the network;
         * null lets the WebView load the request itself.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (request == null) return null;
            return cachedImageResponse(request.getUrl());
        }
    }
    private class FullscreenChromeClient extends WebChromeClient {
        /**
         * The popup WebView is never attached to the screen; its first navigation is routed the
         * same way as the main view's, with bundled pages loaded into the main WebView. Each
         * overload returns true so the popup itself never loads anything.
         */
        @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView popup = new WebView(HybridActivity.this);
            popup.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    if (request != null) {
                        Uri uri = request.getUrl();
                        if (shouldOpenOutside(uri)) downloadApk(uri.toString(), null, "application/vnd.android.package-archive");
                        else if (isAppPage(uri)) webView.loadUrl(uri.toString());
                        else openExternal(uri);
                    }
                    return true;
                }
                @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                    Uri uri = Uri.parse(url);
                    if (shouldOpenOutside(uri)) downloadApk(url, null, "application/vnd.android.package-archive");
                    else if (isAppPage(uri)) webView.loadUrl(url);
                    else openExternal(uri);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
        }
        /**
         * Only one custom view can be shown at a time; a second request is dismissed at once
         * through its callback. The view is added to the decor view so it covers the WebView and
         * the inline layer.
         */
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
            WebAllianceAdOverlay.dismissActive(HybridActivity.this);
            fullscreenView = view; fullscreenCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(fullscreenView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setRequestedOrientation(fullscreenOrientation);
            webView.setVisibility(View.GONE); hideSystemBars();
        }
        /**
         * Also called by onBackPressed; it removes the view, tells the page through the callback,
         * and resets the fullscreen orientation to landscape for the next video.
         */
        @Override public void onHideCustomView() {
            if (fullscreenView == null) return;
            ((FrameLayout) getWindow().getDecorView()).removeView(fullscreenView); fullscreenView = null;
            if (fullscreenCallback != null) { fullscreenCallback.onCustomViewHidden(); fullscreenCallback = null; }
            webView.setVisibility(View.VISIBLE); lockPortraitUi();
            fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; showSystemBars();
        }
    }
    private class ApkDownloadListener implements DownloadListener {
        @Override public void onDownloadStart(String url, String ua, String contentDisposition, String mimeType, long length) { downloadApk(url, contentDisposition, mimeType); }
    }
    /**
     * Every method runs on a WebView background thread; calls that touch views or the player are
     * posted with runOnUiThread, while storage lookups run directly on the calling thread.
     */
    public class Bridge {
        @JavascriptInterface public void downloadApk(final String url) { runOnUiThread(() -> HybridActivity.this.downloadApk(url, null, "application/vnd.android.package-archive")); }
        /**
         * The simpler play overloads route to the standalone player with video id, line and
         * episode 0, so nothing is saved for them.
         */
        @JavascriptInterface public void play(final String url, final String title) { play(url, title, 0d); }
        @JavascriptInterface public void play(final String url, final String title, final double startPositionMs) {
            playAdvanced(url, title, 0, 0, 0, startPositionMs);
        }
        @JavascriptInterface public void playAdvanced(final String url, final String title,
                final int videoId, final int line, final int episode, final double startPositionMs) {
            runOnUiThread(() -> {
                if (url == null || url.trim().isEmpty()) { Toast.makeText(HybridActivity.this, "Empty playback URL", Toast.LENGTH_SHORT).show(); return; }
                // Start positions come from JavaScript as doubles; they are truncated to long and
                // negatives become 0.
                openStandalonePlayer(url, title, videoId, line, episode, Math.max(0, (long) startPositionMs));
            });
        }
        @JavascriptInterface public void playInlineNative(final String url, final String title,
                final int videoId, final int line, final int episode, final double startPositionMs) {
            runOnUiThread(() -> HybridActivity.this.playInlineNative(url, title, videoId, line, episode,
                    Math.max(0, (long) startPositionMs)));
        }
        @JavascriptInterface public void setInlinePlayerBounds(final double x, final double y, final double w, final double h) { runOnUiThread(() -> HybridActivity.this.setInlinePlayerBounds(x, y, w, h)); }
        @JavascriptInterface public void setInlineEpisodeNavigation(final boolean hasPrevious, final boolean hasNext) { runOnUiThread(() -> HybridActivity.this.setInlineEpisodeNavigation(hasPrevious, hasNext)); }
        @JavascriptInterface public void setTopPanelOpen(final boolean opened) { runOnUiThread(() -> HybridActivity.this.setTopPanelOpen(opened)); }
        /**
         * Unknown modes fall back to "system", and case is normalised, so "LIGHT" is stored as
         * "light". The bar colour follows the separate barTheme argument, not the stored mode.
         */
        @JavascriptInterface public void setThemeAppearance(final String themeMode, final String barTheme) {
            final String normalized = "light".equalsIgnoreCase(themeMode) || "dark".equalsIgnoreCase(themeMode)
                    ? themeMode.toLowerCase(Locale.ROOT) : "system";
            getSharedPreferences(THEME_PREFS, MODE_PRIVATE).edit().putString(THEME_MODE, normalized).apply();
            runOnUiThread(() -> applySystemBarTheme("light".equalsIgnoreCase(barTheme)));
        }
        @JavascriptInterface public void stopInlinePlayer() { runOnUiThread(HybridActivity.this::stopInlinePlayer); }
        @JavascriptInterface public void clearPlaybackHistory(final int videoId) { runOnUiThread(() -> PlayerActivity.clearPlaybackHistory(HybridActivity.this, videoId)); }
        @JavascriptInterface public void setInlineFullscreen(final boolean fullscreen) { runOnUiThread(() -> HybridActivity.this.setInlineFullscreen(fullscreen)); }
        /**
         * Returns whether an inline player exists at call time, read from the bridge thread, not
         * whether picture-in-picture actually started.
         */
        @JavascriptInterface public boolean enterPictureInPicture() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
            runOnUiThread(() -> enterInlinePictureInPicture()); return inlinePlayer != null;
        }
        /**
         * Reads the position on the main thread and blocks this bridge thread for at most 500 ms;
         * a timeout or an error returns 0.
         */
        @JavascriptInterface public long getInlinePlaybackPosition() {
            FutureTask<Long> position = new FutureTask<>(HybridActivity.this::inlinePositionMs);
            runOnUiThread(position);
            try { return position.get(500, TimeUnit.MILLISECONDS); } catch (Exception ignored) { return 0; }
        }
        @JavascriptInterface public long getPlaybackPosition(int videoId, int line, int episode) { return PlayerActivity.getSavedPosition(HybridActivity.this, videoId, line, episode); }
        @JavascriptInterface public int getLastPlaybackLine(int videoId) { return PlayerActivity.getLastPlaybackLine(HybridActivity.this, videoId); }
        @JavascriptInterface public int getLastPlaybackEpisode(int videoId) { return PlayerActivity.getLastPlaybackEpisode(HybridActivity.this, videoId); }
        @JavascriptInterface public long getLastPlaybackUpdatedAt(int videoId) { return PlayerActivity.getLastPlaybackUpdatedAt(HybridActivity.this, videoId); }
        @JavascriptInterface public int getPreferredPlaybackLine(String payload) {
            return PlaybackLineSelector.getPreferredLine(HybridActivity.this, payload);
        }
        @JavascriptInterface public String getPlaybackLineQualities(String payload) {
            return PlaybackLineSelector.getCachedResults(HybridActivity.this, payload);
        }
        @JavascriptInterface public String getPlaybackNetworkProfile() {
            return PlaybackLineSelector.getNetworkProfile(HybridActivity.this);
        }
        @JavascriptInterface public boolean shouldDeferAutomaticPlaybackLineProbe() {
            return PlaybackLineSelector.shouldDeferAutomaticProbe(HybridActivity.this);
        }
        /**
         * Bumping the generation makes a running probe's cancel check true and makes its callbacks
         * drop their results.
         */
        @JavascriptInterface public void cancelPlaybackLineProbe() { ++playbackLineProbeGeneration; }
        @JavascriptInterface public void probePlaybackLines(String payload) {
            startPlaybackLineProbe(payload, false, false);
        }
        @JavascriptInterface public void reprobePlaybackLines(String payload) {
            startPlaybackLineProbe(payload, true, true);
        }

        /**
         * Reads videoId and episode from the payload and quits silently on invalid JSON. When
         * automatic probes are deferred, only the stored preferred line and cached qualities are
         * sent, with the extra false,true arguments. Otherwise a new generation starts, the cache
         * is cleared on reprobe, and the probe cancels itself once superseded, or, if automatic,
         * once inline playback blocks it.
         */
        private void startPlaybackLineProbe(final String payload, boolean refreshCache,
                final boolean manual) {
            final int videoId, episode;
            try {
                JSONObject item = new JSONObject(payload == null ? "{}" : payload);
                videoId = item.optInt("videoId", 0); episode = item.optInt("episode", 0);
            } catch (Exception ignored) { return; }
            boolean deferAutomaticProbe = PlaybackLineSelector.shouldDeferAutomaticProbe(HybridActivity.this);
            if (!manual && deferAutomaticProbe) {
                final int preferred = PlaybackLineSelector.getPreferredLine(HybridActivity.this, payload);
                final String cached = PlaybackLineSelector.getCachedResults(HybridActivity.this, payload);
                runOnUiThread(() -> {
                    if (webView == null || isFinishing()) return;
                    webView.evaluateJavascript("window.YsPreferredPlaybackLine&&window.YsPreferredPlaybackLine(" + preferred + "," + videoId + "," + episode + ");"
                            + "window.YsPlaybackLineQualities&&window.YsPlaybackLineQualities(" + JSONObject.quote(cached) + "," + videoId + "," + episode + ",false,true)", null);
                });
                return;
            }
            final int generation = ++playbackLineProbeGeneration;
            if (refreshCache) PlaybackLineSelector.clearCachedResults(HybridActivity.this, payload);
            PlaybackLineSelector.probe(HybridActivity.this, payload, manual && deferAutomaticProbe, refreshCache,
                    () -> (!manual && playbackBlocksLineProbe) || generation != playbackLineProbeGeneration,
                    new PlaybackLineSelector.ResultCallback() {
                // The single-argument result has no fresh samples, so it passes an empty list to
                // the full form.
                @Override public void onResult(int line) { onResult(line, Collections.emptyList()); }
                @Override public void onResult(int line, List<String> freshSampleIds) {
                    // Results from a superseded probe, or ones arriving after the WebView is gone,
                    // are dropped.
                    if (generation != playbackLineProbeGeneration || webView == null || isFinishing()) return;
                    String qualities = PlaybackLineSelector.getCachedResults(
                            HybridActivity.this, payload, new HashSet<>(freshSampleIds));
                    webView.evaluateJavascript("window.YsPreferredPlaybackLine && window.YsPreferredPlaybackLine(" + line + "," + videoId + "," + episode + ");"
                            + "window.YsPlaybackLineQualities && window.YsPlaybackLineQualities(" + JSONObject.quote(qualities) + "," + videoId + "," + episode + ")", null);
                }
            });
        }
        @JavascriptInterface public boolean isUnmeteredNetwork() { return PlaybackCache.isUnmeteredNetwork(HybridActivity.this); }
        /**
         * Updates the preference on the main thread and applies it at once only if web-video
         * fullscreen is already showing.
         */
        @JavascriptInterface public void setFullscreenOrientation(final String orientation) { runOnUiThread(() -> { if ("portrait".equalsIgnoreCase(orientation)) fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; else fullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; if (fullscreenView != null) setRequestedOrientation(fullscreenOrientation); }); }
        @JavascriptInterface public void cast(final String url, final String title) { runOnUiThread(() -> scanCastDevices(url, title)); }
        /**
         * Only the "app_session" scene can show the overlay. On the main thread the real outcome
         * is returned; from a bridge thread the attempt is posted and true is returned without
         * waiting for the outcome.
         */
        @JavascriptInterface public boolean maybeShowWebAllianceAd(final String scene) {
            if (!"app_session".equals(scene)) return false;
            if (Looper.myLooper() == Looper.getMainLooper())
                return WebAllianceAdOverlay.tryShow(HybridActivity.this);
            runOnUiThread(() -> WebAllianceAdOverlay.tryShow(HybridActivity.this));
            return true;
        }
        @JavascriptInterface public void hideWebAllianceAd() {
            runOnUiThread(() -> WebAllianceAdOverlay.dismissActive(HybridActivity.this));
        }
    }
    /**
     * The orientation listener is always stopped. In picture-in-picture the activity is treated as
     * not paused so playback and the screen-on flag continue. Otherwise the player's playWhenReady
     * is remembered, progress is saved and playback pauses along with the WebView.
     */
    @Override protected void onPause() {
        stopPlaybackOrientationListener();
        if (inlinePictureInPicture || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PictureInPictureApi.isInPictureInPictureMode(this))) {
            // Playback continues in picture-in-picture; only the progress is saved.
            activityPaused = false; syncInlineProgressToWeb();
            super.onPause(); return;
        }
        activityPaused = true;
        // Drop an active long-press speed-up before going to the background.
        cancelInlineLongPressSpeed();
        setPlaybackScreenOn(false);
        if (inlinePlayer != null) { resumeInlinePlaybackOnResume = inlinePlayer.getPlayWhenReady(); syncInlineProgressToWeb(); inlinePlayer.pause(); }
        if (webView != null) webView.onPause();
        super.onPause();
    }
    /**
     * Restarts playback only when onPause or a deferred play request asked for it. An APK held
     * back for the install permission is installed here once the user has granted it in settings.
     */
    @Override protected void onResume() {
        super.onResume();
        activityPaused = false;
        updatePlaybackOrientationListener(); lockPortraitUi();
        if (webView != null) webView.onResume();
        if (resumeInlinePlaybackOnResume && inlinePlayer != null) inlinePlayer.play();
        resumeInlinePlaybackOnResume = false; checkForUpdatesIfDue();
        if (pendingInstallApkUri != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls())) {
            Uri apkUri = pendingInstallApkUri; pendingInstallApkUri = null; installApkUri(apkUri);
        }
    }

    /**
     * Tears down in order: it cancels the delayed callbacks, unregisters the network callback,
     * closes the download dialog and the ad overlay, and finally stops the inline player, which
     * also saves its progress.
     */
    @Override protected void onDestroy() { startupHandler.removeCallbacks(startupArtworkFallback); playbackNetworkHandler.removeCallbacks(playbackNetworkChanged); unregisterPlaybackNetworkMonitor(); dismissApkDownloadProgress(); WebAllianceAdOverlay.dismissActive(this); stopInlinePlayer(); super.onDestroy(); }

    /**
     * The profile is captured before registering, so the first callback only reaches the page if
     * the network really changed. If registration throws, the callback is set to null so
     * unregister skips it.
     */
    private void registerPlaybackNetworkMonitor() {
        playbackConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (playbackConnectivityManager == null) return;
        lastPlaybackNetworkProfile = PlaybackLineSelector.getNetworkProfile(this);
        playbackNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { schedulePlaybackNetworkCheck(); }
            @Override public void onLost(Network network) { schedulePlaybackNetworkCheck(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { schedulePlaybackNetworkCheck(); }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            playbackConnectivityManager.registerNetworkCallback(request, playbackNetworkCallback);
        } catch (Exception ignored) { playbackNetworkCallback = null; }
    }

    private void unregisterPlaybackNetworkMonitor() {
        if (playbackConnectivityManager != null && playbackNetworkCallback != null) {
            try { playbackConnectivityManager.unregisterNetworkCallback(playbackNetworkCallback); } catch (Exception ignored) {}
            playbackNetworkCallback = null;
        }
    }

    /**
     * Restarts a 1200 ms timer on each callback, so a burst of available, lost and capability
     * events results in a single profile check.
     */
    private void schedulePlaybackNetworkCheck() {
        playbackNetworkHandler.removeCallbacks(playbackNetworkChanged);
        playbackNetworkHandler.postDelayed(playbackNetworkChanged, 1200);
    }

    /**
     * The new profile is stored even when there is no WebView to tell, so the same profile is not
     * reported later as a change.
     */
    private void notifyPlaybackNetworkChanged() {
        String profile = PlaybackLineSelector.getNetworkProfile(this);
        if (profile.equals(lastPlaybackNetworkProfile)) return;
        lastPlaybackNetworkProfile = profile;
        if (webView == null || isFinishing()) return;
        webView.evaluateJavascript("window.YsPlaybackNetworkChanged&&window.YsPlaybackNetworkChanged("
                + JSONObject.quote(profile) + ")", null);
    }

    /**
     * Sticky immersive mode lets the bars appear briefly after a swipe from the edge and then hide
     * again without the app doing anything.
     */
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The chosen theme is remembered so showSystemBars can apply it again; light bars get dark
     * status icons, and dark navigation icons from Android 8.0 onwards.
     */
    private void applySystemBarTheme(boolean lightTheme) {
        lightSystemBars = lightTheme;
        int barColor = Color.parseColor(lightTheme ? "#FFFFFF" : "#2B2A2A");
        getWindow().setStatusBarColor(barColor);
        // Before Android 8.0 a light navigation bar cannot get dark icons, so it stays black.
        getWindow().setNavigationBarColor(lightTheme && Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? Color.BLACK : barColor);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (lightTheme) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (lightTheme) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }
    /**
     * Setting the visibility back to VISIBLE clears the light-icon flags as well, so the theme is
     * applied again afterwards; the insets request is posted so the WebView lays out again around
     * the bars.
     */
    private void showSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().getDecorView().setFitsSystemWindows(true);
        applySystemBarTheme(lightSystemBars);
        if (webView != null) {
            webView.post(() -> {
                webView.requestApplyInsets();
                webView.requestLayout();
            });
        }
    }

    /**
     * Runs at most once per activity instance, on the first finished load of a bundled page. A
     * build flag chooses between exporting this install's web data and importing data left by the
     * other package.
     */
    private void handlePackageMigrationAfterPageLoad(String url) {
        if (packageMigrationHandled || url == null || !url.startsWith("file:///android_asset/h5/")) return;
        packageMigrationHandled = true;
        if (BuildConfig.LEGACY_MIGRATION_BRIDGE) exportLegacyPackageData();
        else importLegacyPackageData();
    }

    /**
     * Collects the four localStorage keys that exist into one JSON object string.
     * evaluateJavascript returns it encoded as a JSON string literal, which decodeJavascriptString
     * unwraps. The export runs on a worker thread, and the dialog appears whether or not it
     * succeeded.
     */
    private void exportLegacyPackageData() {
        if (webView == null) return;
        final String keys = "['ys_watch_history','ys_favorites','ys_search_history','ys_active_api']";
        webView.evaluateJavascript("(function(){var keys=" + keys + ";var out={};keys.forEach(function(k){var v=localStorage.getItem(k);if(v!==null)out[k]=v;});return JSON.stringify(out);})()", value -> {
            final String jsonData = decodeJavascriptString(value);
            new Thread(() -> {
                boolean success = AppDataMigration.exportLegacyData(this, jsonData == null ? "{}" : jsonData);
                Log.i("GarvatoMigration", "legacy export completed success=" + success);
                runOnUiThread(() -> showLegacyMigrationDialog(success));
            }).start();
        });
    }

    /**
     * A null payload means there is nothing to import; the flag stays unset, so the next launch
     * tries again.
     */
    private void importLegacyPackageData() {
        SharedPreferences prefs = getSharedPreferences(MIGRATION_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(MIGRATION_IMPORTED, false)) return;
        new Thread(() -> {
            String jsonData = AppDataMigration.importLegacyData(this);
            Log.i("GarvatoMigration", "production import payload=" + (jsonData == null ? "missing" : jsonData.length() + " chars"));
            if (jsonData == null) return;
            runOnUiThread(() -> applyImportedWebStorage(jsonData));
        }).start();
    }

    /**
     * Writes only string values into localStorage. On success it sets the imported flag and
     * reloads the page so the scripts read the new data; the reload's page-finished call finds the
     * handled flag already set. On failure the handled flag is reset, so the next page load tries
     * again.
     */
    private void applyImportedWebStorage(final String jsonData) {
        if (webView == null) return;
        String script = "(function(){try{var data=JSON.parse(" + JSONObject.quote(jsonData) + ");Object.keys(data).forEach(function(k){if(typeof data[k]==='string')localStorage.setItem(k,data[k]);});return true;}catch(e){return false;}})()";
        webView.evaluateJavascript(script, result -> {
            Log.i("GarvatoMigration", "web storage apply result=" + result);
            if (!"true".equals(result)) { packageMigrationHandled = false; return; }
            getSharedPreferences(MIGRATION_PREFS, MODE_PRIVATE).edit()
                .putBoolean(MIGRATION_IMPORTED, true)
                .apply();
            Toast.makeText(this, "旧版片单、播放记录和进度已迁移", Toast.LENGTH_LONG).show();
            webView.reload();
        });
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch; its one button opens the guide
     * page externally and shows the address in a toast if no app can open it.
     */
    private void showLegacyMigrationDialog(boolean exported) {
        if (isFinishing()) return;
        String message = exported
                ? "片单、播放记录和播放进度已导出。请继续安装固定包名的新版 App，首次打开会自动恢复这些记录。"
                : "系统未能导出旧版记录，但仍可继续安装固定包名的新版 App。";
        new AlertDialog.Builder(this)
                .setTitle("请完成最后一次 App 迁移")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("安装固定版", (dialog, which) -> {
                    if (!openExternal(Uri.parse(MIGRATION_GUIDE_URL)))
                        Toast.makeText(this, "请在浏览器访问 d.videoapp.example", Toast.LENGTH_LONG).show();
                })
                .show();
    }

    /**
     * Takes the JSON-encoded result of evaluateJavascript; for example, the quoted and escaped
     * form of {"a":1} comes back as the plain text {"a":1}. A JavaScript null, a value that is not
     * a string, or invalid text gives null.
     */
    private static String decodeJavascriptString(String value) {
        if (value == null || "null".equals(value)) return null;
        try {
            Object parsed = new JSONTokener(value).nextValue();
            return parsed instanceof String ? (String) parsed : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only http(s) URLs whose path, lowercased and without the query, ends in an image extension
     * are cached, so "/a.JPG?w=200" counts as JPEG. The file name is the SHA-256 of the whole URL
     * plus the extension, which gives each query its own entry. Any exception returns null so the
     * WebView fetches the image itself.
     */
    private WebResourceResponse cachedImageResponse(Uri uri) {
        if (uri == null) return null;
        try {
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            String mime = imageMime(path);
            // Only URLs with an image extension are served from the local cache.
            if (mime == null) return null;
            File directory = new File(getFilesDir(), "web_images");
            if (!directory.exists() && !directory.mkdirs()) return null;
            File cached = new File(directory, sha256(uri.toString()) + extensionForMime(mime));
            // Files from the earlier cache directory are moved over on first access instead of
            // being downloaded again.
            if (!cached.exists()) {
                File legacy = new File(new File(getCacheDir(), "web_images"), cached.getName());
                if (legacy.exists() && legacy.length() > 0) legacy.renameTo(cached);
            }
            if (cached.exists() && cached.length() > 0) {
                // Touching the modification time on each hit makes trimImageCache evict the least
                // recently used files first.
                cached.setLastModified(System.currentTimeMillis());
                return new WebResourceResponse(mime, "UTF-8", new FileInputStream(cached));
            }

            Request request = new Request.Builder()
                    .url(uri.toString())
                    .get()
                    .build();
            try (Response response = imageClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                byte[] bytes = response.body().bytes();
                // Empty bodies and bodies over 5 MiB are passed to the page but not stored, which
                // keeps a single large image from filling the cache.
                if (bytes.length == 0 || bytes.length > 5 * 1024 * 1024) {
                    return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(bytes));
                }
                try (FileOutputStream output = new FileOutputStream(cached)) {
                    output.write(bytes);
                }
                // Trims after every write, keeping the directory at or below 256 MiB.
                trimImageCache(directory, 256 * 1024 * 1024L);
                return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(bytes));
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String imageMime(String path) {
        if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".webp")) return "image/webp";
        if (path.endsWith(".gif")) return "image/gif";
        return null;
    }

    private static String extensionForMime(String mime) {
        if ("image/jpeg".equals(mime)) return ".jpg";
        if ("image/png".equals(mime)) return ".png";
        if ("image/webp".equals(mime)) return ".webp";
        if ("image/gif".equals(mime)) return ".gif";
        return ".img";
    }

    /**
     * Gives 64 lowercase hex characters, two for each digest byte, with a leading zero where
     * needed.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        for (byte item : digest) output.append(String.format(Locale.US, "%02x", item));
        return output.toString();
    }

    /**
     * Deletes the oldest files by modification time until the total fits; for example, with 300
     * MiB stored and a 256 MiB limit, the oldest files are removed until at least 44 MiB is gone.
     */
    private static void trimImageCache(File directory, long maxBytes) {
        File[] files = directory.listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= maxBytes) return;
        java.util.Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
        for (File file : files) {
            total -= file.length();
            file.delete();
            if (total <= maxBytes) break;
        }
    }

    /**
     * Passes the standalone player's final position and duration to the page, clamping negatives
     * to 0; results without data or without a WebView are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_NATIVE_PLAYER || data == null || webView == null) return;
        long position = Math.max(0, data.getLongExtra("positionMs", 0));
        long duration = Math.max(0, data.getLongExtra("durationMs", 0));
        int videoId = data.getIntExtra("videoId", 0);
        int line = data.getIntExtra("line", 0);
        int episode = data.getIntExtra("episode", 0);
        webView.evaluateJavascript("window.YsNativeProgress && window.YsNativeProgress(" + position + "," + duration + "," + videoId + "," + line + "," + episode + ")", null);
    }

    /**
     * Back steps down in order: it leaves inline fullscreen, then web-video fullscreen, and then
     * asks the page. Only the JavaScript result "true" counts as handled; otherwise the WebView
     * goes back in its history, or the activity does its default back handling from inside the
     * async callback.
     */
    @Override public void onBackPressed() {
        if (inlineFullscreen) { setInlineFullscreen(false); lockPortraitUi(); return; }
        if (fullscreenView != null && fullscreenChromeClient != null) { fullscreenChromeClient.onHideCustomView(); return; }
        if (webView != null) webView.evaluateJavascript("window.appBack ? window.appBack() : false", value -> { if (!"true".equals(value)) { if (webView.canGoBack()) webView.goBack(); else HybridActivity.super.onBackPressed(); } });
        else super.onBackPressed();
    }

    /**
     * Runs on a worker thread: it prepares the cast URL, holds a Wi-Fi multicast lock so discovery
     * replies can be received, and searches for 4000 ms. The lock is not reference counted, so the
     * single release in finally frees it, and any failure ends in a toast.
     */
    private void scanCastDevices(String url, String title) {
        if (url == null || url.trim().isEmpty()) { Toast.makeText(this, "暂无可投屏地址", Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(this, "正在准备去广告投屏并搜索屏幕", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            WifiManager.MulticastLock lock = null;
            try {
                String playableUrl = prepareAdFreeCastUrl(url);
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifi != null) {
                    lock = wifi.createMulticastLock("ys-lite-dlna-scan");
                    lock.setReferenceCounted(false); lock.acquire();
                }
                DlnaClient client = new DlnaClient();
                List<DlnaClient.Device> devices = client.findRenderers(4000);
                runOnUiThread(() -> showCastDevicePicker(client, devices, playableUrl, title));
            } catch (Exception ignored) {
                runOnUiThread(() -> Toast.makeText(this, "去广告投屏准备失败，请重试", Toast.LENGTH_SHORT).show());
            } finally { if (lock != null && lock.isHeld()) lock.release(); }
        }).start();
    }

    /**
     * Non-playlist URLs are returned unchanged. A playlist must come back from the ad filter as a
     * file: URI, or the cast is aborted; that local file is then served, and the URL returned from
     * starting the server is what gets cast. Synchronized, so overlapping cast requests prepare
     * one at a time.
     */
    private synchronized String prepareAdFreeCastUrl(String url) throws Exception {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        if (!lower.contains(".m3u8") && !lower.contains(".m3u")) return url;
        String cleanedUrl = M3u8AdFilter.prepare(this, url);
        Uri cleanedUri = Uri.parse(cleanedUrl == null ? "" : cleanedUrl);
        if (!"file".equalsIgnoreCase(cleanedUri.getScheme()) || cleanedUri.getPath() == null)
            throw new IllegalStateException("clean playlist unavailable");
        return CastPlaylistServer.startActive(new File(cleanedUri.getPath())).getUrl();
    }
    /**
     * With no devices found, it offers a new search. Otherwise the first device is preselected,
     * and the chosen index is clamped to the list before confirmation.
     */
    private void showCastDevicePicker(final DlnaClient client, final List<DlnaClient.Device> devices, final String url, final String title) {
        if (isFinishing() || isDestroyed()) return;
        if (devices == null || devices.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("未发现可投屏屏幕")
                    .setMessage("请确认手机和电视连接同一个 Wi-Fi，并在电视上开启投屏或 DLNA 功能。")
                    .setPositiveButton("重新搜索", (d, w) -> scanCastDevices(url, title))
                    .setNegativeButton("取消", null).show();
            return;
        }
        final String[] labels = new String[devices.size()];
        for (int i = 0; i < devices.size(); i++) labels[i] = castDeviceLabel(devices.get(i), i);
        final int[] selected = {0};
        new AlertDialog.Builder(this).setTitle("选择投屏屏幕（" + devices.size() + "）")
                .setSingleChoiceItems(labels, 0, (d, which) -> selected[0] = which)
                .setPositiveButton("投屏", (d, which) -> {
                    int index = Math.max(0, Math.min(selected[0], devices.size() - 1));
                    confirmCast(client, devices.get(index), labels[index], url, title);
                })
                .setNeutralButton("重新搜索", (d, w) -> scanCastDevices(url, title))
                .setNegativeButton("取消", null).show();
    }

    /**
     * A blank name becomes a numbered label, so the first unnamed device is number 1. The host
     * from the device's location URL is appended in parentheses when present.
     */
    private String castDeviceLabel(DlnaClient.Device device, int index) {
        String name = device.name == null ? "" : device.name.trim();
        if (name.isEmpty()) name = "投屏设备 " + (index + 1);
        String host = device.location == null ? null : Uri.parse(device.location).getHost();
        return host == null || host.isEmpty() ? name : name + "  (" + host + ")";
    }

    /**
     * Sends the URL to the device on a worker thread; on success the inline player is paused so
     * the video does not keep playing on the phone as well.
     */
    private void confirmCast(final DlnaClient client, final DlnaClient.Device device, final String label, final String url, final String title) {
        new AlertDialog.Builder(this).setTitle("确认投屏到此设备？")
                .setMessage(label + "\n\n" + (title == null ? "当前影片" : title))
                .setPositiveButton("开始投屏", (dialog, which) -> new Thread(() -> {
                    try {
                        client.play(device, url);
                        runOnUiThread(() -> {
                            if (inlinePlayer != null) inlinePlayer.pause();
                            Toast.makeText(HybridActivity.this, "已发送到 " + label, Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception ignored) {
                        runOnUiThread(() -> Toast.makeText(HybridActivity.this, "投屏失败，请重试", Toast.LENGTH_SHORT).show());
                    }
                }).start())
                .setNegativeButton("取消", null).show();
    }

    /**
     * market: and intent: links go straight to another app. For http(s) the APK is streamed to the
     * app's download directory, or the cache directory when that is missing, then installed
     * through a FileProvider URI; on failure the same URL is opened in a browser. Other schemes,
     * and market or intent links no app could open, fall through to one more external attempt and
     * an error toast.
     */
    private void downloadApk(final String sourceUrl, String contentDisposition, String mimeType) {
        final Uri source = Uri.parse(sourceUrl);
        String scheme = source.getScheme() == null ? "" : source.getScheme().toLowerCase(Locale.US);

        if (("market".equals(scheme) || "intent".equals(scheme)) && openExternal(source)) return;

        if ("http".equals(scheme) || "https".equals(scheme)) {
            // A second request while a download runs only shows a toast; the first download
            // continues unchanged.
            if (apkDownloadInProgress) { Toast.makeText(this, "安装包正在下载，请稍候", Toast.LENGTH_SHORT).show(); return; }
            apkDownloadInProgress = true;
            showApkDownloadProgress();
            new Thread(() -> {
                File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (directory == null) directory = getCacheDir();
                final File apkFile = new File(directory, APK_FILE_NAME);
                Request request = new Request.Builder()
                        .url(sourceUrl)
                        .header("Cache-Control", "no-cache")
                        .get()
                        .build();
                try (Response response = apkClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null)
                        throw new IllegalStateException("HTTP " + response.code());
                    final ResponseBody body = response.body();
                    final long totalBytes = body.contentLength();
                    try (InputStream input = body.byteStream();
                         FileOutputStream output = new FileOutputStream(apkFile, false)) {
                        byte[] buffer = new byte[32 * 1024];
                        long downloadedBytes = 0;
                        long lastReportAt = 0;
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                            downloadedBytes += count;
                            long now = System.currentTimeMillis();
                            // Progress is posted at most every 200 ms, plus once when the byte
                            // count reaches a known total, so the main thread is not flooded by 32
                            // KiB reads.
                            if (now - lastReportAt >= 200 || (totalBytes > 0 && downloadedBytes >= totalBytes)) {
                                runOnUiThread(new DownloadProgressRunnable(this, downloadedBytes, totalBytes));
                                lastReportAt = now;
                            }
                        }
                        output.flush();
                    }
                    runOnUiThread(() -> {
                        apkDownloadInProgress = false;
                        dismissApkDownloadProgress();
                        Uri apkUri = FileProvider.getUriForFile(HybridActivity.this, getPackageName() + ".fileprovider", apkFile);
                        installApkUri(apkUri);
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        apkDownloadInProgress = false;
                        dismissApkDownloadProgress();
                        boolean sent = openExternal(source);
                        Toast.makeText(HybridActivity.this, sent ? "下载失败，已用浏览器打开下载地址" : "下载失败，请在浏览器访问 videoapp.example", Toast.LENGTH_LONG).show();
                    });
                }
            }).start();
            return;
        }
        if (!openExternal(source)) Toast.makeText(this, "下载地址无效", Toast.LENGTH_LONG).show();
    }

    /**
     * The browsable category limits matches to activities that accept links from a browser; false
     * means no app could handle the URI or starting it threw.
     */
    private boolean openExternal(Uri uri) {
        if (uri == null) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Matches a path ending in .apk in any case, ".apk?" anywhere in the URL for links with a
     * query, and market: or intent: URLs; for example, a path of "/files/App.APK" matches.
     */
    private boolean shouldOpenOutside(Uri uri) {
        if (uri == null) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
        String text = uri.toString().toLowerCase(Locale.US);
        return path.endsWith(".apk") || text.contains(".apk?") || text.startsWith("market:") || text.startsWith("intent:");
    }

    /**
     * Only pages under the bundled h5 asset folder count as app pages; everything else is routed
     * out of the WebView.
     */
    private static boolean isAppPage(Uri uri) { return uri != null && uri.toString().startsWith("file:///android_asset/h5/"); }

    /**
     * Opens this app's unknown-sources settings page on Android 8.0 and later when installs are
     * not yet allowed; if that page cannot be opened, a toast explains where to allow it.
     */
    private void promptInstallPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) return;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            Toast.makeText(this, "请允许安装未知应用，然后返回继续安装", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "请在系统设置中允许本应用安装 APK", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without the install permission the URI is kept and the settings page opened; onResume
     * retries once the permission is granted. The read-grant flag lets the package installer read
     * the FileProvider URI.
     */
    private void installApkUri(Uri apkUri) {
        if (apkUri == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            pendingInstallApkUri = apkUri; promptInstallPermission();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "无法打开安装页面，请到下载目录手动安装", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog cannot be cancelled; its progress views are kept in fields for onDownloadProgress
     * and cleared by dismissApkDownloadProgress.
     */
    private void showApkDownloadProgress() {
        if (isFinishing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_apk_download, null, false);
        apkProgressBar = dialogView.findViewById(R.id.apkProgressBar);
        apkProgressPercent = dialogView.findViewById(R.id.apkProgressPercent);
        apkProgressSize = dialogView.findViewById(R.id.apkProgressSize);
        apkProgressDialog = new AlertDialog.Builder(this)
                .setTitle("正在下载更新")
                .setView(dialogView)
                .setCancelable(false)
                .create();
        apkProgressDialog.setCanceledOnTouchOutside(false);
        apkProgressDialog.show();
    }

    /**
     * Runs on the main thread for each throttled progress report. With a known total the
     * percentage is capped at 100; for example, 12,582,912 of 50,331,648 bytes shows 25% and "12.0
     * MB / 48.0 MB". An unknown total, such as a content length of -1, switches to an
     * indeterminate bar.
     */
    void onDownloadProgress(long downloadedBytes, long totalBytes) {
        if (apkProgressDialog == null || !apkProgressDialog.isShowing()) return;
        if (totalBytes > 0) {
            int percent = (int) Math.min(100, downloadedBytes * 100 / totalBytes);
            apkProgressBar.setIndeterminate(false);
            apkProgressBar.setProgress(percent);
            apkProgressPercent.setText(percent + "%");
            apkProgressSize.setText(formatDownloadSize(downloadedBytes) + " / " + formatDownloadSize(totalBytes));
        } else {
            apkProgressBar.setIndeterminate(true);
            apkProgressPercent.setText("正在下载");
            apkProgressSize.setText("已下载 " + formatDownloadSize(downloadedBytes));
        }
    }

    /**
     * Clearing the view fields with the dialog makes any progress report still queued return
     * early.
     */
    private void dismissApkDownloadProgress() {
        if (apkProgressDialog != null) {
            apkProgressDialog.dismiss();
            apkProgressDialog = null;
        }
        apkProgressBar = null;
        apkProgressPercent = null;
        apkProgressSize = null;
    }

    /**
     * Uses binary units with one decimal place: 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    private String formatDownloadSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.CHINA, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.CHINA, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Called from both onCreate and onResume; the flag limits the network check to the first call
     * on each activity instance.
     */
    private void checkForUpdatesIfDue() {
        if (updateCheckedThisLaunch) return; updateCheckedThisLaunch = true; checkForUpdates();
    }
    /**
     * Fetches the manifests on a worker thread; a failed request, bad JSON, another package name,
     * a non-positive code or an empty APK URL moves on to the next URL. A missing package field
     * counts as this package.
     */
    private void checkForUpdates() {
        final long currentVersion = getInstalledVersionCode();
        new Thread(() -> {
            long latestVersion = 0; String versionName = "", apkUrl = "", note = "";
            for (String updateUrl : UPDATE_URLS) {
                try (Response response = imageClient.newCall(new Request.Builder().url(updateUrl).header("Cache-Control", "no-cache").get().build()).execute()) {
                    if (!response.isSuccessful() || response.body() == null) continue;
                    JSONObject json = new JSONObject(response.body().string());
                    long candidateCode = json.optLong("version_code", 0);
                    String candidateName = json.optString("version", "");
                    String candidateApk = json.optString("apk", "");
                    String candidateNote = json.optString("note", "");
                    String packageName = json.optString("package", getPackageName());
                    if (!getPackageName().equals(packageName) || candidateCode <= 0 || candidateApk.trim().isEmpty()) continue;
                    latestVersion = candidateCode; versionName = candidateName; apkUrl = candidateApk; note = candidateNote; break;
                } catch (Exception ignored) {}
            }
            String cleanVersion = versionName == null ? "" : versionName.trim();
            // A server version name equal to this build's name counts as already installed.
            if (cleanVersion.startsWith("v") || cleanVersion.startsWith("V")) cleanVersion = cleanVersion.substring(1);
            // The dialog appears only when the server code is higher and the version name differs.
            // For example, installed code 100 named "1.2.0" and server code 101 named "v1.2.0"
            // show nothing, because the leading v is dropped before comparing.
            if (latestVersion <= currentVersion || cleanVersion.equalsIgnoreCase(BuildConfig.VERSION_NAME)) return;
            final String message = note, name = versionName, url = apkUrl;
            final long serverVersion = latestVersion;
            runOnUiThread(() -> showUpdateDialog(name, message + "\n\n当前版本：" + BuildConfig.VERSION_NAME + "（" + currentVersion + "）\n最新版本：" + name + "（" + serverVersion + "）", url));
        }).start();
    }
    /**
     * Uses the long version code from Android 9 onwards and the int field before that; if the
     * package lookup fails, a fixed fallback code is returned.
     */
    private long getInstalledVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) { return 2026103003L; }
    }
    /**
     * The positive button's listener is replaced once the dialog is shown, so tapping it dismisses
     * the dialog and then starts the download. With cancel and outside touches disabled, that
     * button is the only way to close the dialog.
     */
    private void showUpdateDialog(String versionName, String message, final String apkUrl) {
        if (isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("发现新版本" + (versionName == null || versionName.isEmpty() ? "" : " " + versionName))
                .setMessage(message == null || message.isEmpty() ? "建议更新到最新版本，以获得更好的播放和加载体验。" : message)
                .setCancelable(false)
                .setPositiveButton("立即更新", null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { dialog.dismiss(); downloadApk(apkUrl, null, "application/vnd.android.package-archive"); }));
        dialog.show();
    }
}
