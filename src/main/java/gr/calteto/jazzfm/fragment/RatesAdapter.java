/*
 * Builds the rows of a rated-songs list, each showing artist, song, average rating and vote count,
 * with a search button and an optional share button. getView inflates and styles a row only when
 * no recycled view is given. On every call it then sets the background, splits the title into
 * artist and song, and wires both buttons with listeners that capture those two strings. The share
 * listener branches on storage permission: with it, the visible window is captured and shared as
 * an image plus text; without it, the user gets either a text-only share or a permission request.
 * The search button opens a video search for the song when the network is reported available.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

/**
 * Items are maps with title, avg and votes keys; the title is expected in artist - song form.
 */
public class RatesAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Activity activity;
    private int layoutResourceId;
    private Context context;
    private ArrayList<HashMap<String, String>> data = new ArrayList<> ();
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
    /**
     * The text sizes are fixed at construction from the screen density and reused by every
     * inflated row.
     */
    private int txtSize;
    private int txtSizeMoto;
    /**
     * Compared against yes on every getView call to choose between the blur_list and blur_list_no
     * background colors; null counts as no.
     */
    private String hasBlur;
    /**
     * When false, every row's share button is hidden and gets no listener.
     */
    private boolean hasShare;

    public RatesAdapter(Activity act, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, boolean hasShare, String hasBlur) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.activity=act;
        this.data = data;
        this.hasShare = hasShare;
        this.hasBlur = hasBlur;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screens denser than medium (160 dpi) get larger text. A 240 dpi screen gives 20 for the
        // artist and 18 for the song; a 160 dpi screen gives 16 and 14.
        this.txtSize = dm.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? 20 : 16;
        this.txtSizeMoto = dm.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? 18 : 14;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        // Setup here runs once per inflated row; recycled rows reuse the ViewHolder stored in the
        // tag.
        if(view == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutResourceId, null);
            holder.rowLnr = (LinearLayout) view.findViewById(R.id.rowLnr);
            holder.artist = (TextView) view.findViewById(R.id.artist);
            holder.song = (TextView) view.findViewById(R.id.song);
            holder.posit = (TextView) view.findViewById(R.id.position);
            holder.searchBtn = (ImageView) view.findViewById(R.id.searchBtn);
            holder.shareBtn = (ImageView) view.findViewById(R.id.shareBtn);
            holder.totalVotes = (TextView) view.findViewById(R.id.totalVotes);

            holder.artist.setTextSize(txtSize);
            holder.artist.setTypeface(font_bold);

            holder.song.setTextSize(txtSizeMoto);
            holder.song.setTypeface(font_light);

            holder.posit.setTextSize(28);
            holder.posit.setTypeface(font_bold);

            holder.totalVotes.setTextSize(18);
            holder.totalVotes.setTypeface(font_light);

            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }

        // The background is set on each call, not only at inflation, so a recycled row always
        // matches this adapter's setting.
        if(hasBlur!=null && hasBlur.equals("yes")) {
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));
        } else {
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));
        }

        HashMap<String, String> item = data.get(position);
        // Splitting with limit 2 keeps later separators in the song: Artist - Song - Live gives
        // artist Artist and song Song - Live. With no separator the whole title becomes the artist
        // and the song is empty. Both strings are final so the click listeners below can capture
        // them.
        final String[] title = item.get("title").split(" - ", 2);
        final String artist = title[0];
        final String song = title.length > 1 ? title[1] : "";
        holder.artist.setText(artist);
        holder.song.setText(song);
        // avg arrives already formatted to two decimals by RatesFragment, which builds the list.
        holder.posit.setText(item.get("avg"));
        holder.totalVotes.setText(item.get("votes"));

        if(hasShare) {
            // A new listener is attached on every bind, replacing the one from the row's previous
            // position, so it always shares the current artist and song.
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation message is shown from the click handler before the
                    // background thread starts, whichever branch then runs.
                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);
                    new Thread(new Runnable() {
                        public void run() {
                            // The permission check runs on the background thread. With write
                            // permission granted, the else branch below captures and shares a
                            // screenshot.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                // If the system says a rationale should be shown, the share falls
                                // back to plain text with the full store link and no image.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            String packagename = context.getPackageName();
                                            String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;;
                                            String shareText = artist;
                                            if (song != null && song.length() > 0) {
                                                shareText = artist + " - " + song;
                                            }
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + " \n\n " + googleplayLink);
                                            sendIntent.setType("text/plain");
                                            activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));
                                        }
                                    }).start();
                                } else {
                                    // Otherwise only the permission request is made, with request
                                    // code 0. Nothing is shared on this tap, and the result is not
                                    // handled in this adapter.
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                                }
                            } else {
                                // The window's decor view is captured, so the image shows the
                                // whole screen, not just this row.
                                View relativeLayout = activity.getWindow().getDecorView();
                                Bitmap btmp = AppService.captureScreen(relativeLayout);
                                // A null capture skips saving. An IOException from saving is only
                                // printed, and the share still goes ahead.
                                if(btmp!=null) {
                                    try {
                                        AppService.saveImage(btmp, App.getContext());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String packagename = App.getContext().getPackageName();
                                String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;;
                                String shareText = artist;
                                if (song != null && song.length() > 0) {
                                    shareText = artist + " - " + song;
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                // In this branch the store link is passed through
                                // TinyUrl.getTinyUrl before being joined to the song text on a new
                                // line.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" + TinyUrl.getTinyUrl(googleplayLink));
                                // The stream extra comes from AppService.getImageUri with the same
                                // bitmap, which is null when the capture failed.
                                sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(App.getContext(), btmp));
                                sendIntent.setType("image/*");
                                activity.startActivity(Intent.createChooser(sendIntent, App.getContext().getString(R.string.sent_to)));
                            }
                        }
                    }).start();
                }
            });
        } else {
            // Since hasShare is fixed per adapter, hiding the button at bind covers every recycled
            // row.
            holder.shareBtn.setVisibility(View.GONE);
        }

        // Like the share listener, this is replaced on each bind so it searches the row's current
        // song.
        holder.searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uri.encode escapes the query. With an empty song the query still ends in the
                // separator, for example Artist - .
                final String webLink = "https://www.youtube.com/results?search_query=" + Uri.encode(artist + " - " + song);
                // Without network only an alert message is shown and no browser intent is started.
                if(InternetAvailability.isNetworkAvailable()) {
                    new Thread(new Runnable() {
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
        return view;
    }

    /**
     * Holds the seven child views of an inflated row; posit is the view that shows the average
     * rating.
     */
    static class ViewHolder {
        LinearLayout rowLnr;
        TextView artist;
        ImageView shareBtn;
        ImageView searchBtn;
        TextView song;
        TextView posit;
        TextView totalVotes;
    }
}
