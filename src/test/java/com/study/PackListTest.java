/*
 * Checks the launcher's expandable list and the intents its rows send. It expects two groups with
 * down arrows, then an up arrow and the packs once group 0 is tapped. The pack's id and name must
 * reach LessonActivity, and a second tap collapses the group. The other cases follow the language:
 * under th the lesson row and the file passed on are Thai, while in English the file is English
 * and the page hides the translate button.
 */
package com.study;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.study.activity.DetailActivity;
import com.study.activity.LessonActivity;
import com.study.activity.MainActivity;
import com.study.english_study.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PackListTest {

    /**
     * Reads the resource id behind a group row's arrow, so group_down and group_up can be
     * compared.
     */
    private static int arrow(ExpandableListView list, int position) {
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.tag_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheGroupsFlipsTheArrowAndOpensATappedPack() {
        MainActivity main = AppFlow.launch();
        ExpandableListView list = main.findViewById(R.id.listPacks);
        shadowOf(list).populateItems();
        // Before expanding, only the two group rows are laid out.
        assertEquals(2, list.getChildCount());
        assertEquals("Travel English", ((TextView) list.getChildAt(1).findViewById(R.id.group_title)).getText().toString());
        assertEquals(R.drawable.group_down, arrow(list, 0));

        AppFlow.expand(main, 0);
        assertEquals(R.drawable.group_up, arrow(list, 0));
        assertEquals("People", ((TextView) list.getChildAt(2).findViewById(R.id.item_title)).getText().toString());
        // Flat position 2 is the second child of group 0, after the group row at 0 and the first
        // child at 1; its pack is P2, People.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("P2", started.getStringExtra("ProductID"));
        assertEquals("People", started.getStringExtra("PackName"));

        // A second tap on group 0 collapses it, leaving the two group rows.
        AppFlow.expand(main, 0);
        assertEquals(R.drawable.group_down, arrow(list, 0));
        assertEquals(2, list.getChildCount());
    }

    @Test
    @Config(qualifiers = "th")
    public void inThaiTheRowsPassTheThaiFileOn() {
        LessonActivity lessons = AppFlow.openPack(AppFlow.launch(), 0, 0).get();
        View row = AppFlow.row(lessons, 0);
        assertEquals("การทักทาย", ((TextView) row.findViewById(R.id.textLesson)).getText().toString());

        row.performClick();
        // Content2 carries the lesson file for the current language, here with the _th suffix that
        // follows the th qualifier.
        assertEquals("lesson1_th.xml", shadowOf(lessons).getNextStartedActivity().getStringExtra("Content2"));
    }

    @Test
    public void inEnglishTheLessonPageHidesTheTranslateButton() throws InterruptedException {
        DetailActivity detail = AppFlow.openLesson(AppFlow.openPack(AppFlow.launch(), 0, 0).get(), 0);
        assertEquals("lesson1_en.xml", detail.getIntent().getStringExtra("Content2"));
        assertEquals(View.GONE, detail.findViewById(R.id.btnTrans).getVisibility());
    }
}
