/*
 * Binds a list of message records, each a map read by its "title" and "date" keys, into rows
 * inflated from a given layout. Rows are reused through a ViewHolder stored as each row's tag. For
 * each row, getView sets the fonts and density-based text sizes, formats the date in epoch seconds
 * into separate date and time text, and gives the first newMessages rows their own icon. A share
 * button shares the title with a shortened store link, as plain text or with a saved screenshot
 * depending on storage permission. An email button opens a mail composer that quotes the title.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import widgets.DateTimeFormat;
import widgets.InternetAvailability;
import widgets.TinyUrl;

/**
 * Custom adapter
 */
public class MessagesAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Used to show croutons, to capture the window for sharing and to start the email activity.
     */
    private Activity activity;
    private int layoutResourceId;
    /**
     * Used for resources, permission checks and inflation; getView casts it to Activity, so
     * callers must pass an Activity here.
     */
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list, the same one given to the
     * superclass, so getView's position indexes it directly.
     */
    private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
    // Get font
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    /**
     * Both typefaces are created once for each adapter and shared by every row it binds.
     */
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
    private boolean hasShare;
    /**
     * Only the exact, case-sensitive value "yes" selects the blurred row background; null or any
     * other value selects the plain one.
     */
    private String hasBlur;
    /**
     * Sizes in sp, which is the unit TextView.setTextSize(float) uses by default.
     */
    int textSize;
    int textSizeSmall;
    /**
     * Number of leading rows, counted from position 0, that are marked as new.
     */
    int newMessages;

    public MessagesAdapter(Activity activity, Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data, boolean hasShare, int newMessages, String blur) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.hasShare = hasShare;
        this.newMessages = newMessages;
        this.hasBlur = blur;
        this.activity = activity;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Strictly above high density: at 320 dpi the sizes are 19 and 17, while at exactly 240
        // dpi they fall back to 17 and 15.
        textSize = dm.densityDpi > DisplayMetrics.DENSITY_HIGH ? 19 : 17;
        textSizeSmall = dm.densityDpi > DisplayMetrics.DENSITY_HIGH ? 17 : 15;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // Inflate and look up child views only for a fresh row; recycled rows return their cached
        // holder from the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.headerLt = (LinearLayout) row.findViewById(R.id.headerLt);
            holder.shareBtn = (ImageView) row.findViewById(R.id.shareBtn);
            holder.emailBtn = (ImageView) row.findViewById(R.id.emailBtn);
            holder.messageView = (ImageView) row.findViewById(R.id.messageView);
            holder.rowLnr = (LinearLayout) row.findViewById(R.id.rowLnr);
            row.setTag(holder);
        } else
            holder = (ViewHolder) row.getTag();

        // Every property is set again on each bind because a recycled row still holds the values
        // from its previous item.
        if (hasBlur != null && hasBlur.equals("yes"))
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list));
        else
            holder.rowLnr.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));

        // Bind the row's data with the holder
        final HashMap<String, String> item = data.get(position);
        holder.title.setTypeface(font_light);
        holder.date.setTypeface(font_light);
        holder.time.setTypeface(font_bold);
        holder.time.setTextSize(textSizeSmall);
        holder.title.setTextSize(textSize);
        holder.date.setTextSize(textSizeSmall);

        // The stored date is in seconds, so it is scaled to milliseconds; "1500000000" becomes
        // 1500000000000 ms. A missing or non-numeric value throws NumberFormatException.
        Date parsedDate = new Date(Long.parseLong(item.get("date")) * 1000L);
        holder.title.setText(item.get("title"));
        holder.date.setText(DateTimeFormat.parseDate(parsedDate, false));
        holder.time.setText(DateTimeFormat.parseTime(parsedDate));

        // The listener captures this row's item, so each click shares the title of the row that
        // was tapped.
        if (hasShare) {
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence chrNoInternet = App.getContext().getResources().getString(R.string.sent_to);
                    Crouton.cancelAllCroutons();
                    // The crouton appears on every click, before the permission is checked,
                    // including when nothing gets shared.
                    Crouton.makeText(activity, chrNoInternet, Style.INFO).show();
                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                    // Without storage permission, a text-only share happens when a rationale
                    // should be shown; otherwise the permission is requested with request code 0
                    // and this click shares nothing.
                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                            new Thread(new Runnable() {
                                public void run() {
                                    String packagename = App.getContext().getPackageName();
                                    String googleplaylink = "https://play.google.com/store/apps/details?id=" + packagename;
                                    String title = item.get("title");
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + TinyUrl.getTinyUrl(googleplaylink));
                                    sendIntent.setType("text/plain");
                                    context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.sent_to)));
                                }
                            }).start();
                        else
                            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 0);
                    } else {
                        // With permission granted, the whole decor view is captured and saved
                        // before the image share is built.
                        new Thread(new Runnable() {
                            public void run() {
                                View relativeLayout = activity.getWindow().getDecorView();
                                //Save bitmap here !
                                final Bitmap btmp = AppService.captureScreen(relativeLayout);
                                // Saving is skipped when the capture returns null, and an
                                // IOException is only printed, so the share intent is still sent
                                // in both cases.
                                if (btmp != null)
                                    try {
                                        AppService.saveImage(btmp, App.getContext());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                String packagename = App.getContext().getPackageName();
                                String googleplaylink = "https://play.google.com/store/apps/details?id=" + packagename;
                                String title = item.get("title");
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\n" + TinyUrl.getTinyUrl(googleplaylink));
                                sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(App.getContext(), btmp));
                                // The image MIME type lets the chooser offer apps that accept
                                // EXTRA_STREAM attachments alongside the text.
                                sendIntent.setType("image/*");
                                context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.sent_to)));
                            }
                        }).start();
                    }
                }
            });
        } else
            holder.shareBtn.setVisibility(View.GONE);
        // Made visible on every bind, so the email button shows for every row whatever hasShare
        // is.
        holder.emailBtn.setVisibility(View.VISIBLE);
        holder.emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the click does nothing and gives no feedback.
                if (InternetAvailability.isNetworkAvailable()) {
                    String email = AppService.email;
                    String[] emailarr;
                    // A null address or the placeholder value becomes an empty recipient, so the
                    // composer opens without a prefilled address.
                    if (email == null || email.equals("take3dsenglish"))
                        email = "";
                    emailarr = new String[]{email};
                    // The body is two blank lines, a separator rule and then the title, leaving
                    // room to type above the quoted title.
                    String extras = "\n\n=========================\n" + item.get("title");
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, emailarr);
                    i.putExtra(Intent.EXTRA_TEXT, extras);
                    i.setType("message/rfc822");
                    activity.startActivity(i);
                }
            }
        });
        // With newMessages of 3, rows 0, 1 and 2 get the message_row icon and every later row gets
        // the plain one.
        if (position < newMessages)
            holder.messageView.setImageResource(R.drawable.message_row);
        else
            holder.messageView.setImageResource(R.drawable.message);
        return row;
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups; headerLt is
     * looked up but not otherwise used in getView.
     */
    static class ViewHolder {
        TextView title;
        TextView date;
        TextView time;
        LinearLayout headerLt;
        ImageView shareBtn;
        ImageView emailBtn;
        ImageView messageView;
        LinearLayout rowLnr;
    }
}
