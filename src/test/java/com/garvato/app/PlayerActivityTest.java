/*
 * Checks PlayerActivity as the page reaches it and the playback history it stores. The first test
 * saves progress, asks the HybridActivity bridge to play an episode, builds PlayerActivity from
 * the recorded intent, checks the rewritten local playlist, the resume point and the result, then
 * hands that result back so HybridActivity reports it to the page as a script. The second writes
 * progress for several videos through savePlaybackProgress and reads and clears it through the
 * bridge.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.garvato.stubs.VideoSiteStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The recording shadow keeps every script sent to a WebView, which script() searches at the end of
 * the first test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class PlayerActivityTest {
    @Test public void standalonePlayerPlaysTheCleanedPlaylistAndReturnsItsProgress() throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        HybridActivity hybrid = launch();
        PlayerActivity.savePlaybackProgress(hybrid, 103, 0, 1, 20_000, 60_000);
        bridge(hybrid).playAdvanced(stub.episodeUrl(103, 0, 1), "Blue Harbor 第2集", 103, 0, 1, 12_000);
        // Lets the bridge's posted work run before the started intent is read.
        idle();
        Intent request = shadowOf(hybrid).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), request.getComponent().getClassName());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, request).setup().get();
        assertEquals("Blue Harbor 第2集", ((TextView) player.findViewById(R.id.playerTitle)).getText().toString());
        ExoPlayer exo = field(player, "player");
        waitUntil("media item", () -> exo.getCurrentMediaItem() != null);
        // A file URI means the playlist was fetched and rewritten locally: it holds segment URLs
        // as full addresses on the media base and contains neither adjump nor a line ending in .t.
        Uri played = exo.getCurrentMediaItem().localConfiguration.uri;
        assertEquals("file", played.getScheme());
        String cleaned = new String(Files.readAllBytes(new File(played.getPath()).toPath()), "UTF-8");
        assertTrue(cleaned.contains(stub.mediaBase() + "/media/103/0/1/seg0.ts"));
        assertFalse(cleaned.contains("adjump"));
        assertFalse(cleaned.contains(".t\n"));
        // Within 1 000 ms of the saved 20 000.
        assertEquals(20_000, exo.getCurrentPosition(), 1_000);
        // The result's duration comes from the media, so it is awaited; it is 120 000 here, not
        // the 60 000 that was saved.
        waitUntil("duration", () -> exo.getDuration() != C.TIME_UNSET);

        // Back finishes the player with RESULT_OK and extras for position, duration, video and
        // episode.
        player.findViewById(R.id.backButton).performClick();
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        long position = result.getLongExtra("positionMs", 0);
        assertTrue(position >= 20_000);
        assertEquals(120_000, result.getLongExtra("durationMs", 0));
        assertEquals(103, result.getIntExtra("videoId", 0));
        assertEquals(1, result.getIntExtra("episode", -1));

        // The result goes back against the request that started the player; HybridActivity passes
        // position, duration, video id, line and episode to window.YsNativeProgress.
        shadowOf(hybrid).receiveResult(request, Activity.RESULT_OK, result);
        assertNotNull(script("window.YsNativeProgress(" + position + ",120000,103,0,1)"));
    }

    @Test public void historyIsKeptPerVideoAndClearedThroughTheBridge() {
        HybridActivity hybrid = launch();
        HybridActivity.Bridge bridge = bridge(hybrid);
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        PlayerActivity.savePlaybackProgress(context, 101, 1, 2, 95_000, 1_200_000);
        PlayerActivity.savePlaybackProgress(context, 101, 0, 0, 30_000, 1_200_000);
        PlayerActivity.savePlaybackProgress(context, 102, 1, 1, 5_000, 900_000);
        // The last save for 101 decides its last line and episode, so after 1/2 and then 0/0 both
        // read 0, while the position for 1/2 is kept apart.
        assertEquals(95_000, bridge.getPlaybackPosition(101, 1, 2));
        assertEquals(0, bridge.getLastPlaybackLine(101));
        assertEquals(0, bridge.getLastPlaybackEpisode(101));
        assertTrue(bridge.getLastPlaybackUpdatedAt(101) >= before);

        // Clearing 101 resets its position, its last line and episode to -1 and its update time to
        // 0, leaving 102 untouched; idle runs anything the clearing posted to the main looper.
        bridge.clearPlaybackHistory(101);
        idle();
        assertEquals(0, bridge.getPlaybackPosition(101, 1, 2));
        assertEquals(-1, bridge.getLastPlaybackLine(101));
        assertEquals(-1, bridge.getLastPlaybackEpisode(101));
        assertEquals(0, bridge.getLastPlaybackUpdatedAt(101));
        assertEquals(5_000, bridge.getPlaybackPosition(102, 1, 1));
        assertEquals(1, bridge.getLastPlaybackEpisode(102));
        // An unknown video reads as -1 and 0, and video id 0 is not stored at all: its saved 9 000
        // reads back as 0.
        assertEquals(-1, bridge.getLastPlaybackLine(404));
        assertEquals(0, bridge.getPlaybackPosition(404, 0, 0));
        PlayerActivity.savePlaybackProgress(context, 0, 0, 0, 9_000, 10_000);
        assertEquals(0, bridge.getPlaybackPosition(0, 0, 0));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not in a superclass.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
