/*
 * The start command's entry (not a test of the app): Robolectric, the app's host here, launches the
 * launcher activity from the manifest's MAIN/LAUNCHER intent with the video-site stand-in running,
 * finishes the page load as a WebView would, and prints what the screen then shows.
 * Run: mvn -B -ntp -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.garvato.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        VideoSiteStub.shared();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = launchers.get(0).activityInfo.name;
        System.out.println("== launcher: " + name);
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), main).setup().get();
        WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("== page: " + url + " \"" + pageTitle(activity, url) + "\", bridge YsNative "
                + (shadowOf(webView).getJavascriptInterface("YsNative") != null ? "registered" : "missing"));
        // Robolectric's WebView loads no page and runs no script, so onPageFinished never fires by
        // itself as it would on a device. This call stands in for the end of the load. The loop
        // after it idles the main looper for up to five seconds, or until a dialog appears.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View artwork = activity.findViewById(activity.getResources().getIdentifier("startupArtwork", "id", activity.getPackageName()));
        System.out.println("== startup artwork: " + (artwork.getVisibility() == View.VISIBLE ? "shown" : "dismissed"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("== dialog: " + (title == null ? "" : title.getText()) + "\n" + (message == null ? "" : message.getText()));
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String pageTitle(Activity activity, String url) throws Exception {
        try (InputStream in = activity.getAssets().open(url.replace("file:///android_asset/", ""))) {
            Matcher matcher = Pattern.compile("<title>(.*?)</title>").matcher(new String(in.readAllBytes(), "UTF-8"));
            return matcher.find() ? matcher.group(1) : "";
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
