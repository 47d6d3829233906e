/*
 * Binds a list of weather entries, each a string map, to rows of one layout resource. Rows are
 * reused through the ListView recycling pattern: a new row is inflated once, its child views are
 * cached in a holder stored as the row's tag, and each later call only rebinds text, fonts, icon
 * and background. Fonts and text sizes are fixed when the adapter is built, and the blur flag
 * picks the row background color.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import widgets.DateTimeFormat;

public class WeatherAdapter extends ArrayAdapter<HashMap<String, String>> {
    int textSize;
    String hasBlur;
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    /**
     * Both typefaces are loaded from the application assets once per adapter instance rather than
     * once per row.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
    int textSizeSmall;
    private int layoutResourceId;
    private Context context;


    public WeatherAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, String hasBlur) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.hasBlur = hasBlur;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // At 240 dpi textSize is 17 and textSizeSmall is 15; at 320 dpi they are 19 and 17.
        textSize = dm.densityDpi > 240?19:17;
        textSizeSmall = dm.densityDpi <= 240?15:17;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // First row gets its own view type
        return (position == 0) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The adapter's context must be an Activity here, otherwise the cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new ViewHolder();
            holder.day = (TextView) row.findViewById(R.id.day);
            holder.degree = (TextView) row.findViewById(R.id.degree);
            holder.max = (TextView) row.findViewById(R.id.max);
            holder.min = (TextView) row.findViewById(R.id.min);
            holder.icon = (ImageView) row.findViewById(R.id.icon);
            holder.humidity = (TextView) row.findViewById(R.id.humidity);
            holder.speed = (TextView) row.findViewById(R.id.speed);
            holder.rowLnr = (LinearLayout) row.findViewById(R.id.rowLnr);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        // Only the exact string "yes" selects blur_list; null or any other value selects
        // blur_list_no.
        if (hasBlur != null && hasBlur.equals("yes")) {
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));
        } else {
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));
        }


        HashMap<String, String> item = data.get(position);

        // Fonts and size are set again on every bind, including on rows taken from recycling.
        holder.day.setTextSize(textSizeSmall);
        holder.day.setTypeface(font_light);
        holder.degree.setTypeface(font_bold);
        holder.max.setTypeface(font_bold);
        holder.min.setTypeface(font_bold);
        holder.humidity.setTypeface(font_bold);
        holder.speed.setTypeface(font_bold);



        // "dt" is in seconds
        Date parsedDate = new Date(Long.parseLong(item.get("dt")) * 1000);

        // An icon code such as "01d" becomes the drawable name "a01d".
        String wname = "a"+item.get("icon");
        int weathericon = getWeatherResource(context, wname);
        holder.icon.setImageResource(weathericon);

        holder.day.setText(DateTimeFormat.parseDate(parsedDate, false));
        holder.degree.setText(item.get("degree"));
        // The label resource is joined directly to the value with no separator, and a missing key
        // appends the text "null".
        holder.max.setText(context.getResources().getString(R.string.max)+item.get("max"));
        holder.min.setText(context.getResources().getString(R.string.min)+item.get("min"));
        holder.humidity.setText(context.getResources().getString(R.string.humidity)+item.get("humidity"));
        holder.speed.setText(context.getResources().getString(R.string.speed)+item.get("speed"));


        return row;
    }


    public int getWeatherResource(Context contextTmp, String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the application package.
        int resId = contextTmp.getResources().getIdentifier(name, "drawable", contextTmp.getApplicationContext().getPackageName());
        return resId;
    }



    /**
     * Caches the row's child views, filled once at inflation so rebinding skips findViewById.
     */
    static class ViewHolder {
        TextView day;
        TextView degree;
        TextView max;
        TextView min;
        ImageView icon;
        TextView humidity;
        TextView speed;
        LinearLayout rowLnr;
    }

}
