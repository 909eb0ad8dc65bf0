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
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class LessonListAdapter extends ArrayAdapter<LessonItem> {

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

        final LessonItem f = items.get(position);
        View view;

        if (viewCache.get(position) == null) {

            view = ((Activity) context).getLayoutInflater().inflate(layoutRes, parent, false);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.titleView = (TextView) view.findViewById(R.id.textLesson);
            viewHolder.descView = (TextView) view.findViewById(R.id.textDesc);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imgLesson);
            viewHolder.downloadButton = (ImageButton) view.findViewById(R.id.btnDownload);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);

            String des = "";
            String title = "";
            try {
                InputStream image = context.getAssets().open(f.getImagePath());
                Drawable d = Drawable.createFromStream(image, null);
                image.close();
                viewHolder.imageView.setImageDrawable(d);

                org.jsoup.nodes.Document detailDoc = Jsoup.parse(context.getAssets().open(f.getDetailXml()), "utf-8", "", Parser.xmlParser());

                org.jsoup.select.Elements eles = detailDoc.getElementsByTag("field");
                Elements itemEles = eles.get(1).getElementsByTag("item");
                for (Element e : itemEles) {
                    des += e.text() + "\n";
                }
                org.jsoup.nodes.Document summaryDoc = Jsoup.parse(context.getAssets().open(f.getSummaryXml()), "utf-8", "", Parser.xmlParser());

                Elements summaryEles = summaryDoc.getElementsByTag("field");
                // fall back to the detail document when the summary has no title item
                if (summaryEles.get(2).getElementsByTag("item").size() > 0) {
                    title = summaryEles.get(2).getElementsByTag("item").first().text();
                    title = title.replaceFirst(".*: ", "");
                } else {
                    title = eles.get(2).getElementsByTag("item").first().text();
                    title = title.replaceFirst(".*: ", "");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            viewHolder.titleView.setText(title);
            viewHolder.descView.setText(des);

            String[] segments = f.getAudioUrl().split("/");
            String localPath = AppUtils.dataPath + segments[segments.length - 1];
            File downloadedFile = new File(localPath);

            if (downloadedFile.exists()) {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.downloadButton.setImageResource(R.drawable.start_state);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                f.setState(LessonItem.DownloadState.COMPLETE);
            } else {
                viewHolder.downloadButton.setVisibility(View.VISIBLE);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                f.setState(LessonItem.DownloadState.NOT_STARTED);
            }
            f.setProgressBar(viewHolder.progressBar);
            f.setDownloadButton(viewHolder.downloadButton);

            viewHolder.item = f;

            viewHolder.downloadButton.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.item.getState() == LessonItem.DownloadState.NOT_STARTED
                            || holder.item.getState() == LessonItem.DownloadState.COMPLETE) {

                        Intent intent = new Intent(context, DetailActivity.class);

                        intent.putExtra("ID", holder.item.getId());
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
                    View view = (View) viewCache.get(pos);

                    ViewHolder holder = (ViewHolder) view.getTag();

                    final LessonItem f = holder.item;

                    if (f.getState() == LessonItem.DownloadState.NOT_STARTED || f.getState() == LessonItem.DownloadState.FAILED) {

                        if (AppUtils.isNetworkAvailable(context)) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.downloadButton.setVisibility(View.INVISIBLE);
                            f.setDownloadButton(holder.downloadButton);
                            f.setProgressBar(holder.progressBar);
                            f.setState(LessonItem.DownloadState.QUEUED);

                            DownloadTask downloadTask = new DownloadTask(f);
                            AppUtils.downloadTasks.add(downloadTask);

                            downloadTask.execute();

                        } else {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setTitle("Connection Error!");
                            alertDialog.setMessage("No internet connectivity detected. Please reconnect and try again.");
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            alertDialog.show();

                        }
                    } else if (f.getState() == LessonItem.DownloadState.COMPLETE) {
                        Intent intent = new Intent(context, DetailActivity.class);

                        intent.putExtra("ID", f.getId());
                        intent.putExtra("Content1", f.getDetailXml());
                        intent.putExtra("Content2", f.getSummaryXml());
                        intent.putExtra("AudioSrc", f.getAudioUrl());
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
            holder.item = f;
        }
        return view;
    }

    public static class ViewHolder {
        TextView titleView;
        TextView descView;
        ImageView imageView;
        ImageButton downloadButton;
        ProgressBar progressBar;
        LessonItem item;
    }
}
