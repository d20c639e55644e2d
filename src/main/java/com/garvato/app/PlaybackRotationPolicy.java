package com.garvato.app;

import android.view.OrientationEventListener;

/**
 * Decides when turning the phone during inline playback of a landscape video enters or leaves
 * fullscreen. An orientation must hold for HOLD_MS before it acts; after a manual toggle nothing
 * happens until the phone is turned away from where it was.
 */
final class PlaybackRotationPolicy {
    static final long HOLD_MS = 600L;
    private static final int NONE = 0, PORTRAIT = 1, LANDSCAPE = 2;
    private int pending = NONE;
    private long pendingSince;
    private int lastSeen = NONE;
    private boolean waitingForTurn;
    private int manualBaseline = NONE;

    void reset() {
        pending = NONE; lastSeen = NONE; waitingForTurn = false; manualBaseline = NONE;
    }

    /** The user toggled fullscreen: keep that choice until the phone is turned again. */
    void manualChange() {
        cancelPending(); waitingForTurn = true; manualBaseline = lastSeen;
    }

    void cancelPending() { pending = NONE; }

    /** Returns 1 to enter fullscreen, -1 to leave it, 0 for nothing (yet). */
    int update(int degrees, long nowMs, boolean fullscreen) {
        if (degrees == OrientationEventListener.ORIENTATION_UNKNOWN) { cancelPending(); return 0; }
        int seen = classify(degrees);
        if (seen == NONE) return 0;
        lastSeen = seen;
        if (waitingForTurn) {
            if (manualBaseline == NONE) manualBaseline = seen;
            if (seen == manualBaseline) { cancelPending(); return 0; }
            waitingForTurn = false;
        }
        int decision = seen == LANDSCAPE ? 1 : -1;
        if ((decision == 1) == fullscreen) { cancelPending(); return 0; }
        if (pending != seen) { pending = seen; pendingSince = nowMs; return 0; }
        if (nowMs - pendingSince < HOLD_MS) return 0;
        pending = NONE;
        return decision;
    }

    long remainingDelay(long nowMs) {
        return pending == NONE ? 0L : Math.max(1L, HOLD_MS - (nowMs - pendingSince));
    }

    private static int classify(int degrees) {
        int angle = ((degrees % 360) + 360) % 360;
        if (angle <= 30 || angle >= 330 || (angle >= 150 && angle <= 210)) return PORTRAIT;
        if ((angle >= 60 && angle <= 120) || (angle >= 240 && angle <= 300)) return LANDSCAPE;
        return NONE;
    }
}
