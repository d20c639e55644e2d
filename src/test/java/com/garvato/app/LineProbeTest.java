/*
 * Tests for playback line probing. The bridge's probe, reprobe and cancel calls run against the
 * stub video site and report to the page through YsPlaybackLineQualities and
 * YsPreferredPlaybackLine. A slow cellular link must defer automatic probing, and a network change
 * must be announced to the page. The static helpers are tested directly with fixed inputs:
 * PlaybackLineCacheIdentity key building, PlaybackLineProbeCache over an in-memory store, and
 * PlaybackExperiencePolicy scoring, classification and playlist parsing.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.garvato.stubs.VideoSiteStub;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class LineProbeTest {
    /**
     * Builds the JSON the page sends, with episode 0 and one candidate per line carrying its
     * index, line_index, stub URL and a source name. More than three lines would run past the
     * sources array and throw.
     */
    private static String payload(VideoSiteStub stub, int videoId, int lines) throws Exception {
        JSONArray candidates = new JSONArray();
        String[] sources = {"lzcdn", "ffzy", "dytt"};
        for (int line = 0; line < lines; line++)
            candidates.put(new JSONObject().put("index", line).put("line_index", line)
                    .put("url", stub.episodeUrl(videoId, line, 0)).put("source", sources[line]));
        return new JSONObject().put("videoId", videoId).put("episode", 0).put("candidates", candidates).toString();
    }

    @Test public void probeMeasuresTheLinesAndTellsThePageWhichToPrefer() throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        HybridActivity activity = launch();
        HybridActivity.Bridge bridge = bridge(activity);
        // On unmetered Wi-Fi, automatic probing is not deferred and the network profile begins
        // with "wifi:".
        assertFalse(bridge.shouldDeferAutomaticPlaybackLineProbe());
        assertTrue(bridge.isUnmeteredNetwork());
        assertTrue(bridge.getPlaybackNetworkProfile().startsWith("wifi:"));
        String payload = payload(stub, 101, 3);
        // Before any probe has run, no line is preferred and -1 is returned.
        assertEquals(-1, bridge.getPreferredPlaybackLine(payload));
        // Probing runs asynchronously, so the test waits until the qualities report reaches the
        // page.
        bridge.probePlaybackLines(payload);
        waitUntil("line qualities", () -> script("YsPlaybackLineQualities") != null);
        assertNotNull(script("window.YsPreferredPlaybackLine(0,101,0)"));
        JSONArray rows = new JSONArray(bridge.getPlaybackLineQualities(payload));
        assertEquals(3, rows.length());
        Map<Integer, JSONObject> byLine = new HashMap<>();
        // Rows are keyed by their index field rather than relying on their position in the array.
        for (int i = 0; i < rows.length(); i++) byLine.put(rows.getJSONObject(i).getInt("index"), rows.getJSONObject(i));
        assertTrue(PlaybackLineProbeCache.available(byLine.get(0).getString("quality")));
        assertTrue(byLine.get(0).getBoolean("preferred"));
        assertEquals("slow", byLine.get(1).getString("quality"));
        assertEquals("offline", byLine.get(2).getString("quality"));
        assertEquals("wifi", byLine.get(2).getString("network_type"));
        assertEquals(0, bridge.getPreferredPlaybackLine(payload));

        JSONArray restricted = new JSONArray(getQualitiesAfterProbe(bridge, payload(stub, 103, 2)));
        // Video 103 has two lines, and this picks the row whose index is 1, whichever position it
        // holds. A restricted line still answered, so it carries a latency above zero.
        JSONObject restrictedLine = restricted.getJSONObject(restricted.getJSONObject(0).getInt("index") == 1 ? 0 : 1);
        assertEquals("restricted", restrictedLine.getString("quality"));
        assertTrue(restrictedLine.getLong("latency_ms") > 0);
    }

    /**
     * Clearing the recorded scripts first ensures the wait matches only the report from this
     * reprobe, not an earlier one.
     */
    private static String getQualitiesAfterProbe(HybridActivity.Bridge bridge, String payload) {
        RecordingWebView.SCRIPTS.clear();
        bridge.reprobePlaybackLines(payload);
        waitUntil("reprobe", () -> script("YsPlaybackLineQualities") != null);
        return bridge.getPlaybackLineQualities(payload);
    }

    @Test public void onASlowLinkTheProbeIsDeferredAndANetworkChangeIsTold() throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        HybridActivity activity = launch();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities slow = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // The slow link is cellular with 800 kbps downstream. It is set on the active network and
        // then delivered by hand to every registered callback.
        shadowOf(slow).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(slow).setLinkDownstreamBandwidthKbps(800);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), slow);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks())
            callback.onCapabilitiesChanged(manager.getActiveNetwork(), slow);
        // After 1300 ms of looper time, the page must have been told of the change with a "cell:"
        // profile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertNotNull(script("window.YsPlaybackNetworkChanged(\"cell:"));

        HybridActivity.Bridge bridge = bridge(activity);
        assertTrue(bridge.shouldDeferAutomaticPlaybackLineProbe());
        assertFalse(bridge.isUnmeteredNetwork());
        // The request count proves that a deferred probe touches no network and answers the page
        // at once with an empty list.
        int requests = stub.requestCount();
        bridge.probePlaybackLines(payload(stub, 102, 2));
        idle();
        assertNotNull(script("window.YsPlaybackLineQualities(\"[]\",102,0,false,true)"));
        assertEquals(requests, stub.requestCount());

        RecordingWebView.SCRIPTS.clear();
        // A null payload is accepted without throwing. An explicit reprobe still measures both
        // lines despite the deferral.
        bridge.probePlaybackLines(null);
        String lines = payload(stub, 102, 2);
        assertEquals(2, new JSONArray(getQualitiesAfterProbe(bridge, lines)).length());
        RecordingWebView.SCRIPTS.clear();
        bridge.reprobePlaybackLines(lines);
        // Cancelling straight after a reprobe must suppress the preference report and leave no
        // stored qualities. The real sleep gives any background probe work time to finish before
        // the looper is drained.
        bridge.cancelPlaybackLineProbe();
        Thread.sleep(500);
        idle();
        assertNull(script("YsPreferredPlaybackLine"));
        assertEquals("[]", bridge.getPlaybackLineQualities(lines));
    }

    @Test public void cacheIdentityKeysAreBoundedAndKeepNetworksVideosAndEpisodesApart() {
        String wifi = PlaybackLineCacheIdentity.networkProfile("wifi", "Network 100", "");
        String otherWifi = PlaybackLineCacheIdentity.networkProfile("wifi", "Network 101", "");
        // The operator digits appear in the cell profile with the dash dropped, as in "46000".
        String cell = PlaybackLineCacheIdentity.networkProfile("cell", "Network 100", "460-00 China");
        assertTrue(wifi.startsWith("wifi:"));
        assertNotEquals(wifi, otherWifi);
        assertTrue(cell.startsWith("cell:46000:"));
        String longUrl = "http://127.0.0.1/" + "x".repeat(5000) + ".m3u8";
        // Even with a 5000-character URL, the key stays under 48 characters, so the URL cannot be
        // embedded verbatim. It must still differ for each network, video and episode.
        String key = PlaybackLineCacheIdentity.probeKey(wifi, 101, 0, "lzcdn", "127.0.0.1", longUrl);
        assertTrue(key.length() < 48);
        assertNotEquals(key, PlaybackLineCacheIdentity.probeKey(otherWifi, 101, 0, "lzcdn", "127.0.0.1", longUrl));
        assertNotEquals(key, PlaybackLineCacheIdentity.probeKey(wifi, 102, 0, "lzcdn", "127.0.0.1", longUrl));
        assertNotEquals(key, PlaybackLineCacheIdentity.probeKey(wifi, 101, 1, "lzcdn", "127.0.0.1", longUrl));
        // Performance keys depend on the host and are stable for equal inputs.
        assertNotEquals(PlaybackLineCacheIdentity.performanceKey(wifi, "lzcdn", "a.example"),
                PlaybackLineCacheIdentity.performanceKey(wifi, "lzcdn", "b.example"));
        assertEquals(PlaybackLineCacheIdentity.performanceKey(wifi, "lzcdn", "a.example"),
                PlaybackLineCacheIdentity.performanceKey(wifi, "lzcdn", "a.example"));
    }

    @Test public void samplesExpireAndAreReusedOnlyOnTheSameNetworkAndSource() {
        Map<String, PlaybackLineProbeCache.Sample> map = new HashMap<>();
        // An in-memory store lets the cache rules be tested without preferences.
        PlaybackLineProbeCache.Store store = new PlaybackLineProbeCache.Store() {
            @Override public PlaybackLineProbeCache.Sample read(String key) { return map.get(key); }
            @Override public void write(String key, PlaybackLineProbeCache.Sample sample) { map.put(key, sample); }
            @Override public void remove(String key) { map.remove(key); }
        };
        long now = 1_000_000_000L;
        PlaybackLineProbeCache.record(store, "101_0_a", "wifi:x", "lzcdn",
                new PlaybackLineProbeCache.Sample("good", now, 120, 4000, 65536, "s1", "h"));
        // A lookup on the exact key, network and source returns the recorded sample itself, not a
        // reused one. isFreshSample is true only when the given set contains the sample's own tag.
        PlaybackLineProbeCache.Lookup exact = PlaybackLineProbeCache.find(store, "101_0_a", "wifi:x", "lzcdn", now + 1000);
        assertFalse(exact.reused);
        assertTrue(exact.isFreshSample(Set.of("s1")));
        assertFalse(exact.isFreshSample(Set.of("s2")));
        // The lookup expires SAMPLE_TTL_MS after recording, and a lookup at that exact instant
        // already finds nothing.
        assertEquals(now + PlaybackLineProbeCache.SAMPLE_TTL_MS, exact.expiresAt);
        // A fresh sample needs no probe unless the last argument forces one.
        assertFalse(PlaybackLineProbeCache.needsProbe(store, "101_0_a", "wifi:x", "lzcdn", now + 1000, false));
        assertTrue(PlaybackLineProbeCache.needsProbe(store, "101_0_a", "wifi:x", "lzcdn", now + 1000, true));
        assertNull(PlaybackLineProbeCache.find(store, "101_0_a", "wifi:x", "lzcdn", now + PlaybackLineProbeCache.SAMPLE_TTL_MS));

        // A different key on the same network and source borrows that sample as reused. A reused
        // sample is never fresh, lasts only REUSE_TTL_MS, and is not shared across networks or
        // sources.
        PlaybackLineProbeCache.Lookup reused = PlaybackLineProbeCache.find(store, "102_3_b", "wifi:x", "lzcdn", now + 1000);
        assertTrue(reused.reused);
        assertFalse(reused.isFreshSample(Set.of("s1")));
        assertNull(PlaybackLineProbeCache.find(store, "102_3_b", "wifi:x", "lzcdn", now + PlaybackLineProbeCache.REUSE_TTL_MS));
        assertNull(PlaybackLineProbeCache.find(store, "102_3_b", "cell:y", "lzcdn", now + 1000));
        assertNull(PlaybackLineProbeCache.find(store, "102_3_b", "wifi:x", "ffzy", now + 1000));

        // Recording a failure replaces the good sample and stops other keys from borrowing. The
        // failure lasts FAILURE_TTL_MS, and a lookup time 120 s before the record time also finds
        // nothing.
        PlaybackLineProbeCache.record(store, "101_0_a", "wifi:x", "lzcdn",
                new PlaybackLineProbeCache.Sample("offline", now, 0, 0, 0, "s3", "h"));
        assertEquals("offline", PlaybackLineProbeCache.find(store, "101_0_a", "wifi:x", "lzcdn", now + 1000).sample.quality);
        assertNull(PlaybackLineProbeCache.find(store, "102_3_b", "wifi:x", "lzcdn", now + 1000));
        assertNull(PlaybackLineProbeCache.find(store, "101_0_a", "wifi:x", "lzcdn", now + PlaybackLineProbeCache.FAILURE_TTL_MS));
        assertNull(PlaybackLineProbeCache.find(store, "101_0_a", "wifi:x", "lzcdn", now - 120_000));
        // Clearing one key must leave the store completely empty.
        PlaybackLineProbeCache.clear(store, "101_0_a", "wifi:x", "lzcdn");
        assertTrue(map.isEmpty());
        // Only qualities other than offline, restricted and the empty string count as playable, so
        // even "slow" does.
        assertFalse(PlaybackLineProbeCache.available("offline"));
        assertFalse(PlaybackLineProbeCache.available("restricted"));
        assertFalse(PlaybackLineProbeCache.available(""));
        assertTrue(PlaybackLineProbeCache.available("slow"));
    }

    @Test public void policyClassifiesScoresAndPicksWhatToSample() {
        // 100000 bytes in 100 ms is 800000 bits over 100 ms, or 8000 kbps. A zero duration yields
        // 0 instead of dividing by zero.
        assertEquals(8000, PlaybackExperiencePolicy.throughputKbps(100_000, 100));
        assertEquals(0, PlaybackExperiencePolicy.throughputKbps(100_000, 0));
        // The score is throughput minus 1.5 times latency: 4000 kbps at 200 ms gives 3700. The
        // second case shows throughput capped at 50000, since 800000 kbps at 10 ms scores 49985.
        assertEquals(4000 - 300, PlaybackExperiencePolicy.probeScore(200, 50_000, 100), 0.001);
        assertEquals(50_000 - 15, PlaybackExperiencePolicy.probeScore(10, 10_000_000, 100), 0.001);
        // A failed probe is offline whatever its numbers. For successful ones, 100 ms at 8000 kbps
        // is excellent, 500 ms at 4000 is good, 1500 ms at 1600 is fair, and 100 ms at 400 is
        // slow.
        assertEquals("offline", PlaybackExperiencePolicy.classifyProbe(false, 10, 100_000, 10));
        assertEquals("excellent", PlaybackExperiencePolicy.classifyProbe(true, 100, 100_000, 100));
        assertEquals("good", PlaybackExperiencePolicy.classifyProbe(true, 500, 50_000, 100));
        assertEquals("fair", PlaybackExperiencePolicy.classifyProbe(true, 1500, 20_000, 100));
        assertEquals("slow", PlaybackExperiencePolicy.classifyProbe(true, 100, 5_000, 100));
        // Merging moves 30% of the way from the old 100 toward the new 200, giving 130. Without
        // merging, the new score simply replaces the old.
        assertEquals(130, PlaybackExperiencePolicy.mergeScore(100, 200, true), 0.001);
        assertEquals(200, PlaybackExperiencePolicy.mergeScore(100, 200, false), 0.001);
        // Results are complete only when the count matches and is nonzero.
        assertTrue(PlaybackExperiencePolicy.hasCompleteProbeResults(3, 3));
        assertFalse(PlaybackExperiencePolicy.hasCompleteProbeResults(3, 2));
        assertFalse(PlaybackExperiencePolicy.hasCompleteProbeResults(0, 0));
        assertTrue(PlaybackExperiencePolicy.isConstrainedRadioType(TelephonyManager.NETWORK_TYPE_EDGE));
        assertTrue(PlaybackExperiencePolicy.isConstrainedRadioType(TelephonyManager.NETWORK_TYPE_HSPAP));
        assertFalse(PlaybackExperiencePolicy.isConstrainedRadioType(TelephonyManager.NETWORK_TYPE_LTE));
        assertFalse(PlaybackExperiencePolicy.isConstrainedRadioType(TelephonyManager.NETWORK_TYPE_NR));

        // Only 404 and 410 confirm a line is gone. A 403 and a missing status (0) do not.
        assertTrue(PlaybackExperiencePolicy.isConfirmedOfflineHttpStatus(404));
        assertTrue(PlaybackExperiencePolicy.isConfirmedOfflineHttpStatus(410));
        assertFalse(PlaybackExperiencePolicy.isConfirmedOfflineHttpStatus(403));
        assertFalse(PlaybackExperiencePolicy.isConfirmedOfflineHttpStatus(0));

        // HTML with leading whitespace, JSON and plain text count as error bodies. The two binary
        // samples do not.
        assertTrue(PlaybackExperiencePolicy.looksLikeTextError(" <!DOCTYPE html><h1>blocked</h1>".getBytes(StandardCharsets.UTF_8)));
        assertTrue(PlaybackExperiencePolicy.looksLikeTextError("{\"code\":403}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(PlaybackExperiencePolicy.looksLikeTextError("Access Denied".getBytes(StandardCharsets.UTF_8)));
        assertFalse(PlaybackExperiencePolicy.looksLikeTextError(new byte[] {0x47, 0x40, 0x11, 0x10, 0, 0x42, (byte) 0xf0}));
        assertFalse(PlaybackExperiencePolicy.looksLikeTextError(new byte[] {(byte) 0x9a, 0x1f, 0x33, 0x7c, 0x05, (byte) 0xee}));

        // For these four segments, a full probe samples the first and third, while the quick probe
        // samples only the first. The key lookup skips METHOD=NONE and returns the first AES key
        // URI, or "" when there is none.
        String playlist = "#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\n"
                + "#EXTINF:6,\na.ts\n#EXTINF:6,\nb.ts\n#EXTINF:6,\nc.ts\n#EXTINF:6,\nd.ts\n#EXT-X-ENDLIST\n";
        assertEquals(java.util.List.of("a.ts", "c.ts"), PlaybackExperiencePolicy.mediaProbeUris(playlist, false));
        assertEquals(java.util.List.of("a.ts"), PlaybackExperiencePolicy.mediaProbeUris(playlist, true));
        assertTrue(PlaybackExperiencePolicy.mediaProbeUris("#EXTM3U\n", false).isEmpty());
        assertEquals("key.bin", PlaybackExperiencePolicy.encryptionKeyUri(playlist));
        assertEquals("", PlaybackExperiencePolicy.encryptionKeyUri("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\na.ts\n"));
    }
}
