/*
 * Measures and ranks the candidate playback lines for one video episode, and keeps the results in
 * SharedPreferences. A JSON payload is parsed into Candidate objects. probe fetches each
 * candidate's playlist, optional key and sample segments on a worker pool, records a sample and a
 * merged score per line, and then posts the preferred index to the main thread. getPreferredLine
 * and getCachedResults read those records back, and they pick a line only once every candidate has
 * a cached probe. The recordReady, recordStall and recordFailure hooks add playback-time
 * adjustments per host. Score, runtime and probe keys all include the current network profile, so
 * each network keeps its own records.
 */
package com.garvato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackLineSelector {
    /**
     * Returns true when probing should stop; probe wraps it so that a change of network profile
     * also counts as a stop.
     */
    public interface PlaybackGuard { boolean isPlaybackActive(); }
    public interface ResultCallback {
        void onResult(int preferredIndex);
        /**
         * Receives the sample ids recorded during the run; by default it drops them and calls the
         * one-argument form.
         */
        default void onResult(int preferredIndex, List<String> results) { onResult(preferredIndex); }
    }
    /**
     * Current preference file; prefs() copies score entries from LEGACY_PREFS into it once, then
     * sets the LEGACY_SCORE_MIGRATED flag.
     */
    private static final String PREFS = "ys_playback_line_performance_v3";
    private static final String LEGACY_PREFS = "ys_playback_line_performance_v2";
    private static final String LEGACY_SCORE_MIGRATED = "legacy_score_migrated";
    /**
     * Each prefix is joined to a network-scoped key. SCORE and UPDATED hold the merged probe score
     * and its write time, PROBED through SAMPLE_HOST hold one cached probe sample, and the RUNTIME
     * pair holds playback adjustments per host.
     */
    private static final String SCORE = "score_";
    private static final String UPDATED = "updated_";
    private static final String PROBED = "probed_";
    private static final String QUALITY = "quality_";
    private static final String LATENCY = "latency_";
    private static final String THROUGHPUT = "throughput_";
    private static final String SAMPLE_BYTES = "sample_bytes_";
    private static final String SAMPLE_ID = "sample_id_";
    private static final String SAMPLE_HOST = "sample_host_";
    private static final String RUNTIME_SCORE = "runtime_score_";
    private static final String RUNTIME_UPDATED = "runtime_updated_";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the coordinating task of each probe call, so one call's batch finishes
     * or stops before the next call's task starts.
     */
    private static final ExecutorService PROBE_COORDINATOR = Executors.newSingleThreadExecutor();
    /**
     * Four workers, matching the cap of four candidates per probe batch.
     */
    private static final ExecutorService PROBE_WORKERS = Executors.newFixedThreadPool(4);
    /**
     * callTimeout bounds the whole call, including redirects and reading the body, at ten seconds.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true).followSslRedirects(true).build();

    private PlaybackLineSelector() {}

    /**
     * Returns -1 for a null context, for an empty or unparsable payload, or when preferredLine
     * finds a candidate without a cached probe or no usable one.
     */
    public static int getPreferredLine(Context context, String payload) {
        if (context == null) return -1;
        List<Candidate> candidates = parseCandidates(payload); if (candidates.isEmpty()) return -1;
        return preferredLine(candidates, prefs(context), networkKey(context), System.currentTimeMillis());
    }
    public static String getCachedResults(Context context, String payload) { return getCachedResults(context, payload, Collections.emptySet()); }

    /**
     * Produces a JSON array string with one object per candidate that has a cached probe on the
     * current network; candidates without one are left out. freshSampleIds goes to the lookup so
     * that samples from a recent run can be flagged. A null context yields an empty array.
     */
    public static String getCachedResults(Context context, String payload, Set<String> freshSampleIds) {
        JSONArray array = new JSONArray();
        if (context == null) return array.toString();
        List<Candidate> candidates = parseCandidates(payload);
        SharedPreferences prefs = prefs(context); String network = networkKey(context); long now = System.currentTimeMillis();
        int preferredLine = preferredLine(candidates, prefs, network, now);
        List<JSONObject> results = new ArrayList<>();
        PlaybackLineProbeCache.Store store = new ProbeStore(prefs);
        for (Candidate candidate : candidates) {
            PlaybackLineProbeCache.Lookup lookup =
                cachedProbe(store, network, candidate, now);
            if (lookup == null) continue;
            PlaybackLineProbeCache.Sample sample = lookup.sample;
            JSONObject object = new JSONObject();
            try {
                object.put("index", candidate.index);
                object.put("line_index", candidate.lineIndex);
                object.put("source", candidate.source);
                object.put("source_host", candidate.host);
                object.put("quality", sample.quality);
                object.put("latency_ms", sample.latencyMs);
                object.put("throughput_kbps", sample.throughputKbps);
                object.put("sample_bytes", sample.bytes);
                object.put("network_type", networkType(network));
                object.put("measured_at", sample.measuredAt);
                object.put("sample_id", sample.id);
                // Samples stored without a measured host fall back to the candidate's own host.
                object.put("measured_host",
                    sample.measuredHost.isEmpty() ? candidate.host : sample.measuredHost);
                object.put("expires_at", lookup.expiresAt);
                object.put("reused", lookup.reused);
                object.put("fresh_sample", lookup.isFreshSample(freshSampleIds));
                results.add(object);
            } catch (Exception ignored) { }
        }
        // Completeness depends on how many objects were built, so the preferred flag can only be
        // set in a second pass after every candidate has been visited.
        boolean complete = PlaybackExperiencePolicy.hasCompleteProbeResults(candidates.size(), results.size());
        for (JSONObject object : results) {
            try {
                // Only objects whose index equals preferredLine can be marked, and never one
                // classed offline or restricted. preferredLine is -1 whenever a probe is missing,
                // and then nothing is marked.
                object.put("preferred", complete
                    && object.optInt("index", -1) == preferredLine
                    && !"offline".equals(object.optString("quality"))
                    && !"restricted".equals(object.optString("quality")));
                array.put(object);
            } catch (Exception ignored) { }
        }
        return array.toString();
    }
    public static String getNetworkProfile(Context context) {
        // A null context reports the same "other" profile that networkKey uses when no known
        // transport is active.
        return context == null ? "other" : networkKey(context);
    }

    /**
     * Returns true when Data Saver restricts this app (Android N and later), when the link reports
     * a downstream bandwidth from 1 to 1500 kbps, or when a cellular link uses a radio type the
     * policy marks as constrained. Any RuntimeException answers false.
     */
    public static boolean shouldDeferAutomaticProbe(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && manager.getRestrictBackgroundStatus()
                == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) return true;
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                : manager.getNetworkCapabilities(network);
            if (capabilities == null) return false;
            int downstream = capabilities.getLinkDownstreamBandwidthKbps();
            // A bandwidth of 0 or less means the value is unknown and does not defer; 1200 kbps
            // defers, while 1501 kbps goes on to the cellular check.
            if (downstream > 0 && downstream <= 1_500) return true;
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return false;
            TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDataNetworkType exists from API 24; older releases read getNetworkType instead.
            int radioType = telephony == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? telephony.getDataNetworkType()
                    : telephony.getNetworkType();
            return isConstrainedRadioType(radioType);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean isConstrainedRadioType(int radioType) {
        return PlaybackExperiencePolicy.isConstrainedRadioType(radioType);
    }
    /**
     * Clears the probe entries of each parsed candidate on the current network only. This method
     * does not touch the SCORE or RUNTIME keys itself.
     */
    public static void clearCachedResults(Context context, String payload) {
        if (context == null) return;
        List<Candidate> candidates = parseCandidates(payload); if (candidates.isEmpty()) return;
        String network = networkKey(context);
        PlaybackLineProbeCache.Store store = new ProbeStore(prefs(context));
        for (Candidate candidate : candidates) {
            PlaybackLineProbeCache.clear(store, probeKey(network, candidate), network,
                candidate.source);
        }
    }
    /**
     * Defaults: urlOnly is false, and force is false.
     */
    public static void probe(Context context, String payload, PlaybackGuard guard, ResultCallback callback) {
        probe(context, payload, false, guard, callback);
    }
    public static void probe(Context context, String payload, boolean urlOnly, PlaybackGuard guard, ResultCallback callback) {
        probe(context, payload, urlOnly, false, guard, callback);
    }

    /**
     * Returns at once; the work runs on PROBE_COORDINATOR, and a non-null callback is run on the
     * main thread. urlOnly shrinks the fetch limits and is passed on to media URI selection, and
     * force is passed to needsProbe. Nothing is posted when the context is null or no candidate
     * parses.
     */
    public static void probe(Context context, String payload, boolean urlOnly, boolean force,
                             PlaybackGuard guard, ResultCallback callback) {
        if (context == null) return;
        // The application context is captured because the queued task runs after this call
        // returns.
        Context appContext = context.getApplicationContext();
        List<Candidate> candidates = parseCandidates(payload); if (candidates.isEmpty()) return;
        PROBE_COORDINATOR.execute(() -> {
            SharedPreferences prefs = prefs(appContext); String network = networkKey(appContext);
            // Treats the run as stale once the caller reports active playback or the network
            // profile differs from the one captured here, so measurements are not stored after a
            // network change.
            PlaybackGuard stale = () -> guard != null && guard.isPlaybackActive()
                || !network.equals(networkKey(appContext));
            PlaybackLineProbeCache.Store store = new ProbeStore(prefs);
            long now = System.currentTimeMillis();
            // Only one batch of up to four candidates needing a probe is measured per call.
            List<Candidate> pending = new ArrayList<>();
            // Candidates are scanned in payload order and fresh ones are skipped. With five that
            // need a probe, only the first four are measured in this call.
            for (Candidate candidate : candidates) {
                if (stale.isPlaybackActive()) break;
                if (!PlaybackLineProbeCache.needsProbe(store,
                    probeKey(network, candidate), network, candidate.source, now, force)) continue;
                pending.add(candidate);
                if (pending.size() >= 4) break;
            }
            // The completion service hands back measurements in finishing order, so the fastest
            // lines are persisted first.
            CompletionService<ProbeMeasurement> completion = new ExecutorCompletionService<>(PROBE_WORKERS);
            List<Future<ProbeMeasurement>> futures = new ArrayList<>(); List<String> results = new ArrayList<>();
            for (Candidate batchCandidate : pending) {
                futures.add(completion.submit(() -> new ProbeMeasurement(batchCandidate,
                    probeCandidate(batchCandidate.url, urlOnly, stale))));
            }
            try {
                // Each take blocks until another measurement finishes. Once the guard turns stale,
                // the loop stops and any measurement not yet taken is never persisted.
                for (int index = 0; index < pending.size() && !stale.isPlaybackActive(); index++) {
                    ProbeMeasurement measurement = completion.take().get();
                    if (stale.isPlaybackActive()) break;
                    results.add(persistProbeResult(prefs, network, measurement.candidate, measurement.result));
                }
            } catch (Exception ignored) {
            } finally {
                // Unfinished jobs are cancelled with interruption so that workers stop fetching
                // after an early exit or an error.
                for (Future<ProbeMeasurement> future : futures) if (!future.isDone()) future.cancel(true);
            }
            // Recomputed from the stored records after the writes above; this is -1 unless every
            // candidate now has a cached probe.
            int preferred = getPreferredLine(appContext, payload);
            if (callback != null) {
                // The callback gets a copy of the ids of the samples persisted in this run.
                List<String> completed = new ArrayList<>(results);
                MAIN.post(() -> callback.onResult(preferred, completed));
            }
        });
    }
    /**
     * Writes two records for one measurement: a score under the network, source and host key, and
     * a sample under the per-video probe key. It returns the new sample id.
     */
    private static String persistProbeResult(SharedPreferences prefs, String network,
                                             Candidate candidate, ProbeResult result) {
        String scoreKey = scoreKey(network, candidate.source, candidate.host);
        String key = probeKey(network, candidate);
        // A success merges the policy score when an earlier score exists. A failure stores -40000
        // if restricted and -50000 otherwise, with merging turned off.
        if (result.success) updateScore(prefs, scoreKey,
            PlaybackExperiencePolicy.probeScore(result.latencyMs, result.bytes, result.transferMs), true);
        else updateScore(prefs, scoreKey, result.restricted ? -40_000d : -50_000d, false);
        long now = System.currentTimeMillis();
        long throughput = result.success
            ? PlaybackExperiencePolicy.throughputKbps(result.bytes, result.transferMs) : 0L;
        // The restricted flag overrides the policy classification.
        String quality = result.restricted ? "restricted"
            : PlaybackExperiencePolicy.classifyProbe(
                result.success, result.latencyMs, result.bytes, result.transferMs);
        // For example, with now = 5000 and candidate index 2, the id is "5000_2_" followed by the
        // first eight hex characters of a random UUID.
        String id = now + "_" + candidate.index + "_"
            + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
        // Stored values are clamped: latency to 0–30000 ms, throughput to at most 1,000,000 kbps,
        // and bytes to at least 0.
        PlaybackLineProbeCache.record(new ProbeStore(prefs), key, network, candidate.source,
            new PlaybackLineProbeCache.Sample(quality, now,
                Math.min(30_000L, Math.max(0L, result.latencyMs)),
                Math.min(1_000_000L, throughput), Math.max(0L, result.bytes), id, candidate.host));
        return id;
    }
    /**
     * Playback hooks keyed by the host of the URL played: readiness adds 500, a stall subtracts
     * 2500, and a failure subtracts 6000. They are stored under the "runtime" source on the
     * current network.
     */
    public static void recordReady(Context context, String url) { adjustScore(context, url, 500d); }
    public static void recordStall(Context context, String url) { adjustScore(context, url, -2_500d); }
    public static void recordFailure(Context context, String url) { adjustScore(context, url, -6_000d); }
    private static void adjustScore(Context context, String url, double delta) {
        if (context == null) return; String host = host(url); if (host.isEmpty()) return;
        SharedPreferences prefs = prefs(context); String key = runtimeScoreKey(networkKey(context), host);
        // SharedPreferences cannot store a double, so scores are kept as raw long bits. A missing
        // key decodes to 0.0, and so does a score over 14 days old.
        long updated = prefs.getLong(RUNTIME_UPDATED + key, 0L);
        // For example, a host at -2500 that was last updated three days ago and stalls again drops
        // to -5000. Had the last update been fifteen days ago, it would restart from 0 and land at
        // -2500.
        double base = updated > 0L && System.currentTimeMillis() - updated <= 14L * 24L * 60L * 60L * 1000L
            ? Double.longBitsToDouble(prefs.getLong(RUNTIME_SCORE + key, Double.doubleToRawLongBits(0))) : 0d;
        prefs.edit().putLong(RUNTIME_SCORE + key, Double.doubleToRawLongBits(base + delta))
            .putLong(RUNTIME_UPDATED + key, System.currentTimeMillis()).apply();
    }
    /**
     * Synchronized so that concurrent read-modify-write cycles on a score do not interleave.
     * measured tells a key that was never written apart from one that holds 0.
     */
    private static synchronized void updateScore(SharedPreferences prefs, String key, double sample, boolean merge) {
        boolean measured = prefs.contains(SCORE + key);
        double old = Double.longBitsToDouble(prefs.getLong(SCORE + key, Double.doubleToRawLongBits(0)));
        double score = PlaybackExperiencePolicy.mergeScore(old, sample, merge && measured);
        prefs.edit().putLong(SCORE + key, Double.doubleToRawLongBits(score))
            .putLong(UPDATED + key, System.currentTimeMillis()).apply();
    }
    /**
     * Limits are 64 KiB for text and 32 KiB per sample when urlOnly is set, otherwise 256 KiB and
     * 64 KiB. Success reports the slowest first-byte latency, plus the bytes and transfer time
     * summed over all sampled segments.
     */
    private static ProbeResult probeCandidate(String url, boolean urlOnly, PlaybackGuard guard) {
        String mediaUrl = url; int textLimit = urlOnly ? 64 * 1024 : 256 * 1024;
        int sampleLimit = urlOnly ? 32 * 1024 : 64 * 1024;
        // Any exception that escapes the stages below is reported as restricted rather than as a
        // plain failure.
        try {
            Fetch playlist = fetch(url, false, textLimit);
            // An empty body also counts as a failure here.
            if (!playlist.success || playlist.bytes.length == 0) return ProbeResult.failedOrRestricted(playlist);
            String playlistBody = new String(playlist.bytes, StandardCharsets.UTF_8);
            // A body without the #EXTM3U tag is treated as direct media and fetched again, this
            // time up to the sample limit.
            boolean directMedia = !playlistBody.contains("#EXTM3U");
            if (directMedia) {
                Fetch media = fetch(url, false, sampleLimit);
                return validMediaSample(media) ? media.toProbeResult()
                    : ProbeResult.failedOrRestricted(media);
            }
            // Guard checks between stages return a plain failure, never restricted.
            if (guard != null && guard.isPlaybackActive()) return ProbeResult.failed();
            String body = playlistBody;
            // For a master playlist, the first URI line is followed. mediaUrl then becomes the
            // base for resolving relative key and segment URIs.
            if (body.contains("#EXT-X-STREAM-INF")) {
                String nested = firstMediaUri(body); if (nested.isEmpty()) return ProbeResult.failed();
                mediaUrl = resolve(url, nested); playlist = fetch(mediaUrl, false, textLimit);
                if (!playlist.success) return ProbeResult.failedOrRestricted(playlist);
                body = new String(playlist.bytes, StandardCharsets.UTF_8);
            }
            if (guard != null && guard.isPlaybackActive()) return ProbeResult.failed();
            // The playlist that was followed must itself be an HLS playlist.
            if (!body.contains("#EXTM3U")) return ProbeResult.failed();
            List<String> mediaPaths = PlaybackExperiencePolicy.mediaProbeUris(body, urlOnly);
            String key = PlaybackExperiencePolicy.encryptionKeyUri(body);
            if (!key.isEmpty()) {
                // At most 256 bytes are read; a key that is empty or looks like a text error fails
                // the probe.
                Fetch keyFetch = fetch(resolve(mediaUrl, key), false, 256);
                if (!keyFetch.success || keyFetch.bytes.length == 0
                    || PlaybackExperiencePolicy.looksLikeTextError(keyFetch.bytes)) {
                    return ProbeResult.failedOrRestricted(keyFetch);
                }
            }
            if (mediaPaths.isEmpty()) return ProbeResult.failed();
            long latency = 0L; long bytes = 0L; long transferMs = 0L;
            for (String path : mediaPaths) {
                if (guard != null && guard.isPlaybackActive()) return ProbeResult.failed();
                Fetch segment = fetch(resolve(mediaUrl, path), false, sampleLimit);
                if (!validMediaSample(segment)) return ProbeResult.failedOrRestricted(segment);
                // For example, segments with latencies of 120 and 300 ms, 40000 and 60000 bytes,
                // and transfer times of 200 and 300 ms give a latency of 300, 100000 bytes and 500
                // ms.
                latency = Math.max(latency, segment.latencyMs);
                bytes += segment.bytes.length; transferMs += segment.transferMs;
            }
            return new ProbeResult(true, false, latency, bytes, Math.max(1L, transferMs));
        } catch (Exception ignored) { return ProbeResult.restricted(); }
    }
    /**
     * Latency runs until the response headers arrive, and transferMs covers reading the body. A
     * non-2xx response or a missing body fails with its status code, and a thrown error fails with
     * status 0. With rangeProbe and a maxBytes of 32768, the request asks for bytes=0-32767.
     */
    private static Fetch fetch(String url, boolean rangeProbe, int maxBytes) {
        long started = System.nanoTime();
        Request.Builder request = new Request.Builder().url(url)
            .header("User-Agent", "Mozilla/5.0 (Linux; Android) DaishuVideoApp").header("Accept", "*/*");
        if (rangeProbe) request.header("Range", "bytes=0-" + (Math.max(1, maxBytes) - 1));
        try (Response response = CLIENT.newCall(request.get().build()).execute()) {
            long latency = elapsedMs(started);
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return new Fetch(false, latency, 0L, new byte[0], response.code());
            long bodyStarted = System.nanoTime();
            // Only the first maxBytes bytes are read; try-with-resources closes the response,
            // dropping the rest.
            byte[] bytes = readLimited(body.byteStream(), Math.max(1, maxBytes));
            return new Fetch(true, latency, Math.max(1L, elapsedMs(bodyStarted)),
                bytes, response.code());
        } catch (Exception ignored) { return Fetch.failed(0); }
    }
    /**
     * Reads until the limit or the end of the stream. With a limit of 40000, the reads are 16384,
     * 16384 and 7232 bytes.
     */
    private static byte[] readLimited(InputStream input, int remaining) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(remaining, 32 * 1024));
        byte[] buffer = new byte[16 * 1024];
        while (remaining > 0) {
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) break;
            output.write(buffer, 0, read); remaining -= read;
        }
        return output.toByteArray();
    }
    /**
     * Returns the first line that is neither blank nor a # tag, splitting on LF or CRLF; it
     * returns "" when there is none.
     */
    private static String firstMediaUri(String playlist) {
        if (playlist == null) return ""; for (String line : playlist.split("\\r?\\n")) {
            String value = line.trim(); if (!value.isEmpty() && !value.startsWith("#")) return value;
        }
        return "";
    }
    /**
     * A valid sample is a successful fetch of at least 16 bytes whose start does not look like a
     * text error page.
     */
    private static boolean validMediaSample(Fetch fetch) {
        return fetch != null && fetch.success && fetch.bytes.length >= 16
            && !PlaybackExperiencePolicy.looksLikeTextError(fetch.bytes);
    }
    /**
     * Resolves a relative reference against the base using java.net.URI; if either string fails to
     * parse, the value is returned unchanged.
     */
    private static String resolve(String base, String value) {
        try { return URI.create(base).resolve(value).toString(); } catch (Exception ignored) { return value; }
    }
    /**
     * Skips items without a URL or a host. A malformed payload keeps the candidates added before
     * the exception. index defaults to the item's position, line_index defaults to index, and a
     * negative episode is raised to 0.
     */
    private static List<Candidate> parseCandidates(String payload) {
        List<Candidate> candidates = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(payload == null ? "{}" : payload);
            int videoId = object.optInt("videoId", 0);
            int episode = Math.max(0, object.optInt("episode", 0));
            JSONArray array = object.optJSONArray("candidates"); if (array == null) return candidates;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i); if (item == null) continue;
                String url = item.optString("url", "").trim(); String host = host(url);
                if (url.isEmpty() || host.isEmpty()) continue;
                String parsedSource = item.optString("source", "unknown").trim().toLowerCase(Locale.US);
                // A source is lowercased and kept only if it matches the pattern: "CDN-A" becomes
                // "cdn-a", while "cdn.a" or an empty string becomes "unknown".
                String source = parsedSource.matches("[a-z0-9_-]{1,32}") ? parsedSource : "unknown";
                candidates.add(new Candidate(item.optInt("index", i), item.optInt("line_index",
                    item.optInt("index", i)), videoId, episode, url, host, source));
            }
        } catch (Exception ignored) { }
        return candidates;
    }
    /**
     * Returns the lowercased host, or "" when the URL has none or cannot be parsed.
     */
    private static String host(String url) { try { String host = Uri.parse(url == null ? "" : url).getHost(); return host == null ? "" : host.toLowerCase(Locale.US); } catch (Exception ignored) { return ""; } }
    /**
     * Transports are checked in a fixed order: VPN, Wi-Fi, cellular (which adds the operator
     * code), then ethernet. With no active network, an unknown transport or an exception, the
     * profile is "other".
     */
    private static String networkKey(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager == null ? null : manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null || manager == null ? null : manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return PlaybackLineCacheIdentity.networkProfile("vpn",
                    network == null ? "" : network.toString(), "");
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return PlaybackLineCacheIdentity.networkProfile("wifi",
                    network == null ? "" : network.toString(), "");
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                String operator = telephony == null ? "" : telephony.getNetworkOperator();
                return PlaybackLineCacheIdentity.networkProfile("cell",
                    network == null ? "" : network.toString(), operator);
            }
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                return PlaybackLineCacheIdentity.networkProfile("ethernet",
                    network == null ? "" : network.toString(), "");
        } catch (Exception ignored) { }
        return "other";
    }
    private static String scoreKey(String network, String source, String host) {
        return PlaybackLineCacheIdentity.performanceKey(network, source, host);
    }
    private static String probeKey(String network, Candidate candidate) {
        return PlaybackLineCacheIdentity.probeKey(network, candidate.videoId, candidate.episode,
            candidate.source, candidate.host, candidate.url);
    }
    private static String runtimeScoreKey(String network, String host) {
        return scoreKey(network, "runtime", host);
    }
    /**
     * Maps the prefix of a profile key to the network type reported in cached results.
     */
    private static String networkType(String key) {
        if (key == null) return "unknown";
        if (key.startsWith("cell:")) return "cellular";
        if (key.startsWith("vpn:")) return "vpn";
        if (key.startsWith("wifi:")) return "wifi";
        if (key.startsWith("ethernet:")) return "ethernet";
        return "unknown";
    }
    /**
     * Returns -1 unless every candidate has a cached probe. Each available line's base score is
     * its throughput capped at 50000 minus 1.5 times its latency. A stored SCORE less than 14 days
     * old replaces the base, and a runtime score of that age is added. For example, 4000 kbps at
     * 200 ms gives 3700, and a runtime value of -2500 brings it to 1200.
     */
    private static int preferredLine(List<Candidate> candidates, SharedPreferences prefs, String network, long now) {
        PlaybackLineProbeCache.Store store = new ProbeStore(prefs);
        for (Candidate candidate : candidates) {
            if (cachedProbe(store, network, candidate, now) == null) return -1;
        }
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive value, which
        // would wrongly beat negative scores.
        int best = -1; double bestScore = -Double.MAX_VALUE;
        for (Candidate candidate : candidates) {
            PlaybackLineProbeCache.Lookup lookup = cachedProbe(store, network, candidate, now);
            if (lookup == null || !PlaybackLineProbeCache.available(lookup.sample.quality)) continue;
            String key = scoreKey(network, candidate.source, candidate.host);
            long updated = prefs.getLong(UPDATED + key, 0L);
            double historical = Math.min(50_000d, lookup.sample.throughputKbps)
                - lookup.sample.latencyMs * 1.5d;
            // The now >= updated check ignores a timestamp that lies in the future, as after a
            // clock change.
            if (updated > 0L && now >= updated && now - updated <= 14L * 24L * 60L * 60L * 1000L) {
                historical = Double.longBitsToDouble(
                    prefs.getLong(SCORE + key, Double.doubleToRawLongBits(historical)));
            }
            String runtimeKey = runtimeScoreKey(network, candidate.host);
            long runtimeUpdated = prefs.getLong(RUNTIME_UPDATED + runtimeKey, 0L);
            if (runtimeUpdated > 0L && now - runtimeUpdated <= 14L * 24L * 60L * 60L * 1000L) {
                historical += Double.longBitsToDouble(
                    prefs.getLong(RUNTIME_SCORE + runtimeKey, Double.doubleToRawLongBits(0d)));
            }
            // A tie goes to the lower candidate index. If no candidate is available, best stays at
            // -1.
            if (historical > bestScore || historical == bestScore
                && (best < 0 || candidate.index < best)) {
                best = candidate.index;
                bestScore = historical;
            }
        }
        return best;
    }
    private static PlaybackLineProbeCache.Lookup cachedProbe(
        PlaybackLineProbeCache.Store store, String network, Candidate candidate, long now) {
        return PlaybackLineProbeCache.find(store, probeKey(network, candidate),
            network, candidate.source, now);
    }
    /**
     * The legacy copy runs until the flag is set, and synchronized prevents two threads from
     * copying at once. Only Long values under the score, update and runtime prefixes are copied;
     * probe samples are not.
     */
    private static synchronized SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(LEGACY_SCORE_MIGRATED, false)) return prefs;
        SharedPreferences legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ((key.startsWith(SCORE) || key.startsWith(UPDATED)
                || key.startsWith(RUNTIME_SCORE) || key.startsWith(RUNTIME_UPDATED))
                && value instanceof Long) editor.putLong(key, (Long)value);
        }
        editor.putBoolean(LEGACY_SCORE_MIGRATED, true).apply();
        return prefs;
    }
    /**
     * Maps each Sample field onto its own prefixed preference key; PROBED holds the measurement
     * time.
     */
    private static final class ProbeStore implements PlaybackLineProbeCache.Store {
        private final SharedPreferences prefs;
        ProbeStore(SharedPreferences prefs) { this.prefs = prefs; }

        @Override
        public PlaybackLineProbeCache.Sample read(String key) {
            // A PROBED time of 0 or less means there is no sample, and a value of the wrong type
            // read back is also treated as missing.
            try {
                long measuredAt = prefs.getLong(PROBED + key, 0L);
                if (measuredAt <= 0L) return null;
                return new PlaybackLineProbeCache.Sample(prefs.getString(QUALITY + key, ""),
                    measuredAt, prefs.getLong(LATENCY + key, 0L),
                    prefs.getLong(THROUGHPUT + key, 0L), prefs.getLong(SAMPLE_BYTES + key, 0L),
                    prefs.getString(SAMPLE_ID + key, ""),
                    prefs.getString(SAMPLE_HOST + key, ""));
            } catch (RuntimeException ignored) { return null; }
        }

        @Override
        public void write(String key, PlaybackLineProbeCache.Sample sample) {
            // All seven fields go into one edit, so they are applied together.
            prefs.edit().putLong(PROBED + key, sample.measuredAt)
                .putString(QUALITY + key, sample.quality)
                .putLong(LATENCY + key, sample.latencyMs).putLong(THROUGHPUT + key, sample.throughputKbps)
                .putLong(SAMPLE_BYTES + key, sample.bytes).putString(SAMPLE_ID + key, sample.id)
                .putString(SAMPLE_HOST + key, sample.measuredHost).apply();
        }

        @Override
        public void remove(String key) {
            prefs.edit().remove(PROBED + key).remove(QUALITY + key).remove(LATENCY + key)
                .remove(THROUGHPUT + key).remove(SAMPLE_BYTES + key)
                .remove(SAMPLE_ID + key).remove(SAMPLE_HOST + key).apply();
        }
    }
    /**
     * Uses the monotonic nanoTime clock and reports at least 1 ms.
     */
    private static long elapsedMs(long started) { return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)); }

    /**
     * index identifies the line in results and preferences, lineIndex is echoed back to callers,
     * and videoId, episode, source, host and url form the probe key.
     */
    private static final class Candidate {
        final int index;
        final int lineIndex;
        final int videoId;
        final int episode;
        final String url;
        final String host;
        final String source;
        Candidate(int index, int lineIndex, int videoId, int episode, String url,
                  String host, String source) {
            this.index = index;
            this.lineIndex = lineIndex;
            this.videoId = videoId;
            this.episode = episode;
            this.url = url;
            this.host = host;
            this.source = source;
        }
    }

    /**
     * restricted separates a blocked or erroring line from a plain failure; the failure score and
     * quality label both depend on it.
     */
    private static final class ProbeResult {
        final boolean success;
        final boolean restricted;
        final long latencyMs;
        final long bytes;
        final long transferMs;
        ProbeResult(boolean success, boolean restricted, long latencyMs, long bytes,
                    long transferMs) {
            this.success = success;
            this.restricted = restricted;
            this.latencyMs = latencyMs;
            this.bytes = bytes;
            this.transferMs = transferMs;
        }
        static ProbeResult failed() { return new ProbeResult(false, false, 0L, 0L, 0L); }
        static ProbeResult restricted() { return new ProbeResult(false, true, 0L, 0L, 0L); }
        /**
         * A fetch that succeeded but carried bad content, or a status the policy confirms as
         * offline, is a plain failure. Anything else counts as restricted and keeps the fetch
         * latency.
         */
        static ProbeResult failedOrRestricted(Fetch fetch) {
            if (fetch != null && fetch.success) return failed();
            if (PlaybackExperiencePolicy.isConfirmedOfflineHttpStatus(
                fetch == null ? 0 : fetch.statusCode)) return failed();
            return new ProbeResult(false, true, fetch == null ? 0L : fetch.latencyMs, 0L, 0L);
        }
    }

    private static final class Fetch {
        final boolean success;
        final long latencyMs;
        final long transferMs;
        final byte[] bytes;
        final int statusCode;

        Fetch(boolean success, long latencyMs, long transferMs, byte[] bytes,
              int statusCode) {
            this.success = success;
            this.latencyMs = latencyMs;
            this.transferMs = transferMs;
            this.bytes = bytes;
            this.statusCode = statusCode;
        }

        static Fetch failed(int statusCode) {
            return new Fetch(false, 0L, 0L, new byte[0], statusCode);
        }

        /**
         * A success with no bytes is downgraded to a failure.
         */
        ProbeResult toProbeResult() {
            return success && bytes.length > 0
                ? new ProbeResult(true, false, latencyMs, bytes.length, transferMs)
                : ProbeResult.failed();
        }
    }

    /**
     * Pairs each result with its candidate, because completion order differs from the order the
     * jobs were submitted.
     */
    private static final class ProbeMeasurement {
        final Candidate candidate;
        final ProbeResult result;
        ProbeMeasurement(Candidate candidate, ProbeResult result) {
            this.candidate = candidate;
            this.result = result;
        }
    }
}
