/*
 * Shows one category's images full screen in a swipeable pager and lets the user save, share or
 * set the current image as wallpaper. onCreateView parses the JSON array of image names passed in
 * the arguments and builds the inner adapter, which loads each page's image from a URL and records
 * success in imageLoaded; the selected page index is kept in mypos. The action buttons read the
 * bitmap back from the page view tagged "current" plus mypos, so they act only once that page's
 * load has set its flag. A shared "adCnt" preference counts page changes and save taps to pace
 * interstitial ads, and a finished wallpaper set leads to a delayed rating prompt.
 */
package app.Fragments;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.MainActivity;
import app.Utils.CDialog;
import app.Utils.Constants;
import app.Utils.Preference;
import app.Utils.TouchImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import iApp.Wallpaper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImgesFragment extends Fragment {
    /**
     * Public and static, so each new view of this fragment replaces the pager, adapter, menu
     * layout and animations left here by the previous one, and they can be reached without an
     * instance.
     */
    public static ViewPager viewPager;
    public static CustomPagerAdapter customPagerAdapter;
    ImageView setwallpaper, shareimages, saveimages;
    public static RelativeLayout menulayout;
    RelativeLayout mainlayout;
    public static Animation down, up;
    String categorypos;
    /**
     * One flag per image name, allocated in the adapter constructor; a flag is true only after
     * that page's image finished loading, and the save, share and wallpaper actions all check it
     * before reading the bitmap.
     */
    boolean[] imageLoaded;
    AdView adView;
    /**
     * mypos is the page on screen, refreshed in onPageSelected; imagesposition is the starting
     * page copied from FragmentList.selectedpos.
     */
    int mypos, imagesposition;
    String data;
    /**
     * Holds the last bitmap taken for saving or for the wallpaper; removememory recycles it when
     * the view goes away.
     */
    Bitmap bitmap;
    ArrayList<String> imgnamearray;
    Preference mPreference;
    private InterstitialAd iad;
    View background_progress_view, secondview;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The held bitmap is released before the activity is told to trim memory completely.
        removememory();
        getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    /**
     * Recycles and clears the held bitmap; the null check makes a second call do nothing.
     */
    public void removememory() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into a folder named after the app at the external
     * storage root, under the app name, an underscore and System.currentTimeMillis(). Returns the
     * file, or null if opening or writing threw, which saveOperation checks.
     */
    private File createDirectoryAndSaveFile(Bitmap imageToSave) {

        File direct = new File(Environment.getExternalStorageDirectory() + "/" + getContext().getResources().getString(R.string.app_name));
        if (!direct.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream below throws and the method returns null.
            direct.mkdirs();
        }
        File file = new File(direct, getContext().getResources().getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".jpg");
        // The millisecond timestamp makes a clash unlikely; an existing file with the same name is
        // deleted and written again.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        secondview = inflater.inflate(R.layout.fullscreenimagesfragment, container, false);
        // Asks the activity to release memory at the running-low level before the pager starts
        // loading full-size images.
        getActivity().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // One interstitial per view; each onAdClosed handler below loads the next ad so a later
        // show has something to display.
        iad = new InterstitialAd(getContext());
        iad.setAdUnitId(getString(R.string.full));
        iad.loadAd(new AdRequest.Builder().build());
        mPreference = new Preference(getActivity());
        mainlayout = secondview.findViewById(R.id.fullscreen_main_layout);
        imagesposition = FragmentList.selectedpos;
        // "data" is a JSON array of image file names; "pos" is a numeric string that
        // instantiateItem parses to pick a category key from the "list" preference.
        data = getArguments().getString("data");
        categorypos = getArguments().getString("pos");
        viewPager = secondview.findViewById(R.id.viewpager);
        setPagerData();
        viewPager.setTag(0);
        // Read after setPagerData has moved the pager to imagesposition, so mypos starts at the
        // selected image rather than page 0.
        mypos = viewPager.getCurrentItem();
        down = AnimationUtils.loadAnimation(getContext(), R.anim.down);
        up = AnimationUtils.loadAnimation(getContext(), R.anim.up);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Ad pacing: while the count is below Constants.AdClickCnt it is raised by one;
                // when it equals the limit, the ad is shown if loaded and the count goes back to
                // 0. Counting from a reset, an ad therefore comes on one event in every AdClickCnt
                // + 1, and page changes and save taps share the counter.
                mypos = viewPager.getCurrentItem();
                if (mPreference.getInteger("adCnt") == Constants.AdClickCnt) {
                    if (iad.isLoaded())
                        iad.show();
                    // The listener is replaced on each call, so the latest one decides what
                    // happens when the ad closes; here that is only reloading.
                    iad.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdClosed() {
                            iad.loadAd(new AdRequest.Builder().build());
                        }
                    });
                    mPreference.setInteger("adCnt", 0);
                } else {
                    mPreference.setInteger("adCnt", mPreference.getInteger("adCnt") + 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        menulayout = secondview.findViewById(R.id.menulayout);
        saveimages = secondview.findViewById(R.id.img1);
        shareimages = secondview.findViewById(R.id.img3);
        setwallpaper = secondview.findViewById(R.id.setwallpaper);
        setwallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until the current page's image has loaded, since SetWallpaper reads
                // the drawable from the page view.
                if (imageLoaded[mypos]) {
                    new SetWallpaper().execute();
                }
            }
        });
        saveimages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At the ad limit with an ad ready, saving waits for onAdClosed; with no ad ready
                // it runs at once. Below the limit the count rises and the save runs immediately.
                if (mPreference.getInteger("adCnt") == Constants.AdClickCnt) {
                    if (iad.isLoaded())
                        iad.show();
                    else
                        saveOperation();
                    iad.setAdListener(new AdListener() {
                        @Override
                        public void onAdOpened() {
                            super.onAdOpened();
                        }

                        @Override
                        public void onAdClosed() {
                            saveOperation();
                            iad.loadAd(new AdRequest.Builder().build());
                        }
                    });
                    mPreference.setInteger("adCnt", 0);
                } else {
                    mPreference.setInteger("adCnt", mPreference.getInteger("adCnt") + 1);
                    saveOperation();
                }
            }
        });
        shareimages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageLoaded[mypos]) {
                    // The task builds its bitmap field when constructed here, so the current
                    // page's image is captured at the moment of the tap.
                    new ShareOperation().execute("");
                }
            }
        });
        // A progress overlay is inflated into the main layout and hidden at start.
        background_progress_view = inflater.inflate(R.layout.background_process, mainlayout, false);
        mainlayout.addView(background_progress_view);
        background_progress_view.setVisibility(View.GONE);
        return secondview;
    }

    @SuppressLint("NewApi")
    public void saveOperation() {
        if (imageLoaded[mypos]) {
            // Finds the current page through the tag set in instantiateItem; the pager keeps the
            // selected page attached, so the lookup for mypos finds it.
            ImageView imageView = secondview.findViewWithTag("current" + mypos);
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            File savedFile = createDirectoryAndSaveFile(bitmap);
            // Null when the JPEG could not be written: nothing to scan, and no saved toast.
            if (savedFile == null) {
                return;
            }
            // Tells the media scanner about the new JPEG so gallery apps can list it.
            MediaScannerConnection.scanFile(getContext(), new String[]{savedFile.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.photo_save), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills imgnamearray from the "data" JSON array; on a JSONException the list keeps the names
     * read before the failure. The adapter must be built after the list, because its constructor
     * sizes imageLoaded from it.
     */
    public void setPagerData() {
        imgnamearray = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                imgnamearray.add(array.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        customPagerAdapter = new CustomPagerAdapter();
        viewPager.setAdapter(customPagerAdapter);
        // Set after the adapter so the pager has a page count; ViewPager clamps an index past the
        // end to the last page, and an empty list stays at 0.
        viewPager.setCurrentItem(imagesposition);
    }

    public class CustomPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;

        public CustomPagerAdapter() {
            imageLoaded = new boolean[imgnamearray.size()];
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the inflated layout itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public int getCount() {
            return imgnamearray.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ViewGroup imageLayout = (ViewGroup)inflater.inflate(R.layout.viewpager_item, container, false);
            TouchImageView imageView = imageLayout.findViewById(R.id.fullscreenimages);
            // The tag "current" plus the page index is how saveOperation, SetWallpaper and
            // ShareOperation find a page's image view.
            imageView.setTag("current" + position);
            // Clears any previous image so a recycled view never shows a stale picture while the
            // new one loads.
            imageView.setImageResource(0);
            imageView.setImageDrawable(null);
            MainActivity.network_check.setVisibility(View.INVISIBLE);
            try {
                JSONObject json_obj = new JSONObject(mPreference.getString("list"));
                // The URL is the "url" preference, then the category key at index categorypos
                // among the names of the "list" JSON object, then "/", then the image name; for a
                // key "nature" and name "a.jpg" that is the base followed by "nature/a.jpg".
                ImageLoader.getInstance().displayImage(mPreference.getString("url") + json_obj.names().getString(Integer.parseInt(categorypos)) + "/" + imgnamearray.get(position), imageView, Constants.optionsviewpager, new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // The loading dialog is shown only when online. The three buttons are
                        // shared by every page, so their dimmed or full alpha reflects whichever
                        // page last reported, which can be a neighbour the pager is preloading.
                        if (Constants.isOnline((getActivity()))) {
                            CDialog.showLoading(getActivity());
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                        imageLoaded[position] = false;
                        saveimages.setAlpha(0.5F);
                        shareimages.setAlpha(0.5F);
                        setwallpaper.setAlpha(0.5F);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        CDialog.hideLoading();
                        imageLoaded[position] = false;
                        saveimages.setAlpha(0.5F);
                        shareimages.setAlpha(0.5F);
                        setwallpaper.setAlpha(0.5F);
                        if (Constants.isOnline((getActivity()))) {
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        Log.e("Error", "Complete");
                        // The only place a flag becomes true; failure and cancellation set it back
                        // to false.
                        imageLoaded[position] = true;
                        saveimages.setAlpha(1.0F);
                        shareimages.setAlpha(1.0F);
                        setwallpaper.setAlpha(1.0F);
                        CDialog.hideLoading();
                        MainActivity.network_check.setVisibility(View.INVISIBLE);

                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        CDialog.hideLoading();
                        if (Constants.isOnline((getActivity()))) {
                            MainActivity.network_check.setVisibility(View.INVISIBLE);
                        }
                        imageLoaded[position] = false;
                        saveimages.setAlpha(0.5F);
                        shareimages.setAlpha(0.5F);
                        setwallpaper.setAlpha(0.5F);
                    }
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            container.addView(imageLayout);
            // Online, the network indicator is hidden; offline, it is shown only while the current
            // page's image has not loaded, so an already cached image hides it.
            if (Constants.isOnline((getActivity()))) {
                MainActivity.network_check.setVisibility(View.INVISIBLE);
            } else {
                if (imageLoaded[viewPager.getCurrentItem()]) {
                    MainActivity.network_check.setVisibility(View.INVISIBLE);
                } else {
                    MainActivity.network_check.setVisibility(View.VISIBLE);
                }
            }
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the page layout; the image view and its tag go with it.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after a data change instead of
            // reusing existing ones.
            return POSITION_NONE;
        }
    }

    /**
     * Until a rating is given, "ratingCnt" goes up by one with an ad on each call; when it equals
     * 5 it resets and the dialog shows instead. From 0, calls one to five raise it to 5 with ads
     * and the sixth shows the dialog. After a rating, every call only shows an ad.
     */
    public void ratingDialog() {
        if (!mPreference.getBoolean("ratingGiven")) {
            if (mPreference.getInteger("ratingCnt") == 5) {
                mPreference.setInteger("ratingCnt", 0);
                dialogBox();
            } else {
                mPreference.setInteger("ratingCnt", mPreference.getInteger("ratingCnt") + 1);
                if (iad.isLoaded())
                    iad.show();
                iad.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        iad.loadAd(new AdRequest.Builder().build());
                    }
                });
            }
        } else {

            if (iad.isLoaded())
                iad.show();
            iad.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdClosed() {
                    iad.loadAd(new AdRequest.Builder().build());
                }
            });
        }
    }

    public void dialogBox() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle("Rate " + getResources().getString(R.string.app_name));
        dialogBuilder.setMessage("If you Enjoyed using app, would you mind taking a moment to rate it? Thanks for your support!");
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The rating is recorded only if a network is connected at the tap; the store app
                // is tried first, and the web page is opened if no activity handles that intent.
                if (isNetworkAvailable())
                    mPreference.setBoolean("ratingGiven", true);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.wallpapers")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.wallpapers")));
                }
            }
        });
        // Later does nothing; ratingDialog has already reset the count, so the prompt returns
        // after six more calls.
        dialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Sets the current page's image as the wallpaper. The bitmap is taken from the view in
     * onPreExecute on the UI thread, and setBitmap runs in the background. The toast appears only
     * if setBitmap did not throw.
     */
    class SetWallpaper extends AsyncTask<Void, Void, Void> {
        WallpaperManager myWallpaperManager;
        /**
         * Starts true and is cleared only when setBitmap throws an IOException.
         */
        boolean wallpaperSet = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CDialog.showLoading(getActivity());
            myWallpaperManager = WallpaperManager.getInstance(getActivity());
            ImageView imgView = secondview.findViewWithTag("current" + mypos);
            // The drawable is read in onPreExecute, which runs on the UI thread, so doInBackground
            // only hands the bitmap to the wallpaper manager.
            bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                myWallpaperManager.setBitmap(bitmap);
            } catch (IOException e) {
                wallpaperSet = false;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (wallpaperSet)
                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.set_wallpaper), Toast.LENGTH_SHORT).show();
            CDialog.hideLoading();
            // The Handler is created in onPostExecute on the UI thread, so ratingDialog runs there
            // one second after the loading dialog is hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ratingDialog();
                }
            }, 1000);

        }
    }

    class ShareOperation extends AsyncTask<String, Void, String> {
        /**
         * This field shadows the fragment's bitmap, so removememory never recycles the bitmap
         * being shared; it is filled when the task object is built in the click handler.
         */
        Bitmap bitmap = ((BitmapDrawable)((ImageView)secondview.findViewWithTag("current" + mypos)).getDrawable()).getBitmap();
        @Override
        protected void onPreExecute() {
            CDialog.showLoading(getActivity());
        }

        @Override
        protected void onPostExecute(String imgPath) {
            CDialog.hideLoading();
            // Null when the PNG could not be written: nothing is shared.
            if (imgPath == null) {
                return;
            }
            File mFileWithPath = new File(imgPath);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("image/*");
            // On API 22 and above the file is shared through a FileProvider content URI, older
            // versions get a file URI; the read-grant flag lets the chosen app open the content
            // URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.example.wallpapers.provider", mFileWithPath);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            } else {
                sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mFileWithPath));
            }
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, "Choose an app"));
        }

        @Override
        protected String doInBackground(String... strings) {
            // Shares always reuse one PNG named after the app, deleting the previous one; mkdir
            // creates only the last folder level, and a failed write returns null to
            // onPostExecute.
            File f = new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name));
            f.mkdir();
            File file = new File(f, getResources().getString(R.string.app_name) + ".png");
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return file.getAbsolutePath();
        }
    }

}
