package app.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bumptech.glide.request.RequestOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Calendar;
import java.util.Date;

public class Constants {
    /** Preference keys: the storage permission was granted; a category fetch has succeeded. */
    public static final String permission = "permission";
    public static final String data = "data";

    /** The categories, served by the stand-in server in stubs/ on this machine. */
    public static final String DataCallingURL = "http://localhost:8089/data";

    /** Page changes and saves counted before the interstitial's turn comes. */
    public static final int AdClickCnt = 3;

    /** Thumbnails in the category grid and app icons on the start screen. */
    public static RequestOptions albumoption = new RequestOptions().centerCrop();

    /** Full-screen images in the pager. */
    public static DisplayImageOptions optionsviewpager = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }
}
