/*
 * Loads an image URL into an ImageView through three tiers: an in-memory LRU keyed by the trimmed
 * URL, a disk cache in the app's files directory named by a hash of that URL, and a background
 * download. The view's tag holds the key of its latest request. A download that finishes late is
 * therefore not drawn into a view since reused for another URL. Downloaded files up to a size cap
 * are written to disk, and the directory is then trimmed, least recently modified first.
 */
package com.garvato.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 轻量级图片加载器，带LRU内存缓存、磁盘缓存和后台线程下载。 */
public class ImageLoader {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Limit on the total size of the disk cache directory (256 MiB).
     */
    private static final long CACHE_LIMIT_BYTES = 256L * 1024 * 1024;
    /**
     * Larger downloads are still shown and kept in memory but never written to disk.
     */
    private static final long MAX_FILE_BYTES = 5L * 1024 * 1024;
    /**
     * Sized in bitmap bytes, not entries. For example, a 500x750 ARGB_8888 bitmap is 1,500,000
     * bytes, so about 16 of them fill the 24 MiB.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    public static void load(String url, ImageView view) {
        // Cleared first, so a reused view does not keep showing its previous image while this one
        // loads.
        view.setImageDrawable(null);
        // Clearing the tag also stops any pending download for an older key from drawing into this
        // view.
        if (url == null || url.trim().isEmpty()) { view.setTag(null); return; }
        String key = url.trim();
        view.setTag(key);
        Bitmap cached = CACHE.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        File dir = new File(view.getContext().getApplicationContext().getFilesDir(), "web_images");
        dir.mkdirs();
        File cacheFile = new File(dir, fileName(key));
        // Empty or undecodable files fall through to the download, which overwrites them.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Bitmap fileBitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (fileBitmap != null) {
                // Touching the file marks it recently used, so trim evicts it later than untouched
                // files.
                cacheFile.setLastModified(System.currentTimeMillis());
                CACHE.put(key, fileBitmap);
                view.setImageBitmap(fileBitmap);
                return;
            }
        }
        // One thread per miss. A failed download or decode is swallowed and the view stays blank;
        // a failed cache write only leaves the file out.
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(key).get().build();
                try (Response response = CLIENT.newCall(request).execute()) {
                    // Returning inside try-with-resources still closes the response; the view
                    // stays blank.
                    if (!response.isSuccessful() || response.body() == null) return;
                    byte[] bytes = response.body().bytes();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) return;
                    if (bytes.length > 0 && bytes.length <= MAX_FILE_BYTES) {
                        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                            out.write(bytes);
                        } catch (IOException ignored) {}
                        // Runs after each disk write, so the directory is only ever over the limit
                        // between a write and this call.
                        trim(dir, CACHE_LIMIT_BYTES);
                    }
                    CACHE.put(key, bitmap);
                    MAIN.post(() -> {
                        // The tag check drops the bitmap if the view has since been given another
                        // URL or cleared.
                        if (key.equals(view.getTag())) view.setImageBitmap(bitmap);
                    });
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The name is the lowercase hex SHA-256 of the URL (64 characters) plus an extension guessed
     * from the end of the URL.
     */
    private static String fileName(String url) {
        String lower = url.toLowerCase(Locale.US);
        // A query string may follow the extension. For example, ".../A.PNG?w=1" lowercases to
        // ".png?w=1" and gives ".png"; anything unrecognised gives ".jpg".
        String extension = lower.matches(".*\\.png(?:\\?.*)?$") ? ".png" :
                lower.matches(".*\\.webp(?:\\?.*)?$") ? ".webp" :
                lower.matches(".*\\.gif(?:\\?.*)?$") ? ".gif" :
                ".jpg";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : hash) out.append(String.format(Locale.US, "%02x", b));
            return out + extension;
        } catch (Exception ignored) {
            // If hashing throws, the much shorter String.hashCode hex is used, which different
            // URLs can share.
            return Integer.toHexString(url.hashCode()) + extension;
        }
    }

    /**
     * Sums every file's length and, only when the total is over the limit, deletes files oldest
     * first by lastModified until it fits.
     */
    private static void trim(File dir, long limitBytes) {
        File[] files = dir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= limitBytes) return;
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : files) {
            total -= file.length();
            // For example, files of 100, 150 and 80 MiB total 330. Deleting the oldest (100)
            // leaves 230, which is within 256, so the loop stops.
            file.delete();
            if (total <= limitBytes) break;
        }
    }
}
