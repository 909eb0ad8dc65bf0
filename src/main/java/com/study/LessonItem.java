/*
 * Holds one lesson's asset paths and audio URL, its download state and progress, and the row
 * widgets that currently display it. DownloadTask writes state and progress from its worker
 * thread, while the list adapter reads them and rebinds the widgets.
 */
package com.study;

import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;

public class LessonItem {

    /**
     * Volatile because the adapter replaces these references on the UI thread while a DownloadTask
     * may read them.
     */
    private volatile ProgressBar progressBar;
    private volatile ImageButton downloadButton;

    private volatile Integer progress = 0;
    private final String id;
    private final String imagePath;
    private final String detailXml;
    private final String summaryXml;
    private final String audioUrl;
    private volatile LessonItem.DownloadState state = LessonItem.DownloadState.NOT_STARTED;

    public LessonItem(String id, String imagePath, String detailXml, String summaryXml, String audioUrl) {
        this.id = id;
        this.imagePath = imagePath;
        this.detailXml = detailXml;
        this.summaryXml = summaryXml;
        this.audioUrl = audioUrl;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        Log.d(TAG, "setProgressBar " + id + " to " + progressBar);
        this.progressBar = progressBar;
    }

    public ImageButton getDownloadButton() {
        return downloadButton;
    }

    public void setDownloadButton(ImageButton downloadButton) {
        this.downloadButton = downloadButton;
    }

    public LessonItem.DownloadState getState() {
        return state;
    }

    public void setState(LessonItem.DownloadState state) {
        this.state = state;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }

    /**
     * Same effect as setProgress. DownloadTask uses it to record the progress reached before each
     * file starts.
     */
    public void updateProgress(Integer value) {
        this.progress = value;
    }

    public String getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getDetailXml() {
        return detailXml;
    }

    public String getSummaryXml() {
        return summaryXml;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    private static final String TAG = LessonItem.class.getSimpleName();

    /**
     * The adapter moves an item to QUEUED, and DownloadTask moves it to DOWNLOADING and finally to
     * COMPLETE or FAILED. When a row is first built, the adapter sets COMPLETE or NOT_STARTED from
     * the file on disk.
     */
    public enum DownloadState {NOT_STARTED, QUEUED, DOWNLOADING, COMPLETE, FAILED}

}
