/*
 * Shows a start screen with a grid of promoted apps and a button that opens MainActivity. onCreate
 * first fills the grid from the JSON response cached in default SharedPreferences under "AdJson".
 * It then starts AdsOperation when that cache or its "nextCallDate" is missing, or when the
 * current time is past that date. AdsOperation POSTs form-encoded parameters to the URL in
 * R.string.ads_json; on a parsable reply it refreshes the adapter and stores the reply with a new
 * next-call date. The grid expects an object with a "url" icon prefix and a "list" array of items
 * carrying "nm", "ic" and "id".
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.Utils.Constants;

import com.bumptech.glide.Glide;

import iApp.Wallpaper.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdActivity extends AppCompatActivity implements View.OnClickListener {

    Button startBtn;
    /**
     * Holds "AdJson", the raw text of the last parsable ad response, and "nextCallDate", formatted
     * with sdf; both are written together in onPostExecute.
     */
    SharedPreferences mPreference;
    RelativeLayout adLayout;

    ImageView policyBtn;

    /**
     * Stored next-call dates are written and parsed with this same 24-hour pattern. If its layout
     * changes, dates saved earlier fail to parse, and then no refetch happens.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());

    RecyclerView adsView;
    AdViewAdapter adViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ad);
        mPreference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        startBtn = findViewById(R.id.btn_start);
        startBtn.setOnClickListener(this);

        adLayout = findViewById(R.id.adLayout);

        adsView = findViewById(R.id.recycler_view);
        // Three columns per row.
        adsView.setLayoutManager(new GridLayoutManager(this, 3));
        JSONObject adJson = null;
        try {
            // With no cache the default "{}" parses to an empty object, so the adapter constructor
            // falls into its JSONException branch and starts with an empty list.
            adJson = new JSONObject(mPreference.getString("AdJson","{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adViewAdapter = new AdViewAdapter(this,adJson);
        adsView.setAdapter(adViewAdapter);

        // A missing key means no reply has ever been stored, so fetch at once; otherwise fetch
        // only when now is strictly later than the stored threshold (compareTo > 0).
        if (mPreference.getString("AdJson", null)==null || mPreference.getString("nextCallDate", null)==null) {
            new AdsOperation(getResources().getString(R.string.ads_json)).execute("");
        }else{
            String nxtCallDt = mPreference.getString("nextCallDate", null);
            Date curDate = new Date();
            try {
                if (curDate.compareTo(sdf.parse(nxtCallDt)) > 0){
                    new AdsOperation(getResources().getString(R.string.ads_json)).execute("");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        policyBtn = findViewById(R.id.policyBtn);
        policyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                startActivity(new Intent(this, MainActivity.class));
                break;

            case R.id.policyBtn:
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(getString(R.string.policy_url)));
                startActivity(i);
                break;
        }
    }

    /**
     * Builds a form-encoded body in the JSONObject's key order, with each key and value
     * URL-encoded as UTF-8; for example {"appId":"a b"} gives "appId=a+b", and an empty object
     * gives "".
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The flag makes '&' go only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Binds each element of the "list" array to one grid cell: "nm" is the label, "url" + "ic" is
     * the icon, and the share-link string + "id" is the link opened on tap.
     */
    class AdViewAdapter extends RecyclerView.Adapter<AdViewHolder>{

        LayoutInflater inflater;
        JSONArray adList;
        String appLink;
        String iconPath;
        Context context;

        public AdViewAdapter(Context context,JSONObject jsonObject) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            try{
                // Both keys are needed; if "list" parses but "url" is missing, adList is still
                // reset to an empty array, so getItemCount never sees null.
                adList = jsonObject.getJSONArray("list");
                iconPath = jsonObject.getString("url");
            }catch (JSONException e){
                adList = new JSONArray();
            }
            appLink = context.getString(R.string.menu_share_link);
        }

        /**
         * Redraws only when both keys read; a missing key logs the exception and skips
         * notifyDataSetChanged.
         */
        public void refresh(JSONObject result){
            try {
                adList = result.getJSONArray("list");
                iconPath = result.getString("url");
                notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.ad_item,parent,false);
            return new AdViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AdViewHolder holder, int position) {
            try {
                JSONObject  obj = adList.getJSONObject(position);
                // Plain concatenation, so with a prefix of "icons/" and "ic" "a.png" the request
                // is for "icons/a.png".
                String imageUrl = iconPath + obj.getString("ic");
                // final because the click listener below captures it.
                final String appUrl = appLink + obj.getString("id");
                holder.tvName.setText(obj.getString("nm"));
                Glide.with(context).load(imageUrl).apply(Constants.albumoption).into(holder.imageView);
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                        context.startActivity(i);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return adList.length();
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder{

        ImageView imageView;
        TextView tvName;
        CardView cardView;
        public AdViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view);
            imageView = itemView.findViewById(R.id.appIcon);
            tvName = itemView.findViewById(R.id.appName);
        }
    }



    /**
     * Performs the ad fetch off the main thread; the String passed to execute is not read.
     */
    private class AdsOperation extends AsyncTask<String, Void, String> {
        String url;

        public AdsOperation(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... jsonString) {
            try {
                URL serverAddress = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) serverAddress.openConnection();
                // Enabling output makes HttpURLConnection send the request as a POST.
                connection.setDoOutput(true);
                connection.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("appId", "com.example.mehndidesign");

                OutputStream OS = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                OS.close();

                // The status is not checked; for error statuses getInputStream throws, which lands
                // in the catch and yields null.
                connection.getResponseCode();

                // read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuffer sb = new StringBuffer();

                String line = null;
                // readLine drops line breaks, so a multi-line reply is joined into one string,
                // which is enough for JSON parsing.
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                reader.close();

                return sb.toString();

            } catch (Exception e) {
                // Any failure returns null, so onPostExecute stores nothing and the old cache and
                // date stay; the next launch tries again if the date has passed or is missing.
                System.out.println("AdActivity.AdsOperation.doInBackground()" + e);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Only text that parses as JSON is cached and re-dated; a null or unparsable reply
            // leaves preferences untouched.
            if (result != null){
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    adViewAdapter.refresh(jsonObject);
                    SharedPreferences.Editor editor = mPreference.edit();
                    editor.putString("AdJson",result);
                    // Stores the date returned by Constants.addDays for now and 3, which onCreate
                    // compares against on later launches to decide whether to fetch again.
                    editor.putString("nextCallDate", sdf.format(Constants.addDays(new Date(),3)));
                    editor.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
