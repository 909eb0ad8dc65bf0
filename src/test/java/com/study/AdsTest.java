package com.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.view.View;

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

    /** Instrumented so that the callbacks read the host's clock, which the test moves. */
    @Test
    @Config(instrumentedPackages = "com.study.activity")
    public void aStopLoadsAnInterstitialThatShowsAfterMoreThan30sInTheBackground() {
        AppFlow.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowSystemClock.advanceBy(Duration.ofMillis(30000));
        main.restart().resume();
        assertNull(ShadowDialog.getLatestDialog());

        main.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        ShadowSystemClock.advanceBy(Duration.ofMillis(30001));
        main.restart().resume();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theBannerShowsUntilDataIsValid() {
        MainActivity main = AppFlow.launch();
        assertEquals(View.VISIBLE, AppFlow.openPack(main, 0, 0).get().findViewById(R.id.adView).getVisibility());

        AppUtils.dataValid = true;
        LessonActivity lessons = AppFlow.openPack(main, 1, 0).get();
        assertEquals(View.GONE, lessons.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void offlineTheDataValidityCheckRefuses() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AppUtils.checkDataValid(app));
        assertFalse(app.getSharedPreferences("MyLessonsFile", 0).contains("ValidData"));
    }
}
