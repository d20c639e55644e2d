/*
 * Static wrappers that keep picture-in-picture calls, which depend on the API level, in one place,
 * so callers must check the SDK level before calling.
 */
package com.garvato.app;

import android.app.PictureInPictureParams;
import android.os.Build;

import androidx.annotation.RequiresApi;

/** Small platform adapter for Android 8.0+ PiP APIs. */
public final class PictureInPictureApi {
    private PictureInPictureApi() {}

    @RequiresApi(Build.VERSION_CODES.O)
    public static PictureInPictureParams.Builder createBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * This method needs API 24, while the builder and entry methods need API 26.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    public static boolean isInPictureInPictureMode(HybridActivity activity) {
        return activity.isInPictureInPictureMode();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    public static boolean enterPictureInPictureMode(HybridActivity activity, PictureInPictureParams params) {
        return activity.enterPictureInPictureMode(params);
    }
}
