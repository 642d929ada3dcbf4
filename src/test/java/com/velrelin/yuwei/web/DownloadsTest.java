/*
 * Checks the download flow in which a web link opened from another app is queued on the box.
 * DownloaderActivity asks for a name, the box stub fetches the file from a local HTTP server into
 * a temporary folder at a limited rate, and DownloadListActivity shows, pauses, resumes and
 * removes the task. start builds both servers before each test and stop shuts them down. The
 * second test checks that a link the web server cannot serve is refused.
 */
package com.velrelin.yuwei.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrelin.yuwei.AppHost;
import com.velrelin.yuwei.R;
import com.velrelin.yuwei.activity.DownloadListActivity;
import com.velrelin.yuwei.activity.DownloaderActivity;
import com.velrelin.yuwei.stub.BoxServer;
import com.velrelin.yuwei.stub.BoxState;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private BoxServer box;
    private HttpServer web;
    /**
     * 600 × 1024 random bytes, filled in start, served at /files/movie.bin and compared with the
     * downloaded file at the end.
     */
    private final byte[] movie = new byte[600 * 1024];

    @Before
    public void start() throws Exception {
        box = new BoxServer().start(BoxServer.DEFAULT_HTTP_PORT);
        box.state().downloadDir = disk.getRoot();
        // The stub's rate is kept low so the transfer is still running while the test watches
        // progress and pauses it.
        box.state().downloadRate = 100 * 1024;
        // a web server the box downloads from
        new Random(7).nextBytes(movie);
        // Port 0 lets the system pick a free port, which link reads back; 4 is the connection
        // backlog.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        web.createContext("/files/movie.bin", exchange -> {
            // The length is sent first, then the whole array is written and the body closed, which
            // ends the exchange.
            exchange.sendResponseHeaders(200, movie.length);
            OutputStream out = exchange.getResponseBody();
            out.write(movie);
            out.close();
        });
        web.start();
    }

    @After
    public void stop() {
        box.stop();
        web.stop(0);
    }

    private String link(String path) {
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    /** A web link opened from another app: Android resolves it to DownloaderActivity, which asks where to. */
    private DownloaderActivity openLink(String url) {
        WebApp.start();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Exactly one handler, DownloaderActivity, must resolve a browsable VIEW intent for an
        // http link.
        List<ResolveInfo> handlers = AppHost.app().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(DownloaderActivity.class.getName(), handlers.get(0).activityInfo.name);
        return AppHost.open(DownloaderActivity.class, view);
    }

    private static TextView rowText(DownloadListActivity list, int id) {
        ListView listView = (ListView) list.findViewById(R.id.download_list);
        // Returns null while the list has no rows; otherwise returns the view with that id in the
        // first row.
        return listView.getChildCount() == 0 ? null : (TextView) listView.getChildAt(0).findViewById(id);
    }

    private static View row(DownloadListActivity list) {
        return ((ListView) list.findViewById(R.id.download_list)).getChildAt(0);
    }

    @Test
    public void aLinkQueuedOnTheBoxAdvancesPausesResumesCompletesAndIsRemoved() throws Exception {
        final DownloaderActivity downloader = openLink(link("/files/movie.bin"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The name field is prefilled with the link's last path segment.
        assertEquals("movie.bin", ((EditText) ask.findViewById(R.id.text)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.pumpUntil(() -> "添加下载任务成功!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After the toast, the downloader starts the list screen and finishes itself.
        assertTrue(AppHost.pumpUntil(() -> shadowOf(downloader).peekNextStartedActivity() != null, 5000));
        final DownloadListActivity list = (DownloadListActivity) AppHost.openNext(downloader);
        assertTrue(downloader.isFinishing());

        final BoxState state = box.state();
        assertTrue(AppHost.pumpUntil(() -> rowText(list, R.id.download_filename) != null
                && rowText(list, R.id.download_filename).getText().toString().equals("movie.bin"), 5000));
        final String first = rowText(list, R.id.download_statistic).getText().toString();
        // The statistic text ends with the total, 600 × 1024 bytes shown as 600.00K.
        assertTrue(first.endsWith("/600.00K"));
        // A change in the statistic text proves that the download advances.
        assertTrue(AppHost.pumpUntil(() -> !rowText(list, R.id.download_statistic).getText().toString().equals(first), 8000));

        // Tapping the state image pauses the task: the box then reports status -4 and the image
        // turns to ic_play. A second tap brings the status back to 1.
        row(list).findViewById(R.id.download_state_image).performClick();
        assertTrue(AppHost.pumpUntil(() -> state.getDownload().getStatus() == -4, 8000));
        assertTrue(AppHost.pumpUntil(() -> shadowOf(((ImageView) row(list).findViewById(R.id.download_state_image))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_play, 8000));
        row(list).findViewById(R.id.download_state_image).performClick();
        assertTrue(AppHost.pumpUntil(() -> state.getDownload().getStatus() == 1, 5000));

        assertTrue(AppHost.pumpUntil(() -> rowText(list, R.id.download_state_text).getVisibility() == View.VISIBLE, 15000));
        // On completion the state text becomes visible with the finished text, and the file in the
        // download folder equals the served bytes.
        assertEquals("下载完毕", rowText(list, R.id.download_state_text).getText().toString());
        assertArrayEquals(movie, Files.readAllBytes(new File(disk.getRoot(), "movie.bin").toPath()));

        ListView listView = (ListView) list.findViewById(R.id.download_list);
        // The long press is fired through the listener directly, and must remove the task from
        // both the box and the list.
        listView.getOnItemLongClickListener().onItemLongClick(listView, row(list), 0, 0);
        assertTrue(AppHost.pumpUntil(() -> state.getDownload() == null && listView.getChildCount() == 0, 5000));
    }

    @Test
    public void aLinkTheBoxCannotFetchIsRefused() {
        openLink(link("/files/missing.bin"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.pumpUntil(() -> "添加下载任务失败!".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A refusal leaves no download on the box.
        assertEquals(null, box.state().getDownload());
    }
}
