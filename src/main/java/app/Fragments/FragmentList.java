/*
 * Builds the grid of one category's thumbnails from its arguments and the stored settings, and
 * hands a tapped image to the full-screen pager. onCreateView joins three parts into one URL per
 * image: the stored base "url", the category name that "pos" picks from the stored "list", and
 * each file name of "data". An ArrayAdapter over those URLs makes fixed-height ImageViews that
 * Glide fills. A tap records the index in the static selectedpos, then replaces the container's
 * fragment with FullScreenImgesFragment, passing on the same two arguments unchanged.
 */
package app.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.MainActivity;
import app.Utils.Constants;
import app.Utils.Preference;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import iApp.Wallpaper.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category's images as a grid of thumbnails. The arguments are "pos", the category's index in
 * the stored "list" object's names(), and "data", the JSON array of its file names. Tapping a
 * thumbnail opens the full-screen pager at that image, on the back stack.
 */
public class FragmentList extends Fragment {
    /** The tapped image, where the full-screen pager opens. */
    public static int selectedpos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // The pager shows its images through Universal Image Loader; a second init is ignored.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getContext()));
        final String data = getArguments().getString("data");
        final String pos = getArguments().getString("pos");
        Preference mPreference = new Preference(getContext());
        ArrayList<String> imageUrls = new ArrayList<String>();
        // A JSON error is caught and only logged, so the grid shows the URLs built before it,
        // possibly none.
        try {
            JSONArray array = new JSONArray(data);
            String categoryUrl = mPreference.getString("url") + new JSONObject(mPreference.getString("list")).names().getString(Integer.parseInt(pos)) + "/";
            for (int i = 0; i < array.length(); i++) {
                imageUrls.add(categoryUrl + array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GridView gridView = view.findViewById(R.id.gridview);
        // Half the screen width in pixels: a screen 720 px wide gives thumbnails 360 px tall.
        final int thumbHeight = getResources().getDisplayMetrics().widthPixels / 2;
        gridView.setAdapter(new ArrayAdapter<String>(getContext(), 0, imageUrls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                // Only a new view gets layout params; a recycled one already has them, and Glide
                // replaces whatever it showed.
                if (imageView == null) {
                    imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, thumbHeight));
                }
                Glide.with(FragmentList.this).load(getItem(position)).apply(Constants.albumoption).into(imageView);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The index goes in the static field, not in the arguments built below.
                selectedpos = position;
                MainActivity.hideMain();
                Fragment fragment = new FullScreenImgesFragment();
                Bundle args = new Bundle();
                args.putString("data", data);
                args.putString("pos", pos);
                fragment.setArguments(args);
                // On the back stack, so back pops the pager and returns to this grid, as PagerTest
                // checks.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontainer, fragment).addToBackStack(null).commit();
            }
        });
        return view;
    }
}
