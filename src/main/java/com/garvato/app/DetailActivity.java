/*
 * Shows the details of the video whose id arrives in the intent, and plays or DLNA-casts the first
 * episode of the first play line. onCreate disables both buttons and calls load, which fills the
 * views, stores the first episode and enables the buttons through updateButtons. Play and cast
 * both go through withFirstPlayUrl, which uses the stored URL or fetches one from the play
 * endpoint. Casting runs on worker threads: playlist URLs are rewritten to a local file served
 * over HTTP, a renderer is searched for, and a confirmation dialog sends the URL.
 */
package com.garvato.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity {
    private final ApiClient api = new ApiClient();
    /**
     * Defaults to 0 when the extra is missing; the detail request is then still sent with id=0.
     */
    private int videoId;
    private TextView titleView;
    private TextView descView;
    private TextView metaView;
    private TextView statusView;
    private ImageView posterView;
    private Button playButton;
    private Button castButton;
    /**
     * Can be empty while hasFirstEpisode is true, when the episode entry has no URL.
     * withFirstPlayUrl then fetches it from the play endpoint.
     */
    private String firstPlayUrl = "";
    private String firstTitle = "";
    private boolean hasFirstEpisode = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        videoId = getIntent().getIntExtra("id", 0);
        playButton = findViewById(R.id.playButton);
        castButton = findViewById(R.id.castButton);
        titleView = findViewById(R.id.title);
        descView = findViewById(R.id.desc);
        metaView = findViewById(R.id.meta);
        statusView = findViewById(R.id.status);
        posterView = findViewById(R.id.poster);

        // Both buttons stay disabled until a first episode is known.
        playButton.setEnabled(false);
        castButton.setEnabled(false);
        playButton.setOnClickListener(v -> play());
        castButton.setOnClickListener(v -> cast());
        load();
    }

    private void load() {
        api.get("/detail.php?id=" + videoId, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    // getJSONObject, getString and getJSONArray throw when a key is missing, which
                    // ends in onError. The optString fields fall back to empty or a default label
                    // instead.
                    JSONObject data = json.getJSONObject("data");
                    titleView.setText(data.getString("name"));
                    descView.setText(data.optString("description"));
                    statusView.setText(data.optString("note", "高清"));
                    // For example, year "2020" and area "" give "2020  ", which trim reduces to
                    // "2020"; if both are empty the text is "".
                    String meta = data.optString("year") + "  " + data.optString("area");
                    metaView.setText(meta.trim());
                    ImageLoader.load(data.optString("pic"), posterView);
                    JSONArray lines = data.getJSONArray("play_lines");
                    if (lines.length() > 0) {
                        JSONArray episodes = lines.getJSONObject(0).getJSONArray("episodes");
                        if (episodes.length() > 0) {
                            JSONObject first = episodes.getJSONObject(0);
                            firstPlayUrl = first.optString("url");
                            firstTitle = first.optString("title", "第一集");
                            hasFirstEpisode = true;
                        }
                    }
                    updateButtons();
                } catch (Exception e) {
                    // onSuccess already runs on the main thread, so this calls onError directly.
                    onError(e.getMessage());
                }
            }
            @Override public void onError(String message) {
                playButton.setEnabled(false);
                castButton.setEnabled(false);
                playButton.setText("加载失败");
                Toast.makeText(DetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateButtons() {
        if (hasFirstEpisode) {
            playButton.setEnabled(true);
            castButton.setEnabled(true);
            // optString returns the fallback title only when the key is absent. An empty title is
            // replaced here by the same default label.
            playButton.setText("播放 " + (firstTitle.isEmpty() ? "第一集" : firstTitle));
            castButton.setText("DLNA 投屏 " + (!firstTitle.isEmpty() ? firstTitle : "第一集"));
        } else {
            playButton.setEnabled(false);
            castButton.setEnabled(false);
            playButton.setText("暂无播放地址");
            castButton.setText("暂无可投屏地址");
        }
    }

    /**
     * Checks run in order: a stored URL is used at once, no episode gives a toast, otherwise the
     * URL is fetched.
     */
    private void withFirstPlayUrl(PlayUrlCallback callback) {
        if (!firstPlayUrl.isEmpty()) {
            callback.onReady(firstPlayUrl, firstTitle);
            return;
        }
        if (!hasFirstEpisode) {
            Toast.makeText(this, "暂无播放地址", Toast.LENGTH_SHORT).show();
            return;
        }
        playButton.setEnabled(false);
        playButton.setText("正在获取播放地址...");
        // Both callbacks call updateButtons, which restores the play button's label and enabled
        // state after the "fetching" text.
        api.get("/play.php?id=" + videoId + "&line=0&episode=0", new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    firstPlayUrl = data.optString("url");
                    // Keeps the title from the detail response when the play response has none.
                    firstTitle = data.optString("title", firstTitle);
                    updateButtons();
                    // An empty URL leaves firstPlayUrl empty, so the next tap asks the play
                    // endpoint again.
                    if (firstPlayUrl.isEmpty()) {
                        Toast.makeText(DetailActivity.this, "暂无播放地址", Toast.LENGTH_SHORT).show();
                    } else {
                        callback.onReady(firstPlayUrl, firstTitle);
                    }
                } catch (Exception e) {
                    onError(e.getMessage());
                }
            }

            @Override public void onError(String message) {
                updateButtons();
                Toast.makeText(DetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void play() {
        withFirstPlayUrl((url, title) -> {
            Intent intent = new Intent(this, PlayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        });
    }

    private void cast() {
        withFirstPlayUrl(this::startCast);
    }

    private void startCast(String url, String title) {
        Toast.makeText(this, "正在准备去广告投屏并搜索设备", Toast.LENGTH_SHORT).show();
        // Playlist preparation and device discovery do I/O, so they run off the main thread;
        // results come back through runOnUiThread.
        new Thread(() -> {
            try {
                String castUrl = prepareAdFreeCastUrl(url);
                DlnaClient client = new DlnaClient();
                DlnaClient.Device device = client.findFirstRenderer(3500);
                runOnUiThread(() -> {
                    // A null device means discovery found no renderer, and no dialog is shown.
                    if (device == null) {
                        Toast.makeText(this, "未发现 DLNA 设备", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("投屏到 " + device.name)
                            .setMessage(title)
                            .setPositiveButton("投屏", (d, w) -> new Thread(() -> {
                                try {
                                    client.play(device, castUrl);
                                    runOnUiThread(() -> Toast.makeText(this, "已发送投屏", Toast.LENGTH_SHORT).show());
                                } catch (Exception e) {
                                    runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
                                }
                            }).start())
                            .setNegativeButton("取消", null)
                            .show();
                });
            } catch (Exception e) {
                // A failure while preparing the playlist or while searching for devices ends here
                // as a toast, before any dialog.
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Synchronized on the activity, so two casts started close together prepare their playlists
     * one at a time.
     */
    private synchronized String prepareAdFreeCastUrl(String url) throws Exception {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        // This is a case-insensitive substring test, so "x.M3U8?token=1" counts as a playlist.
        // Other URLs are sent to the renderer unchanged.
        if (!lower.contains(".m3u8") && !lower.contains(".m3u")) {
            return url;
        }
        String prepared = M3u8AdFilter.prepare(this, url);
        Uri local = Uri.parse(prepared == null ? "" : prepared);
        // The prepared result must be a file: URI with a path. A null result becomes "", has no
        // scheme, and throws, which aborts the cast with this message.
        if (!"file".equalsIgnoreCase(local.getScheme()) || local.getPath() == null) {
            throw new IllegalStateException("clean playlist unavailable");
        }
        // The local playlist file is served over HTTP, and the cast sends that URL instead of the
        // file path.
        return CastPlaylistServer.startActive(new File(local.getPath())).getUrl();
    }

    private interface PlayUrlCallback {
        void onReady(String url, String title);
    }
}
