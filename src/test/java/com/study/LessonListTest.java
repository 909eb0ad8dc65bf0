/*
 * Checks the first pack's lesson list. It covers the title and the two lessons read from the
 * pack's assets, and restoration after the app's static fields are wiped. It also checks that the
 * adapter binds each position to its own lesson when views are requested out of order.
 */
package com.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.study.activity.LessonActivity;
import com.study.adapter.LessonListAdapter;
import com.study.english_study.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

    @Test
    public void showsThePackNameAndEachLessonFromItsAssets() {
        LessonActivity lessons = AppFlow.openPack(AppFlow.launch(), 0, 0).get();

        assertEquals("First Words", ((TextView) lessons.findViewById(R.id.lesson)).getText().toString());
        assertEquals(2, ((ListView) lessons.findViewById(R.id.listLesson)).getCount());
        assertEquals("Greetings", ((TextView) AppFlow.row(lessons, 0).findViewById(R.id.textLesson)).getText().toString());
        // The description keeps its line breaks, including the trailing one.
        assertEquals("Hello!\nmy name\n", ((TextView) AppFlow.row(lessons, 0).findViewById(R.id.textDesc)).getText().toString());
        assertEquals("Numbers", ((TextView) AppFlow.row(lessons, 1).findViewById(R.id.textLesson)).getText().toString());
    }

    @Test
    public void afterProcessDeathTheListIsRestoredWithItsPathAndAdsFlag() {
        ActivityController<LessonActivity> controller = AppFlow.openPack(AppFlow.launch(), 0, 0);
        // dataValid is set just before saving so the restored screen can be checked for it.
        String dataPath = AppUtils.dataPath;
        AppUtils.dataValid = true;
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);

        // newProcess clears dataPath and dataValid, so the values asserted below can only come
        // back through the saved Bundle and the recreated activity.
        AppFlow.newProcess();
        // Built from the same Intent with the saved Bundle, as Android does after process death,
        // without passing through MainActivity.
        LessonActivity lessons = Robolectric.buildActivity(LessonActivity.class, controller.getIntent()).setup(saved).get();
        assertEquals(dataPath, AppUtils.dataPath);
        assertTrue(AppUtils.dataValid);
        assertEquals(View.GONE, lessons.findViewById(R.id.adView).getVisibility());
        assertEquals("Numbers", ((TextView) AppFlow.row(lessons, 1).findViewById(R.id.textLesson)).getText().toString());
    }

    @Test
    public void aRowAskedForBeforeTheRowsAboveItKeepsItsOwnLesson() {
        LessonActivity lessons = AppFlow.openPack(AppFlow.launch(), 0, 0).get();
        ListView list = lessons.findViewById(R.id.listLesson);
        // A fresh adapter with no views yet, over the same two lessons.
        LessonListAdapter adapter = new LessonListAdapter(lessons, R.layout.celllesson,
                Arrays.asList((LessonItem) list.getItemAtPosition(0), (LessonItem) list.getItemAtPosition(1)));
        // Position 1 is requested before position 0, and position 0 must still show Greetings
        // rather than anything left from the earlier call.
        adapter.getView(1, null, list);
        assertEquals("Greetings", ((TextView) adapter.getView(0, null, list).findViewById(R.id.textLesson)).getText().toString());
    }
}
