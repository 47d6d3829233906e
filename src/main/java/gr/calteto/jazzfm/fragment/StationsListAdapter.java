/*
 * Binds station rows, each a map with "name", "moto", "logo" and "onlineid", into the layout given
 * at construction, using a ViewHolder cached on each row. Every call to getView restyles the
 * recycled row and rebinds it: background, text, logo with fallbacks, share button, and a favorite
 * toggle. Favorites live in the static StationsListFragment.favsList. Each toggle writes that
 * whole list, comma-joined, to the "favorites" preference. While the saved "userselection" is
 * "favorites", unfavoriting a station also removes it from this adapter's list.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class StationsListAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private Activity activity;

    private int layoutResourceId;
    /**
     * This is the same list handed to ArrayAdapter, so data.remove followed by
     * notifyDataSetChanged changes the rows on screen.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<>();

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    private int txtSize;
    private int txtSizeMoto;

    private boolean hasShare;
    /**
     * Only the exact string "yes" picks the blur row background; null or any other value picks the
     * plain one.
     */
    private String hasBlur;

    /**
     * Read once from AppService.nostationimage when the adapter is built, so later changes to it
     * are not seen.
     */
    private String noImageStation;
    private static final String PREFS_NAME = "prefs3ds";


    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");


    public StationsListAdapter(Activity act, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, boolean hasShare, String hasblur) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.activity = act;
        this.data = data;
        this.hasShare = hasShare;
        this.hasBlur = hasblur;

        // ImageLoader is a process-wide singleton, configured here with library defaults before
        // any row asks it for an image.
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));


        // A transparent placeholder shows while an image loads, and the no_station drawable shows
        // for an empty URI or a failed load; results are cached in memory and on disk.
        this.options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(R.drawable.no_station)
                .showImageOnFail(R.drawable.no_station)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();



        // Screens above 160 dpi get larger text. At 240 dpi the name is 20 and the motto 18; at
        // 160 dpi they are 16 and 14.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        txtSize = (dm.densityDpi>160)?20:16;
        txtSizeMoto = (dm.densityDpi>160)?18:14;

        this.noImageStation = AppService.nostationimage;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ViewHolder holder;

        // Child lookups, fonts, sizes and colors are set once per newly inflated row and kept
        // through the tag. Everything below runs on every call, because a recycled row still shows
        // the previous position's state.
        if (row == null) {
            holder = new ViewHolder();

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(layoutResourceId, null);

            holder.rowLnr = (LinearLayout) row.findViewById(R.id.rowLnr);
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.moto = (TextView) row.findViewById(R.id.moto);
            holder.logo = (ImageView) row.findViewById(R.id.logo);
            holder.favoriteBtn = (ImageView) row.findViewById(R.id.favoriteBtn);
            holder.shareBtn = (ImageView) row.findViewById(R.id.shareBtn);

            holder.name.setTextSize(txtSize);
            holder.name.setTypeface(font_bold);
            holder.name.setTextColor(App.getContext().getResources().getColor(R.color.list_title_txt));

            holder.moto.setTextSize(txtSizeMoto);
            holder.moto.setTypeface(font_light);
            holder.moto.setTextColor(App.getContext().getResources().getColor(R.color.list_subtitle_txt));

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();

        }

        if (hasBlur!=null && hasBlur.equals("yes")){
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));

        }else{
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));
        }

        HashMap<String, String> stationList = data.get(position);
        // The "name" entry must be present, since toUpperCase is called on it directly.
        holder.name.setText(stationList.get("name").toUpperCase());
        holder.moto.setText(stationList.get("moto"));

        // Fall back to the configured default image, then to the bundled drawable
        String logoUrl = stationList.get("logo");
        if (logoUrl == null || logoUrl.equals("take3dsenglish")) {
            if (noImageStation != null && !noImageStation.equals("take3dsenglish")) {
                logoUrl = noImageStation;
            } else {
                logoUrl = "drawable://" + R.drawable.no_station;
            }
        }

        imageLoader.displayImage(logoUrl, holder.logo, options);

        final String name = stationList.get("name");
        final String moto = stationList.get("moto");

        if (hasShare) {
            // The listener is replaced on every bind, so it always holds this position's name and
            // motto.
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);

                    // Without storage permission, the click shares text only when a rationale
                    // should be shown; otherwise it requests the permission with request code 0
                    // and shares nothing this time. With permission, it shares text plus a
                    // screenshot.
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            new Thread(new Runnable() {
                                public void run() {

                                    // Example: name "Jazz" and motto "Late" give "Jazz - Late",
                                    // followed by a blank line and the store link for this app's
                                    // package; an empty motto leaves only the name.
                                    String msg = name;
                                    if (moto != null && moto.length() > 0) {
                                        msg = name + " - " + moto;
                                    }

                                    String packagename = context.getPackageName();
                                    String myappURL = "https://play.google.com/store/apps/details?id=" + packagename;

                                    msg = msg + " \n\n " + myappURL;


                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                    sendIntent.setType("text/plain");

                                    activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));

                                }
                            }).start();

                        } else {

                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    0);
                        }

                    } else {

                        // The whole window's decor view is captured as a bitmap on the click's
                        // thread and saved before the background thread builds the intent. A
                        // failed save is only logged.
                        View relativeLayout = activity.getWindow().getDecorView();
                        final Bitmap btmp = AppService.captureScreen(relativeLayout);
                        if (btmp != null) {
                            try {
                                AppService.saveImage(btmp, context);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        new Thread(new Runnable() {
                            public void run() {

                                String msg = name;
                                if (moto != null && moto.length() > 0) {
                                    msg = name + " - " + moto;
                                }

                                String packagename = context.getPackageName();
                                String myappURL = "https://play.google.com/store/apps/details?id=" + packagename;

                                msg = msg + " \n\n " + myappURL;


                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(context, btmp));
                                sendIntent.setType("image/*");

                                activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));

                            }
                        }).start();
                    }
                }
            });

        } else {
            // hasShare is fixed for the adapter's lifetime, so a hidden button never needs to be
            // shown again on a recycled row.
            holder.shareBtn.setVisibility(View.GONE);
        }

        final String onlineId = stationList.get("onlineid");
        final String stationName = stationList.get("name");
        final ImageView favBtn = holder.favoriteBtn;
        final int pos = position;

        // The icon is reset on every bind so that a recycled row never keeps another station's
        // favorite state.
        if (StationsListFragment.favsList.contains(onlineId)) {
            holder.favoriteBtn.setImageResource(R.drawable.favorite_icon_selected);

        } else {
            holder.favoriteBtn.setImageResource(R.drawable.favorite_icon_unselected);

        }

        holder.favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Membership is keyed by "onlineid", and each branch rewrites the whole list.
                // Example: favsList ["12","7"] is saved as "12,7". apply writes asynchronously.
                if (!StationsListFragment.favsList.contains(onlineId)) {
                    StationsListFragment.favsList.add(onlineId);

                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("favorites", TextUtils.join(",", StationsListFragment.favsList));
                    editor.apply();

                    SideMenuActivity.setCrouton(stationName + ": " + App.getContext().getResources().getString(R.string.add_to_favorites), Style.CONFIRM);

                    favBtn.setImageResource(R.drawable.favorite_icon_selected);
                } else {
                    StationsListFragment.favsList.remove(onlineId);

                    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("favorites", TextUtils.join(",", StationsListFragment.favsList));
                    editor.apply();

                    SideMenuActivity.setCrouton(stationName + ": " + App.getContext().getResources().getString(R.string.remove_from_favorites), Style.ALERT);

                    favBtn.setImageResource(R.drawable.favorite_icon_unselected);
                    // A missing "userselection" value counts as "all", so the row is removed only
                    // when favorites are explicitly selected.
                    String select = settings.getString("userselection", "all");
                    // In the favorites view, an unfavorited station leaves the list
                    if (select != null && select.equals("favorites")) {
                        // pos is the position captured when this row was bound. Once the last
                        // favorite is gone, the no-favorites message is shown.
                        data.remove(pos);
                        StationsListAdapter.this.notifyDataSetChanged();
                        if (data.size() == 0) {
                            SideMenuActivity.setCrouton(context.getResources().getString(R.string.no_favorites), Style.ALERT);

                        }
                    }
                }
            }
        });


        return row;
    }

    /**
     * Holds one row's child views, looked up once at inflation and reused through the row's tag.
     */
    static class ViewHolder {
        LinearLayout rowLnr;
        TextView name;
        TextView moto;
        ImageView logo;
        ImageView favoriteBtn;
        ImageView shareBtn;
    }

}
