/*
 * Robolectric tests that drive the hybrid activity's inline native player through its page bridge
 * and check layout, resume position, page callbacks, fullscreen, picture-in-picture and touch
 * gestures, plus the rotation policy and the adaptive load control on their own. Each playback
 * test starts with playEpisode, which launches the activity, sets the page-supplied bounds and
 * navigation flags, asks the bridge to play a stub episode URL, and waits until the activity's
 * private inlinePlayer field holds a player with a media item. What the activity told the page is
 * checked by searching the JavaScript that the recording WebView shadow captured, through the
 * shared script helper.
 */
package com.garvato.app;

import static com.garvato.app.PlayerActivityTest.field;
import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.ui.PlayerView;

import com.garvato.stubs.VideoSiteStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class InlinePlaybackTest {
    /**
     * Assigned by playEpisode, so every test must call it before touching these fields.
     */
    private HybridActivity activity;
    private ExoPlayer player;

    private void playEpisode(int episode) throws Exception { playEpisode(episode, 0); }

    /**
     * Only the line and episode vary between calls. The title and the remaining ids are fixed, and
     * previous-episode navigation is enabled only when episode is above 0.
     */
    private void playEpisode(int episode, int line) throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        activity = launch();
        HybridActivity.Bridge bridge = bridge(activity);
        // The first test checks that the 60 and the 320 come out as the layer's top margin and
        // width after scaling by display density.
        bridge.setInlinePlayerBounds(10, 60, 320, 180);
        bridge.setInlineEpisodeNavigation(episode > 0, true);
        bridge.playInlineNative(stub.episodeUrl(101, line, episode), "山海之间 第1集", 101, line, episode, 0);
        // Both conditions are needed because the field can hold a player before that player has a
        // current media item.
        waitUntil("inline player", () -> inlinePlayer() != null && inlinePlayer().getCurrentMediaItem() != null);
        player = inlinePlayer();
    }

    /**
     * Reflection failures are rethrown unchecked so the waitUntil lambdas can call this without
     * handling checked exceptions.
     */
    private ExoPlayer inlinePlayer() {
        try { return field(activity, "inlinePlayer"); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test public void inlinePlaybackPlaysTheCleanedPlaylistAtThePageBoundsAndReportsProgress() throws Exception {
        playEpisode(0);
        // The player is fed a local playlist file. Reading it confirms the content segment seg19
        // survived while every "adjump" entry was stripped.
        File playlist = new File(player.getCurrentMediaItem().localConfiguration.uri.getPath());
        String cleaned = new String(Files.readAllBytes(playlist.toPath()), "UTF-8");
        assertTrue(cleaned.contains("/media/101/0/0/seg19.ts"));
        assertFalse(cleaned.contains("adjump"));
        FrameLayout layer = activity.findViewById(R.id.inlinePlayerLayer);
        assertEquals(View.VISIBLE, layer.getVisibility());
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) layer.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        // With a density of 2.0, for example, the layer must be 640 px wide with a 120 px top
        // margin.
        assertEquals(Math.round(320 * density), bounds.width);
        assertEquals(Math.round(60 * density), bounds.topMargin);
        // Episode 0 was started with previous navigation off and next navigation on.
        assertEquals(View.GONE, activity.findViewById(R.id.inlinePreviousButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inlineNextButton).getVisibility());

        player.seekTo(30_000);
        bridge(activity).stopInlinePlayer();
        idle();
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(30_000, bridge(activity).getPlaybackPosition(101, 0, 0));
        assertNotNull(script("window.YsNativeProgress(30000,"));

        // Replaying the same episode must resume near the saved 30 s, within a 1 s tolerance.
        bridge(activity).playInlineNative(VideoSiteStub.shared().episodeUrl(101, 0, 0), "", 101, 0, 0, 0);
        waitUntil("resumed player", () -> inlinePlayer() != null && inlinePlayer().getCurrentMediaItem() != null);
        ExoPlayer resumed = inlinePlayer();
        assertEquals(30_000, resumed.getCurrentPosition(), 1_000);
        waitUntil("playing", resumed::isPlaying);
        // Idling 6 s of looper time while playing lets periodic progress reporting run. The stored
        // position must then exceed 30000, and the script must carry that exact value, then 120000
        // and the video, line and episode ids.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(bridge(activity).getPlaybackPosition(101, 0, 0) > 30_000);
        assertNotNull(script("window.YsNativeProgress(" + bridge(activity).getPlaybackPosition(101, 0, 0) + ",120000,101,0,0)"));
        HybridActivity.Bridge pageBridge = bridge(activity);
        // A one-element array lets the worker lambda hand its result back to this thread.
        long[] fromPage = {-1};
        // The bridge is called off the main thread, as a page script would call it. The main
        // looper keeps being idled while the thread runs, so any work the call hands to the main
        // thread can complete and the join loop ends.
        Thread javaBridgeThread = new Thread(() -> fromPage[0] = pageBridge.getInlinePlaybackPosition());
        javaBridgeThread.start();
        while (javaBridgeThread.isAlive()) { idle(); javaBridgeThread.join(20); }
        assertEquals(resumed.getCurrentPosition(), fromPage[0], 1_000);

        // Seeking to 2 s before the 120000 reported earlier must lead the activity to ask the page
        // for the next episode with the argument true.
        resumed.seekTo(118_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("next episode", () -> script("window.nextEpisode(true)") != null);

        activity.findViewById(R.id.inlineNextButton).performClick();
        // Each overlay button calls a page function behind an && existence guard, so clicking does
        // nothing when the page has not defined that function.
        assertEquals("window.nextEpisode&&window.nextEpisode()", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        activity.findViewById(R.id.inlineRefreshButton).performClick();
        assertEquals("window.loadInlinePlayer&&window.loadInlinePlayer()", shadowOf(webView(activity)).getLastEvaluatedJavascript());
        activity.findViewById(R.id.inlineCastButton).performClick();
        assertEquals("window.castSelected&&window.castSelected()", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        // An open top panel must hide the layer as INVISIBLE rather than GONE, and closing the
        // panel restores VISIBLE.
        bridge(activity).setTopPanelOpen(true);
        idle();
        assertEquals(View.INVISIBLE, layer.getVisibility());
        bridge(activity).setTopPanelOpen(false);
        idle();
        assertEquals(View.VISIBLE, layer.getVisibility());
    }

    @Test public void aLineThatDoesNotStartIsScoredAndThePageAskedToSwitch() throws Exception {
        playEpisode(0, 2);
        // Idling 29 s gives the startup watchdog time to give up on the line before the switch
        // request is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        waitUntil("switch request", () -> script("window.autoSwitchLine") != null);
        boolean scored = false;
        // The score is stored as the raw bits of a double in a long preference, so it is decoded
        // with longBitsToDouble. The last runtime_score_ entry iterated decides the result, and it
        // must be negative.
        for (java.util.Map.Entry<String, ?> entry : activity.getSharedPreferences("ys_playback_line_performance_v3", 0).getAll().entrySet())
            if (entry.getKey().startsWith("runtime_score_")) scored = Double.longBitsToDouble((Long) entry.getValue()) < 0;
        assertTrue(scored);
    }

    @Test public void fullscreenButtonsBackAndPictureInPicture() throws Exception {
        playEpisode(1);
        FrameLayout layer = activity.findViewById(R.id.inlinePlayerLayer);
        // The fullscreen button stretches the layer to match its parent and requests sensor
        // landscape. Back must restore the density-scaled page width and portrait.
        activity.findViewById(R.id.exo_fullscreen).performClick();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inlineFullscreenExit).getVisibility());
        activity.onBackPressed();
        assertEquals(Math.round(320 * activity.getResources().getDisplayMetrics().density), layer.getLayoutParams().width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The page can also enter fullscreen through the bridge, and the exit button must then
        // return to portrait.
        bridge(activity).setInlineFullscreen(true);
        idle();
        activity.findViewById(R.id.inlineFullscreenExit).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.findViewById(R.id.exo_fullscreen).performClick();
        // The window button enters picture-in-picture, hiding the WebView at once and the player
        // controls as well. Picture-in-picture mode only reports true after 100 ms of looper time.
        activity.findViewById(R.id.inlineWindowButton).performClick();
        assertEquals(View.GONE, webView(activity).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isInPictureInPictureMode());
        assertFalse(((PlayerView) activity.findViewById(R.id.inlinePlayerView)).getUseController());
        // Leaving picture-in-picture must restore both the WebView and the controls, and
        // fullscreen must still work afterwards.
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertTrue(((PlayerView) activity.findViewById(R.id.inlinePlayerView)).getUseController());
        activity.findViewById(R.id.exo_fullscreen).performClick();
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, layer.getLayoutParams().width);
    }

    @Test public void gesturesSeekSetBrightnessAndVolume() throws Exception {
        playEpisode(0);
        // The seek scale depends on the duration, so the test waits until the duration is known.
        waitUntil("duration", () -> player.getDuration() != C.TIME_UNSET);
        // Pausing keeps the position from moving except through the gesture.
        player.pause();
        long start = player.getCurrentPosition();
        View view = activity.findViewById(R.id.inlinePlayerView);
        TextView feedback = activity.findViewById(R.id.inlineGestureFeedback);
        // Math.max keeps a zero-sized view under Robolectric from producing zero coordinates or a
        // division by zero below.
        int width = Math.max(1, view.getWidth()), height = Math.max(1, view.getHeight());
        // A horizontal drag of a tenth of the width, made on the left side, must seek.
        drag(view, width * 0.2f, height * 0.5f, width * 0.2f + width / 10f, height * 0.5f);
        long duration = player.getDuration();
        // This mirrors the activity's seek scale: one fifth of the duration, clamped between 60 s
        // and 600 s, or 300 s when the duration is unknown. For a 120000 ms duration, 24000 clamps
        // to 60000, so a tenth-width drag moves the position by exactly 6000 ms.
        long range = duration > 0 && duration != C.TIME_UNSET ? Math.min(600_000, Math.max(60_000, duration / 5)) : 300_000;
        long expected = start + Math.round((width / 10f) / (float) width * range);
        assertEquals(expected, player.getCurrentPosition());
        assertTrue(feedback.getText().toString().startsWith("进度 "));

        // An upward vertical drag at 20% of the width must raise the window brightness above half
        // and show it as a rounded percentage.
        drag(view, width * 0.2f, height * 0.8f, width * 0.2f, height * 0.3f);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.5f);
        assertEquals("亮度 " + Math.round(brightness * 100) + "%", feedback.getText().toString());

        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Volume is set to zero first so that an upward drag at 85% of the width can be seen to
        // raise it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        drag(view, width * 0.85f, height * 0.75f, width * 0.85f, height * 0.3f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertTrue(feedback.getText().toString().startsWith("音量 "));
        assertEquals(View.VISIBLE, feedback.getVisibility());
        // The feedback text must hide itself within 700 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, feedback.getVisibility());
    }

    /** Starts outside the controller's bars and buttons, which take their own touches. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All four events share one down time and are 50 ms apart. The midpoint move makes the
        // gesture arrive as two steps of motion before the release.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test public void rotationActsOnlyAfterTheOrientationHeldAndRespectsAManualToggle() {
        PlaybackRotationPolicy policy = new PlaybackRotationPolicy();
        // Results are 0, 1 or -1. A reading at 0 ms only starts a hold, so remainingDelay at that
        // instant equals HOLD_MS.
        assertEquals(0, policy.update(90, 0, false));
        assertEquals(PlaybackRotationPolicy.HOLD_MS, policy.remainingDelay(0));
        assertEquals(0, policy.update(90, 300, false));
        // The 270 reading at 600 ms did not restart the hold begun by 90 at 0 ms, so the held
        // landscape now yields 1.
        assertEquals(1, policy.update(270, 600, false));
        // Neither a 45 degree reading nor an unknown one reports anything, and neither leaves a
        // pending delay.
        assertEquals(0, policy.update(45, 700, true));
        assertEquals(0, policy.update(OrientationEventListener.ORIENTATION_UNKNOWN, 800, true));
        assertEquals(0, policy.remainingDelay(800));
        assertEquals(0, policy.update(0, 1000, true));
        // The hold on 0 starting at 1000 ms completes 600 ms later on a 350 reading, which counts
        // as the same orientation and yields -1.
        assertEquals(-1, policy.update(350, 1600, true));

        // After a manual toggle, a steady 0 reading yields nothing even after 1000 ms. Only when
        // the device moves away (90 at 3100) and back (0 at 3200) does a fresh 600 ms hold yield
        // -1.
        policy.manualChange();
        assertEquals(0, policy.update(0, 2000, true));
        assertEquals(0, policy.update(0, 3000, true));
        assertEquals(0, policy.update(90, 3100, true));
        assertEquals(0, policy.update(0, 3200, true));
        assertEquals(-1, policy.update(0, 3800, true));

        policy.update(90, 4000, false);
        // Cancelling drops the hold begun at 4000 ms, so 700 ms later there is still no result.
        policy.cancelPending();
        assertEquals(0, policy.update(90, 4700, false));
        // After a reset followed by a manual toggle, a landscape reading held for 1000 ms still
        // reports nothing.
        policy.reset();
        policy.manualChange();
        assertEquals(0, policy.update(90, 5000, false));
        assertEquals(0, policy.update(90, 6000, false));
    }

    @Test public void loadControlBuffersFurtherOnlyWhileTheExtendedBufferIsAllowed() {
        AdaptivePlaybackLoadControl control = new AdaptivePlaybackLoadControl(RuntimeEnvironment.getApplication());
        control.onPrepared(PlayerId.UNSET);
        // On a metered cellular link the control buffers only the normal amount: 10 s of buffer
        // continues loading, 60 s stops it.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, false);
        // The test advances the clock 6 s after each network or storage change, before checking.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(control.shouldContinueLoading(parameters(10_000)));
        assertFalse(control.shouldContinueLoading(parameters(60_000)));

        // On unmetered Wi-Fi with half the external storage free, the extended buffer applies, but
        // it must still stop past EXTENDED_MAX_BUFFER_MS.
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 19, 1 << 19);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(control.shouldContinueLoading(parameters(60_000)));
        assertFalse(control.shouldContinueLoading(parameters(AdaptivePlaybackLoadControl.EXTENDED_MAX_BUFFER_MS + 1_000)));

        // With only 1024 of 1048576 blocks available, the extended buffer is refused even on
        // Wi-Fi.
        ShadowStatFs.registerStats(files, 1 << 20, 1 << 10, 1 << 10);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertFalse(control.shouldContinueLoading(parameters(60_000)));
    }

    /**
     * The buffered milliseconds are converted to the microseconds that Parameters expects. The
     * other arguments are position 0, speed 1, play-when-ready on, no rebuffering, and unset live
     * offset and last rebuffer time.
     */
    private static LoadControl.Parameters parameters(long bufferedMs) {
        Timeline timeline = new SinglePeriodTimeline(C.TIME_UNSET, true, false, false, null,
                MediaItem.fromUri("http://127.0.0.1/media/index.m3u8"));
        return new LoadControl.Parameters(PlayerId.UNSET, timeline, new MediaSource.MediaPeriodId(timeline.getUidOfPeriod(0)), 0,
                bufferedMs * 1000, 1f, true, false, C.TIME_UNSET, C.TIME_UNSET);
    }
}
