package com.garvato.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Cache keys of the line speed test. They end up in SharedPreferences key names, so each is a
 * short readable part plus a fixed-length digest of everything that must keep entries apart.
 */
final class PlaybackLineCacheIdentity {
    private PlaybackLineCacheIdentity() {}

    /**
     * "wifi:&lt;digest&gt;", "cell:46000:&lt;digest&gt;", … The digest of the Network's string form
     * separates networks of one type; a cellular profile also names its operator (MCC+MNC).
     */
    static String networkProfile(String type, String network, String operator) {
        String digits = operator == null ? "" : operator.replaceAll("[^0-9]", "");
        if (digits.length() > 6) digits = digits.substring(0, 6);
        return type + ":" + (digits.isEmpty() ? "" : digits + ":") + digest(network == null ? "" : network, 12);
    }

    static String performanceKey(String network, String source, String host) {
        return source + "_" + digest(network + "|" + source + "|" + host, 24);
    }

    static String probeKey(String network, int videoId, int episode, String source, String host, String url) {
        return videoId + "_" + episode + "_"
                + digest(network + "|" + videoId + "|" + episode + "|" + source + "|" + host + "|" + url, 24);
    }

    private static String digest(String value, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; out.length() < length; i++) out.append(String.format(Locale.US, "%02x", hash[i]));
            return out.substring(0, length);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
