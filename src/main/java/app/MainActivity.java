/*
 * Runs the main screen: an ad banner, a navigation drawer of categories, and a fragment container
 * that shows a FragmentList for the chosen category. From API 23 on, startup waits for the two
 * storage permissions; a grant is recorded in Preference so later launches post straight to the
 * handler, which calls secondinit. secondinit fetches category data with LoadData when online and
 * the cache is missing or past "imageNextCallDt", and otherwise shows the cached data. settabdata
 * splits the stored "list" object into one array per category under "list0", "list1" and so on,
 * fills the drawer, and shows category 0. A drawer tap sets the static selected index, and the
 * fragment is swapped when the drawer closes.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.Fragments.FragmentList;
import app.Utils.CDialog;
import app.Utils.Constants;
import app.Utils.HttpServiceHandler;
import app.Utils.Preference;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import iApp.Wallpaper.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so the static hideMain can reach them; each onCreate overwrites them with the newest
     * activity's views.
     */
    static ImageView shareBtn;
    static ImageView toggle;
    Navigationadapter navigationadapter;
    /**
     * Index of the chosen category; it is used as the suffix of the "list" + index preference key
     * and by Navigationadapter to pick the highlighted row.
     */
    public static int selected = 0;
    static DrawerLayout mDrawerLayout;

    ListView listview;
    RelativeLayout nevigation_rel;
    public static ImageView network_check;
    String[] category_array;
    /**
     * Requested together with request code 5, which onRequestPermissionsResult matches.
     */
    String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    Preference mPreference;
    /**
     * Set by a drawer tap and cleared in onDrawerClosed, so closing the drawer without picking an
     * item keeps the current fragment.
     */
    boolean itemSelected = false;
    AdView adView;
    /**
     * Format for "imageNextCallDt", used both to write it in LoadData and to parse it in
     * secondinit.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mPreference = new Preference(MainActivity.this);
        adView=findViewById(R.id.adView1);
        AdRequest adRequests = new AdRequest.Builder().build();
        adView.loadAd(adRequests);
        // The banner becomes visible only on a successful load and is hidden on failure.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });

        network_check = findViewById(R.id.network_check);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        listview = findViewById(R.id.left_drawer);
        nevigation_rel = findViewById(R.id.nevigation_rel);

        toggle = findViewById(R.id.toggle);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mDrawerLayout.isDrawerOpen(nevigation_rel)) {
                    mDrawerLayout.closeDrawer(nevigation_rel);

                } else {
                    mDrawerLayout.openDrawer(nevigation_rel);
                }
            }
        });

        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = getResources().getString(R.string.menu_share_link) +
                        "com.example.mehndidesign";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share App using"));
            }
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                listview.bringToFront();
                mDrawerLayout.invalidate();
            }

            @Override
            public void onDrawerClosed(View view) {
                if (itemSelected) {
                    Fragment newfragment = new FragmentList();
                    Bundle args = new Bundle();
                    // Passes the index and that category's JSON array as strings; "" + turns a
                    // missing value into the text "null".
                    args.putString("pos", "" + selected);
                    args.putString("data", "" + mPreference.getString("list" + selected));
                    newfragment.setArguments(args);

                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, newfragment).commit();
                    itemSelected = false;
                }
            }

            @Override
            public void onDrawerSlide(View view, float v) {

            }

            @Override
            public void onDrawerStateChanged(int i) {

            }
        });

        // On API 23 and above, a grant recorded earlier goes through the handler, so secondinit
        // runs after onCreate returns. Otherwise secondinit waits for onRequestPermissionsResult,
        // or for the handler when both are already granted. Below API 23 it runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permissionGiven = mPreference.getBoolean(Constants.permission);
            if (permissionGiven) {
                handler.sendEmptyMessage(0);
            } else {
                requestPermission();
            }
        } else {
            secondinit();
        }

    }

    /**
     * Decides whether to fetch, show cached data, or warn that the device is offline.
     */
    public void secondinit() {
        if (Constants.isOnline(getApplicationContext())) {
            // Fetches when either key is missing or the stored date has passed; otherwise builds
            // the drawer from the cache. If the stored date does not parse, neither branch runs
            // and the drawer stays empty.
            if (mPreference.getString("list") == null || mPreference.getString("imageNextCallDt") == null) {
                new LoadData().execute();
            }else{
                String nxtCallDt = mPreference.getString("imageNextCallDt");
                Date curDate = new Date();
                try {
                    if (curDate.compareTo(sdf.parse(nxtCallDt)) > 0){
                        new LoadData().execute();
                    }else{
                        settabdata();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Offline: cached data is shown only if a fetch has ever succeeded; the offline dialog
            // and the network icon are shown either way.
            if (mPreference.getBoolean(Constants.data)) {
                settabdata();
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this, R.style.notificationDialog);
            alertDialog.setMessage(getResources().getString(R.string.check_net)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();
            network_check.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects "list" to map category names to arrays; for example {"A":[...],"B":[...]} gives
     * category_array ["A","B"] and stores the arrays as "list0" and "list1". Names and arrays come
     * from the same names() order, so drawer positions match the stored key suffixes.
     */
    public void settabdata() {

        try {
            JSONObject jsonObject = new JSONObject(mPreference.getString("list"));

            category_array = new String[jsonObject.length()];
            for (int i = 0; i < jsonObject.length(); i++) {
                category_array[i] = jsonObject.names().getString(i);
                JSONArray jsonArray = jsonObject.getJSONArray(jsonObject.names().getString(i));
                mPreference.setString("list" + (i), jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every rebuild resets to the first category, so the highlight, the "list0" data and the
        // fragment's "pos" agree.
        selected = 0;
        navigationadapter = new Navigationadapter(MainActivity.this, R.layout.list_item, category_array);
        listview.setAdapter(navigationadapter);
        listview.setOnItemClickListener(new DrawerItemClickListener());

        Fragment newfragment = new FragmentList();
        Bundle args = new Bundle();
        args.putString("pos", "0");
        args.putString("data", "" + mPreference.getString("list" + 0));

        newfragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, newfragment).commit();

    }

    /**
     * Hides the header buttons and locks the drawer closed; showMain, called on back press, undoes
     * each of these steps.
     */
    public static void hideMain() {
        if (shareBtn.getVisibility() == View.VISIBLE) {
            shareBtn.setVisibility(View.INVISIBLE);
        }

        if (toggle.getVisibility() == View.VISIBLE) {
            toggle.setVisibility(View.INVISIBLE);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void showMain() {
        if (shareBtn.getVisibility() == View.INVISIBLE) {
            shareBtn.setVisibility(View.VISIBLE);
        }


        if (toggle.getVisibility() == View.INVISIBLE) {
            toggle.setVisibility(View.VISIBLE);
        }

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void requestPermission() {

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when both
        // are granted; one denial gives -1 and both give -2.
        if ((ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat
                .checkSelfPermission(MainActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, 5);

            }
        } else {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Message 0 is the only one handled; posting it runs secondinit on a later pass of the main
     * loop instead of inside the current callback.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.what == 0) {
                secondinit();
            }

            return false;
        }
    });

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // storage stays true only if every result is granted; a denial stops the loop, and an
            // empty result array leaves it false. In both cases nothing loads and no grant is
            // recorded, so the next launch asks again.
            case 5: {
                boolean storage = false;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        storage = true;
                    } else {
                        storage = false;
                        break;
                    }
                }
                if (storage) {
                    handler.sendEmptyMessage(0);
                    mPreference.setBoolean(Constants.permission, true);
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Refreshes the offline icon and restores the header before ratingDlg decides whether the
        // back press really leaves.
        if (Constants.isOnline(MainActivity.this)) {
            network_check.setVisibility(View.GONE);
        } else {
            network_check.setVisibility(View.VISIBLE);
        }
        showMain();
        ratingDlg();
    }

    /**
     * While no rating is recorded, each back press raises "ratingCnt" and goes back until the
     * count reaches 3; the press after that resets it to 0 and shows the rating dialog instead.
     * Counting from 0, the fourth press shows the dialog.
     */
    public void ratingDlg() {
        if (!mPreference.getBoolean("ratingGiven")) {
            if (mPreference.getInteger("ratingCnt") == 3) {
                mPreference.setInteger("ratingCnt", 0);
                dialogBox();
            } else {
                mPreference.setInteger("ratingCnt", (mPreference.getInteger("ratingCnt") + 1));
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * "Ok" records the rating only when a network is connected, then opens the store page, using
     * the web address when no app handles the market URI. "Later" goes back. Dismissing the dialog
     * does neither.
     */
    public void dialogBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Rate " + getResources().getString(R.string.app_name));
        builder.setMessage("If you Enjoyed using app, would you mind taking a moment to rate it? Thanks for your support!");

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isNetAvailable()) {
                    mPreference.setBoolean("ratingGiven", true);
                }

                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.example.mehndidesign")));
                } catch (ActivityNotFoundException anfe) {

                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.example.mehndidesign")));
                }
            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // MainActivity.super skips this class's onBackPressed, which would otherwise run
                // ratingDlg again.
                MainActivity.super.onBackPressed();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean isNetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Draws drawer rows, highlighting the row whose position equals selected.
     */
    class Navigationadapter extends ArrayAdapter<String> {

        private String[] items;

        public Navigationadapter(@NonNull Context context, @LayoutRes int res, String[] items) {
            super(context, res, items);
            this.items = items;

        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
            }
            RelativeLayout item_main = convertView.findViewById(R.id.item_main);
            TextView text = convertView.findViewById(R.id.nav_text);
            text.setText(items[position]);
            // Both branches set the colors, so a recycled row never keeps an earlier highlight.
            if (selected == position) {
                text.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.tabLayoutColor));
                item_main.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.dark_black));
            } else {
                item_main.setBackgroundColor(Color.TRANSPARENT);
                text.setTextColor(Color.WHITE);
            }
            return convertView;
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            //Highlight current item
            listview.setItemChecked(position, true);
            // The highlight redraws at once through notifyDataSetChanged, but the fragment swap
            // waits for onDrawerClosed.
            selected = position;
            itemSelected = true;

            mDrawerLayout.closeDrawer(nevigation_rel);
            navigationadapter.notifyDataSetChanged();

        }
    }

    /**
     * Fetches the category data in the background while a loading dialog is shown.
     */
    private class LoadData extends AsyncTask<Void, Void, String> {
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CDialog.showLoading(MainActivity.this);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                HttpServiceHandler handler = new HttpServiceHandler();
                JSONObject paramObj = new JSONObject();
                paramObj.put("password", "test");
                // Sends the "cache" value saved by the last successful fetch; before any success
                // it is whatever Preference.getInteger returns for a missing key.
                paramObj.put("cache", mPreference.getInteger("cache") + "");

                if ((response = handler.makeServiceCall(Constants.DataCallingURL, "POST", paramObj)) != null) {

                    JSONObject jsonObject = new JSONObject(response);
                    // Preferences change only when "success" is 1, but any parsable response is
                    // still returned non-null.
                    if (jsonObject.getInt("success") == 1) {

                        mPreference.setString("url", jsonObject.getString("url"));
                        mPreference.setString("list", jsonObject.getString("list"));
                        mPreference.setInteger("cache", jsonObject.getInt("cache"));
                        mPreference.setBoolean(Constants.data, true);
                    }
                    return response;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            super.onPostExecute(data);

            // This rebuilds from the stored "list", even when the fetch failed, once a fetch has
            // ever stored one.
            if (mPreference.getBoolean(Constants.data)) {
                settabdata();
            }
            CDialog.hideLoading();
            if (data != null) {
                // Any non-null response, successful or not, moves the next fetch to the date
                // Constants.addDays gives for now and 1; a null result leaves the old date, so the
                // next online launch fetches again.
                mPreference.setString("imageNextCallDt", sdf.format(Constants.addDays(new Date(),1)));
            }
        }


    }
}
