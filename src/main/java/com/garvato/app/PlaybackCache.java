/*
 * Builds Media3 media source factories whose reads go through one shared on-disk LRU cache, and
 * decides whether a larger forward buffer should be used. The cache is created lazily on the first
 * factory request and then shared by every later factory. The buffer decision needs an unmetered,
 * validated network and enough free storage, and its result is reused for five seconds.
 */
package com.garvato.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.StatFs;
import android.os.SystemClock;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;

/**
 * Process-wide media read-through cache.
 */
public final class PlaybackCache {
    /**
     * 512 MiB. Once the cached content grows past this, the least recently used content is
     * evicted.
     */
    private static final long MAX_CACHE_BYTES = 512L * 1024L * 1024L;
    /**
     * 1 GiB of free space must be available in the cache's storage location before the extended
     * buffer is allowed.
     */
    private static final long MIN_EXTENDED_FREE_BYTES = 1_024L * 1024L * 1024L;
    private static final long POLICY_REFRESH_MS = 5_000L;
    private static SimpleCache cache;
    /**
     * These two fields hold the time and result of the last policy evaluation, and they are
     * guarded by the class lock.
     */
    private static long lastPolicyCheckAt;
    private static boolean lastExtendedPolicy;

    private PlaybackCache() {
    }

    /** Re-evaluates network and storage at most once per refresh interval. */
    public static synchronized boolean shouldUseExtendedForwardBuffer(Context context) {
        long now = SystemClock.elapsedRealtime();
        // For example, after a check at 10000 ms, a call at 14000 ms returns the stored result and
        // a call at 15000 ms evaluates again. Within five seconds of boot, the first call returns
        // the default false.
        if (now - lastPolicyCheckAt < POLICY_REFRESH_MS) return lastExtendedPolicy;
        lastPolicyCheckAt = now;
        // Because of the short-circuit, storage is not queried on a metered or unvalidated
        // network.
        lastExtendedPolicy = isUnmeteredNetwork(context) && hasExtendedCacheSpace(context);
        return lastExtendedPolicy;
    }

    /** True only when the active network is validated and not metered. */
    public static boolean isUnmeteredNetwork(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network active = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(active);
            return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean hasExtendedCacheSpace(Context context) {
        if (context == null) return false;
        try {
            File directory = context.getExternalFilesDir(null);
            // The app's external directory is null when shared storage is unavailable. The same
            // fallback is used in get, so free space is measured where the cache lives.
            if (directory == null) directory = context.getFilesDir();
            return new StatFs(directory.getAbsolutePath()).getAvailableBytes()
                >= MIN_EXTENDED_FREE_BYTES;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Synchronized so that only one SimpleCache is ever created for the folder, because Media3
     * rejects a second instance on the same directory.
     */
    private static synchronized SimpleCache get(Context context) {
        if (cache == null) {
            // Using the application context keeps the static cache from holding a reference to an
            // activity.
            Context app = context.getApplicationContext();
            File directory = app.getExternalFilesDir(null);
            if (directory == null) directory = app.getFilesDir();
            File cacheDirectory = new File(directory, "media_cache");
            cache = new SimpleCache(
                cacheDirectory,
                new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
                new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    public static DefaultMediaSourceFactory mediaSourceFactory(Context context) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android) DaishuVideoApp")
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(30_000)
            .setAllowCrossProtocolRedirects(true);
        // Local schemes such as file, asset and content are read directly, and network uris use
        // the http factory above.
        DefaultDataSource.Factory defaultFactory = new DefaultDataSource.Factory(
            context.getApplicationContext(), http);
        CacheDataSource.Factory cacheFactory = new CacheDataSource.Factory()
            .setCache(get(context))
            .setUpstreamDataSourceFactory(defaultFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        return new DefaultMediaSourceFactory(cacheFactory);
    }
}
