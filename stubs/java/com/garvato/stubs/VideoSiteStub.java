/*
 * Stand-in for the servers the app talks to and that can't be had here: the video API at
 * ApiClient's three fixed https bases, the update servers of HybridActivity.UPDATE_URLS (the
 * update manifest and the APK it names), and the media and image hosts those answers name.
 *
 * The fixed https hosts are reached the way a phone reaches a debugging proxy: the JVM's
 * https.proxyHost/https.proxyPort point at a tunnelling server here, which accepts CONNECT and
 * terminates TLS with a certificate for those hosts signed by a throwaway CA that the JVM is told
 * to trust. Media and images are plain http on 127.0.0.1 (a second server). Every answer is
 * computed from stubs/data/site.json and the request.
 */
package com.garvato.stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoSiteStub implements AutoCloseable {
    public static final String[] HOSTS = {
        "c.video-api.example", "t.video-api.example", "video-site.example",
        "tv.videoapp.example", "c.videomirror.example", "t.videomirror.example"
    };
    private final MockWebServer tunnel = new MockWebServer();
    private final MockWebServer media = new MockWebServer();
    private final JSONObject site;
    private final Set<String> downHosts = Collections.synchronizedSet(new HashSet<>());
    private volatile JSONObject update;
    private volatile boolean apkBroken;

    public VideoSiteStub() throws Exception {
        site = new JSONObject(new String(Files.readAllBytes(Path.of("stubs/data/site.json")), StandardCharsets.UTF_8));
        update = site.getJSONObject("update");
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stub ca").build();
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(ca).commonName(HOSTS[0]);
        for (String host : HOSTS) leaf.addSubjectAlternativeName(host);
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(leaf.build(), ca.certificate()).build();
        File trust = File.createTempFile("stub-ca", ".p12");
        trust.deleteOnExit();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("stub-ca", ca.certificate());
        try (FileOutputStream out = new FileOutputStream(trust)) { store.store(out, "changeit".toCharArray()); }

        tunnel.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        tunnel.useHttps(server.sslSocketFactory(), true);
        tunnel.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return secure(request); }
            @Override public MockResponse peek() { return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END); }
        });
        media.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return plain(request); }
        });
        tunnel.start();
        media.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
    }

    /** The plain http base of media and images, e.g. http://127.0.0.1:40123. */
    public String mediaBase() { return "http://127.0.0.1:" + media.getPort(); }

    /** The media playlist URL of an episode. */
    public String episodeUrl(int videoId, int line, int episode) {
        return mediaBase() + "/media/" + videoId + "/" + line + "/" + episode + (line == 0 ? "/master.m3u8" : "/index.m3u8");
    }

    private static VideoSiteStub shared;

    /**
     * The one stand-in of this JVM: the trust store and proxy settings are process-wide, and
     * clients built earlier keep the trust they were built with.
     */
    public static synchronized VideoSiteStub shared() throws Exception {
        if (shared == null) shared = new VideoSiteStub();
        shared.downHosts.clear();
        shared.update = shared.site.getJSONObject("update");
        shared.apkBroken = false;
        return shared;
    }

    /** Makes a host answer 503, as a server that is down. */
    public void setDown(String host, boolean down) { if (down) downHosts.add(host); else downHosts.remove(host); }

    /** Replaces the update manifest that the update servers publish. */
    public void setUpdate(JSONObject manifest) { update = manifest; }

    /** Makes the APK download fail. */
    public void setApkBroken(boolean broken) { apkBroken = broken; }

    public int requestCount() { return tunnel.getRequestCount() + media.getRequestCount(); }

    @Override public void close() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        tunnel.shutdown();
        media.shutdown();
    }

    private MockResponse secure(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        String host = request.getHeader("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
        HttpUrl url = HttpUrl.parse("https://" + host + request.getPath());
        if (url == null || downHosts.contains(host)) return new MockResponse().setResponseCode(503).setBody("down");
        try {
            String path = url.encodedPath();
            if (host.endsWith("video-api.example") || host.equals("video-site.example")) return api(url, path);
            if (path.equals("/latest-garvato.json")) return json(200, update);
            if (path.endsWith(".apk")) {
                if (apkBroken) return new MockResponse().setResponseCode(500).setBody("broken");
                return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(new Buffer().write(apk(path)));
            }
        } catch (Exception exception) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(exception));
        }
        return notFound();
    }

    private MockResponse api(HttpUrl url, String path) throws Exception {
        JSONArray titles = site.getJSONArray("titles");
        if (path.equals("/api/app/home.php") || path.equals("/api/app/search.php")) {
            String keyword = url.queryParameter("wd");
            JSONArray items = new JSONArray();
            for (int i = 0; i < titles.length(); i++) {
                JSONObject title = titles.getJSONObject(i);
                if (keyword != null && !title.getString("name").toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))) continue;
                items.put(new JSONObject().put("id", title.getInt("id")).put("name", title.getString("name"))
                        .put("note", title.getString("note")).put("pic", poster(title)).put("year", title.getString("year"))
                        .put("area", title.getString("area")));
            }
            return json(200, new JSONObject().put("data", new JSONObject().put("items", items)));
        }
        JSONObject title = title(url.queryParameter("id"));
        if (title == null) return json(404, new JSONObject().put("code", 404).put("msg", "video not found"));
        JSONArray lines = title.getJSONArray("lines");
        if (path.equals("/api/app/detail.php")) {
            JSONArray playLines = new JSONArray();
            for (int line = 0; line < lines.length(); line++) {
                JSONObject spec = lines.getJSONObject(line);
                JSONArray episodes = new JSONArray();
                for (int episode = 0; episode < spec.getInt("episodes"); episode++) {
                    boolean empty = contains(spec.getJSONArray("empty_urls"), episode);
                    episodes.put(new JSONObject().put("title", "第" + (episode + 1) + "集")
                            .put("url", empty ? "" : episodeUrl(title.getInt("id"), line, episode)));
                }
                playLines.put(new JSONObject().put("name", "线路" + (line + 1)).put("source", spec.getString("source"))
                        .put("episodes", episodes));
            }
            return json(200, new JSONObject().put("data", new JSONObject().put("name", title.getString("name"))
                    .put("description", title.getString("description")).put("note", title.getString("note"))
                    .put("year", title.getString("year")).put("area", title.getString("area")).put("pic", poster(title))
                    .put("play_lines", playLines)));
        }
        if (path.equals("/api/app/play.php")) {
            int line = Integer.parseInt(url.queryParameter("line"));
            int episode = Integer.parseInt(url.queryParameter("episode"));
            if (line < 0 || line >= lines.length() || episode < 0 || episode >= lines.getJSONObject(line).getInt("episodes"))
                return json(404, new JSONObject().put("code", 404).put("msg", "episode not found"));
            return json(200, new JSONObject().put("data", new JSONObject()
                    .put("url", episodeUrl(title.getInt("id"), line, episode)).put("title", "第" + (episode + 1) + "集")));
        }
        return notFound();
    }

    private MockResponse plain(RecordedRequest request) {
        HttpUrl url = HttpUrl.parse(mediaBase() + request.getPath());
        if (url == null) return notFound();
        try {
            java.util.List<String> parts = url.pathSegments();
            if (parts.size() == 2 && parts.get(0).equals("img")) return image(parts.get(1));
            if (parts.size() == 3 && parts.get(1).equals("adjump")) return segment(null);
            if (parts.size() != 5 || !parts.get(0).equals("media")) return notFound();
            JSONObject title = title(parts.get(1));
            int line = Integer.parseInt(parts.get(2)), episode = Integer.parseInt(parts.get(3));
            if (title == null || line >= title.getJSONArray("lines").length()) return notFound();
            JSONObject spec = title.getJSONArray("lines").getJSONObject(line);
            if (episode >= spec.getInt("episodes")) return notFound();
            String speed = spec.getString("speed");
            if (speed.equals("gone")) return notFound();
            if (speed.equals("restricted")) return new MockResponse().setResponseCode(403).setBody("<html>403 Forbidden</html>");
            MockResponse response;
            String name = parts.get(4);
            if (name.equals("master.m3u8")) {
                response = playlist("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=1280x720\nindex.m3u8\n");
            } else if (name.equals("index.m3u8")) {
                response = playlist(mediaPlaylist());
            } else if (name.matches("seg\\d+\\.ts")) {
                response = mediaSegment(Integer.parseInt(name.replaceAll("\\D", "")));
            } else if (name.matches("ad\\d+\\.t")) {
                response = segment(name);
            } else return notFound();
            if (speed.equals("slow")) response.setHeadersDelay(400, TimeUnit.MILLISECONDS).throttleBody(16 * 1024, 250, TimeUnit.MILLISECONDS);
            return response;
        } catch (Exception exception) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(exception));
        }
    }

    /** A VOD playlist with two ad segments of the kinds M3u8AdFilter removes: an AdJump one and a fake ".t". */
    private String mediaPlaylist() throws Exception {
        int count = site.getInt("segments"), seconds = site.getInt("segment_seconds");
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < count; i++) {
            if (i == 2) out.append("#EXTINF:3.000000,\n/media/adjump/ad0.ts\n");
            if (i == count / 2) out.append("#EXTINF:3.000000,\nad1.t\n");
            out.append("#EXTINF:").append(seconds).append(".000000,\nseg").append(i).append(".ts\n");
        }
        return out.append("#EXT-X-ENDLIST\n").toString();
    }

    private static boolean contains(JSONArray array, int value) throws Exception {
        for (int i = 0; i < array.length(); i++) if (array.getInt(i) == value) return true;
        return false;
    }

    private JSONObject title(String id) throws Exception {
        JSONArray titles = site.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++)
            if (String.valueOf(titles.getJSONObject(i).getInt("id")).equals(id)) return titles.getJSONObject(i);
        return null;
    }

    private String poster(JSONObject title) throws Exception { return mediaBase() + "/img/" + title.getInt("id") + ".png"; }

    private MockResponse image(String name) throws Exception {
        JSONObject title = title(name.replace(".png", ""));
        if (title == null) return notFound();
        // Unlike real poster art, each poster is a flat 60x84 PNG filled with the title's colour
        // from site.json.
        BufferedImage image = new BufferedImage(60, 84, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.decode(title.getString("color")));
        graphics.fillRect(0, 0, 60, 84);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }

    private static final int PMT_PID = 0x1000, ID3_PID = 0x100;

    /**
     * Segment {@code index} as minimal valid MPEG-TS: a PAT naming one program, whose PMT lists one
     * ID3 metadata stream (stream_type 0x15), then one PES packet a second of the segment, stamped
     * (index x segment_seconds + second) x 90 kHz and carrying an ID3v2 tag that names it.
     */
    private MockResponse mediaSegment(int index) throws Exception {
        // Unlike a real video segment, this one carries no audio or video stream. It has only the
        // ID3 metadata stream, with one tagged PES packet for each second, so a player gets timing
        // and tags but nothing to render.
        int seconds = site.getInt("segment_seconds");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] continuity = new int[0x2000];
        packetize(out, 0, section(new byte[] {0x00, (byte) 0xb0, 0, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) (0xe0 | PMT_PID >> 8), (byte) PMT_PID}), continuity);
        packetize(out, PMT_PID, section(new byte[] {0x02, (byte) 0xb0, 0, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                (byte) (0xe0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xf0, 0x00,
                0x15, (byte) (0xe0 | ID3_PID >> 8), (byte) ID3_PID, (byte) 0xf0, 0x00}), continuity);
        for (int second = 0; second < seconds; second++) {
            byte[] text = ("seg" + index + " " + second + "s").getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            tag.write(new byte[] {'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (11 + text.length),
                    'T', 'I', 'T', '2', 0, 0, 0, (byte) (1 + text.length), 0, 0, 3});
            tag.write(text);
            long pts = (long) (index * seconds + second) * 90_000;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            int length = 8 + tag.size();
            pes.write(new byte[] {0, 0, 1, (byte) 0xbd, (byte) (length >> 8), (byte) length, (byte) 0x84, (byte) 0x80, 5,
                    (byte) (0x21 | (pts >> 29 & 0x0e)), (byte) (pts >> 22), (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)});
            tag.writeTo(pes);
            packetize(out, ID3_PID, pes.toByteArray(), continuity);
        }
        return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(out.toByteArray()));
    }

    /** A PSI section with its section_length and MPEG-2 CRC32 filled in, after a zero pointer_field. */
    private static byte[] section(byte[] header) {
        byte[] section = Arrays.copyOf(header, header.length + 4);
        section[2] = (byte) (section.length - 3);
        int crc = -1;
        for (int i = 0; i < header.length; i++) {
            crc ^= (section[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) section[header.length + i] = (byte) (crc >> 24 - 8 * i);
        byte[] pointed = new byte[section.length + 1];
        System.arraycopy(section, 0, pointed, 1, section.length);
        return pointed;
    }

    /** Splits a payload into 188-byte packets of one PID; a short last packet is padded by adaptation-field stuffing. */
    private static void packetize(ByteArrayOutputStream out, int pid, byte[] payload, int[] continuity) {
        for (int at = 0; at < payload.length; at += 184) {
            int size = Math.min(184, payload.length - at), stuffing = 184 - size;
            out.write(0x47);
            out.write((at == 0 ? 0x40 : 0) | pid >> 8);
            out.write(pid);
            out.write((stuffing > 0 ? 0x30 : 0x10) | continuity[pid]++ & 0x0f);
            if (stuffing > 0) {
                out.write(stuffing - 1);
                if (stuffing > 1) out.write(0x00);
                for (int i = 2; i < stuffing; i++) out.write(0xff);
            }
            out.write(payload, at, size);
        }
    }

    /** An ad segment: 200 MPEG-TS null packets, binary media of a realistic size, numbered by its name. */
    private static MockResponse segment(String name) {
        // Unlike real ad media, these segments hold only null packets and no PAT or PMT, so they
        // contain no playable program. Only byte 5 varies, and it is set from the name's hash.
        byte[] bytes = new byte[188 * 200];
        for (int packet = 0; packet < 200; packet++) {
            int at = packet * 188;
            bytes[at] = 0x47; bytes[at + 1] = 0x1f; bytes[at + 2] = (byte) 0xff; bytes[at + 3] = 0x10;
            Arrays.fill(bytes, at + 4, at + 188, (byte) 0xff);
        }
        if (name != null) bytes[5] = (byte) name.hashCode();
        return new MockResponse().setHeader("Content-Type", "video/mp2t").setBody(new Buffer().write(bytes));
    }

    /** A zip archive standing for the APK of the version the manifest names. */
    private byte[] apk(String path) throws Exception {
        // Unlike a real APK, this archive is unsigned, its AndroidManifest.xml is plain text
        // rather than binary XML, and classes.dex is 256 KiB of zeros. It can stand in for
        // download size and naming, but not for installation.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("package=" + update.optString("package") + " version=" + update.optString("version")).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[256 * 1024]);
            zip.putNextEntry(new ZipEntry("META-INF/" + URLDecoder.decode(path.substring(1), "UTF-8")));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static MockResponse playlist(String text) {
        return new MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(text);
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static MockResponse notFound() { return new MockResponse().setResponseCode(404).setBody("<html>404 Not Found</html>"); }
}
