/*
 * Covers HybridActivity's update and link handling against the shared VideoSiteStub. A manifest
 * fetched at launch brings up an update dialog; accepting it downloads the APK behind a progress
 * dialog and starts an install intent through the app's FileProvider. Without the install
 * permission the settings screen comes first and the install follows once the activity resumes.
 * Other tests route links from the page and its popups, refuse manifests that do not fit this
 * install, and open the address in another app when the download fails. Started activities are
 * recorded by Robolectric and collected with waitForStarted.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvato.stubs.VideoSiteStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class UpdateTest {
    /**
     * The APK address the bridge is asked to download and the test manifests point at.
     */
    private static final String APK = "https://tv.videoapp.example/garvato-1.3.0.apk";
    private VideoSiteStub stub;

    @Before public void setUp() throws Exception {
        stub = VideoSiteStub.shared();
        // Install permission is granted by default; only the settings test turns it off.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test public void aNewerVersionIsDownloadedWithProgressAndInstalled() {
        HybridActivity activity = launch();
        // The dialog comes from the update manifest fetched at launch, so it is awaited.
        waitUntil("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.3.0", ((TextView) update.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) update.findViewById(android.R.id.message)).getText().toString().startsWith("修复播放卡顿"));
        // Accepting replaces the update dialog with a separate progress dialog holding a percent
        // and a size field.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(update, progress);
        TextView percent = progress.findViewById(R.id.apkProgressPercent);
        TextView size = progress.findViewById(R.id.apkProgressSize);
        // The install intent is the last step: by then the percent reads 100%, the size shows the
        // same total on both sides of the slash with one decimal in KB, and the progress dialog is
        // gone.
        Intent install = waitForStarted(activity);
        assertEquals("100%", percent.getText().toString());
        assertTrue(size.getText().toString().matches("256\\.\\d KB / 256\\.\\d KB"));
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // A content URI from the app's own FileProvider authority, with the APK MIME type and a
        // read grant, lets the installer open the file.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.garvato.app.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void withoutInstallPermissionTheSettingsAreOpenedAndTheInstallFollowsOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // buildActivity is used instead of launch, so the FileProvider roots are cleared here by
        // hand.
        forgetFileProviderRoots();
        ActivityController<HybridActivity> controller = Robolectric.buildActivity(HybridActivity.class).setup();
        HybridActivity activity = controller.get();
        // The download is asked for through the bridge, and the first intent must be the
        // unknown-sources settings for this package, not the installer.
        bridge(activity).downloadApk(APK);
        Intent settings = waitForStarted(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.garvato.app", settings.getDataString());
        // Leaving and coming back with permission now granted starts the install intent, so the
        // permission is checked again on return.
        controller.pause().stop();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        controller.restart().resume();
        assertEquals("application/vnd.android.package-archive", waitForStarted(activity).getType());
    }

    @Test public void pageApkLinksStoreLinksAndPopupsGoTheirWays() {
        HybridActivity activity = launch();
        WebView webView = webView(activity);
        // True means the WebView does not load the URL itself: an APK link with a query is still
        // downloaded and installed through the FileProvider.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, APK + "?from=page"));
        assertTrue(waitForStarted(activity).getData().toString().startsWith("content://com.garvato.app.fileprovider/"));
        // A market link is handed to another app as it is.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=com.garvato.app"));
        assertEquals("market://details?id=com.garvato.app", shadowOf(activity).getNextStartedActivity().getDataString());
        // An app asset page stays in the WebView, while an https page opens in another app.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("file:///android_asset/h5/index.html#detail", true, true)));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request("https://video-site.example/page", true, true)));
        assertEquals("https://video-site.example/page", shadowOf(activity).getNextStartedActivity().getDataString());

        // The Message carries a WebViewTransport, as WebView supplies it; onCreateWindow must
        // return true and put a popup WebView into it.
        Message message = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()));
        message.obj = webView.new WebViewTransport();
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // Links in the popup: an https address opens in another app, and an app asset page is
        // loaded into the main WebView instead.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://video-site.example/news"));
        assertEquals("https://video-site.example/news", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "file:///android_asset/h5/index.html#news"));
        assertEquals("file:///android_asset/h5/index.html#news", shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void manifestsThatAreNotForThisInstallShowNothing() throws Exception {
        // Each refused manifest changes one field of this base: another package, an empty apk, the
        // installed version code, or the installed version name with a v before it.
        JSONObject base = new JSONObject().put("version_code", 2026121501L).put("version", "1.3.0").put("apk", APK);
        JSONObject[] refused = {
            new JSONObject(base.toString()).put("package", "com.other.app"),
            new JSONObject(base.toString()).put("apk", ""),
            new JSONObject(base.toString()).put("version_code", BuildConfig.VERSION_CODE),
            new JSONObject(base.toString()).put("version", "v" + BuildConfig.VERSION_NAME),
        };
        for (JSONObject manifest : refused) {
            stub.setUpdate(manifest);
            int before = stub.requestCount();
            launch();
            // A rise in the request count shows the manifest was fetched; the pause and idle then
            // give a dialog time to show before none is asserted, and a failure names the
            // manifest.
            waitUntil("manifest fetched", () -> stub.requestCount() > before);
            Thread.sleep(300);
            idle();
            assertNull(manifest.toString(), ShadowDialog.getLatestDialog());
        }
    }

    @Test public void aFailedDownloadOpensTheAddressOutside() {
        // With a broken APK the download fails; the APK address is then handed to another app and
        // a toast says so.
        stub.setApkBroken(true);
        HybridActivity activity = launch();
        bridge(activity).downloadApk(APK);
        Intent outside = waitForStarted(activity);
        assertEquals(APK, outside.getDataString());
        assertEquals("下载失败，已用浏览器打开下载地址", ShadowToast.getTextOfLatestToast());
    }

    private static Intent waitForStarted(HybridActivity activity) {
        Intent[] started = {null};
        // Polls the recorded intents; the array carries the result out of the lambda.
        waitUntil("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
