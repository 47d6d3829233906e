/*
 * Binds each recently-played entry, a map with "artist", "song", "date", "time" and "station"
 * keys, to a row view, reusing inflated rows through a ViewHolder kept in the view's tag. The
 * constructor picks text sizes from screen density once, so every row built later uses the same
 * sizes. Each bound row gets a search button that opens a YouTube search for "artist - song". When
 * sharing is enabled, a share button captures the activity window, saves the image and sends it
 * with text and a shortened store link through a chooser.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import widgets.InternetAvailability;
import widgets.TinyUrl;

public class RecentlyPlayedAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private Activity activity;
    private int layoutResourceId;
    private boolean hasShare;
    private String hasBlur;
    /**
     * The constructor replaces this empty list with the caller's list object, which is also handed
     * to the superclass, so later changes the caller makes to that list appear after
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    private ImageLoader imageLoader;
    /**
     * Both typefaces are loaded from assets through the application context each time an adapter
     * instance is created, then shared by all of its rows.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    private int txtSize;
    private int txtSizeMoto;
    private boolean isNetwork;

    /**
     * hasBlur selects the row background only when it equals "yes". isNetwork decides whether the
     * station column is shown. activity is used to capture the window and to start the share and
     * browser intents.
     */
    public RecentlyPlayedAdapter(Activity activity, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, boolean hasShare, String hasBlur, boolean isNetwork) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.activity = activity;
        this.data = data;
        this.hasShare = hasShare;
        this.hasBlur = hasBlur;
        this.isNetwork = isNetwork;


        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // text sizes depend on screen density (above hdpi vs. hdpi and below)
        this.txtSize = 17;
        if (dm.densityDpi > 240)
            this.txtSize = 19;

        // For example, densityDpi 320 gives txtSize 19 and txtSizeMoto 17, while densityDpi 240
        // gives 17 and 15.
        this.txtSizeMoto = 17;
        if (dm.densityDpi <= 240)
            this.txtSizeMoto = 15;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder {
        LinearLayout rowLnr;
        TextView artist;
        TextView song;
        TextView date;
        TextView time;
        TextView station;
        ImageView searchBtn;
        ImageView shareBtn;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // Fonts, sizes and the artist color are set only when a row is first inflated, because
        // they do not depend on the item. Recycled rows keep these settings.
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated without a parent, so the row is not attached here and
            // ListView attaches it itself.
            row = vi.inflate(layoutResourceId, null);

            holder.rowLnr = (LinearLayout) row.findViewById(R.id.rowLnr);
            holder.artist = (TextView) row.findViewById(R.id.artist);
            holder.song = (TextView) row.findViewById(R.id.song);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.station = (TextView) row.findViewById(R.id.station);
            holder.searchBtn = (ImageView) row.findViewById(R.id.searchBtn);
            holder.shareBtn = (ImageView) row.findViewById(R.id.shareBtn);
            holder.time = (TextView) row.findViewById(R.id.time);


            holder.artist.setTextSize(txtSize);
            holder.artist.setTypeface(font_bold);
            holder.artist.setTextColor(App.getContext().getResources().getColor(R.color.list_title_txt));

            holder.song.setTypeface(font_light);
            holder.song.setTextSize(txtSizeMoto);

            holder.station.setTypeface(font_light);
            holder.station.setTextSize(txtSizeMoto);

            holder.date.setTypeface(font_light);
            holder.time.setTypeface(font_bold);
            holder.date.setTextSize(txtSizeMoto);
            holder.time.setTextSize(txtSizeMoto);


            row.setTag(holder);

        } else {
            holder = (ViewHolder) row.getTag();
        }

        // A null or any value other than "yes" falls through to the non-blur color.
        if (hasBlur != null && hasBlur.equals("yes"))
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));
        else
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));


        // position indexes the same list the caller holds, so the row always reflects that list's
        // current contents.
        HashMap<String, String> item = data.get(position);

        // These are final so the click listeners below can capture them. Listeners are set again
        // on every bind, so a recycled row acts on the item it now shows.
        final String artist = item.get("artist");
        final String song = item.get("song");

        holder.artist.setText(artist);
        holder.song.setText(song);

        holder.date.setText(item.get("date"));
        holder.time.setText(item.get("time"));

        // The station text is shown only for the network application type. Otherwise the view is
        // made INVISIBLE, so it still takes up its space in the layout.
        if (isNetwork) {
            holder.station.setText(item.get("station"));
            holder.station.setVisibility(View.VISIBLE);
        } else {
            holder.station.setText(item.get(""));
            holder.station.setVisibility(View.INVISIBLE);
        }


        if (hasShare) {
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The notice appears at once on the click, before the capture and share work
                    // starts on the background thread.
                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap btmp;
                            // The decor view covers the whole window, so the capture holds the
                            // entire screen and not just this row.
                            View v1 = activity.getWindow().getDecorView();
                            btmp = AppService.captureScreen(v1);

                            // When the capture returns null, saving is skipped, but the intent is
                            // still built and getImageUri still receives that null bitmap.
                            if (btmp != null) {
                                try {
                                    AppService.saveImage(btmp, App.getContext());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            final String packagename = App.getContext().getPackageName();
                            final String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;
                            // For example, artist "A" with song "B" gives "A - B". An empty or
                            // null song leaves just "A".
                            String shareText = artist;
                            if (song != null && song.length() > 0)
                                shareText = artist + " - " + song;

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The text is followed by the shortened store link on its own line.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + TinyUrl.getTinyUrl(googleplayLink));
                            sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(App.getContext(), btmp));
                            // The MIME type matches the image passed in EXTRA_STREAM.
                            sendIntent.setType("image/*");
                            activity.startActivity(Intent.createChooser(sendIntent, App.getContext().getString(R.string.sent_to)));
                        }
                    }).start();
                }
            });
        } else {
            holder.shareBtn.setVisibility(View.GONE);
        }


        // The search button is wired for every row, whether or not sharing is enabled.
        holder.searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For example, artist "A B" and song "C" give the query "A%20B%20-%20C", since
                // Uri.encode percent-encodes spaces and leaves "-" as it is.
                final String webLink = "https://www.youtube.com/results?search_query=" + Uri.encode(artist + " - " + song);

                // The browser is opened only when a network connection is reported. Otherwise an
                // alert notice is shown.
                if (InternetAvailability.isNetworkAvailable()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                            activity.startActivity(browserIntent);
                        }
                    }).start();
                } else {
                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                }

            }
        });

        return row;
    }
}
