/*
 * Resolves the launcher activity from the package manager's launch Intent instead of naming a
 * class, and builds it with setup. It can replace baseUrl from a system property, then prints the
 * view tree. Every expandable list has all its groups expanded first, so the printed tree includes
 * the packs.
 */
package com.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, through the manifest's launcher, with Robolectric as the host,
 * and prints what its screen shows. Asserts nothing. Run: mvn -q test -Dtest=StartApp
 * (-DbaseUrl=http://127.0.0.1:8000 points the audio server at this machine).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // This is applied after the activity is created, so a launcher that sets baseUrl on
        // create, as MainActivity does, cannot overwrite it.
        if (System.getProperty("baseUrl") != null) AppUtils.baseUrl = System.getProperty("baseUrl");
        System.out.println("Started " + launcher.getName() + "; audio server " + AppUtils.baseUrl);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Expanding before populating the rows puts every pack row into the tree.
        if (view instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) view;
            for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) list.expandGroup(i);
            shadowOf(list).populateItems();
        }
        // A view without an id is not printed and adds no indent, so only named views shape the
        // tree; a TextView also prints its text.
        if (view.getId() != View.NO_ID) {
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
        }
    }
}
