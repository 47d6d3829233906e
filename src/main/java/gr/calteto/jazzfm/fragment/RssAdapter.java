/*
 * Binds RSS items to list rows, reusing each row's child views through a ViewHolder stored in the
 * row tag. Each row gets a title, a date, a time, a plain-text description and a thumbnail. The
 * thumbnail URL comes from the item's image field, or else the first <img src> in the description,
 * or else the first one in the encoded content; with none of these it falls back to a placeholder
 * drawable. A per-row share button, when enabled, sends either the item link or its description,
 * followed by a shortened Play Store link for this app.
 */
package gr.calteto.jazzfm.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import widgets.RssListItem;
import widgets.StringUtils;
import widgets.TinyUrl;

public class RssAdapter extends ArrayAdapter<RssListItem> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<RssListItem> data = new ArrayList<RssListItem>();
    private boolean hasShare;
    private String hasBlur;
    private int textSize;
    private int textSizeSmall;
    /**
     * A process-wide ImageLoader singleton, initialised in the constructor with the default
     * configuration.
     */
    public ImageLoader imageLoader;
    DisplayImageOptions options;
    boolean isCustomNews;

    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(),"opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(),"opensans_condlight.ttf");

    public RssAdapter(Context context, int layoutResourceId, ArrayList<RssListItem> data, boolean hasShare, String hasBlur, boolean isCustomNews) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.hasShare = hasShare;
        this.hasBlur = hasBlur;
        this.isCustomNews = isCustomNews;

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_news)
                .showImageForEmptyUri(R.drawable.no_news)
                .showImageOnFail(R.drawable.no_news)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(isCustomNews)
                .considerExifParams(true)
                .build();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The screen density picks the text sizes. Above 240 dpi the title is 18 and the
        // description 16; otherwise 16 and 14. For example, a 320 dpi screen gets 18/16.
        textSize = dm.densityDpi > 240 ? 18 : 16;
        textSizeSmall = dm.densityDpi > 240 ? 16 : 14;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        // A new row is inflated only when no recycled view is passed in. Fonts and sizes do not
        // depend on position, so they are set once here.
        if (row == null) {
            holder = new ViewHolder();
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = vi.inflate(layoutResourceId, null);

            holder.item_title = (TextView) row.findViewById(R.id.item_text);
            holder.image = (ImageView) row.findViewById(R.id.item_image);
            holder.item_date = (TextView) row.findViewById(R.id.item_date);
            holder.item_description = (TextView) row.findViewById(R.id.item_description);
            holder.item_time = (TextView) row.findViewById(R.id.item_time);
            holder.headerLt = (LinearLayout) row.findViewById(R.id.headerLt);
            holder.shareBtn = (ImageView) row.findViewById(R.id.shareBtn);

            holder.item_title.setTypeface(font_bold);
            holder.item_date.setTypeface(font_light);
            holder.item_time.setTypeface(font_light);
            holder.item_description.setTypeface(font_light);
            holder.item_description.setTextSize(textSizeSmall);
            holder.item_title.setTextSize(textSize);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // The background is set on every bind because a recycled row may still carry colours from
        // a previous bind.
        if (hasBlur != null && hasBlur.equals("yes")) {
            holder.headerLt.setBackgroundColor(context.getResources().getColor(R.color.blur_list));
        }else{
            holder.headerLt.setBackgroundColor(context.getResources().getColor(R.color.blur_list_no));
        }
        final RssListItem item = data.get(position);
        holder.item_date.setText(item.getCdate());
        holder.item_time.setText(item.getCtime());
        holder.item_title.setText(item.getTitle());

        String descrip;
        // A non-empty short description is preferred; otherwise the full description is used.
        if(item.getShortDescription() != null && item.getShortDescription().length() > 0){
            descrip = item.getShortDescription();
        }else{
            descrip = item.getDescription();
        }

        // HTML tags are stripped by regex first, then &nbsp; is removed, then the text goes
        // through unescapeHtml3 and is trimmed. Example: "<p>Hi&nbsp;there</p>" becomes "Hithere"
        // before unescaping.
        holder.item_description.setText(StringUtils.unescapeHtml3(
                descrip.replaceAll("<[^>]*>", "")
                        .replaceAll("&nbsp;", "")
                        .replaceAll("&nbsp;", "")).trim());


        String imgLink = item.getImage();
        if(imgLink == null || imgLink.length() <= 0) {
            //parse description
            Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
            Matcher m = p.matcher(item.getDescription());
            if(m.find())
                imgLink = m.group(1);
        }

        //parse contentencoded
        String cnt = item.getContentEncoded();
        // The encoded content is searched only when neither the image field nor the description
        // gave a URL.
        if(cnt != null && cnt.length() > 0 && (imgLink == null || imgLink.length() <= 0)){
            Pattern p = Pattern.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
            Matcher m = p.matcher(item.getContentEncoded());
            if (m.find())
                imgLink = m.group(1);
        }

        String finalImg;
        if(imgLink !=null && imgLink.length() > 0)
            finalImg = imgLink;
        else
            finalImg = "drawable://" + R.drawable.no_news;
        imageLoader.displayImage(finalImg, holder.image, options);

        final String urlLink = item.getLink();

        // The listener is attached on every bind, so a recycled row always shares the item it
        // currently shows.
        if (hasShare) {
            holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);
                    // The share text is built on a separate thread, which keeps the
                    // TinyUrl.getTinyUrl call off the UI thread.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String packagename = App.getContext().getPackageName();
                            String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The item link is shared only when enablerss is "yes" and rsslink is
                            // not "take3dsenglish"; in every other case the raw description is
                            // sent. Both texts end with two newlines and the shortened store URL.
                            if(AppService.enablerss.equals("yes") && !AppService.rsslink.equals("take3dsenglish")){
                                sendIntent.putExtra(Intent.EXTRA_TEXT, urlLink +"\n\n" + TinyUrl.getTinyUrl(googleplayLink));
                            }else{
                                sendIntent.putExtra(Intent.EXTRA_TEXT, item.getDescription() +"\n\n" + TinyUrl.getTinyUrl(googleplayLink));
                            }
                            sendIntent.setType("text/plain");
                            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.sent_to)));
                        }
                    });
                    thread.start();
                }
            });
        }else{
            holder.shareBtn.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * Holds a row's child views so that findViewById runs only once, when the row is first
     * inflated.
     */
    static class ViewHolder {
        TextView item_date;
        TextView item_time;
        TextView item_title;
        TextView item_description;
        LinearLayout headerLt;
        ImageView image;
        ImageView shareBtn;
    }
}
