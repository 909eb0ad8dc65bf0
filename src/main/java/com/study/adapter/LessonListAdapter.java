/*
 * Shows one row per LessonItem with an image, title and description read from the item's asset
 * files, plus a download button and a progress bar. Each position's row is built once, kept in
 * viewCache and returned on later calls. convertView is never used, so widgets stay bound to their
 * item. The download button starts a DownloadTask and registers it in AppUtils.downloadTasks.
 * Tapping a row or a finished button opens DetailActivity with the item's asset paths and audio
 * URL as extras.
 */
package com.study.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.study.AppUtils;
import com.study.DownloadTask;
import com.study.LessonItem;
import com.study.activity.DetailActivity;
import com.study.english_study.R;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class LessonListAdapter extends ArrayAdapter<LessonItem> {

    /**
     * Keyed by list position and never cleared, so every row built stays in memory for the
     * adapter's lifetime.
     */
    private final SparseArray<View> viewCache = new SparseArray<View>();
    private List<LessonItem> items;
    private int layoutRes;
    private Context context;

    public LessonListAdapter(Context context, int resource, List<LessonItem> objects) {
        super(context, resource, objects);
        items = objects;
        this.layoutRes = resource;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final LessonItem item = items.get(position);
        View view;

        if (viewCache.get(position) == null) {

            // The context must be an Activity, or this cast throws.
            view = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.titleView = (TextView) view.findViewById(R.id.textLesson);
            viewHolder.descView = (TextView) view.findViewById(R.id.textDesc);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imgLesson);
            viewHolder.downloadButton = (ImageButton) view.findViewById(R.id.btnDownload);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);

            String description = "";
            String title = "";
            // A missing asset or missing field jumps to the catch. The title and description then
            // stay empty, and the image may stay unset.
            try {
                InputStream image = context.getAssets().open(item.getImagePath());
                Drawable drawable = Drawable.createFromStream(image, null);
                image.close();
                viewHolder.imageView.setImageDrawable(drawable);

                Document detailDoc = Jsoup.parse(context.getAssets().open(item.getDetailXml()), "utf-8", "", Parser.xmlParser());

                Elements detailFields = detailDoc.getElementsByTag("field");
                // The second field element supplies the description, one line per item.
                Elements descriptionItems = detailFields.get(1).getElementsByTag("item");
                for (Element e : descriptionItems) {
                    description += e.text() + "\n";
                }
                Document summaryDoc = Jsoup.parse(context.getAssets().open(item.getSummaryXml()), "utf-8", "", Parser.xmlParser());

                Elements summaryFields = summaryDoc.getElementsByTag("field");
                // fall back to the detail document when the summary has no title item
                if (summaryFields.get(2).getElementsByTag("item").size() > 0) {
                    title = summaryFields.get(2).getElementsByTag("item").first().text();
                    // Strips everything up to the last ": " on the line, so "Lesson 3: Greetings"
                    // becomes "Greetings".
                    title = title.replaceFirst(".*: ", "");
                } else {
                    title = detailFields.get(2).getElementsByTag("item").first().text();
                    title = title.replaceFirst(".*: ", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            viewHolder.titleView.setText(title);
            viewHolder.descView.setText(description);

            // Takes the last segment of the whole audio string, so with several
            // semicolon-separated URLs only the last URL's file is checked.
            String[] segments = item.getAudioUrl().split("/");
            String localPath = AppUtils.dataPath + segments[segments.length - 1];
            File downloadedFile = new File(localPath);

            if (downloadedFile.exists()) {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.downloadButton.setImageResource(R.drawable.start_state);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                // The row's initial state is read from disk only here, since cached rows skip this
                // branch.
                item.setState(LessonItem.DownloadState.COMPLETE);
            } else {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                item.setState(LessonItem.DownloadState.NOT_STARTED);
            }
            // Binding the widgets lets a DownloadTask update this row's progress bar and button
            // directly.
            item.setProgressBar(viewHolder.progressBar);
            item.setDownloadButton(viewHolder.downloadButton);

            viewHolder.item = item;

            // The button keeps its position so its listener can find the cached row and its
            // holder.
            viewHolder.downloadButton.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // FAILED, QUEUED and DOWNLOADING items show a toast instead of opening the
                    // detail screen.
                    if (holder.item.getState() == LessonItem.DownloadState.NOT_STARTED
                            || holder.item.getState() == LessonItem.DownloadState.COMPLETE) {

                        Intent intent = new Intent(context, DetailActivity.class);

                        intent.putExtra("ID", holder.item.getId());
                        // DetailActivity receives the detail and summary asset paths, not their
                        // parsed contents.
                        intent.putExtra("Content1", holder.item.getDetailXml());
                        intent.putExtra("Content2", holder.item.getSummaryXml());
                        intent.putExtra("AudioSrc", holder.item.getAudioUrl());
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Downloading ...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    // Always found, because this listener exists only on rows stored in viewCache
                    // under this position.
                    View view = viewCache.get(pos);

                    ViewHolder holder = (ViewHolder) view.getTag();

                    final LessonItem item = holder.item;

                    // A failed item may be retried. A completed one opens the detail screen from
                    // the branch below.
                    if (item.getState() == LessonItem.DownloadState.NOT_STARTED || item.getState() == LessonItem.DownloadState.FAILED) {

                        if (AppUtils.isNetworkAvailable(context)) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.downloadButton.setVisibility(View.INVISIBLE);
                            // Rebinds the widgets so the task updates this row's views.
                            item.setDownloadButton(holder.downloadButton);
                            item.setProgressBar(holder.progressBar);
                            item.setState(LessonItem.DownloadState.QUEUED);

                            DownloadTask downloadTask = new DownloadTask(item);
                            // AppUtils.downloadTasks must not be null at this point, or this call
                            // throws.
                            AppUtils.downloadTasks.add(downloadTask);

                            // execute() runs onPreExecute on this thread, which switches the state
                            // from QUEUED to DOWNLOADING.
                            downloadTask.execute();

                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Connection Error!");
                            alertDialog.setMessage("No internet connectivity detected. Please reconnect and try again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        // The empty handler only lets the button dismiss the
                                        // dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();

                        }
                    } else if (item.getState() == LessonItem.DownloadState.COMPLETE) {
                        Intent intent = new Intent(context, DetailActivity.class);

                        intent.putExtra("ID", item.getId());
                        intent.putExtra("Content1", item.getDetailXml());
                        intent.putExtra("Content2", item.getSummaryXml());
                        intent.putExtra("AudioSrc", item.getAudioUrl());
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, "Downloading ...", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            view.setTag(viewHolder);
            viewCache.put(position, view);
        } else {
            view = viewCache.get(position);
            final ViewHolder holder = (ViewHolder) view.getTag();
            // Cached rows are reused exactly as built. Only the holder's item is refreshed, and
            // title, image and state are not reloaded.
            holder.item = item;
        }
        return view;
    }

    /**
     * Stored as each row's tag. The item field is what both click listeners act on.
     */
    public static class ViewHolder {
        TextView titleView;
        TextView descView;
        ImageView imageView;
        ImageButton downloadButton;
        ProgressBar progressBar;
        LessonItem item;
    }
}
