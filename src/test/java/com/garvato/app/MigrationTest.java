/*
 * Tests for moving page data from an older package. Data exported through AppDataMigration is
 * served by MigrationProvider only to callers whose package signature matches this app's. The
 * activity imports that data into the page's localStorage once, after the bundled page finishes
 * loading. The private export path reads the page's keys and hands them to the provider. A @Before
 * step gives this app a known signature, which each test's legacy or foreign package either
 * matches or differs from.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class MigrationTest {
    /**
     * Assigned to this app before each test. A legacy package signed with it is accepted, while
     * the other signature is not.
     */
    private static final Signature OURS = new Signature("0a0b0c0d");
    /**
     * The localStorage snapshot exchanged between packages, holding the favorites and watch
     * history keys.
     */
    private static final String DATA = "{\"ys_favorites\":\"[101]\",\"ys_watch_history\":\"{}\"}";
    private PackageManager packages;

    @Before public void signOurPackage() {
        packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).getInternalMutablePackageInfo("com.garvato.app").signatures = new Signature[] {OURS};
    }

    /**
     * Registers a package with the given signature and a provider at "<package>.migration", backed
     * here by this app's MigrationProvider so the import has something to read.
     */
    private void installLegacy(String packageName, Signature signature) {
        PackageInfo legacy = new PackageInfo();
        legacy.packageName = packageName;
        legacy.signatures = new Signature[] {signature};
        ProviderInfo provider = new ProviderInfo();
        provider.name = "com.garvato.app.MigrationProvider";
        provider.packageName = packageName;
        provider.authority = packageName + ".migration";
        legacy.providers = new ProviderInfo[] {provider};
        legacy.applicationInfo = new android.content.pm.ApplicationInfo();
        legacy.applicationInfo.packageName = packageName;
        shadowOf(packages).installPackage(legacy);
        Robolectric.setupContentProvider(MigrationProvider.class, provider.authority);
    }

    /**
     * Firing onPageFinished for the bundled index page is what starts the import.
     */
    private static HybridActivity loadPage() {
        HybridActivity activity = launch();
        WebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/h5/index.html");
        return activity;
    }

    @Test public void legacyDataIsImportedIntoThePageOnce() throws Exception {
        installLegacy("com.garvato.legacy", OURS);
        assertTrue(AppDataMigration.exportLegacyData(RuntimeEnvironment.getApplication(), DATA));
        HybridActivity activity = loadPage();
        waitUntil("storage script", () -> script("localStorage.setItem") != null);
        assertTrue(script("localStorage.setItem").contains(JSONObject.quote(DATA)));
        // Answering "true" confirms the page stored the data. That must set the imported flag,
        // show the toast and reload the page exactly once.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(activity.getSharedPreferences("garvato_package_migration", 0).getBoolean("legacy_data_imported_provider_v2", false));
        assertEquals("旧版片单、播放记录和进度已迁移", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // A second load after the flag is set must not write storage again. The sleep and idle let
        // any background import finish before the check.
        loadPage();
        Thread.sleep(300);
        idle();
        assertNull(script("localStorage.setItem"));
    }

    @Test public void nothingIsImportedFromAForeignSignatureOrWithoutALegacyPackage() throws Exception {
        // With no legacy package installed, the import finds nothing.
        assertNull(AppDataMigration.importLegacyData(RuntimeEnvironment.getApplication()));
        // A package with a foreign signature is ignored even though exported data exists.
        installLegacy("com.copycat.video", new Signature("ffee"));
        assertTrue(AppDataMigration.exportLegacyData(RuntimeEnvironment.getApplication(), DATA));
        assertNull(AppDataMigration.importLegacyData(RuntimeEnvironment.getApplication()));
        loadPage();
        Thread.sleep(300);
        idle();
        assertNull(script("localStorage.setItem"));
    }

    @Test public void theBridgeBuildExportsThePageDataThatTheProviderServes() throws Exception {
        Robolectric.setupContentProvider(MigrationProvider.class, "com.garvato.app.migration");
        siteWithoutUpdate();
        HybridActivity activity = launch();
        // The export method is private, so it is invoked through reflection. It must ask the page
        // for the favorites and watch history keys.
        java.lang.reflect.Method export = HybridActivity.class.getDeclaredMethod("exportLegacyPackageData");
        export.setAccessible(true);
        export.invoke(activity);
        assertTrue(shadowOf(webView(activity)).getLastEvaluatedJavascript().contains("'ys_watch_history','ys_favorites'"));
        // Answering with the quoted snapshot simulates the page's reply. A confirmation dialog
        // follows, and the provider then serves exactly that data.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(DATA));
        waitUntil("migration dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("片单、播放记录和播放进度已导出"));
        ContentResolver resolver = activity.getContentResolver();
        try (InputStream in = resolver.openInputStream(Uri.parse("content://com.garvato.app.migration/data"))) {
            assertEquals(DATA, new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test public void theProviderRefusesOtherPathsWritesAndForeignCallers() throws Exception {
        Robolectric.setupContentProvider(MigrationProvider.class, "com.garvato.app.migration");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri data = Uri.parse("content://com.garvato.app.migration/data");
        // Before anything is exported, reading fails. Afterwards, other paths, writes and deletes
        // are still refused.
        assertRefused(() -> resolver.openInputStream(data), FileNotFoundException.class);
        AppDataMigration.exportLegacyData(RuntimeEnvironment.getApplication(), DATA);
        assertRefused(() -> resolver.openInputStream(Uri.parse("content://com.garvato.app.migration/other")), FileNotFoundException.class);
        assertRefused(() -> resolver.openOutputStream(data), FileNotFoundException.class);
        assertRefused(() -> resolver.delete(data, null, null), UnsupportedOperationException.class);
        // UID 4321 maps to a package with a foreign signature, so its read is refused with
        // SecurityException. UID 4322 maps to a legacy package signed like this app and may read.
        shadowOf(packages).setPackagesForUid(4321, "com.copycat.video");
        PackageInfo copycat = new PackageInfo();
        copycat.packageName = "com.copycat.video";
        copycat.signatures = new Signature[] {new Signature("ffee")};
        shadowOf(packages).installPackage(copycat);
        ShadowBinder.setCallingUid(4321);
        assertRefused(() -> resolver.openInputStream(data), SecurityException.class);
        shadowOf(packages).setPackagesForUid(4322, "com.garvato.legacy");
        installLegacy("com.garvato.legacy", OURS);
        ShadowBinder.setCallingUid(4322);
        try (InputStream in = resolver.openInputStream(data)) {
            assertEquals(DATA, new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private interface Call { Object run() throws Exception; }

    /**
     * The fail call throws AssertionError, an Error rather than an Exception, so it escapes the
     * catch and the test fails when nothing is refused.
     */
    private static void assertRefused(Call call, Class<? extends Exception> refusal) {
        try {
            call.run();
            fail("expected " + refusal.getSimpleName());
        } catch (Exception exception) {
            assertTrue(exception.toString(), refusal.isInstance(exception));
        }
    }
}
