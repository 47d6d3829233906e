/*
 * Builds the rows of a program or producer list from maps of strings, one map per position.
 * getView inflates and styles a row only when no recycled view is passed, and caches its child
 * views in a ViewHolder stored as the view's tag. Every call then fills the row from the map at
 * that position. The isProducers flag is fixed at construction and decides whether the time view
 * is styled and filled. Images load through the Universal Image Loader singleton with one shared
 * placeholder drawable.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each item is a HashMap read through the keys timestart, timeend, title, description and image.
 * The data field holds the same list object passed to the ArrayAdapter superclass.
 */
public class ProgramFragmentItemAdapter extends ArrayAdapter<HashMap<String, String>> {

        private Activity activity;
        private int layoutResourceId;
        private Context context;
        private ArrayList<HashMap<String, String>> data = new ArrayList<> ();
        /**
         * Both typefaces are loaded from assets once per adapter instance and shared by every row
         * it styles.
         */
        private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
        private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
        /**
         * When true, the time view is neither styled nor given text, so it keeps whatever the
         * layout defines.
         */
        private boolean isProducers;
        DisplayImageOptions options;
        private com.nostra13.universalimageloader.core.ImageLoader imageLoader;

        public ProgramFragmentItemAdapter(Activity act, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, boolean isProducers) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.activity=act;
            this.data = data;
            this.isProducers = isProducers;
            // The loader is a process-wide singleton; init runs with the default configuration
            // each time an adapter is built, before any displayImage call from getView.
            this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
            // The no_program drawable stands in while loading, on failure and for an empty URI.
            // Results are cached on disk and in memory, so scrolling back to a row does not fetch
            // the image again.
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.no_program) 
                    .showImageOnFail(R.drawable.no_program) 
                    .showImageForEmptyUri(R.drawable.no_program) 
                    .resetViewBeforeLoading(false)
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .build();
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // Only a freshly inflated row gets child lookups and styling, so this block runs once
            // per row view, not once per position.
            if(view == null)
            {
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutResourceId, null);
                holder.time = (TextView) view.findViewById(R.id.time);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.description = (TextView) view.findViewById(R.id.description);
                holder.image = (CircularImageView) view.findViewById(R.id.image);

                // On tablets the image is forced to a centered 220dp square; at a density of 2.0
                // that is 440 by 440 pixels. The cast to LinearLayout params requires the image to
                // sit directly in a LinearLayout.
                boolean isTablet = App.getContext().getResources().getBoolean(R.bool.isTablet);
                if(isTablet) {
                    float pxW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, App.getContext().getResources().getDisplayMetrics());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) pxW, (int) pxW);
                    params.gravity = Gravity.CENTER;
                    holder.image.setLayoutParams(params);
                }

                holder.image.setBorderColor(Color.WHITE);
                holder.image.setBorderWidth(2);

                holder.title.setTextSize(22);
                holder.title.setTypeface(font_bold);
                holder.title.setTextColor(App.getContext().getResources().getColor(R.color.program_title_txt));

                holder.description.setTextSize(20);
                holder.description.setTypeface(font_light);
                holder.description.setTextColor(App.getContext().getResources().getColor(R.color.program_description_txt));

                if(!isProducers) {
                    holder.time.setTextSize(20);
                    holder.time.setTypeface(font_light);
                    holder.time.setTextColor(App.getContext().getResources().getColor(R.color.program_time_txt));
                }

                // The holder is stored as the tag so the else branch can recover the child views
                // without findViewById.
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            // Every field below is set on every call, with empty text in the fallback branches, so
            // a recycled row never shows the previous position's content.
            HashMap<String, String> item = data.get(position);
            if(!isProducers) {
                // AppService.convertProgramTime combines the start and end strings into the
                // displayed time text.
                holder.time.setText(AppService.convertProgramTime(item.get("timestart"),item.get("timeend")));
            }
            // A null title or the literal take3dsenglish value is shown as empty text. The same
            // rule applies to description and image below.
            if(item.get("title")!=null && !item.get("title").equals("take3dsenglish")) {
                holder.title.setText(item.get("title"));
            } else {
                holder.title.setText("");
            }
            if(item.get("description")!=null && !item.get("description").equals("take3dsenglish")) {
                holder.description.setText(item.get("description"));
            } else {
                holder.description.setText("");
            }
            String img = item.get("image");
            if(img!=null && !img.equals("take3dsenglish")) {
                imageLoader.displayImage(img, holder.image, options);
            } else imageLoader.displayImage("drawable://" + R.drawable.no_program, holder.image, options);

            return view;
        }

        /**
         * Caches the four child views of one inflated row; being static, it holds no reference to
         * the adapter.
         */
        static class ViewHolder
        {
            TextView time;
            TextView title;
            TextView description;
            CircularImageView image;
        }
    }
