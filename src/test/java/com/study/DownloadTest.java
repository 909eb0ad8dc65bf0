/*
 * Each test starts a local HTTP server on a free port that serves files from stubs/server by
 * request path. It then launches the app, points baseUrl at that server and opens the first pack's
 * lesson list. Downloads are driven through the row buttons and awaited through the newest entry
 * in AppUtils.downloadTasks, with the main looper idled so the results reach the views. The cases
 * cover a full download, completing a partial .download file, a 404 followed by a retry,
 * cancelling with back, and a missing network.
 */
package com.study;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.study.activity.LessonActivity;
import com.study.activity.MainActivity;
import com.study.english_study.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads from the lesson list against the audio server's folder in stubs/, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final File SERVED = new File("stubs/server");
    /**
     * Read once per test instance; if the file is missing this is null and the byte comparisons
     * fail.
     */
    private final byte[] audio = read(new File(SERVED, "Data/EnglishStudy/lesson1.wav"));
    private HttpServer server;
    private LessonActivity lessons;

    /**
     * Any failure, including a missing file, gives null, which the server turns into a 404.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    @Before
    public void openTheFirstPack() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is taken as a relative path under stubs/server, so
            // /Data/EnglishStudy/lesson1.wav maps to the audio read above.
            byte[] body = read(new File(SERVED, exchange.getRequestURI().getPath()));
            // A length of -1 means no body, which the 404 needs; the exchange is closed either way
            // so the client sees the end of the response.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MainActivity main = AppFlow.launch();
        // This is set after launch because MainActivity's onCreate writes base_url into the same
        // field and would overwrite it.
        AppUtils.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        lessons = AppFlow.openPack(main, 0, 0).get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private LessonItem lesson(int row) {
        return (LessonItem) ((ListView) lessons.findViewById(R.id.listLesson)).getItemAtPosition(row);
    }

    /**
     * Checks the progress bar right after the tap, then waits up to 10 s for the newest task and
     * idles the main looper so its completion updates the row. The row is looked up again each
     * time rather than reused.
     */
    private ImageButton download(int row) throws Exception {
        ImageButton button = AppFlow.row(lessons, row).findViewById(R.id.btnDownload);
        button.performClick();
        assertEquals(View.VISIBLE, AppFlow.row(lessons, row).findViewById(R.id.downloadProgressBar).getVisibility());
        AppUtils.downloadTasks.get(AppUtils.downloadTasks.size() - 1).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return button;
    }

    @Test
    public void theDownloadButtonFetchesTheAudioAndEndsComplete() throws Exception {
        ImageButton button = download(0);
        assertEquals(LessonItem.DownloadState.COMPLETE, lesson(0).getState());
        // start_state is the image the button shows once a download is complete.
        assertEquals(R.drawable.start_state, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertArrayEquals(audio, read(new File(AppUtils.dataPath + "lesson1.wav")));
    }

    @Test
    public void aPartialDownloadIsCompletedToTheExactBytes() throws Exception {
        // The first 300 bytes sit in the .download file before the tap; the finished file must
        // equal the whole source, neither repeating nor dropping those 300 bytes.
        Files.write(new File(AppUtils.dataPath + "lesson1.wav.download").toPath(), Arrays.copyOf(audio, 300));
        download(0);
        assertArrayEquals(audio, read(new File(AppUtils.dataPath + "lesson1.wav")));
    }

    @Test
    public void aFileMissingOnTheServerEndsFailedAndCanBeRetried() throws Exception {
        // The /missing prefix sends the request to a path the server answers with 404.
        AppUtils.baseUrl += "/missing";
        ImageButton button = download(1);
        assertEquals(LessonItem.DownloadState.FAILED, lesson(1).getState());
        assertEquals(View.VISIBLE, button.getVisibility());

        // Removing the prefix and tapping again must succeed, so a failed row has to stay
        // retryable.
        AppUtils.baseUrl = AppUtils.baseUrl.replace("/missing", "");
        download(1);
        assertEquals(LessonItem.DownloadState.COMPLETE, lesson(1).getState());
    }

    @Test
    public void aTapWhileDownloadingToastsAndBackCancels() {
        // There is no wait here, so the row tap lands while the download is still running.
        AppFlow.row(lessons, 0).findViewById(R.id.btnDownload).performClick();
        AppFlow.row(lessons, 0).performClick();
        assertEquals("Downloading ...", ShadowToast.getTextOfLatestToast());

        DownloadTask task = AppUtils.downloadTasks.get(0);
        // Back must cancel the running task and empty the shared task list.
        lessons.onBackPressed();
        assertTrue(task.cancelled);
        assertTrue(AppUtils.downloadTasks.isEmpty());
    }

    @Test
    public void withoutNetworkTheButtonShowsTheConnectionError() {
        ConnectivityManager connectivity = (ConnectivityManager) lessons.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the tap shows the dialog and queues no task.
        AppFlow.row(lessons, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals("Connection Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(AppUtils.downloadTasks.isEmpty());
    }
}
