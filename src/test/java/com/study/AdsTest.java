/*
 * Robolectric checks of the interstitial and banner behaviour. A background trip of exactly 30000
 * ms shows no dialog, and one of 30001 ms does. A load that fails while offline is retried at the
 * next stop. The banner is visible until the data flag is set, and gone after. The offline
 * validity check returns false without writing the ValidData preference.
 */
package com.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.study.activity.LessonActivity;
import com.study.activity.MainActivity;
import com.study.english_study.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** Sends the app to the background for the given time and brings it back. */
    private static void away(ActivityController<MainActivity> main, long millis) {
        // The order matters: stop triggers the interstitial load, the UI-hidden trim marks the
        // start of background time, and the clock moves only after that. Restart and resume then
        // bring the app back, which is when the time away counts.
        main.pause().stop();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        main.restart().resume();
    }

    /** Instrumented so that the callbacks read the host's clock, which the test moves. */
    @Test
    @Config(instrumentedPackages = "com.study.activity")
    public void aStopLoadsAnInterstitialThatShowsAfterMoreThan30sInTheBackground() {
        // Resets the static state so the callbacks start in the foreground with an ad allowed,
        // whichever test ran before in this JVM.
        AppFlow.newProcess();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 30000 ms is the boundary and shows nothing; the second trip, 30001 ms, is the first
        // value above it.
        away(main, 30000);
        assertNull(ShadowDialog.getLatestDialog());
        away(main, 30001);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(instrumentedPackages = "com.study.activity")
    public void anInterstitialThatFailsToLoadIsLoadedAgainAtTheNextStop() {
        AppFlow.newProcess();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ConnectivityManager connectivity = main.get().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the load at the next stop fails; the saved info is put back
        // afterwards so the following stop can load again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A 0 ms trip stays under the threshold, so only the failed load matters here.
        away(main, 0);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        away(main, 30001);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBannerShowsUntilDataIsValid() {
        MainActivity main = AppFlow.launch();
        ActivityController<LessonActivity> first = AppFlow.openPack(main, 0, 0);
        TextView banner = first.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        first.pause().stop().destroy();
        // The banner reference is kept past destroy to check that its text was cleared.
        assertEquals("", banner.getText().toString());

        // The flag is set directly instead of waiting for the background check, so pack 1,0 opens
        // with it already true.
        AppUtils.dataValid = true;
        LessonActivity lessons = AppFlow.openPack(main, 1, 0).get();
        assertEquals(View.GONE, lessons.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void offlineTheDataValidityCheckRefuses() {
        Application app = RuntimeEnvironment.getApplication();
        // The check is expected to fail in this environment and leave the ValidData key absent,
        // not stored as false.
        assertFalse(AppUtils.checkDataValid(app));
        assertFalse(app.getSharedPreferences("MyLessonsFile", 0).contains("ValidData"));
    }
}
