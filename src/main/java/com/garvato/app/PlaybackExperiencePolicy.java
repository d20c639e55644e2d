package com.garvato.app;

import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules of the line speed test: scores, quality words and what a probe samples. */
final class PlaybackExperiencePolicy {
    private static final Pattern KEY_URI = Pattern.compile("URI=\"([^\"]*)\"");
    private static final String[] TEXT_ERRORS = {"error", "forbidden", "denied", "not found", "unauthorized", "invalid"};

    private PlaybackExperiencePolicy() {}

    static boolean hasCompleteProbeResults(int candidates, int results) {
        return candidates > 0 && results >= candidates;
    }

    /** 2G and 3G radio types, on which an automatic probe would cost too much time and data. */
    static boolean isConstrainedRadioType(int radioType) {
        switch (radioType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN: case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA: case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA: case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP: case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return true;
            default:
                return false;
        }
    }

    /** Throughput capped at 50,000 kbps, less 1.5 points per millisecond of latency. */
    static double probeScore(long latencyMs, long bytes, long transferMs) {
        return Math.min(50_000d, throughputKbps(bytes, transferMs)) - latencyMs * 1.5d;
    }

    /** Bytes over milliseconds as kilobits per second (8 bits a byte, 1000 ms a second). */
    static long throughputKbps(long bytes, long transferMs) {
        if (bytes <= 0L || transferMs <= 0L) return 0L;
        return bytes * 8L / transferMs;
    }

    static String classifyProbe(boolean success, long latencyMs, long bytes, long transferMs) {
        if (!success) return "offline";
        long kbps = throughputKbps(bytes, transferMs);
        if (kbps >= 8_000L && latencyMs <= 300L) return "excellent";
        if (kbps >= 3_000L && latencyMs <= 800L) return "good";
        if (kbps >= 1_000L && latencyMs <= 2_000L) return "fair";
        return "slow";
    }

    /** A new measurement counts 30% against the stored score; without merge it replaces it. */
    static double mergeScore(double old, double sample, boolean merge) {
        return merge ? old * 0.7d + sample * 0.3d : sample;
    }

    /** An HTML, JSON or plain-text error body served where media or a key was expected. */
    static boolean looksLikeTextError(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return false;
        int start = 0;
        if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) start = 3;
        while (start < bytes.length && Character.isWhitespace(bytes[start])) start++;
        if (start == bytes.length) return false;
        byte first = bytes[start];
        if (first == '<' || first == '{' || first == '[') return true;
        int end = Math.min(bytes.length, start + 256);
        for (int i = start; i < end; i++) {
            int value = bytes[i] & 0xff;
            if (value < 0x20 && value != '\n' && value != '\r' && value != '\t' || value > 0x7e) return false;
        }
        String text = new String(bytes, start, end - start, StandardCharsets.US_ASCII).toLowerCase(Locale.US);
        for (String word : TEXT_ERRORS) if (text.contains(word)) return true;
        return false;
    }

    /** 404 and 410 prove the line is gone; other failures may be a restriction of this client. */
    static boolean isConfirmedOfflineHttpStatus(int statusCode) {
        return statusCode == 404 || statusCode == 410;
    }

    /** The segments a probe samples: the first, and the middle one too unless urlOnly. */
    static List<String> mediaProbeUris(String playlist, boolean urlOnly) {
        List<String> segments = new ArrayList<>();
        if (playlist != null) for (String line : playlist.split("\\r?\\n")) {
            String value = line.trim();
            if (!value.isEmpty() && !value.startsWith("#")) segments.add(value);
        }
        List<String> picked = new ArrayList<>();
        if (segments.isEmpty()) return picked;
        picked.add(segments.get(0));
        String middle = segments.get(segments.size() / 2);
        if (!urlOnly && !picked.contains(middle)) picked.add(middle);
        return picked;
    }

    /** The URI of the first EXT-X-KEY whose METHOD is not NONE, else "". */
    static String encryptionKeyUri(String playlist) {
        if (playlist == null) return "";
        for (String line : playlist.split("\\r?\\n")) {
            String value = line.trim();
            if (!value.startsWith("#EXT-X-KEY:") || value.toUpperCase(Locale.US).contains("METHOD=NONE")) continue;
            Matcher matcher = KEY_URI.matcher(value);
            if (matcher.find()) return matcher.group(1).trim();
        }
        return "";
    }
}
