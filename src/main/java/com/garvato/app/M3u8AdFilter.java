/*
 * Turns a remote HLS playlist URL into a local playlist file with advert segments removed, and
 * falls back to the original URL whenever anything fails. prepare first looks for a fresh cache
 * file named from a SHA-256 of cacheIdentity. On a miss it fetches the media playlist, following
 * at most two master-playlist hops, and passes it to process. process tries two narrow
 * marker-based filters, then host-based discontinuity-block filtering, then drops segments whose
 * names look generated. Each stage reverts to its input when too much content would vanish, and
 * every relative URI is resolved against the final playlist URL so the file plays from disk.
 */
package com.garvato.app;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 在本地清洗在线视频 m3u8 中的广告分段，并缓存为本地播放列表。
 * 支持：.t 假分段、AdJump、广告间断（discontinuity）以及内嵌广告分段。
 */
public final class M3u8AdFilter {
    private static final String TAG = "YsM3u8Filter";
    /**
     * Bodies larger than 5 MiB are rejected by fetchMediaPlaylist before any parsing.
     */
    private static final int MAX_PLAYLIST_BYTES = 5 * 1024 * 1024;
    /**
     * A cached file younger than 30 minutes is served without touching the network.
     */
    private static final long CACHE_TTL_MS = 30L * 60L * 1000L;
    /**
     * Exact comment line that filterMarkedPpvodAds looks for directly before an opening
     * discontinuity.
     */
    private static final String PPVOD_CUE = "# ppvod-ad-injected v1";
    private static final String DISCONTINUITY = "#EXT-X-DISCONTINUITY";
    /**
     * Captures the quoted value of URI attributes, as in key or map tags, so it can be replaced
     * with an absolute URL.
     */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]+)\"");
    /**
     * A main segment name is 12 hex characters plus a 5-digit index; group 2 is compared
     * numerically to prove two segments are adjacent.
     */
    private static final Pattern PPVOD_MAIN = Pattern.compile("([0-9a-f]{12})([0-9]{5})\\.ts");
    /**
     * Group 1 is the directory prefix that every ad segment in one run must share; group 2 is the
     * id compared with the playlist's own id.
     */
    private static final Pattern PPVOD_AD = Pattern.compile("(/([0-9]{8}/[0-9]+_[0-9a-f]+)/[0-9]+k/hls/)[0-9a-f]{17}\\.ts");
    private static final Pattern PPVOD_PLAYLIST = Pattern.compile("/([0-9]{8}/[0-9]+_[0-9a-f]+)/[0-9]+k/hls/(?:mixed|index)\\.m3u8");
    /**
     * EXTINF lines with exactly one of these listed values count toward Block.keywordDurations.
     */
    private static final Pattern AD_DURATION = Pattern.compile("^#EXTINF:(6\\.666667|3\\.333333|5\\.800000|0\\.300000|1\\.333333),", Pattern.CASE_INSENSITIVE);
    /**
     * One shared client follows redirects, so response.request().url() in fetchMediaPlaylist is
     * the final URL after redirects.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).followRedirects(true).build();

    private M3u8AdFilter() {}

    /**
     * Returns a file URI string for the cleaned copy, or source unchanged when context is null,
     * the URL lacks .m3u/.m3u8, or fetching or cleaning fails. It does synchronous OkHttp and file
     * I/O, so it must run off the main thread.
     */
    public static String prepare(final Context context, final String source) {
        if (context == null || !looksLikePlaylist(source)) return source;
        final File dir = new File(context.getFilesDir(), "clean_m3u8");
        // The mkdirs result is ignored; if the directory is missing, the write below throws and
        // the catch decides the return value.
        dir.mkdirs();
        // The same source always maps to the same name, which lets invalidate rebuild the path
        // without any lookup.
        final File file = new File(dir, sha256(cacheIdentity(source)) + ".m3u8");
        // A cache hit needs a non-empty file modified within CACHE_TTL_MS; a file written 10
        // minutes ago is returned as is.
        if (file.exists() && file.length() > 0 && System.currentTimeMillis() - file.lastModified() < CACHE_TTL_MS) return Uri.fromFile(file).toString();
        try {
            final Playlist playlist = fetchMediaPlaylist(source, 0);
            // A null result covers HTTP errors, empty or oversized bodies, non-playlists and too
            // many master hops.
            if (playlist == null || !playlist.content.contains("#EXTM3U")) {
                Log.w(TAG, "Playlist fetch failed; using original source");
                return source;
            }
            final String cleaned = process(playlist.url, playlist.content);
            // process returns its input unchanged when the header is missing, so this catches only
            // a filter that stripped the header.
            if (!cleaned.contains("#EXTM3U")) return source;
            // Writing to a .tmp file first means a failed write never leaves a truncated file
            // under the cache name, which the freshness check would accept.
            final File temp = new File(dir, file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(cleaned.getBytes(StandardCharsets.UTF_8));
            }
            // The old file is removed first because File.renameTo is not guaranteed to replace an
            // existing target.
            if (file.exists()) file.delete();
            if (!temp.renameTo(file)) return source;
            // Both counts are EXTINF lines, measured before and after cleaning.
            Log.i(TAG, "Local playlist ready: segments " + countSegments(playlist.content) + " -> " + countSegments(cleaned));
            return Uri.fromFile(file).toString();
        } catch (final Exception exception) {
            Log.w(TAG, "Playlist cleaning failed; using safe fallback", exception);
            // On any failure an existing cache file is preferred to the remote URL, even when it
            // is older than the TTL.
            return file.exists() && file.length() > 0 ? Uri.fromFile(file).toString() : source;
        }
    }

    /**
     * Deletes the cached copy so the next prepare refetches; the path must be derived exactly as
     * in prepare.
     */
    public static void invalidate(final Context context, final String source) {
        if (context == null || source == null) return;
        new File(new File(context.getFilesDir(), "clean_m3u8"), sha256(cacheIdentity(source)) + ".m3u8").delete();
    }

    /**
     * Downloads url and returns its final URL with the text; relative segment URIs must later
     * resolve against that final URL, not the requested one. Depths 0 to 2 are fetched, so a third
     * nested master returns null.
     */
    private static Playlist fetchMediaPlaylist(final String url, final int depth) throws Exception {
        if (depth > 2) return null;
        final Request request = new Request.Builder().url(url).header("Accept", "application/vnd.apple.mpegurl, application/x-mpegURL, text/plain, */*").header("User-Agent", "Mozilla/5.0 (Linux; Android) DaishuVideoApp").get().build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            final byte[] bytes = response.body().bytes();
            if (bytes.length == 0 || bytes.length > MAX_PLAYLIST_BYTES) return null;
            final String finalUrl = response.request().url().toString();
            String content = new String(bytes, StandardCharsets.UTF_8).trim();
            // A JSON body with a non-empty "content" string is unwrapped; otherwise the JSON text
            // stays and fails the header check below.
            if (content.startsWith("{")) {
                final JSONObject payload = new JSONObject(content);
                final String wrapped = payload.optString("content", "");
                if (!wrapped.isEmpty()) content = wrapped;
            }
            if (!content.contains("#EXTM3U")) return null;
            // Only the first URI after the first STREAM-INF tag is followed, with no bandwidth
            // choice; a master with no such URI is returned as content.
            if (content.contains("#EXT-X-STREAM-INF")) {
                boolean nextIsVariant = false;
                for (final String original : splitLines(content)) {
                    final String line = original.trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) { nextIsVariant = true; continue; }
                    // The variant URI is resolved against the master's post-redirect URL.
                    if (nextIsVariant && !line.isEmpty() && !line.startsWith("#")) return fetchMediaPlaylist(resolve(finalUrl, line), depth + 1);
                }
            }
            return new Playlist(finalUrl, content);
        }
    }

    /**
     * Returns cleaned playlist text with absolute URIs, or the input unchanged when it is null or
     * lacks #EXTM3U. baseUrl must be non-null once that check passes.
     */
    static String process(final String baseUrl, final String content) {
        if (content == null || !content.contains("#EXTM3U")) return content;
        // The != test is deliberate: both marker filters return the very same String instance when
        // they accept nothing, so a different object means a removal was kept and the later stages
        // are skipped.
        final String explicitPpvodAds = filterMarkedPpvodAds(baseUrl, content);
        if (explicitPpvodAds != content) return absolutize(baseUrl, explicitPpvodAds);
        final String splicedPpvod = filterHashedVodSplices(content, baseUrl);
        if (splicedPpvod != content) return absolutize(baseUrl, splicedPpvod);
        String clean = content;
        final String lowerBase = baseUrl.toLowerCase(Locale.US);
        final boolean discontinuityProvider = lowerBase.contains("ffzy")
                || lowerBase.contains("dytt")
                || lowerBase.contains("phimgood")
                || lowerBase.contains("jimxtc")
                || lowerBase.contains("lzcdn");
        // These providers use the stricter short-block rules in filterDiscontinuityAds.
        final boolean strictShortBlocks = lowerBase.contains("dytt")
                || lowerBase.contains("phimgood")
                || lowerBase.contains("jimxtc");
        // Typical numbers for the guards below: 500 segments filtered to fewer than 350 fail the
        // 70% count test, and a film of 1800 s or more cut below 1200 s is rejected outright. Any
        // rejection keeps every segment of the original content and removes only its discontinuity
        // tags.
        if (discontinuityProvider && clean.contains(DISCONTINUITY)) {
            final int originalSegments = countSegments(clean);
            final double originalDuration = countDuration(clean);
            clean = filterDiscontinuityAds(clean, strictShortBlocks);
            final int filteredSegments = countSegments(clean);
            final double filteredDuration = countDuration(clean);
            final boolean badSegmentResult = filteredSegments == 0 || filteredSegments < originalSegments * 0.70D;
            final boolean badDurationResult = originalDuration > 0 && filteredDuration < originalDuration * 0.70D;
            final boolean likelyStructuralAgreement = originalDuration >= 1800 && filteredDuration < 1200D;
            if (badSegmentResult || badDurationResult || likelyStructuralAgreement) clean = stripDiscontinuities(content);
        }
        // First pass: a histogram of .ts file-name lengths, counting only URI lines.
        final List<String> sourceLines = splitLines(clean);
        final Map<Integer, Integer> lengths = new HashMap<>();
        int segmentCount = 0;
        for (final String original : sourceLines) {
            final String line = original.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            final String name = fileName(resolve(baseUrl, line));
            if (!name.toLowerCase(Locale.US).endsWith(".ts")) continue;
            lengths.put(name.length(), lengths.getOrDefault(name.length(), 0) + 1);
            segmentCount++;
        }
        int dominantLength = 0;
        int dominantCount = 0;
        for (final Map.Entry<Integer, Integer> entry : lengths.entrySet())
            if (entry.getValue() > dominantCount) { dominantLength = entry.getKey(); dominantCount = entry.getValue(); }
        // A dominant length is trusted only with at least 20 segments and an 85% share. Example:
        // 100 segments, 90 named with 20 characters, gives dominantLength 20; a 21-character name
        // is then suspect. Ties go to whichever entry HashMap yields first.
        if (segmentCount < 20 || dominantCount / (double) segmentCount < 0.85D) dominantLength = 0;

        final List<String> keptLines = new ArrayList<>();
        final List<String> pending = new ArrayList<>();
        // Second pass: segment-level tags wait in pending until their URI line decides whether the
        // segment survives, so a dropped segment loses its EXTINF and discontinuity too. Other
        // tags are kept at once with their URI attributes resolved.
        for (final String original : sourceLines) {
            final String line = original.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#")) { if (isSegmentMetadata(line)) pending.add(line); else keptLines.add(rewriteUriAttribute(baseUrl, line)); continue; }
            final String url = resolve(baseUrl, line);
            final String lower = url.toLowerCase(Locale.US);
            // Matches names ending in .t, optionally with a query, but not .ts.
            final boolean fakeT = lower.matches(".*\\.t(?:\\?.*)?$") && !lower.matches(".*\\.ts(?:\\?.*)?$");
            final boolean adJump = lower.matches(".*\\.ts(?:\\?.*)?$") && (lower.contains("/video/adjump/") || lower.contains("/adjump/"));
            // Only names longer than the dominant length are flagged; shorter ones are kept.
            final boolean suspiciousGeneratedName = dominantLength > 0 && lower.matches(".*\\.ts(?:\\?.*)?$") && fileName(url).length() >= dominantLength + 1;
            if (fakeT || adJump || suspiciousGeneratedName) { pending.clear(); continue; }
            keptLines.addAll(pending);
            pending.clear();
            keptLines.add(url);
        }
        final String cleaned = joinLines(keptLines);
        final int before = countSegments(clean);
        final int after = countSegments(cleaned);
        // If more than 15% of segments disappeared, the whole name-based pass is discarded.
        // Example: 200 segments reduced to 160 is below 170, so the discontinuity-stage text is
        // returned with absolute URIs.
        if (before > 0 && after < before * 0.85D) return absolutize(baseUrl, clean);
        return cleaned;
    }

    /**
     * Returns the parsed URI only for http or https with a host and no user info; malformed
     * strings give null.
     */
    private static URI ppvodUri(final String value) {
        try {
            final URI uri = URI.create(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && uri.getUserInfo() == null ? uri : null;
        } catch (final IllegalArgumentException ignored) { return null; }
    }

    static String cacheIdentity(final String baseUrl) {
        // The version prefix keeps caches of other filter versions from being reused.
        return "ppvod-explicit-v2\n" + baseUrl;
    }

    /**
     * Expected layout around the marker at index i: EXTINF at i-2, main URI at i-1, discontinuity
     * at i+1, then 1 to 12 EXTINF/ad-URI pairs, a closing discontinuity, an EXTINF and the next
     * main URI.
     */
    private static String filterMarkedPpvodAds(final String baseUrl, final String content) {
        // Only playlists that carry the injection marker and are complete (ENDLIST) qualify.
        final URI uri = ppvodUri(baseUrl);
        // Returning the same content instance tells process that nothing was removed.
        if (uri == null || !content.contains(PPVOD_CUE) || !content.contains("#EXT-X-ENDLIST")) return content;
        // Group 1 of this match is the playlist's own video id; ad URIs carrying that same id are
        // never treated as ads.
        final Matcher playlistMatcher = PPVOD_PLAYLIST.matcher(uri.getPath());
        if (!playlistMatcher.matches()) return content;
        final List<String> input = splitLines(content);
        for (final String original : input) {
            // These tags carry state that removing segments could break, so leave the playlist as is.
            if (original.trim().matches("#EXT-X-(?:KEY|MAP|BYTERANGE|GAP|PART|DATERANGE|DISCONTINUITY-SEQUENCE)(?::.*)?"))
                return content;
        }
        final List<String> output = new ArrayList<>();
        int removed = 0;
        for (int index = 0; index < input.size(); index++) {
            int nextIndex = -1;
            // index + 5 < size leaves room for at least one ad pair, the closing discontinuity and
            // the following main segment.
            if (input.get(index).trim().equals(PPVOD_CUE) && index >= 2 && index + 5 < input.size() && input.get(index - 2).trim().startsWith("#EXTINF:") && input.get(index + 1).trim().equals(DISCONTINUITY)) {
                int cursor = index + 2;
                String adPrefix = null; int adSegments = 0; double duration = 0;
                while (cursor + 1 < input.size() && adSegments < 12) {
                    final String extinf = input.get(cursor).trim();
                    if (!extinf.startsWith("#EXTINF:")) break;
                    final Matcher ad = PPVOD_AD.matcher(input.get(cursor + 1).trim());
                    final double value = parseDuration(extinf);
                    // The run stops at a URI that is not an ad name, carries the playlist's own
                    // id, has a non-positive or non-finite duration, or switches to another
                    // directory prefix.
                    if (!ad.matches() || playlistMatcher.group(1).equals(ad.group(2)) || value <= 0 || Double.isNaN(value) || Double.isInfinite(value) || (adPrefix != null && !adPrefix.equals(ad.group(1)))) break;
                    adPrefix = ad.group(1); adSegments++; duration += value; cursor += 2;
                }
                // A run qualifies only with 1 to 12 ad segments totalling 45 s or less, followed
                // by a discontinuity and then an EXTINF.
                if (adSegments > 0 && duration <= 45.0D && cursor + 2 < input.size() && input.get(cursor).trim().equals(DISCONTINUITY) && input.get(cursor + 1).trim().startsWith("#EXTINF:")) {
                    // The main segments around the ad run must be consecutive shards of the same video.
                    final Matcher before = PPVOD_MAIN.matcher(input.get(index - 1).trim());
                    final Matcher after = PPVOD_MAIN.matcher(input.get(cursor + 2).trim());
                    // Example: "0123456789ab00041.ts" before and "0123456789ab00042.ts" after
                    // share a prefix and differ by one, so the run is removed.
                    if (before.matches() && after.matches() && before.group(1).equals(after.group(1)) && Integer.parseInt(after.group(2)) == Integer.parseInt(before.group(2)) + 1) {
                        nextIndex = cursor; removed += adSegments;
                    }
                }
            }
            // Jumping to cursor, then the loop's own increment, skips everything from the marker
            // through the closing discontinuity; output resumes at the next EXTINF.
            if (nextIndex >= 0) index = nextIndex; else output.add(input.get(index));
        }
        if (removed == 0) return content;
        final String result = joinLines(output);
        // A result is kept only if at least 90% of segments and duration remain; otherwise the
        // original instance goes back to process.
        return countSegments(result) >= countSegments(content) * 0.90D && countDuration(result) >= countDuration(content) * 0.90D ? result : content;
    }

    /**
     * Splits the text into leading header tags and blocks separated by discontinuity tags, drops
     * blocks that look like adverts, and re-emits a discontinuity before each kept block that
     * followed one.
     */
    private static String filterDiscontinuityAds(final String content, final boolean strictShortBlocks) {
        final List<String> header = new ArrayList<>(); final List<Block> blocks = new ArrayList<>(); Block current = null;
        boolean sawDiscontinuity = false;
        for (final String original : splitLines(content)) {
            final String line = original.trim();
            if (line.isEmpty()) continue;
            // Only tags before the first EXTINF or discontinuity count as header; a bare URI line
            // starts the first block instead.
            if (!sawDiscontinuity && !line.equals(DISCONTINUITY) && !line.startsWith("#EXTINF:") && line.startsWith("#")) { header.add(line); continue; }
            if (!sawDiscontinuity) {
                current = new Block(line.equals(DISCONTINUITY)); sawDiscontinuity = true;
                if (line.equals(DISCONTINUITY)) continue;
            }
            if (line.equals(DISCONTINUITY)) { if (current != null) blocks.add(current); current = new Block(true); continue; }
            if (current == null) current = new Block(false);
            current.lines.add(line);
            // Durations are summed from EXTINF values; keywordDurations counts the matches of
            // AD_DURATION.
            if (line.startsWith("#EXTINF:")) { current.duration += parseDuration(line); if (AD_DURATION.matcher(line).find()) current.keywordDurations++; }
            else if (line.equals("#EXT-X-ENDLIST")) current.endList = true;
            else if (!line.startsWith("#")) { current.segments++; current.segmentLines++; }
        }
        if (current != null) blocks.add(current);
        final List<String> output = new ArrayList<>(header);
        for (final Block block : blocks) {
            // Short media blocks without ENDLIST are treated as inserted adverts and dropped.
            final boolean advert = block.segmentLines > 0 && !block.endList && (strictShortBlocks
                    ? block.duration <= 25D && block.segments <= 6 || block.duration <= 90D && block.segments <= 40 && block.keywordDurations > 0 || block.duration <= 120D && block.segments <= 50 && block.keywordDurations >= 2
                    : block.duration <= 45D && block.segments <= 20 || block.duration <= 60D && block.segments <= 10 || block.duration <= 90D && block.segments <= 40 && block.keywordDurations > 0 || block.duration <= 120D && block.segments <= 50 && block.keywordDurations >= 2);
            if (!advert) {
                if (block.afterDiscontinuity) output.add(DISCONTINUITY);
                output.addAll(block.lines);
            }
        }
        return joinLines(output);
    }

    /**
     * Per-block tallies used by the advert test; segments and segmentLines are incremented
     * together for every URI line.
     */
    private static final class Block {
        final boolean afterDiscontinuity; final List<String> lines = new ArrayList<>(); double duration; int segments; int segmentLines; int keywordDurations; boolean endList;
        Block(final boolean afterDiscontinuity) { this.afterDiscontinuity = afterDiscontinuity; }
    }

    private static String filterHashedVodSplices(final String content, final String baseUrl) {
        final URI uri = ppvodUri(baseUrl);
        if (uri == null || !uri.getPath().matches("/[0-9]{8}/[0-9]+_[0-9a-f]{8}/(?:2000|3000)k/hls/mixed\\.m3u8")) return content;
        final String[] lines = content.trim().split("\\r\\n|\\n|\\r");
        if (lines.length < 8 || !lines[0].equals("#EXTM3U") || !lines[1].equals("#EXT-X-VERSION:3") || !lines[2].equals("#EXT-X-PLAYLIST-TYPE:VOD") || !lines[3].equals("#EXT-X-MEDIA-SEQUENCE:0") || !lines[4].matches("#EXT-X-TARGETDURATION:[1-9][0-9]?") || !lines[lines.length - 1].equals("#EXT-X-ENDLIST")) return content;
        final Pattern extinf = Pattern.compile("#EXTINF:([0-9]+(?:\\.[0-9]{1,6})?),");
        final Pattern segment = Pattern.compile("[0-9a-f]{32}\\.ts(?:\\?hash=(?:[0-9a-f]{32}|[0-9a-f]{64}))?");
        final Set<String> filenames = new HashSet<>();
        final List<String> durations = new ArrayList<>();
        // For every entry, the line index of its preceding #EXT-X-DISCONTINUITY, or -1 if there is none.
        final List<Integer> discontinuityLines = new ArrayList<>();
        double totalDuration = 0;
        // Entry n in durations and discontinuityLines is the nth segment; lines are read from
        // index 5 up to, but not including, ENDLIST.
        for (int i = 5; i < lines.length - 1; ) {
            int discontinuityLine = -1;
            if (lines[i].equals(DISCONTINUITY)) { discontinuityLine = i; i++; }
            // A discontinuity or EXTINF left without its URI line before ENDLIST aborts the
            // filter.
            if (i + 1 >= lines.length - 1) return content;
            final Matcher duration = extinf.matcher(lines[i]);
            final String file = lines[i + 1];
            if (!duration.matches() || !segment.matcher(file).matches() || !filenames.add(file.substring(0, 32))) return content;
            final double seconds = Double.parseDouble(duration.group(1));
            if (seconds <= 0) return content;
            // Durations are stored as written because signatures are compared as text; "5.566667"
            // and "5.567" are different spellings, and each is listed.
            durations.add(duration.group(1));
            discontinuityLines.add(discontinuityLine);
            totalDuration += seconds; i += 2;
        }
        // Known spliced ad runs: entry offset, then accepted duration sequences for that run.
        final String[][] knownSignatures = {
            {"73", "5.566667,2.933333,5.700000,3.333333,1.533333", "5.567,2.933,5.700,3.333,1.533"},
            {"74", "5.566667,2.933333,5.700000,3.333333,1.533333", "5.567,2.933,5.700,3.333,1.533"},
            {"922", "5.566667,2.933333,5.700000,3.333333,1.533333", "5.567,2.933,5.700,3.333,1.533"},
            {"923", "5.566667,2.933333,5.700000,3.333333,1.533333", "5.567,2.933,5.700,3.333,1.533"},
            {"379", "6.666667,2.133333,3.233333,5.433333", "6.667,2.133,3.233,5.433"},
            {"1363", "6.666667,2.133333,3.233333,5.433333", "6.667,2.133,3.233,5.433"},
            {"89", "4.866667,3.333333,5.600000,2.866667,2.966667", "4.867,3.333,5.600,2.867,2.967"},
            {"908", "4.866667,3.333333,5.600000,2.866667,2.966667", "4.867,3.333,5.600,2.867,2.967"},
            {"424", "6.033333,3.333333,5.766667,2.233333", "6.033,3.333,5.767,2.233"},
            {"1438", "6.033333,3.333333,5.766667,2.233333", "6.033,3.333,5.767,2.233"}
        };
        final List<int[]> accepted = new ArrayList<>(); int removedEntries = 0; int totalEntries = durations.size(); double removedDuration = 0;
        for (final String[] signature : knownSignatures) {
            final int offset = Integer.parseInt(signature[0]);
            final String[] runDurations = signature[1].split(",");
            // A run at entries offset to offset+n-1 must be preceded by a discontinuity and
            // followed by one before entry offset+n, and it can never be the first entry.
            if (offset < 1 || offset + runDurations.length >= discontinuityLines.size() || discontinuityLines.get(offset) < 0 || discontinuityLines.get(offset + runDurations.length) < 0) continue;
            final List<String> observed = durations.subList(offset, offset + runDurations.length);
            final String observedSignature = joinWithComma(observed);
            boolean match = false;
            for (int d = 1; d < signature.length; d++) {
                if (signature[d].equals(observedSignature)) {
                    match = true; break;
                }
            }
            if (!match) continue;
            accepted.add(new int[] { discontinuityLines.get(offset), discontinuityLines.get(offset + runDurations.length) });
            removedEntries += runDurations.length;
            for (final String duration : observed) removedDuration += Double.parseDouble(duration);
        }
        // Aborts when nothing matched, more than four runs matched, or fewer than 90% of entries
        // or duration would remain. Example: 100 entries with 5 removed gives 9500 against 9000,
        // so the removal is kept.
        if (accepted.isEmpty() || accepted.size() > 4 || (totalEntries - removedEntries) * 100 < totalEntries * 90 || (totalDuration - removedDuration) * 100.0D < totalDuration * 90D) return content;
        final List<String> result = new ArrayList<>();
        // Copies every line outside the accepted ranges, including the header and ENDLIST.
        for (int i = 0; i < lines.length; ) {
            boolean skip = false;
            for (final int[] range : accepted) if (range[0] <= i && i < range[1]) { skip = true; break; }
            if (skip) { i++; continue; }
            result.add(lines[i++]);
        }
        return joinLines(result);
    }

    /**
     * Joins with bare commas, matching how signatures are spelled.
     */
    private static String joinWithComma(final List<String> values) {
        final StringBuilder built = new StringBuilder();
        for (final String value : values) {
            if (built.length() > 0) built.append(',');
            built.append(value);
        }
        return built.toString();
    }

    /**
     * Trims lines, drops blank ones, and resolves both URI lines and URI attributes against
     * baseUrl.
     */
    private static String absolutize(final String baseUrl, final String content) {
        final List<String> output = new ArrayList<>();
        for (final String original : splitLines(content)) {
            final String line = original.trim();
            if (line.isEmpty()) continue;
            output.add(line.startsWith("#") ? rewriteUriAttribute(baseUrl, line) : resolve(baseUrl, line));
        }
        return joinLines(output);
    }

    private static String rewriteUriAttribute(final String baseUrl, final String line) {
        if (!line.contains("URI=\"")) return line;
        final Matcher matcher = URI_ATTRIBUTE.matcher(line);
        final StringBuffer output = new StringBuffer();
        while (matcher.find()) matcher.appendReplacement(output, "URI=\"" + Matcher.quoteReplacement(resolve(baseUrl, matcher.group(1))) + "\"");
        matcher.appendTail(output);
        return output.toString();
    }

    /**
     * These tags belong to the following segment, so process drops them along with that segment.
     */
    private static boolean isSegmentMetadata(final String line) {
        return line.startsWith("#EXTINF:") || line.startsWith("#EXT-X-BYTERANGE:") || line.startsWith(DISCONTINUITY) || line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") || line.startsWith("#EXT-X-DATERANGE:");
    }

    /**
     * Counts EXTINF lines, not URI lines.
     */
    private static int countSegments(final String content) {
        int count = 0;
        for (final String line : splitLines(content)) if (line.trim().startsWith("#EXTINF:")) count++;
        return count;
    }

    private static double countDuration(final String content) {
        double total = 0;
        for (final String line : splitLines(content)) {
            final String trimmed = line.trim();
            if (trimmed.startsWith("#EXTINF:")) total += parseDuration(trimmed);
        }
        return total;
    }

    /**
     * Reads the text after the 8-character "#EXTINF:" up to the first comma; "#EXTINF:5.5,title"
     * gives 5.5. Negative values become 0 and unparsable text gives 0.
     */
    private static double parseDuration(final String line) {
        try { final int comma = line.indexOf(','); return Math.max(0, Double.parseDouble(comma < 0 ? line.substring(8) : line.substring(8, comma))); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Pairs the post-redirect URL with its playlist text.
     */
    private static final class Playlist {
        final String url;
        final String content;

        Playlist(final String url, final String content) { this.url = url; this.content = content; }
    }

    /**
     * Keeps every segment but removes all discontinuity tags and blank lines.
     */
    private static String stripDiscontinuities(final String content) {
        final List<String> output = new ArrayList<>();
        for (final String original : splitLines(content)) {
            final String line = original.trim();
            if (!line.isEmpty() && !line.equals(DISCONTINUITY)) output.add(line);
        }
        return joinLines(output);
    }

    private static List<String> splitLines(final String content) {
        // Accepts CRLF, LF or CR; String.valueOf turns null into the text "null" instead of
        // throwing, and split drops trailing empty pieces.
        final String[] pieces = String.valueOf(content).split("\\r\\n|\\n|\\r");
        final List<String> list = new ArrayList<>(pieces.length); Collections.addAll(list, pieces); return list;
    }

    private static String joinLines(final List<String> lines) {
        final StringBuilder output = new StringBuilder();
        // Joins with LF and adds no trailing newline.
        for (final String line : lines) { if (output.length() > 0) output.append('\n'); output.append(line); }
        return output.toString();
    }

    private static boolean looksLikePlaylist(final String url) {
        // Matches the extension anywhere in the URL, including query strings; the ".m3u" test also
        // covers ".m3u8".
        if (url == null) return false; final String lower = url.toLowerCase(Locale.US); return lower.contains(".m3u8") || lower.contains(".m3u");
    }

    private static String resolve(final String base, final String reference) {
        // Absolute references come back unchanged; if either string cannot be parsed, the
        // reference is returned as it was.
        try { return URI.create(base).resolve(reference).toString(); } catch (Exception ignored) { return reference; }
    }

    private static String fileName(final String url) {
        // Returns the last path segment without any query, or "" when there is no path or parsing
        // fails.
        try { final String path = URI.create(url).getPath(); if (path == null) return ""; final int slash = path.lastIndexOf('/'); return slash >= 0 ? path.substring(slash + 1) : path; }
        catch (Exception ignored) { return ""; }
    }

    private static String sha256(final String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            // Produces 64 lowercase hex characters; if SHA-256 is unavailable, the hex of hashCode
            // is used instead.
            final StringBuilder text = new StringBuilder(); for (final byte item : digest) text.append(String.format(Locale.US, "%02x", item)); return text.toString();
        } catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
    }
}
