/*
 * Checks casting to DLNA renderers, using a video site stub and renderer stubs on the local
 * machine. Casting from the page shows a picker and a confirmation, and the chosen renderer then
 * fetches a playlist with the ad entries removed. The detail screen casts straight to the first
 * renderer. DlnaClient discovery and SOAP faults are checked on their own, as is the rule that a
 * new CastPlaylistServer stops the one before it.
 */
package com.garvato.app;

import static com.garvato.app.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garvato.stubs.DlnaRendererStub;
import com.garvato.stubs.VideoSiteStub;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.RecordingWebView.class)
public class CastTest {
    @Test public void castFromThePagePicksARendererThatThenFetchesTheAdFreePlaylist() throws Exception {
        VideoSiteStub stub = siteWithoutUpdate();
        // Both stubs offer AV transport and answer without a fault, as the flag meanings in the
        // DlnaClient check below show.
        try (DlnaRendererStub livingRoom = new DlnaRendererStub("客厅电视", true, false);
             DlnaRendererStub bedroom = new DlnaRendererStub("卧室投影", true, false)) {
            HybridActivity activity = launch();
            bridge(activity).cast(stub.episodeUrl(101, 0, 0), "山海之间");
            idle();
            assertEquals("正在准备去广告投屏并搜索屏幕", ShadowToast.getTextOfLatestToast());
            // Discovery runs off the UI thread, so waitUntil polls until the picker appears.
            waitUntil("device picker", () -> ShadowDialog.getLatestDialog() != null);
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("选择投屏屏幕（2）", title(picker));
            // Renderers may be found in either order, so the bedroom entry is located by its name.
            int bedroomIndex = String.valueOf(picker.getListView().getAdapter().getItem(0)).startsWith("卧室投影") ? 0 : 1;
            // Each entry ends with the device's address in parentheses.
            assertTrue(String.valueOf(picker.getListView().getAdapter().getItem(bedroomIndex)).endsWith("(127.0.0.1)"));
            shadowOf(picker.getListView()).performItemClick(bedroomIndex);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("确认投屏到此设备？", title(confirm));
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("renderer fetch", () -> bedroom.fetched() != null);
            // Only the renderer the user chose received a URI.
            assertNull(livingRoom.currentUri());
            // The stub reports the content type, a newline, then the fetched playlist, which must
            // still list the site's segments.
            assertTrue(bedroom.fetched().startsWith("application/vnd.apple.mpegurl\n#EXTM3U"));
            assertTrue(bedroom.fetched().contains(stub.mediaBase() + "/media/101/0/0/seg0.ts"));
            assertFalse(bedroom.fetched().contains("adjump"));
            waitUntil("sent toast", () -> ShadowToast.getTextOfLatestToast().startsWith("已发送到 卧室投影"));
        }
    }

    @Test public void withoutRenderersOrAUrlTheUserIsTold() throws Exception {
        VideoSiteStub stub = siteWithoutUpdate();
        HybridActivity activity = launch();
        // A blank URL is refused at once with a toast, before any search for renderers.
        bridge(activity).cast(" ", "t");
        idle();
        assertEquals("暂无可投屏地址", ShadowToast.getTextOfLatestToast());
        // No renderer stub is open here, so discovery finds none and a dialog says so.
        bridge(activity).cast(stub.episodeUrl(102, 1, 0), "夜航船");
        waitUntil("no device dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("未发现可投屏屏幕", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /**
     * The detail screen skips the picker: it asks about the first renderer found and casts the
     * first episode.
     */
    @Test public void detailCastsTheFirstEpisodeToTheFirstRenderer() throws Exception {
        VideoSiteStub stub = VideoSiteStub.shared();
        try (DlnaRendererStub tv = new DlnaRendererStub("客厅电视", true, false)) {
            DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", 103)).setup().get();
            Button cast = activity.findViewById(R.id.castButton);
            // The cast button is enabled only once the detail data has loaded.
            waitUntil("detail", cast::isEnabled);
            cast.performClick();
            waitUntil("cast dialog", () -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("投屏到 客厅电视", title(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil("renderer fetch", () -> tv.fetched() != null);
            assertTrue(tv.fetched().contains("/media/103/0/0/seg1.ts"));
            assertFalse(tv.fetched().contains(".t\n"));
            waitUntil("sent toast", () -> "已发送投屏".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test public void dlnaClientSkipsDevicesWithoutAvTransportAndReportsSoapFaults() throws Exception {
        DlnaClient client = new DlnaClient();
        try (DlnaRendererStub speaker = new DlnaRendererStub("音箱", false, false)) {
            // A device without AV transport is left out, so the list is empty and
            // findFirstRenderer gives null.
            assertTrue(client.findRenderers(1500).isEmpty());
            assertNull(client.findFirstRenderer(800));
        }
        try (DlnaRendererStub broken = new DlnaRendererStub("旧电视", true, true)) {
            // A renderer that answers with a fault is still found, but play throws an IOException
            // carrying the fault text, and no URI is set.
            DlnaClient.Device device = client.findFirstRenderer(3000);
            assertEquals("旧电视", device.name);
            try {
                client.play(device, "http://127.0.0.1:1/x.m3u8");
                fail("a SOAP fault must fail the cast");
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("Resource not found"));
            }
            assertNull(broken.currentUri());
        }
        // header matches the name without regard to case and trims the leading spaces; a missing
        // header gives null.
        assertEquals("http://127.0.0.1:5/d.xml", DlnaClient.header("HTTP/1.1 200 OK\r\nlocation:  http://127.0.0.1:5/d.xml\r\nST: x\r\n", "LOCATION"));
        assertNull(DlnaClient.header("HTTP/1.1 200 OK\r\nST: x\r\n", "LOCATION"));
    }

    @Test public void aNewCastPlaylistServerReplacesTheOneBefore() throws Exception {
        File first = File.createTempFile("first", ".m3u8"), second = File.createTempFile("second", ".m3u8");
        Files.writeString(first.toPath(), "#EXTM3U\n#first\n");
        Files.writeString(second.toPath(), "#EXTM3U\n#second\n");
        // startActive stops the server started before it, so the first URL must fail once the
        // second server is up.
        String firstUrl = CastPlaylistServer.startActive(first).getUrl();
        assertEquals("#EXTM3U\n#first\n", get(firstUrl).get(1));
        String secondUrl = CastPlaylistServer.startActive(second).getUrl();
        assertTrue(secondUrl.startsWith("http://127.0.0.1:"));
        List<String> answer = get(secondUrl);
        assertEquals("application/vnd.apple.mpegurl", answer.get(0));
        assertEquals("#EXTM3U\n#second\n", answer.get(1));
        try {
            get(firstUrl);
            fail("the replaced server must be stopped");
        } catch (IOException expected) {
        }
        // A path other than the served file's gets a 404.
        assertEquals(404, ((HttpURLConnection) new URL(secondUrl.replace("second", "other")).openConnection()).getResponseCode());
    }

    /**
     * Returns the content type and the body decoded as UTF-8.
     */
    private static List<String> get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return List.of(connection.getContentType(), new String(connection.getInputStream().readAllBytes(), "UTF-8"));
    }

    /**
     * Reads the title from the AppCompat alert layout, since AlertDialog has no getter for it.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
