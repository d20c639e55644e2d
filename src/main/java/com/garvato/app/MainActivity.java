/*
 * Shows a three-column grid of videos from the home endpoint or a search endpoint; tapping one
 * opens DetailActivity with that item's id. currentPath holds the endpoint in use. search changes
 * it, and pull-to-refresh reloads whatever it holds. load starts the spinner, requests the path,
 * builds a VideoItem list from data.items and replaces the adapter's contents.
 */
package com.garvato.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private final ApiClient api = new ApiClient();
    private VideoAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchInput;
    /**
     * Used at start and again whenever the search box is empty or whitespace.
     */
    private String currentPath = "/home.php";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        searchInput = findViewById(R.id.searchInput);
        Button searchButton = findViewById(R.id.searchButton);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new VideoAdapter(item -> {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("id", item.id);
            startActivity(intent);
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(this::load);
        searchButton.setOnClickListener(v -> search());
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { search(); return true; }
            return false;
        });
        load();
    }

    private void search() {
        try {
            String keyword = searchInput.getText().toString().trim();
            // The keyword is form-encoded, so "a b" is sent as "a+b"; a blank box returns to the
            // home list.
            currentPath = keyword.isEmpty() ? "/home.php" : "/search.php?wd=" + URLEncoder.encode(keyword, "UTF-8");
            load();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void load() {
        // The spinner is also shown for the first load and for searches, not just for swipes.
        swipeRefresh.setRefreshing(true);
        api.get(currentPath, new ApiClient.JsonCallback() {
            @Override public void onSuccess(JSONObject json) {
                // Stopped before parsing; a parse failure then goes to onError, which stops it
                // again with no effect.
                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject data = json.getJSONObject("data");
                    JSONArray items = data.getJSONArray("items");
                    List<VideoItem> list = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // id and name are required. One item without them makes the whole response
                        // fail, and the adapter keeps its old list. The other fields default to
                        // "".
                        list.add(new VideoItem(
                                item.getInt("id"),
                                item.getString("name"),
                                item.optString("note"),
                                item.optString("pic"),
                                item.optString("year"),
                                item.optString("area")
                        ));
                    }
                    // Done only after every item has parsed, so the grid is never partly filled.
                    adapter.replace(list);
                } catch (Exception e) {
                    onError(e.getMessage());
                }
            }
            @Override public void onError(String message) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
