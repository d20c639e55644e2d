/*
 * Plays one video URL in a full-screen ExoPlayer and records where the user stopped. onCreate
 * reads the video, line and episode from the intent and resumes from the later of the passed
 * position and the stored one. It sends the URL through M3u8AdFilter on a worker thread, then
 * starts playback on the UI thread. While playing, progress is saved every 5 seconds, and again
 * when playback stops or the screen pauses; finish hands position and duration back as the
 * activity result. The public static helpers keep the history in one SharedPreferences file keyed
 * by video, line and episode, and need no instance.
 */
package com.garvato.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.Map;

/**
 * The standalone playback screen, and the playback history that it and the inline player keep:
 * per video the position and duration of each line and episode, and the last line, episode and
 * time.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Every history key lives in this one preferences file, so clearPlaybackHistory can scan all
     * of its entries without touching other settings.
     */
    private static final String HISTORY_PREFS = "ys_playback_history";
    /**
     * Bound to the main looper, so saveProgress runs on the thread the player was built on and may
     * be read from.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable progressSaver = new Runnable() {
        @Override public void run() {
            saveProgress();
            // The saver re-posts itself only while playing, so the loop ends by itself after a
            // pause; onIsPlayingChanged starts it again.
            if (player != null && player.isPlaying()) progressHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Set to null in onDestroy; the worker callback, positionMs and durationMs all check for that.
     */
    private ExoPlayer player;
    private int videoId;
    private int line;
    private int episode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        videoId = intent.getIntExtra("videoId", 0);
        line = intent.getIntExtra("line", 0);
        episode = intent.getIntExtra("episode", 0);
        // getSavedPosition gives 0 when nothing is stored, so the larger value wins: intent 0 and
        // stored 90000 resume at 90000, while intent 120000 and stored 90000 resume at 120000.
        final long startPositionMs = Math.max(intent.getLongExtra("positionMs", 0),
                getSavedPosition(this, videoId, line, episode));
        String title = intent.getStringExtra("title");
        ((TextView) findViewById(R.id.playerTitle)).setText(title == null ? "" : title);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        player = new ExoPlayer.Builder(this)
                .setLoadControl(new AdaptivePlaybackLoadControl(this))
                .setMediaSourceFactory(PlaybackCache.mediaSourceFactory(this))
                .build();
        // removeCallbacks runs first so a quick play/pause flip never leaves two saver loops
        // queued; stopping saves at once instead of waiting for the next tick.
        player.addListener(new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                progressHandler.removeCallbacks(progressSaver);
                if (playing) progressHandler.postDelayed(progressSaver, 5000); else saveProgress();
            }
        });
        ((PlayerView) findViewById(R.id.playerView)).setPlayer(player);
        // With no usable URL the screen keeps an empty player; back still works, and finish then
        // reports position 0.
        if (url == null || url.trim().isEmpty()) return;
        // prepare runs off the UI thread, and its result is applied through runOnUiThread, because
        // ExoPlayer must be used from the thread it was created on.
        new Thread(() -> {
            final String media = M3u8AdFilter.prepare(getApplicationContext(), url.trim());
            runOnUiThread(() -> {
                // The screen may have been closed while the URL was prepared; player is null once
                // onDestroy has run.
                if (player == null || isFinishing()) return;
                player.setMediaItem(MediaItem.fromUri(Uri.parse(media)));
                player.prepare();
                // Positions of 5 s or less start from the beginning, so a stored 4000 ms is
                // ignored.
                if (startPositionMs > 5000) player.seekTo(startPositionMs);
                player.play();
            });
        }).start();
    }

    @Override protected void onPause() {
        // Saving comes before pause so the current position is stored even if the pause event
        // arrives later.
        saveProgress();
        if (player != null) player.pause();
        super.onPause();
    }

    /**
     * Every way out, the back button included, goes through here, so the caller always receives
     * position, duration and the ids; the values are read before super.finish, while the player
     * still exists.
     */
    @Override public void finish() {
        Intent result = new Intent();
        result.putExtra("positionMs", positionMs());
        result.putExtra("durationMs", durationMs());
        result.putExtra("videoId", videoId);
        result.putExtra("line", line);
        result.putExtra("episode", episode);
        setResult(RESULT_OK, result);
        super.finish();
    }

    @Override protected void onDestroy() {
        progressHandler.removeCallbacks(progressSaver);
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }

    private long positionMs() { return player == null ? 0 : Math.max(0, player.getCurrentPosition()); }
    /**
     * getDuration returns a negative constant while the duration is unknown; clamping turns that
     * into 0.
     */
    private long durationMs() { return player == null ? 0 : Math.max(0, player.getDuration()); }

    private void saveProgress() {
        long position = positionMs();
        // A position of 0 is never written, so an unstarted player cannot overwrite a stored
        // position.
        if (position > 0) savePlaybackProgress(this, videoId, line, episode, position, durationMs());
    }

    private static SharedPreferences history(Context context) {
        return context.getSharedPreferences(HISTORY_PREFS, MODE_PRIVATE);
    }

    public static void savePlaybackProgress(Context context, int videoId, int line, int episode,
                                            long positionMs, long durationMs) {
        if (context == null || videoId <= 0) return;
        String item = videoId + "_" + line + "_" + episode;
        history(context).edit()
                .putLong("position_" + item, Math.max(0, positionMs))
                .putLong("duration_" + item, Math.max(0, durationMs))
                .putInt("line_" + videoId, line)
                .putInt("episode_" + videoId, episode)
                .putLong("updated_" + videoId, System.currentTimeMillis())
                .apply();
    }

    /**
     * Gives 0 when this line and episode were never saved.
     */
    public static long getSavedPosition(Context context, int videoId, int line, int episode) {
        return history(context).getLong("position_" + videoId + "_" + line + "_" + episode, 0);
    }

    /** -1 when the video was never played. */
    public static int getLastPlaybackLine(Context context, int videoId) {
        return history(context).getInt("line_" + videoId, -1);
    }

    /** -1 when the video was never played. */
    public static int getLastPlaybackEpisode(Context context, int videoId) {
        return history(context).getInt("episode_" + videoId, -1);
    }

    /**
     * Gives 0 when the video was never saved.
     */
    public static long getLastPlaybackUpdatedAt(Context context, int videoId) {
        return history(context).getLong("updated_" + videoId, 0);
    }

    public static void clearPlaybackHistory(Context context, int videoId) {
        SharedPreferences prefs = history(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            // The prefixes end in an underscore, so clearing video 1 removes position_1_0_2 but
            // keeps position_12_0_2.
            if (key.equals("line_" + videoId) || key.equals("episode_" + videoId) || key.equals("updated_" + videoId)
                    || key.startsWith("position_" + videoId + "_") || key.startsWith("duration_" + videoId + "_"))
                editor.remove(key);
        }
        // apply commits the removals in one batch without blocking the caller.
        editor.apply();
    }
}
