package com.garvato.app;

import java.util.Set;

/**
 * Stored line probe samples. A sample is kept under its exact probe key (network, video, episode,
 * source, host, URL); a usable one is also kept as the latest of its network and source, so that
 * another episode or video on the same line may reuse it for a shorter time.
 */
final class PlaybackLineProbeCache {
    static final long SAMPLE_TTL_MS = 30L * 60L * 1000L;
    static final long REUSE_TTL_MS = 10L * 60L * 1000L;
    static final long FAILURE_TTL_MS = 5L * 60L * 1000L;
    /** A sample stamped further in the future than this came from a clock that was changed. */
    private static final long CLOCK_SKEW_MS = 60_000L;

    private PlaybackLineProbeCache() {}

    interface Store {
        Sample read(String key);
        void write(String key, Sample sample);
        void remove(String key);
    }

    static final class Sample {
        final String quality;
        final long measuredAt;
        final long latencyMs;
        final long throughputKbps;
        final long bytes;
        final String id;
        final String measuredHost;

        Sample(String quality, long measuredAt, long latencyMs, long throughputKbps, long bytes,
               String id, String measuredHost) {
            this.quality = quality == null ? "" : quality;
            this.measuredAt = measuredAt;
            this.latencyMs = latencyMs;
            this.throughputKbps = throughputKbps;
            this.bytes = bytes;
            this.id = id == null ? "" : id;
            this.measuredHost = measuredHost == null ? "" : measuredHost;
        }
    }

    static final class Lookup {
        final Sample sample;
        final long expiresAt;
        final boolean reused;

        Lookup(Sample sample, long expiresAt, boolean reused) {
            this.sample = sample;
            this.expiresAt = expiresAt;
            this.reused = reused;
        }

        /** True when the sample was measured by the probe run that produced these ids. */
        boolean isFreshSample(Set<String> freshIds) {
            return !reused && freshIds != null && !sample.id.isEmpty() && freshIds.contains(sample.id);
        }
    }

    static Lookup find(Store store, String key, String network, String source, long now) {
        Sample exact = store.read(key);
        long exactExpiry = exact == null ? 0L
                : exact.measuredAt + (available(exact.quality) ? SAMPLE_TTL_MS : FAILURE_TTL_MS);
        if (valid(exact, exactExpiry, now)) return new Lookup(exact, exactExpiry, false);
        Sample shared = store.read(sourceKey(network, source));
        long sharedExpiry = shared == null ? 0L : shared.measuredAt + REUSE_TTL_MS;
        if (valid(shared, sharedExpiry, now) && available(shared.quality))
            return new Lookup(shared, sharedExpiry, true);
        return null;
    }

    static boolean needsProbe(Store store, String key, String network, String source, long now, boolean force) {
        return force || find(store, key, network, source, now) == null;
    }

    static void record(Store store, String key, String network, String source, Sample sample) {
        store.write(key, sample);
        if (available(sample.quality)) store.write(sourceKey(network, source), sample);
        else store.remove(sourceKey(network, source));
    }

    static void clear(Store store, String key, String network, String source) {
        store.remove(key);
        store.remove(sourceKey(network, source));
    }

    static boolean available(String quality) {
        return quality != null && !quality.isEmpty() && !"offline".equals(quality) && !"restricted".equals(quality);
    }

    private static boolean valid(Sample sample, long expiresAt, long now) {
        return sample != null && now < expiresAt && sample.measuredAt <= now + CLOCK_SKEW_MS;
    }

    private static String sourceKey(String network, String source) {
        return "line_" + PlaybackLineCacheIdentity.performanceKey(network, source, "*");
    }
}
