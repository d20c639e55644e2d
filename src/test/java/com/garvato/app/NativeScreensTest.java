/*
 * Exercises the native screens under Robolectric against the shared VideoSiteStub: the
 * MainActivity grid through loading, search, pull-to-refresh and a tap into DetailActivity; the
 * detail screen's loaded, play and failure states; ImageLoader when a view is reused; and
 * ApiClient moving across its base URLs. Each test builds a real activity through resume and then
 * polls with waitUntil, which idles the main looper, because results come back from the app's
 * background threads. The helpers get, detail, bind and names read the app's state the way a
 * caller or user would see it.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.idle;
import static com.garvato.app.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garvato.stubs.VideoSiteStub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest {
    private VideoSiteStub stub;

    @Before public void setUp() throws Exception { stub = VideoSiteStub.shared(); }

    @Test public void homeGridSearchRefreshAndTapOpenDetail() throws Exception {
        // setup() takes the activity through create, start and resume; the grid's items are then
        // awaited, not read at once.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The adapter is filled from a background result, so the count is polled; three items is
        // the full home list served here, laid out in three columns.
        waitUntil("home list", () -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, ((androidx.recyclerview.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // names binds each position itself, so this checks the order in which the adapter holds
        // the titles.
        assertEquals(List.of("山海之间", "夜航船", "Blue Harbor"), names(grid));

        EditText input = activity.findViewById(R.id.searchInput);
        input.setText("山海");
        // Clicking the button sends the typed text as a query, and the grid shrinks to the one
        // matching title.
        activity.findViewById(R.id.searchButton).performClick();
        waitUntil("search", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals(List.of("山海之间"), names(grid));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefresh);
        // The refresh callback sits in SwipeRefreshLayout's private mListener; fetching it by
        // reflection lets the test call onRefresh as a pull gesture would, without simulating a
        // drag.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Counted before the refresh so the wait below can tell that a new request went out, not
        // only that the spinner is idle.
        int before = stub.requestCount();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitUntil("refresh", () -> stub.requestCount() > before && !refresh.isRefreshing());
        // The refresh keeps the current query: the grid still shows only the search result.
        assertEquals(List.of("山海之间"), names(grid));

        // A query of a single space, sent through the keyboard's search action, counts as no query
        // and brings all three items back.
        input.setText(" ");
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        waitUntil("home again", () -> grid.getAdapter().getItemCount() == 3);

        // Position 2 holds Blue Harbor; clicking its item view starts DetailActivity with id 103,
        // which Robolectric records instead of launching.
        RecyclerView.ViewHolder holder = bind(grid, 2);
        holder.itemView.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(103, detail.getIntExtra("id", 0));
    }

    @Test public void homeErrorIsToasted() {
        // Every host the stub lists is taken down, so the home request fails; the test expects a
        // toast, a stopped spinner and an empty grid.
        for (String host : VideoSiteStub.HOSTS) stub.setDown(host, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("error toast", () -> ShadowToast.getLatestToast() != null);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh)).isRefreshing());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test public void detailShowsTheTitleAndPlaysTheFirstEpisode() {
        DetailActivity activity = detail(101);
        Button play = activity.findViewById(R.id.playButton);
        // The play button's enabled state is used as the sign that the detail has loaded before
        // its fields are read.
        waitUntil("detail", () -> play.isEnabled());
        assertEquals("山海之间", text(activity, R.id.title));
        assertEquals("一支测绘队走进无人区的故事。", text(activity, R.id.desc));
        // The meta line joins its two fields with two spaces.
        assertEquals("2025  大陆", text(activity, R.id.meta));
        assertEquals("更新至3集", text(activity, R.id.status));
        assertEquals("播放 第1集", play.getText().toString());
        assertTrue(activity.findViewById(R.id.castButton).isEnabled());
        // The poster is loaded asynchronously, after the text fields, so it is awaited on its own.
        waitUntil("poster", () -> ((ImageView) activity.findViewById(R.id.poster)).getDrawable() != null);
        play.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(stub.episodeUrl(101, 0, 0), player.getStringExtra("url"));
        assertEquals("第1集", player.getStringExtra("title"));
    }

    @Test public void aPosterReusedForAnItemWithoutPictureStaysBlank() throws Exception {
        ImageView poster = detail(999).findViewById(R.id.poster);
        java.io.File cache = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "web_images");
        // The cache folder may not exist yet; counting its files first lets the wait below see
        // this download's file, which only appears if the URL was not cached before.
        int before = cache.exists() ? cache.list().length : 0;
        ImageLoader.load(stub.mediaBase() + "/img/103.png?reused", poster);
        // The view is rebound to no picture before the first download ends; the later null request
        // must win over it.
        ImageLoader.load(null, poster);
        waitUntil("download stored", () -> cache.list() != null && cache.list().length > before);
        // The pause lets a decode that finishes after the file is written post its result, and
        // idle runs that post before the drawable is checked.
        Thread.sleep(300);
        idle();
        assertNull(poster.getDrawable());
    }

    @Test public void detailAsksPlayPhpWhenTheFirstEpisodeHasNoUrl() {
        DetailActivity activity = detail(102);
        Button play = activity.findViewById(R.id.playButton);
        waitUntil("detail", () -> play.isEnabled());
        // Here the player intent does not start at once on click: the first episode's URL is
        // fetched first, so the intent is polled for.
        play.performClick();
        Intent[] started = {null};
        // The one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals.
        waitUntil("player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(stub.episodeUrl(102, 0, 0), started[0].getStringExtra("url"));
    }

    @Test public void detailOfAnUnknownTitleFails() {
        DetailActivity activity = detail(999);
        Button play = activity.findViewById(R.id.playButton);
        // An unknown id leaves the button showing the failure text and disabled, with a toast
        // shown.
        waitUntil("error", () -> "加载失败".contentEquals(play.getText()));
        assertFalse(play.isEnabled());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void apiClientFailsOverAcrossItsBases() throws Exception {
        // Hosts go down one by one: with the c host down the call still succeeds and the static
        // ApiClient.BASE_URL moves to the t host, then to video-site.example; with all three down
        // the error callback gets a message and no JSON arrives.
        stub.setDown("c.video-api.example", true);
        assertNotNull(get("/home.php")[0]);
        assertEquals("https://t.video-api.example/api/app", ApiClient.BASE_URL);
        stub.setDown("t.video-api.example", true);
        assertNotNull(get("/home.php")[0]);
        assertEquals("https://video-site.example/api/app", ApiClient.BASE_URL);
        stub.setDown("video-site.example", true);
        Object[] failed = get("/home.php");
        assertNull(failed[0]);
        assertNotNull(failed[1]);
    }

    private static Object[] get(String path) {
        // Slot 0 takes the JSON and slot 1 the error message; the callbacks run later, so the
        // method waits until either is filled.
        Object[] result = new Object[2];
        new ApiClient().get(path, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) { result[0] = json; }
            @Override public void onError(String message) { result[1] = message; }
        });
        waitUntil("api answer", () -> result[0] != null || result[1] != null);
        return result;
    }

    private static DetailActivity detail(int id) {
        Intent intent = new Intent().putExtra("id", id);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static RecyclerView.ViewHolder bind(RecyclerView grid, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        // Creates and binds a holder itself with view type 0, so any position can be read whatever
        // the RecyclerView has laid out.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++)
            names.add(((TextView) bind(grid, i).itemView.findViewById(R.id.title)).getText().toString());
        return names;
    }
}
