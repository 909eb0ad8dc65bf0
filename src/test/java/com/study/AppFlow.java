/*
 * Drives the real screens the way a user would: reset the app's static state, launch the main
 * activity, expand a group, and tap a pack or lesson row. Robolectric records the Intent each tap
 * sends instead of starting the next activity, so each helper builds that activity from
 * getNextStartedActivity with setup. idleUntil lets work posted from other threads reach the main
 * looper before a test asserts.
 */
package com.study;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.webkit.WebView;

import com.study.activity.DetailActivity;
import com.study.activity.ForegroundInterstitialCallbacks;
import com.study.activity.LessonActivity;
import com.study.activity.MainActivity;
import com.study.english_study.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Walks the app as a user does: launcher, pack, lesson list. Shared by the tests. */
public class AppFlow {

    /** A new process: the app's static state is gone, as Robolectric keeps it between tests. */
    public static void newProcess() {
        // Every static field the tests rely on is reset here; any new static state in AppUtils or
        // the callbacks needs resetting here too, or it leaks between tests.
        AppUtils.database = null;
        AppUtils.dataPath = "";
        AppUtils.baseUrl = "";
        AppUtils.dataValid = false;
        AppUtils.downloadTasks = null;
        // The callbacks keep this state in private static fields, reached by reflection, so these
        // names must match the fields exactly.
        ReflectionHelpers.setStaticField(ForegroundInterstitialCallbacks.class, "inBackground", false);
        ReflectionHelpers.setStaticField(ForegroundInterstitialCallbacks.class, "canShowAd", true);
    }

    public static MainActivity launch() {
        newProcess();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Expands a group of the launcher by tapping it and returns the list. */
    public static ExpandableListView expand(MainActivity main, int group) {
        ExpandableListView list = main.findViewById(R.id.listPacks);
        // Rows exist only after populateItems, and it runs again after the click because expanding
        // changes which rows are laid out.
        shadowOf(list).populateItems();
        // The flat position counts the open children above, so a group's row follows every
        // expanded child of the groups before it.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps a pack of the launcher and starts the lesson list that it asks for. */
    public static ActivityController<LessonActivity> openPack(MainActivity main, int group, int child) {
        ExpandableListView list = expand(main, group);
        // This is computed after expanding so the child has a row; getChildAt assumes that row is
        // within the laid-out views.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // The Intent is taken from the recorded queue, so the LessonActivity gets exactly the
        // extras the click listener put in it.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LessonActivity.class, started).setup();
    }

    /**
     * Returns the view laid out at that position after populating the list; a position past the
     * laid-out rows gives null.
     */
    public static View row(Activity lessons, int position) {
        ListView list = lessons.findViewById(R.id.listLesson);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Taps a row of the lesson list and starts the lesson page that it asks for, once it shows its page. */
    public static DetailActivity openLesson(Activity lessons, int position) throws InterruptedException {
        row(lessons, position).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(lessons).getNextStartedActivity()).setup().get();
        WebView page = detail.findViewById(R.id.webView);
        // The page's HTML arrives later through the main looper, so the detail is returned only
        // once loadDataWithBaseURL has been called.
        idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        return detail;
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows up to 500 rounds of a 10 ms sleep and a looper idle, about five seconds; after
        // that the final assert fails if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
