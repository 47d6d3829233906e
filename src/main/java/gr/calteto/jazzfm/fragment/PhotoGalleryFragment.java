/*
 * Shows the photo gallery as an image grid and opens PhotoGalleryItemActivity when a cell is
 * tapped. onCreateView parses PlayerFragment.photogallery into a list of maps holding imagelink
 * and advlink. The inner adapter reads that list to display images, and the click listener passes
 * the whole list plus the tapped position to the item activity. Images are loaded and cached by
 * Universal Image Loader.
 */
package gr.calteto.jazzfm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.PhotoGalleryItemActivity;
import gr.calteto.jazzfm.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGalleryFragment extends Fragment {
    View view;
    private ArrayList<HashMap<String, String>> photoGalleryList;

    public static PhotoGalleryFragment newInstance() {
        return new PhotoGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_photo_gallery, container, false);

        photoGalleryList = new ArrayList<HashMap<String, String>>();
        try {
            // Rows are looked up by the keys "0", "1", up to length - 1, so the keys must run
            // consecutively from zero. A gap throws and leaves only the rows parsed before it.
            JSONObject photos = new JSONObject(PlayerFragment.photogallery);
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(String.valueOf(i));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("imagelink", photo.getString("imagelink"));
                map.put("advlink", photo.getString("advlink"));
                photoGalleryList.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        // "yes" selects the light blur colour, and null or any other value selects the non-blur
        // one.
        String hasBlur = AppService.blurredbackground;
        if (hasBlur != null && hasBlur.equals("yes")) {
            gridView.setBackgroundColor(getResources().getColor(R.color.blur_light));
        } else {
            gridView.setBackgroundColor(getResources().getColor(R.color.blur_no_light));
        }
        gridView.setAdapter(new PhotoGalleryAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PhotoGalleryItemActivity.class);
                // The position travels as a String, and the list as a Serializable ArrayList of
                // HashMaps, so the receiving activity has to read both with matching types.
                intent.putExtra("position", String.valueOf(position));
                intent.putExtra("list", photoGalleryList);
                startActivity(intent);
            }
        });

        return view;
    }

    class PhotoGalleryAdapter extends BaseAdapter {
        /**
         * ImageLoader is a process-wide singleton, and each new adapter initialises it with the
         * default configuration.
         */
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;

        PhotoGalleryAdapter() {
            imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
            // Transparent placeholders cover loading, empty URIs and failures. Results are cached
            // in memory and on disk, so scrolling back can reuse them.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(android.R.color.transparent)
                    .showImageForEmptyUri(android.R.color.transparent)
                    .showImageOnFail(android.R.color.transparent)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public int getCount() {
            return photoGalleryList.size();
        }

        @Override
        public Object getItem(int position) {
            return photoGalleryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
                // Inflating with the parent but without attaching applies the cell's layout
                // params, leaving the grid to add the cell itself.
                cell = LayoutInflater.from(App.getContext()).inflate(R.layout.photo_gallery_cell, parent, false);
            }
            // Loads the row's imagelink asynchronously into the cell's ImageView, using the
            // options above.
            imageLoader.displayImage(photoGalleryList.get(position).get("imagelink"), (ImageView) cell.findViewById(R.id.image), options);
            return cell;
        }
    }
}
