package com.study;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.study.activity.LessonActivity;
import com.study.english_study.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {

    @Test
    public void showsThePackNameAndEachLessonFromItsAssets() {
        LessonActivity lessons = AppFlow.openPack(AppFlow.launch(), 0, 0).get();

        assertEquals("First Words", ((TextView) lessons.findViewById(R.id.lesson)).getText().toString());
        assertEquals(2, ((ListView) lessons.findViewById(R.id.listLesson)).getCount());
        assertEquals("Greetings", ((TextView) AppFlow.row(lessons, 0).findViewById(R.id.textLesson)).getText().toString());
        assertEquals("Hello!\nmy name\n", ((TextView) AppFlow.row(lessons, 0).findViewById(R.id.textDesc)).getText().toString());
        assertEquals("Numbers", ((TextView) AppFlow.row(lessons, 1).findViewById(R.id.textLesson)).getText().toString());
    }
}
