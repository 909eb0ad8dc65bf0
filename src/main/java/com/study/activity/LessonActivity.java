/*
 * Lists the lessons of one product pack: each tblData row whose ProductID matches the intent extra
 * becomes a LessonItem, and the list goes to a LessonListAdapter. The shared AppUtils state (data
 * path, ad flag, database) is restored before any view or query uses it, and going back flags and
 * clears the shared download task list.
 */
package com.study.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.study.AppUtils;
import com.study.DownloadTask;
import com.study.LessonItem;
import com.study.adapter.DatabaseOpener;
import com.study.adapter.LessonListAdapter;
import com.study.english_study.R;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class LessonActivity extends Activity{

	TextView titleText;
	ListView listView;
	ImageButton backButton;
	LessonListAdapter adapter;
	private MoPubView adView;
	ArrayList<LessonItem> lessons=new ArrayList<LessonItem>();

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.lesson);
        // This must run before the query below, since AppUtils.database may be null after the
        // process is recreated.
        restoreState(bundle);
		initViews();

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			   onBackPressed();
			}
		});

		Intent intent = this.getIntent();
		String productId=intent.getStringExtra("ProductID");
		String packName = intent.getStringExtra("PackName");
		titleText.setText(packName);
		// The product id is passed as a bound argument rather than joined into the SQL.
		Cursor cursor=AppUtils.database.rawQuery("SELECT * FROM tblData WHERE ProductID = ?", new String[]{productId});
		cursor.moveToFirst();

		SharedPreferences prefs = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
		// The saved language code is used as a column name, so tblData must have a column for each
		// code stored here. It defaults to "en".
		String languageCode=prefs.getString("LanguageCode", "en");

		// The do/while reads the first row before testing, so the query must return at least one
		// row.
		do{
			//Row fields
			String[] values={
					cursor.getString(cursor.getColumnIndex("ID")),
					AppUtils.lastPathSegment(cursor.getString(cursor.getColumnIndex("Image"))),
					AppUtils.lastPathSegment(cursor.getString(cursor.getColumnIndex("en"))),
					AppUtils.lastPathSegment(cursor.getString(cursor.getColumnIndex(languageCode))),
					AppUtils.lastPathSegment(cursor.getString(cursor.getColumnIndex("Audio")))
			};
			//add row to list view
			LessonItem item=new LessonItem(values[0], values[1], values[2], values[3], values[4]);
			lessons.add(item);
		}while(cursor.moveToNext());

		cursor.close();

		adapter=new LessonListAdapter(this, R.layout.celllesson, lessons);
		listView.setAdapter(adapter);
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("AUDIO_PATH",AppUtils.dataPath);
        // These AppUtils statics are lost if the process is killed, so they are stored here and
        // read back by restoreState.
        savedInstanceState.putBoolean("DisableAds", AppUtils.dataValid);
    }

    public void restoreState(Bundle savedInstanceState){
        if(savedInstanceState!=null) {
            AppUtils.dataPath=savedInstanceState.getString("AUDIO_PATH");
            AppUtils.dataValid = savedInstanceState.getBoolean("DisableAds", false);
        }

        if(AppUtils.database==null) {
            SQLiteDatabase.loadLibs(this);
            AppUtils.database = DatabaseOpener.getInstance(this, "Data.db").getDatabase();
        }
    }

	@Override
	public void onResume(){
	    super.onResume(); 
	    // Each time the screen comes back, every visible row is redrawn from the adapter's list.
	    // onCreate has already set the adapter by then.
	    adapter.notifyDataSetChanged();
        listView.invalidateViews();
	}
	
	@Override
	protected void onDestroy() {
		// The banner is let go with the screen that holds it.
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();
	}

    @Override
    public void onBackPressed() {
        /* Cancel Downloads*/
        for(DownloadTask task : AppUtils.downloadTasks){
            // Each running task is only flagged as cancelled. The list is then emptied so a later
            // screen starts with none.
            task.cancelled=true;
        }
        AppUtils.downloadTasks.clear();
       super.onBackPressed();
    }

	private void initViews(){
		backButton=(ImageButton)findViewById(R.id.back);
		listView=(ListView)findViewById(R.id.listLesson);
		titleText=(TextView)findViewById(R.id.lesson);
		// The list outlives a recreated activity, so back still cancels the downloads it holds.
		if(AppUtils.downloadTasks==null)
			AppUtils.downloadTasks = new ArrayList<DownloadTask>();

        // When dataValid is true the banner is hidden and adView stays null, so onDestroy has
        // nothing to destroy.
        if(!AppUtils.dataValid){
            adView = (MoPubView)findViewById(R.id.adView);
            if(AppUtils.isTablet(this))
                adView.setAdUnitId("YOUR_TABLET_AD_UNIT_ID");
            else
                adView.setAdUnitId("YOUR_PHONE_AD_UNIT_ID");
            adView.loadAd();
        }
        else{
            findViewById(R.id.adView).setVisibility(View.GONE);
        }
	}
}
