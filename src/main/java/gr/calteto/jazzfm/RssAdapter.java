/*
 * Supplies the pages of a ViewPager, one page for each RSS item in the list passed to the
 * constructor. For each position, instantiateItem inflates a row layout and fills in the title,
 * the date and time, and an optional picture loaded through the shared ImageLoader. It also builds
 * a WebView holding the item's HTML text and sets up a video button and a share button, each shown
 * only when its condition holds. The finished page view is added to the container and also
 * returned as the page key, which isViewFromObject compares by identity and destroyItem removes
 * again.
 */
package gr.calteto.jazzfm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import widgets.RssListItem;
import widgets.TinyUrl;

public class RssAdapter extends PagerAdapter {

    Activity activity;
    LayoutInflater inflater;
    /**
     * The constructor replaces this empty list with the caller's list itself, so getCount and
     * instantiateItem read whatever that list holds when the pager asks.
     */
    private ArrayList<RssListItem> data=new ArrayList<RssListItem>();
    public ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Both typefaces are loaded from assets once for each adapter, through the App context so they
     * can be built before the constructor runs, and are reused on every page.
     */
    private Typeface font_bold =Typeface.createFromAsset( App.getContext().getAssets(), "opensans_condbold.ttf" );
    private Typeface font_light = Typeface.createFromAsset( App.getContext().getAssets(), "opensans_condlight.ttf" );

    RssAdapter(Activity activity, ArrayList<RssListItem> data) {
        this.activity = activity;
        this.data = data;

        // The singleton loader is set up with its default configuration here, before any
        // displayImage call made in instantiateItem.
        imageLoader = ImageLoader.getInstance(); // Get singleton instance
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        // The no_news drawable stands in while an image loads, for an empty URI and on failure;
        // with memory and disk caching off, each newly built page fetches its image again.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.no_news)
                .showImageForEmptyUri(R.drawable.no_news)
                .showImageOnFail(R.drawable.no_news)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getCount() {
        // Positions handed to instantiateItem run from 0 to size minus 1.
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as the key object.
        return view == object;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching (false) because the view is added to the container explicitly
        // just before it is returned.
        View itemView = inflater.inflate(R.layout.rssitem_row, container, false);

        TextView txtTitle = (TextView) itemView.findViewById(R.id.titleTxt);
        LinearLayout website = (LinearLayout) itemView.findViewById(R.id.videoLink);
        TextView websiteTxt = (TextView) website.findViewById(R.id.rd_title);
        ImageView websiteImg = (ImageView) website.findViewById(R.id.rd_icon);
        website.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no));

        final RssListItem item = data.get(position);

        ImageView item_image = (ImageView) itemView.findViewById(R.id.item_image);
        TextView  item_date = (TextView) itemView.findViewById(R.id.item_date);
        TextView  item_time = (TextView) itemView.findViewById(R.id.item_time);
        item_date.setTypeface(font_light);item_time.setTypeface(font_light);

        // Newline and carriage-return characters are stripped so the date stays on one line, e.g.
        // "a\r\nb" becomes "ab".
        item_date.setText(item.getCdate().replaceAll("[\n\r]", ""));
        item_time.setText(item.getCtime());

        String imgLink = item.getImage();
        // A null or empty link hides the image view entirely instead of showing the placeholder.
        if (imgLink != null && imgLink.length() > 0)
            imageLoader.displayImage(imgLink, item_image, options);
        else
            item_image.setVisibility(View.GONE);

        txtTitle.setTypeface(font_bold);
        txtTitle.setText(item.getTitle());

        String fontCss = "";
        // Tablets get 20px body text, other devices 18px; the block is spliced into the page's
        // style element below.
        if (AppService.getIsTablet() == true) {
            fontCss = " body{font-family: 'Open Sans Condensed', sans-serif; font-size: 20px; font-weight:300;} ";
        } else {
            fontCss = " body{font-family: 'Open Sans Condensed', sans-serif; font-size: 18px; font-weight:300;} ";
        }

        LinearLayout web_lnr = (LinearLayout) itemView.findViewById(R.id.webview_lnr);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        // A new WebView is created for each page and added to webview_lnr so that it fills that
        // container.
        WebView webviewDesc = new WebView(activity);
        webviewDesc.setFocusable(false);
        WebSettings webSettings = webviewDesc.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        web_lnr.addView(webviewDesc, params);
        webviewDesc.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links are handed to an outside app through an ACTION_VIEW intent
                // and reported as handled; any other scheme, or null, returns false so the WebView
                // loads it itself.
                boolean result = false;
                if ((url != null) && (url.startsWith("http://") || url.startsWith("https://"))) {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    result = true;
                }
                return result;
            }
        });
        // Stylesheet for the condensed web font with Greek subsets, matching the font-family named
        // in fontCss.
        String hd = "<link href='http://fonts.googleapis.com/css?family=Open+Sans+Condensed:300&subset=greek-ext,greek' rel='stylesheet' type='text/css'>";
        String shortDescr = item.getShortDescription();
        if (shortDescr == null) {
            shortDescr = "";
        }
        String description = item.getDescription();
        String contentEncoded = item.getContentEncoded();
        // Encoded content wins when it is non-empty; otherwise the plain description is used.
        description = (contentEncoded != null && contentEncoded.length() > 0) ? contentEncoded : description;

        // Page layout: a style block that keeps images inline and no wider than the view, then the
        // font link, the short description (null becomes empty), a line break and the body.
        String html = "<style>img{display: inline;height: auto;max-width: 100%;}" + fontCss + "</style>" + hd + " " + shortDescr + "<br/>" + description;
        webviewDesc.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

        // The video row appears only for a non-empty video link; tapping it opens that link with
        // ACTION_VIEW.
        if (item.getVideo() != null && item.getVideo().length() > 0) {
            website.setVisibility(View.VISIBLE);
            websiteTxt.setText(App.getContext().getResources().getString(R.string.play_video));
            websiteTxt.setTypeface(font_bold);
            websiteImg.setImageResource(R.drawable.video_icon);
            websiteImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));
            websiteImg.setPadding(10, 10, 10, 10);
            websiteImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            float someSize = 30 ;
            // Converts 30dp to pixels for the icon's width and height, e.g. 60.0 at a density of
            // 2.0; the int casts drop any fraction.
            float pixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, someSize, App.getContext().getResources().getDisplayMetrics());
            ViewGroup.LayoutParams prms = new LinearLayout.LayoutParams((int)pixelSize, (int)pixelSize);
            websiteImg.setLayoutParams(prms);
            website.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getVideo()));
                    activity.startActivity(browserIntent);
                }
            });
        } else {
            website.setVisibility(View.GONE);
        }



        // The shared text uses the item link, falling back to the description when the link is
        // null.
        final String urlLink = item.getLink() != null ? item.getLink() : item.getDescription();
        boolean hasShare = false;
        String enableShare = AppService.enableshare;
        // Sharing is enabled only when AppService.enableshare is exactly "yes"; in every other
        // case, null included, the button is hidden.
        if (enableShare != null && enableShare.equals("yes") ){
            hasShare = true;
        }
        ImageView shareBtn = (ImageView) itemView.findViewById(R.id.shareBtn);
        if (hasShare) {
            shareBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CharSequence chrNoInternet = App.getContext().getResources().getString(R.string.sent_to);
                    // Earlier notices are cancelled first so only one sent_to notice is shown at a
                    // time.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, chrNoInternet,Style.INFO).show();

                    // The share text is built on a new thread: the link, a blank line, then the
                    // result of TinyUrl.getTinyUrl for this package's store page; the chooser is
                    // started from that thread.
                    new Thread(new Runnable() {
                        public void run() {
                            String packagename = App.getContext().getPackageName();
                            String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, urlLink + "\n\n" + TinyUrl.getTinyUrl(googleplayLink));
                            sendIntent.setType("text/plain");
                            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.sent_to)));
                        }
                    }).start();
                }
            });
        }else{
            shareBtn.setVisibility(View.GONE);
        }

        // The page must be in the container before it is returned so the pager can show it.
        container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        View view = (View) obj;
        // Undoes the addView made in instantiateItem for the same page.
        container.removeView(view);
    }
}
