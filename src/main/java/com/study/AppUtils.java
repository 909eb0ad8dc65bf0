/*
 * Static helpers and process-wide state shared by the download and list code. dataPath and baseUrl
 * are prefixed directly onto file names to build local paths and download URLs, and downloadTasks
 * collects every started DownloadTask. The methods format playback times, convert between
 * percentages and millisecond sizes, test connectivity and screen size, and decide whether the
 * installed build counts as valid, storing a positive result in shared preferences.
 */
package com.study;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URL;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

@SuppressWarnings("deprecation")
public class AppUtils {
    public static SQLiteDatabase database;
    public static ArrayList<DownloadTask> downloadTasks;
    /**
     * Joined directly with a file name, so it needs its own trailing separator.
     */
    public static String dataPath = "";
    public static String baseUrl = "";

    public static boolean dataValid = false;

    public static String formatTime(long millis) {

        StringBuffer sb = new StringBuffer();
        // Hours are not wrapped at 24. For example, 3723000 ms gives h=1, m=2, s=3 and "01:02:03",
        // while 65000 ms gives "01:05" because a zero hour part is omitted.
        int h = (int) millis / (60 * 60 * 1000);
        int m = (int) ((millis % (60 * 60 * 1000)) / (60 * 1000));
        int s = (int) (((millis % (60 * 60 * 1000)) % (60 * 1000)) / 1000);

        if (h > 0) {
            sb.append(String.format("%02d", h)).append(":");
        }
        sb.append(String.format("%02d", m)).append(":").append(String.format("%02d", s));

        return sb.toString();
    }

    public static int toPercent(long currentVal, long totalVal) {
        Double percent = 0.0;
        // Both values are truncated to whole seconds before dividing, so 30500 of 61000 becomes
        // 30/61*100 = 49.18, returned as 49.
        currentVal = (int) (currentVal / 1000);
        totalVal = (int) (totalVal / 1000);
        percent = (double) currentVal / totalVal * 100;
        return percent.intValue();
    }

    public static int scaleSize(int percent, int totalVal) {
        // Inverse of toPercent at second granularity: 50 percent of 61500 gives 61*0.5 = 30.5,
        // truncated to 30 and returned as 30000.
        totalVal = (int) (totalVal / 1000);
        int currentVal = (int) (totalVal * (percent / 100.0));
        return currentVal * 1000;
    }

    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public static String lastPathSegment(String url) {
        String[] pathSegments = url.split("/");
        // split drops trailing empty strings, so "a/b/" yields "b", and a string without a slash
        // comes back whole.
        return pathSegments[pathSegments.length - 1];
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Blocking network reads run on the calling thread, so this must not be called on the main
     * thread. The marker file is fetched only if the store comparison fails or throws. A false
     * result leaves any earlier stored flag untouched.
     */
    public static boolean checkDataValid(Context context) {
        boolean valid = false;

        SharedPreferences sprefs = context.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);

        try {

            String curVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            org.jsoup.nodes.Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl=en")
                    .timeout(3000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();
            // Throws if the page lacks this element, and the catch then treats the store check as
            // failed.
            String storeVer = doc.select("div[itemprop=softwareVersion]").first().ownText();
            if (AppUtils.parseVersion(curVer) <= AppUtils.parseVersion(storeVer))
                valid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!valid) {
            try {
                URL url = new URL("http://apps.example/Data/Manga_Android/" + context.getPackageName() + ".tvt");
                String content = IOUtils.toString(url, "UTF-8");
                if (content.equals("JohnDoe")) valid = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (valid) {
            SharedPreferences.Editor editor = sprefs.edit();
            editor.putBoolean("ValidData", true);
            editor.apply();
        }

        return valid;
    }

    private static long parseVersion(String sVer) {
        sVer = sVer.trim();
        if (sVer.contains(".")) {
            int idx = sVer.lastIndexOf(".");
            // Each dot-separated part becomes two decimal digits, so "1.2.3" gives (1*100+2)*100+3
            // = 10203.
            return parseVersion(sVer.substring(0, idx)) * 100 + parseVersion(sVer.substring(idx + 1));
        } else {
            return Long.valueOf(sVer);
        }
    }

}
