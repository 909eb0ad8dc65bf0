/*
 * Plays one lesson: its dialogue and vocabulary come from two XML assets and show in a WebView,
 * and its audio plays from local storage or a stream. onCreate restores the shared AppUtils state,
 * sets up the banner and controls, and rebuilds the audio URL. It then shows a progress dialog and
 * runs loadContent on a new thread. loadContent builds four HTML strings, prepares the audio
 * through playAudio, calls showContent and dismisses the dialog, posting each view change with
 * runOnUiThread. Afterwards the translate and vocabulary button tags pick which string showContent
 * displays, while a Handler runnable polls the player every 100 ms to move the seek bar and time
 * text.
 */
package com.study.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.study.AppUtils;
import com.study.adapter.DatabaseOpener;
import com.study.english_study.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * The lint warning is silenced because loadContent turns JavaScript on for the lesson WebView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DetailActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, OnCompletionListener {

	private Context context;
	private ImageButton backButton, playButton, rewindButton, forwardButton, loopButton, translateButton ,vocabButton;
	private SeekBar seekBar;
	private TextView titleText, timeText;
	private MediaPlayer mediaPlayer;
	/**
	 * loadContent fills the HTML strings and lessonTitle on the loader thread, and showContent
	 * reads the HTML strings to build the page.
	 */
	private String audioSource, vocabHtml, translatedVocabHtml,lessonTitle, contentHtml, translatedContentHtml, professorTag;
	private WebView webView;
	private Dialog loadingDialog;
    /**
     * Kept apart from the player so that playAudio can apply it when it starts the audio, even if
     * the loop button was pressed earlier.
     */
    private boolean looping=false;
    /**
     * Step in milliseconds for each rewind or forward press.
     */
    private int seekStepMs=5000;

	private MoPubView adView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
        // This must run before the ad check below, because after the process is recreated
        // AppUtils.dataValid is known only once it has been read back from the bundle.
        restoreState(savedInstanceState);

        // dataValid true means ads are off (it is saved under "DisableAds"). When it is true the
        // banner is hidden, and adView stays null so onDestroy skips it.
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

		initViews();

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    onBackPressed();	
			}
		});

		// The default is an empty string, which matches neither "en" nor "th", so the translate
		// button stays and the English tag is used.
		SharedPreferences prefs = getSharedPreferences("MyLessonsFile", MODE_PRIVATE);
		String languageCode=prefs.getString("LanguageCode", "");
		
		if(languageCode.equals("en"))
			translateButton.setVisibility(View.GONE);
        
		//set the related string based on language
		if(languageCode.equals("th"))
			professorTag= "\u72b9\u3082\uff78\u5df5\uff78\uff63\u72b9\ufffd\u72a7\u6e38\uff78\uff6a\u72b9\ufffd\u72a7\u91d1\uff78\uff6d\u72a7\uff63\u72b9\u5449\uff79\ufffd\u72a7\ufffd\u72a7\uff65\u72a7\u6e38\uff79\ufffd\u72a7\uff67\u72a7\uff6d\u72a7\uff63\u72b9\ufffd";
		else
			professorTag= "Prof. Clever";
			
		audioSource = this.getIntent().getStringExtra("AudioSrc");
		/**
		 * Rebuild the audio URL from the base URL and the file name.
		 */
		String[] fileName=audioSource.split("/");
		// Only the last path segment of the extra is kept. For example "x/y/lesson1.mp3" becomes
		// baseUrl + "/Data/EnglishStudy/lesson1.mp3", and loadContent reuses that same segment for
		// the local file.
		audioSource=AppUtils.baseUrl+"/Data/EnglishStudy/"+fileName[fileName.length-1];

        // The dialog stays up until loadContent has parsed the assets and prepared the audio, and
        // then it is dismissed from that thread.
        loadingDialog =  ProgressDialog.show(this,"Loading data","Please wait...");
        new Thread(new Runnable() {
            public void run() {
                loadContent();
            }
        }).start();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These AppUtils statics are lost if the process is killed, so they go into the bundle and
        // restoreState puts them back.
        savedInstanceState.putString("AUDIO_PATH",AppUtils.dataPath);
        savedInstanceState.putBoolean("DisableAds", AppUtils.dataValid);
    }

    public void restoreState(Bundle savedInstanceState){
        if(savedInstanceState!=null) {
            AppUtils.dataPath=savedInstanceState.getString("AUDIO_PATH");
            AppUtils.dataValid = savedInstanceState.getBoolean("DisableAds", false);
        }

        // The database is opened once and shared through AppUtils. SQLCipher needs loadLibs to
        // load its native libraries before any database opens.
        if(AppUtils.database==null) {
            SQLiteDatabase.loadLibs(this);
            AppUtils.database = DatabaseOpener.getInstance(this, "Data.db").getDatabase();
        }
    }

	private void initViews(){
		context=this;
		backButton=(ImageButton)findViewById(R.id.back);
		titleText=(TextView)findViewById(R.id.txtName);
		playButton=(ImageButton)findViewById(R.id.btnPlay);
		rewindButton=(ImageButton)findViewById(R.id.btnBackward);
		forwardButton=(ImageButton)findViewById(R.id.btnForward);
        loopButton=(ImageButton)findViewById(R.id.btnLoop);
		translateButton=(ImageButton)findViewById(R.id.btnTrans);
		vocabButton=(ImageButton)findViewById(R.id.btnVocab);
		
		timeText=(TextView)findViewById(R.id.textTime);
		webView = (WebView)findViewById(R.id.webView);
		seekBar=(SeekBar)findViewById(R.id.seekBar);
		mediaPlayer=new MediaPlayer();

		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// A single button toggles between pause and start, and its icon shows the action
				// the next press will take.
				if (mediaPlayer.isPlaying()){
					if(mediaPlayer!=null){
						mediaPlayer.pause();
						playButton.setImageResource(R.drawable.play_icon);
					}
				
				}
				else{
					if (mediaPlayer != null){
						mediaPlayer.start();
						playButton.setImageResource(R.drawable.pause_icon);
					}
				}	
			}
		});
      
		rewindButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			   	if (mediaPlayer != null){
						int current = mediaPlayer.getCurrentPosition();
						// The position is clamped at the start. From 3000 ms the step would give
						// -2000, so it seeks to 1, and from 12000 ms it seeks to 7000.
						current = ((current-seekStepMs) < 0 ? 1 : current-seekStepMs);
						mediaPlayer.seekTo(current); 
				}
			}
		});
      
		forwardButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    if(mediaPlayer != null){
				    int current = mediaPlayer.getCurrentPosition();
				    // The position is clamped at the end. With a 60000 ms track at 57000 ms, 62000
				    // is past the end, so it seeks to 59999.
				    current =  ((current+seekStepMs) > mediaPlayer.getDuration() ? mediaPlayer.getDuration()-1 : current+seekStepMs);
					mediaPlayer.seekTo(current);
		        }	
			}
		});

        loopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(mediaPlayer!=null) {
                    looping=!looping;
                    mediaPlayer.setLooping(looping);
                    if (mediaPlayer.isLooping()) {
                        loopButton.setImageResource(R.drawable.loop_on);
                    } else {
                        loopButton.setImageResource(R.drawable.loop);
                    }
                }
            }
        });
		
		translateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//change the tag state
				if(translateButton.getTag().toString().equals("0")){
					translateButton.setImageResource(R.drawable.translate_on);
					translateButton.setTag("1");
				}
				else{
					translateButton.setImageResource(R.drawable.translate_off);
					translateButton.setTag("0");
				}
				
				showContent();
			}
		});
		
		vocabButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//change the tag state
				if(vocabButton.getTag().toString().equals("0")){
					vocabButton.setImageResource(R.drawable.vocab_on);
					vocabButton.setTag("1");
				}
				else{
					vocabButton.setImageResource(R.drawable.vocab_off);
					vocabButton.setTag("0");
				}
				
				showContent();	
			}
		});

		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);

		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The updater is stopped while the thumb is dragged so it does not pull the thumb
				// back. It is restarted only after the seek.
				handler.removeCallbacks(updater);
				int duration = mediaPlayer.getDuration() ;
				// The seek bar runs from 0 to 100 (set in playAudio), so the progress and the
				// duration go to AppUtils.scaleSize to get the millisecond position.
				int position=AppUtils.scaleSize(seekBar.getProgress(), duration);
				mediaPlayer.seekTo(position);
				scheduleProgressUpdate();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				handler.removeCallbacks(updater);
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {/* Do Nothing*/}});
	}

	private void scheduleProgressUpdate() {		
		handler.postDelayed(updater, 100);
	}
  
	/**
	 * Created during construction on the main thread, so the updater runs on the UI thread and may
	 * touch views.
	 */
	private Handler handler = new Handler();	

	/**
	 * Each tick copies the player position to the time text and seek bar and then posts itself
	 * again. It stops once onDestroy has set mediaPlayer to null.
	 */
	private Runnable updater = new Runnable() {
		public void run() {
			if (mediaPlayer!=null){
				long duration = mediaPlayer.getDuration() ;
				long current = mediaPlayer.getCurrentPosition() ;
			    String time=AppUtils.formatTime(current);
			    timeText.setText(time);
                int progress=AppUtils.toPercent(current, duration);
			    seekBar.setProgress(progress);

				// At 100 percent the bar goes back to 0. The play icon comes back only when
				// looping is off, because a looping track keeps playing.
				if(progress==100) {/* When Audio is finished*/
					seekBar.setProgress(0);
                   if(!mediaPlayer.isLooping())
                    	playButton.setImageResource(R.drawable.play_icon);
				}
				handler.postDelayed(this, 100);
				}
			
		}
	};

    @Override
    public void onBackPressed() {
        // The player is only stopped here. onDestroy releases it afterwards.
        mediaPlayer.stop();
        super.onBackPressed();
    }

	@Override
	protected void onDestroy() {
		// The player is released and set to null, and that null is what makes the updater stop
		// posting itself.
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause(){
	    super.onPause();
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		playButton.setImageResource(R.drawable.play_icon); 
		seekBar.setProgress(0);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		// The buffered percent goes straight into the secondary progress, which fits because the
		// bar's maximum is 100.
		seekBar.setSecondaryProgress(percent);
	}
	
	/**
	 * Picks one of four pages from the button tags. Neither on shows contentHtml, translate only
	 * shows translatedContentHtml, vocabulary only shows vocabHtml, and both show
	 * translatedVocabHtml. Both tags must be set to "0" or "1" in the layout. This runs from the
	 * loader thread as well as from clicks, so view work is posted to the UI thread.
	 */
	private void showContent(){

		String html="<html>"+ 
		        "<body style='background-color:transparent;font-size:12pt;color:#191970;'> ";
		// Neither tag on gives the foreign dialogue. Translation replaces it, and the vocabulary
		// tag overrides both with the foreign or translated word list.
		String content=contentHtml.trim();

		if(translateButton.getTag().toString().equals("1"))/* TRANSLATION*/
	      	 content=translatedContentHtml.trim();
         
      	if(vocabButton.getTag().toString().equals("1")){/*VOCABULARY*/   	
      	    if(translateButton.getTag().toString().equals("1")) /*TRANSLATION*/	
      		   content=translatedVocabHtml.trim();
      		 else /*FOREIGN*/  
      			content=vocabHtml.trim();
      	}
      	html+=content;
      	
         html+="</body></html>";
         final String dataforWeb=html;     	 
         runOnUiThread(new Runnable(){
        		@Override
    			public void run() {
                    webView.loadUrl("about:blank");
                    // The page is loaded as markup with an empty base URL, so it has no real
                    // origin of its own.
                    webView.loadDataWithBaseURL("",dataforWeb, "text/html", "UTF-8","");
    			}
    	     }); 
	}

	private void loadContent(){

		// Retrieve data
		Intent intent = this.getIntent();
		String foreignXML = intent.getStringExtra("Content1");	
		String translationXML = intent.getStringExtra("Content2");
		// The brown paragraph is left open here and closed by the parse loop once the opening
		// lines are done.
		contentHtml="<p style='color:#8b4513;'>";
		translatedContentHtml="<p style='color:#8b4513;'>";
		vocabHtml="";
		translatedVocabHtml="";

		try {
		
		Parser ps= Parser.xmlParser();
		// The asset name comes from the "Content1" extra. Jsoup's XML parser reads it, and the
		// document must hold at least four field elements, since indexes 0 to 3 are read.
		Document doc = Jsoup.parse(context.getAssets().open(foreignXML), "utf-8", "", ps);

		Elements fields=doc.getElementsByTag("field");
	
	    Elements contentLines=fields.get(2).getElementsByTag("item");
	    boolean introClosed=false;
					
		for (Element line : contentLines) {
			// Lines before the first one that does not start with the professor's name form the
			// brown opening paragraph. That first line closes the paragraph and adds a rule, and
			// introClosed keeps this from happening twice. If every line starts with the name, the
			// paragraph is never closed.
			if(introClosed==false && !line.text().startsWith("Prof. Clever")){
				// A trailing "<br>" is exactly four characters, so it is cut off before the
				// paragraph is closed.
				if(contentHtml.endsWith("<br>"))
					contentHtml=contentHtml.substring(0, contentHtml.length() - 4);
				contentHtml+="</p><hr>";
				introClosed=true;
			}
			
			// A line such as "Prof. Clever: Hello" splits into two parts and becomes "<b>Prof.
			// Clever</b>: Hello<br>". A line without ": " is added as it is.
			String[] sentence=line.text().split(": ");
			if(sentence.length>1)
				contentHtml+= ("<b>"+sentence[0]+"</b>: "+sentence[1]+"<br>");
			else
				contentHtml+= (sentence[0]+"<br>");
		}
		
		// Doubled quote marks in the text are collapsed to single ones.
		contentHtml=contentHtml.replaceAll("\"\"", "\"");
		
		 /*VOCABULARY*/
		 Elements englishContent=fields.get(0).getElementsByTag("item");
		 Elements posContent=fields.get(1).getElementsByTag("item");
		 Elements senseContent=fields.get(3).getElementsByTag("item");
		
		 for(int i=0;i<englishContent.size();i++){
			 // The Elements are joined into the string as their markup, so the item tags are part
			 // of the HTML.
			 vocabHtml+="<b>"+posContent.get(i)+"</b> ("+englishContent.get(i)+ ") : "+senseContent.get(i).toString()+" <br>";
		 }
			
			// From here fields holds the translation asset's field elements, so the indexes below
			// read that file.
			doc = Jsoup.parse(context.getAssets().open(translationXML), "utf-8", "", Parser.xmlParser());
			fields=doc.getElementsByTag("field");
			// A translation with no dialogue items falls back to the foreign dialogue and takes
			// the title from it.
			if(fields.get(2).getElementsByTag("item").size()>0) {
                contentLines = fields.get(2).getElementsByTag("item");
                introClosed = false;

                for (Element line : contentLines) {
                    if (introClosed == false && !line.text().startsWith(professorTag)) {
                        //Clean unnecessary tag
                        if (translatedContentHtml.endsWith("<br>"))
                            translatedContentHtml = translatedContentHtml.substring(0, translatedContentHtml.length() - 4);
                        translatedContentHtml += "</p><hr>";
                        introClosed = true;
                    }

                    String[] sentence = line.text().split(": ");
                    if (sentence.length > 1)
                        translatedContentHtml += ("<b>" + sentence[0] + "</b>: " + sentence[1] + "<br>");
                    else
                        translatedContentHtml += (sentence[0] + "<br>");

                }

                translatedContentHtml =translatedContentHtml.replaceAll("\"\"", "\"");
                lessonTitle=fields.get(2).getElementsByTag("item").first().text();
                // The greedy pattern removes everything up to the last ": ". For example "A: B:
                // Lesson One" becomes "Lesson One".
                lessonTitle=lessonTitle.replaceFirst(".*: ", "");
            }
            else{
                // contentLines still holds the foreign dialogue here, so the title comes from its
                // first line.
                translatedContentHtml =contentHtml;
                lessonTitle=contentLines.first().text();
                lessonTitle=lessonTitle.replaceFirst(".*: ", "");
            }

		 /*TRANSLATION*/
		 Elements englishTransContent=fields.get(0).getElementsByTag("item");
		 // The translation asset keeps the sense in field 1, not field 3 as in the foreign asset.
		 Elements senseTransContent=fields.get(1).getElementsByTag("item");
		 
		 // The loop runs to the shorter of the two word lists. With 12 foreign words and 10
		 // translated ones, 10 rows are built.
		 int max;
		 if(englishContent.size()> englishTransContent.size())
			 max=englishTransContent.size();
		 else
			 max=englishContent.size();
		 
		 for(int i=0;i<max;i++){
			 // The bold part comes from the foreign asset's field 1, paired by index with the
			 // translated word and sense.
			 translatedVocabHtml+="<b>"+posContent.get(i)+"</b> ("+englishTransContent.get(i)+ ") : "+senseTransContent.get(i).toString()+" <br>";
		 }

			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					titleText.setText(lessonTitle);
				}
			});
			
		 }

		 catch (IOException e) {e.printStackTrace();}

        /*AUDIO*/
        /**
         * Build the local audio path from the file name.
         */
        String[] fileName=audioSource.split("/");
        String path=AppUtils.dataPath+fileName[fileName.length-1];
        File file = new File(path);
        // A downloaded copy is used first. AppUtils.dataPath is joined directly to the file name,
        // so it has to end with a separator.
        if(file.exists()) {
            /*Read audio from local storage*/
            playAudio(path,true);
        }
        else if (AppUtils.isNetworkAvailable(context)) {
            /*Play audio from streaming*/
            Log.d("audio", "LoadAudio");
            playAudio(audioSource,false);
        }
        else{
            /* Connection error*/
            runOnUiThread(new Runnable() {
                public void run() {
                    // The OK button has no action of its own, so pressing it just closes the
                    // alert, and the audio stays unprepared.
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Connection Error!");
                    alertDialog.setMessage("No internet connectivity detected. Please reconnect and try again.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            });

        }

		runOnUiThread(new Runnable() {
			public void run() {
				
				webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					webView.getSettings().setTextZoom(110); // 110 % Text Zoom
			}

		});
         // showContent is called from the loader thread and posts its own WebView work to the UI
         // thread.
         showContent();
         runOnUiThread(new Runnable() {
             public void run() {
                 // playAudio blocks until prepare finishes, so the dialog is dismissed only after
                 // the audio is ready or has failed.
                 if(loadingDialog!=null && loadingDialog.isShowing()){
                     loadingDialog.dismiss();
                 }
             }
         });
	}

    private void playAudio(final String path, final boolean local){
        // Runs on the loader thread, so a slow stream buffers behind the loading dialog and not
        // on the UI thread. Only starting and the view changes are posted to the UI thread.
        try {
            Log.d("audio", "PrepareAudio");

            // The player is reset to idle so that setDataSource can be called on it.
            mediaPlayer.reset();

            if (local) {
                File file = new File(path);
                FileInputStream audioInput = new FileInputStream(file);
                FileDescriptor fd = audioInput.getFD();
                mediaPlayer.setDataSource(fd);
                // The player keeps its own copy of the descriptor, so the stream can close now.
                audioInput.close();
            } else {
                Uri myUri=Uri.parse(path);
                mediaPlayer.setDataSource(context, myUri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            // This prepare blocks until the source is ready, which for a stream can mean a network
            // wait.
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // If preparation fails, the UI-thread start below is skipped, so the play icon stays
            // and no progress updates are scheduled.
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    mediaPlayer.start();
                    mediaPlayer.setLooping(looping);
                    playButton.setImageResource(R.drawable.pause_icon);
                    seekBar.setProgress(0);
                    // A maximum of 100 makes progress a percentage, which the updater, the seek
                    // listener and onBufferingUpdate all rely on.
                    seekBar.setMax(100);
                    scheduleProgressUpdate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
