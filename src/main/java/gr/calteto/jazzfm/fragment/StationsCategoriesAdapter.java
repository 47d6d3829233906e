/*
 * Binds each category map to a list row that shows its "name" value in a bold condensed font and a
 * text size picked from screen density. Rows are inflated once and then recycled through a
 * ViewHolder kept in the row's tag. The hasBlur flag passed to the constructor picks the row
 * background colour on every bind.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StationsCategoriesAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private Activity activity;

    private int layoutResourceId;
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();
    private ImageLoader imageLoader;

    private int txtSize;
    private int txtSizeMoto;

    private static boolean inList;

    private String hasBlur;

    private static final String PREFS_NAME = "prefs3ds";


    /**
     * Both typefaces are read from the app assets each time an adapter is built, not once per row.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");


    /**
     * The same list is handed to ArrayAdapter and kept in data, so getView reads from the list the
     * base adapter counts.
     */
    public StationsCategoriesAdapter(Activity act, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, String hasBlur) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.activity = act;
        this.data = data;
        this.hasBlur = hasBlur;

        // Uses the shared ImageLoader singleton and initialises it with the default configuration
        // built from the application context.
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));


        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The density cut-off is above 240: a 320 dpi screen gets 22 and 16, while a 240 dpi
        // screen gets 18 and 16; setTextSize treats these numbers as scaled pixels.
        txtSize = (dm.densityDpi>240)?22:18;
        txtSizeMoto = (dm.densityDpi>240)?20:16;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        // Font, size and colour are set only when a row is first inflated, because a recycled row
        // already carries them.
        if (row == null) {
            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(layoutResourceId, null);

            holder.rowLnr = (LinearLayout) row.findViewById(R.id.rowLnr);
            holder.name = (TextView) row.findViewById(R.id.name);

            holder.name.setTextSize(txtSize);
            holder.name.setTypeface(font_bold);
            holder.name.setTextColor(App.getContext().getResources().getColor(R.color.list_title_txt));

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();

        }

        // Only the exact string "yes" selects the blurred colour; null or any other value gives
        // the plain colour, and this runs for new and recycled rows alike.
        if (hasBlur!=null && hasBlur.equals("yes")){
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));

        }else{
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));
        }

        // Each item is a map whose label sits under the "name" key.
        HashMap<String, String> parentCategoryList = data.get(position);
        holder.name.setText(parentCategoryList.get("name"));


        return row;
    }

    /**
     * Holds the row's view lookups so that a recycled row skips findViewById.
     */
    static class ViewHolder {
        LinearLayout rowLnr;
        TextView name;
    }



}
