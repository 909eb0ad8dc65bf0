/*
 * Downloads the audio files of one LessonItem in the background. Each file is written into a
 * ".download" file under AppUtils.dataPath and renamed once its stream ends. Progress is one 0–100
 * value spread evenly across the files and pushed into the item and its progress bar on the UI
 * thread. finishDownload then picks COMPLETE or FAILED only from which final files exist. The
 * cancelled flag is polled between steps and inside the read loop, so another thread can stop the
 * task.
 */
package com.study;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.study.english_study.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class DownloadTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = DownloadTask.class.getSimpleName();
    final LessonItem item;
    /**
     * Volatile because it is set from outside the worker thread and read inside doInBackground.
     */
    public volatile boolean cancelled = false;
    /**
     * Filled by doInBackground and read afterwards by finishDownload on the UI thread.
     */
    private String[] urls;

    public DownloadTask(LessonItem item) {
        this.item = item;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishDownload(result);
    }

    protected void updateProgress(Integer... values) {
        Integer value = values[0];
        item.setProgress(value);
        ProgressBar progressBar = item.getProgressBar();
        if (progressBar != null) {
            progressBar.setProgress(item.getProgress());
            progressBar.invalidate();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(TAG, "Starting download for " + item.getId() + "");
        item.setState(LessonItem.DownloadState.DOWNLOADING);

        InputStream input = null;
        OutputStream output = null;
        try {

            // The audio field may hold several semicolon-separated URLs. Only each URL's last path
            // segment is used, both for the local name and for the URL under baseUrl.
            urls = item.getAudioUrl().split(";");
            int totalProgress = 0;
            for (int k = 0; k < urls.length; k++) {
                String[] segments = urls[k].split("/");
                String localPath = AppUtils.dataPath + segments[segments.length - 1];

                String sUrl = AppUtils.baseUrl +"/Data/EnglishStudy/" + segments[segments.length - 1];

                // Returning here skips the rename, so any partial ".download" file stays for a
                // later resume.
                if (cancelled) return null;

                URL downUrl = new URL(sUrl);

                URLConnection conn = downUrl.openConnection();
                conn.connect();

                if (cancelled) return null;

                Log.d("ANDRO_ASYNC", "Check if create dir : " + localPath);

                File dir = new File(AppUtils.dataPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                int lengthOfFile = conn.getContentLength();

                item.updateProgress(totalProgress);

                Log.d("ANDRO_ASYNC", "Length of file: " + lengthOfFile);
                input = conn.getInputStream();

                long bytesOnDisk = 0;

                // resume a partial download: bytes already on disk are skipped
                File file = new File(localPath + ".download");
                // The whole file is requested again. An existing partial file is opened for
                // append, and its length tells how many incoming bytes to discard.
                if (file.exists()) {
                    bytesOnDisk = file.length();
                    output = new FileOutputStream(localPath + ".download", true);
                } else
                    output = new FileOutputStream(localPath + ".download");

                byte data[] = new byte[128];
                long total = 0;

                while (true) {
                    int count = input.read(data);
                    if (count == -1) break;
                    total += count;
                    // Each file owns 100/urls.length points (integer division), added to the share
                    // of earlier files. With two files, 25000 of 100000 bytes into the second
                    // gives 50*25000/100000 + 50 = 62.
                    publishProgress((int) ((100 / urls.length) * total / lengthOfFile) + totalProgress);
                    if (cancelled) {
                        output.flush();
                        output.close();
                        input.close();
                        return null;
                    }
                    if (total > bytesOnDisk) {
                        // Writes only the part of this buffer beyond what is already on disk. With
                        // 300 bytes on disk and 128-byte reads, the third read (total 384) skips
                        // 300-256 = 44 bytes and writes 84.
                        int skip = (int) Math.max(0, bytesOnDisk - (total - count));
                        output.write(data, skip, count - skip);
                    }
                }
                totalProgress += (int) ((100 / urls.length) * total / lengthOfFile);
                output.flush();
                output.close();
                input.close();
                // The final name appears only after the full stream was read, and that name is
                // what finishDownload checks.
                new File(localPath + ".download").renameTo(new File(localPath));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            IOUtils.closeQuietly(input, output);
        }

        return null;
    }

    protected void finishDownload(Void params) {
        boolean isOk = true;

        for (int k = 0; k < urls.length; k++) {
            String[] segments = urls[k].split("/");
            String localPath = AppUtils.dataPath + segments[segments.length - 1];
            if (!(new File(localPath)).exists()) {
                isOk = false;
            }
        }
        if (isOk) {
            item.setState(LessonItem.DownloadState.COMPLETE);
            // Uses the widgets the adapter bound to the item, which must not be null by now.
            item.getProgressBar().setVisibility(View.INVISIBLE);
            item.getDownloadButton().setVisibility(View.VISIBLE);
            item.getDownloadButton().setImageResource(R.drawable.start_state);
        } else {
            item.setState(LessonItem.DownloadState.FAILED);
            item.getProgressBar().setVisibility(View.INVISIBLE);
            item.getDownloadButton().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground and replaces the QUEUED state set by the
        // adapter.
        item.setState(LessonItem.DownloadState.DOWNLOADING);
    }
}
