/*
 * Opens the first lesson page and checks its WebView content, its toggle buttons and its audio
 * player. The helpers read the last HTML loaded into the WebView and the resource id behind a
 * button's image. Taps and drags idle the main looper afterwards so posted work has run. In the
 * player cases ShadowMediaPlayer reports a 60000 ms clip, either from a local file or streamed
 * from baseUrl. A missing file with no network must show the connection error.
 */
package com.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.study.activity.DetailActivity;
import com.study.activity.LessonActivity;
import com.study.activity.MainActivity;
import com.study.english_study.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LessonPageTest {

    private static String page(DetailActivity detail) {
        return shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
    }

    private static int image(DetailActivity detail, int id) {
        // getCreatedFromResId identifies the image currently shown, which is how the on and off
        // states are told apart.
        return shadowOf(((ImageButton) detail.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void tap(DetailActivity detail, int id) {
        detail.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone is not a user drag; the stop-tracking call is what a lifted finger
        // sends, and the player position is asserted after it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "th")
    public void showsTheTitleAndDialogueAndTheTogglesPickEachPage() throws Exception {
        // The th qualifier selects Thai resources, so the title is the Thai name and the translate
        // button is available.
        DetailActivity detail = AppFlow.openLesson(AppFlow.openPack(AppFlow.launch(), 0, 0).get(), 0);
        assertEquals("การทักทาย", ((TextView) detail.findViewById(R.id.txtName)).getText().toString());
        assertTrue(page(detail).contains("<b>Tom</b>: Hello, I am Tom.<br>"));

        // Each toggle reloads the page through the looper, hence idleUntil. Translate on shows the
        // Thai dialogue, vocab on then shows the vocabulary with Thai meanings, and translate off
        // keeps vocab but switches the meanings to English.
        detail.findViewById(R.id.btnTrans).performClick();
        AppFlow.idleUntil(() -> page(detail).contains("<b>ทอม</b>: สวัสดี ผมชื่อทอม<br>"));
        detail.findViewById(R.id.btnVocab).performClick();
        AppFlow.idleUntil(() -> page(detail).contains("<b><item>Hello!</item></b> (<item>hello</item>) : <item>คำทักทาย</item>"));
        assertEquals(R.drawable.translate_on, image(detail, R.id.btnTrans));
        detail.findViewById(R.id.btnTrans).performClick();
        AppFlow.idleUntil(() -> page(detail).contains("(<item>hello</item>) : <item>a word you say when you meet someone</item>"));
        assertEquals(R.drawable.vocab_on, image(detail, R.id.btnVocab));
    }

    @Test
    public void aDownloadedFilePlaysAndTheControlsMoveIt() throws Exception {
        // Every source reports 60000 ms, so one step of seek bar progress is 600 ms; dragging to 5
        // gives 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = AppFlow.launch();
        // One byte is enough, because the shadow player takes its length from the provider; the
        // file's presence is what the page checks.
        Files.write(new File(AppUtils.dataPath + "lesson1.wav").toPath(), new byte[] {1});
        DetailActivity detail = AppFlow.openLesson(AppFlow.openPack(main, 0, 0).get(), 0);
        // mediaPlayer is a private field read by reflection, so renaming it breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(detail, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.pause_icon, image(detail, R.id.btnPlay));

        // The page started playing on open, so the first tap pauses it and shows the play icon.
        tap(detail, R.id.btnPlay);
        assertEquals(R.drawable.play_icon, image(detail, R.id.btnPlay));
        SeekBar bar = detail.findViewById(R.id.seekBar);
        drag(bar, 5);
        assertEquals(3000, player.getCurrentPosition());
        tap(detail, R.id.btnBackward);
        // Stepping back from 3000 ms stops at 1 rather than going to 0 or below.
        assertEquals(1, player.getCurrentPosition());
        drag(bar, 95);
        tap(detail, R.id.btnForward);
        // Progress 95 is 57000 ms; stepping forward stops at 59999, one below the 60000 ms length,
        // and stepping back then gives 54999.
        assertEquals(59999, player.getCurrentPosition());
        tap(detail, R.id.btnBackward);
        assertEquals(54999, player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After a tick the clock shows 00:54 and the bar 90, which is 54 of 60 seconds.
        assertEquals("00:54", ((TextView) detail.findViewById(R.id.textTime)).getText().toString());
        assertEquals(90, bar.getProgress());

        tap(detail, R.id.btnLoop);
        assertTrue(player.isLooping());
        assertEquals(R.drawable.loop_on, image(detail, R.id.btnLoop));
        tap(detail, R.id.btnLoop);
        assertEquals(R.drawable.loop, image(detail, R.id.btnLoop));

        // Playing from 54999 ms for 6 s runs past the end, after which the button shows play and
        // the bar is back at 0.
        tap(detail, R.id.btnPlay);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(R.drawable.play_icon, image(detail, R.id.btnPlay));
        assertEquals(0, bar.getProgress());
    }

    /** The stream is opened and buffers off the UI thread, which stays free for the screen. */
    @Test
    public void withoutAFileTheAudioStreamsFromTheServer() throws Exception {
        MainActivity main = AppFlow.launch();
        // The expected source is baseUrl plus the audio path; any other source gets null info.
        DataSource stream = DataSource.toDataSource(AppUtils.baseUrl + "/Data/EnglishStudy/lesson1.wav");
        Thread[] openedOn = new Thread[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Records the thread that asks for media info, which is where the source is opened.
            openedOn[0] = Thread.currentThread();
            return source.equals(stream) ? new ShadowMediaPlayer.MediaInfo(60000, 0) : null;
        });
        DetailActivity detail = AppFlow.openLesson(AppFlow.openPack(main, 0, 0).get(), 0);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(detail, "mediaPlayer")).isPlaying());
        assertNotSame(Looper.getMainLooper().getThread(), openedOn[0]);
    }

    @Test
    public void withoutAFileOrNetworkTheConnectionErrorShows() throws Exception {
        LessonActivity lessons = AppFlow.openPack(AppFlow.launch(), 0, 0).get();
        // With no active network and no lesson1.wav written in this test, the page has nothing it
        // can play.
        shadowOf((ConnectivityManager) lessons.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppFlow.openLesson(lessons, 0);
        assertEquals("Connection Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
