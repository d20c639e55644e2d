package com.garvato.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: launching the app, calling its bridge as the page would, waiting for its threads. */
final class TestSupport {
    private TestSupport() {}

    /** Records every script the native side sends to a page (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** The video-site stand-in, publishing no update so that no update dialog comes up. */
    static com.garvato.stubs.VideoSiteStub siteWithoutUpdate() throws Exception {
        com.garvato.stubs.VideoSiteStub stub = com.garvato.stubs.VideoSiteStub.shared();
        stub.setUpdate(new org.json.JSONObject());
        return stub;
    }

    static HybridActivity launch() {
        RecordingWebView.SCRIPTS.clear();
        forgetFileProviderRoots();
        return Robolectric.buildActivity(HybridActivity.class).setup().get();
    }

    /** FileProvider keeps its roots for the process; each Robolectric test has other folders. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static WebView webView(HybridActivity activity) { return activity.findViewById(R.id.webView); }

    static HybridActivity.Bridge bridge(HybridActivity activity) {
        return (HybridActivity.Bridge) shadowOf(webView(activity)).getJavascriptInterface("YsNative");
    }

    /** Makes the active network of the given transport, validated, and metered or not. */
    static void network(int transport, boolean unmetered) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (unmetered) shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static String script(String fragment) {
        for (String script : RecordingWebView.SCRIPTS) if (script.contains(fragment)) return script;
        return null;
    }

    /** A request as a WebView hands it to its client. */
    static android.webkit.WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until condition holds; background threads of the app post to it. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
