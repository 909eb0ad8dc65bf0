/*
 * Fills the static fields in AppUtils before any other screen reads them, and starts a background
 * validity check when the stored flag is false. It then reads the groups and their packs from the
 * bundled database into an expandable list. Tapping a child launches LessonActivity with that
 * pack's id and title. The database is opened once per process, guarded by the null check. The
 * adapter and the click listener share one groups list, so list positions map straight to packs.
 */
package com.study.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.study.AppUtils;
import com.study.adapter.DatabaseOpener;
import com.study.adapter.LessonExpandableAdapter;
import com.study.adapter.LessonGroup;
import com.study.english_study.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The launcher: sets what the other screens read, then lists the lesson packs in their groups.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.main);

		// The path ends with a separator so callers can append a file name directly, as in
		// dataPath plus "lesson1.wav".
		AppUtils.dataPath = getFilesDir().getAbsolutePath() + File.separator;
		AppUtils.baseUrl = getString(R.string.base_url);
		// loadLibs must run before SQLCipher opens any database; the null check keeps a single
		// open database across recreations of this activity.
		if (AppUtils.database == null) {
			SQLiteDatabase.loadLibs(this);
			AppUtils.database = DatabaseOpener.getInstance(this, "Data.db").getDatabase();
		}

		SharedPreferences prefs = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
		// The language code is rewritten every time the launcher is created; apply writes it
		// without blocking the UI thread.
		prefs.edit().putString("LanguageCode", getString(R.string.language_code)).apply();
		// A false or absent flag starts the check on a worker thread; the runnable only sets the
		// static flag when the check returns true, and a false result leaves it false.
		AppUtils.dataValid = prefs.getBoolean("ValidData", false);
		if (!AppUtils.dataValid) {
			// The application context outlives this activity, so the thread holds no reference to
			// the screen.
			final Context context = getApplicationContext();
			new Thread(new Runnable() {
				public void run() {
					if (AppUtils.checkDataValid(context))
						AppUtils.dataValid = true;
				}
			}).start();
		}

		final List<LessonGroup> groups = readGroups();
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listPacks);
		listView.setAdapter(new LessonExpandableAdapter(this, listView, groups));
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// groupPosition and childPosition index the same lists that the adapter shows in
				// SortOrder, so group 0, child 1 is the second pack of the first group.
				LessonGroup.LessonChild pack = groups.get(groupPosition).children.get(childPosition);
				Intent intent = new Intent(MainActivity.this, LessonActivity.class);
				intent.putExtra("ProductID", pack.id);
				intent.putExtra("PackName", pack.title);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * Runs one query for the groups and then one query per group for its packs, both ordered by
	 * SortOrder. A group with no packs is still added, with an empty children list. GroupID is
	 * read only to bind the pack query, and each pack cursor is closed before the next group is
	 * read.
	 */
	private List<LessonGroup> readGroups() {
		List<LessonGroup> groups = new ArrayList<LessonGroup>();
		Cursor groupCursor = AppUtils.database.rawQuery("SELECT GroupID, Title, SortOrder FROM tblGroup ORDER BY SortOrder", null);
		while (groupCursor.moveToNext()) {
			LessonGroup group = new LessonGroup();
			group.title = groupCursor.getString(1);
			group.order = groupCursor.getInt(2);
			Cursor packCursor = AppUtils.database.rawQuery("SELECT ProductID, Title, Description, SortOrder FROM tblPack WHERE GroupID = ? ORDER BY SortOrder", new String[]{groupCursor.getString(0)});
			while (packCursor.moveToNext()) {
				LessonGroup.LessonChild pack = group.new LessonChild();
				pack.id = packCursor.getString(0);
				pack.title = packCursor.getString(1);
				pack.description = packCursor.getString(2);
				pack.order = packCursor.getInt(3);
				group.children.add(pack);
			}
			packCursor.close();
			groups.add(group);
		}
		groupCursor.close();
		return groups;
	}
}
