/*
 * Wraps a DefaultLoadControl that allows up to 180 seconds of forward buffer, and caps loading at
 * the normal 50-second mark unless PlaybackCache allows the extended buffer at that moment. Only
 * shouldContinueLoading adds a rule. Every other callback goes straight to the delegate, so start
 * thresholds, allocator and back buffer behave as the default.
 */
package com.garvato.app;

import android.content.Context;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;

/**
 * Buffers up to three minutes ahead while PlaybackCache allows the extended forward buffer
 * (unmetered network and enough free space), else stops at media3's normal 50 seconds. Everything
 * else is DefaultLoadControl's.
 */
public final class AdaptivePlaybackLoadControl implements LoadControl {
    static final int NORMAL_MAX_BUFFER_MS = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    /**
     * 180 seconds, the upper limit the delegate itself enforces.
     */
    static final int EXTENDED_MAX_BUFFER_MS = 180_000;
    private final Context context;
    /**
     * The delegate is built with the extended maximum. Without the extended buffer, the normal
     * limit comes only from the check in shouldContinueLoading.
     */
    private final DefaultLoadControl delegate = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, EXTENDED_MAX_BUFFER_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                    DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
            .build();

    public AdaptivePlaybackLoadControl(Context context) {
        // The application context is kept, so the load control holds no reference to the Context
        // it was given.
        this.context = context.getApplicationContext();
    }

    @Override public boolean shouldContinueLoading(Parameters parameters) {
        // Milliseconds become microseconds: 50,000 ms is 50,000,000 us. With 60 s buffered and no
        // extension this returns false; with the extension the delegate decides, up to 180 s.
        if (parameters.bufferedDurationUs >= NORMAL_MAX_BUFFER_MS * 1000L
                && !PlaybackCache.shouldUseExtendedForwardBuffer(context)) return false;
        return delegate.shouldContinueLoading(parameters);
    }

    @Override public boolean shouldStartPlayback(Parameters parameters) { return delegate.shouldStartPlayback(parameters); }
    @Override public void onPrepared(PlayerId playerId) { delegate.onPrepared(playerId); }
    @Override public void onTracksSelected(Parameters parameters, TrackGroupArray trackGroups,
            ExoTrackSelection[] trackSelections) {
        delegate.onTracksSelected(parameters, trackGroups, trackSelections);
    }
    @Override public void onStopped(PlayerId playerId) { delegate.onStopped(playerId); }
    @Override public void onReleased(PlayerId playerId) { delegate.onReleased(playerId); }
    @Override public Allocator getAllocator(PlayerId playerId) { return delegate.getAllocator(playerId); }
    @Override public long getBackBufferDurationUs(PlayerId playerId) { return delegate.getBackBufferDurationUs(playerId); }
    @Override public boolean retainBackBufferFromKeyframe(PlayerId playerId) { return delegate.retainBackBufferFromKeyframe(playerId); }
    @Override public boolean shouldContinuePreloading(PlayerId playerId, Timeline timeline,
            MediaSource.MediaPeriodId mediaPeriodId, long bufferedDurationUs) {
        return delegate.shouldContinuePreloading(playerId, timeline, mediaPeriodId, bufferedDurationUs);
    }
}
