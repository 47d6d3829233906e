/*
 * Shows a list of news entries that come either from the local news database or from an RSS feed
 * downloaded and parsed in the background. newInstance packs the feed link and the fromMenu flag
 * into the fragment arguments, onCreate reads them back, and onCreateView builds the list and
 * picks the source. The feed path downloads on a worker thread and hands the parsed items to the
 * UI thread. Both paths end in showList, which attaches an RssAdapter over the shared rssList.
 * Tapping a row opens RssActivity with the whole list and the tapped position, and takeScreenShot
 * renders the view into a bitmap that getBitmap returns later.
 */
package gr.calteto.jazzfm.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pnikosis.materialishprogress.ProgressWheel;

import db.NewsDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.RssActivity;
import gr.calteto.jazzfm.SideMenuActivity;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import widgets.InternetAvailability;
import widgets.JSONRetriever;
import widgets.RssListItem;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class RssFragment extends Fragment implements ScreenShotable {

    View view;
    ListView listView;
    ProgressWheel wheel;
    private Bitmap bitmap;
    private String link;
    private boolean fromMenu;
    private ArrayList<RssListItem> rssList;

    /**
     * Stores the values in the argument Bundle rather than in fields, so Android can restore them
     * when it re-creates the fragment.
     */
    public static RssFragment newInstance(String link, boolean fromMenu) {
        RssFragment fragment = new RssFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        bundle.putBoolean("fromMenu", fromMenu);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The fragment must be built through newInstance; without arguments getArguments() returns
     * null and these reads throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getArguments().getString("link");
        fromMenu = getArguments().getBoolean("fromMenu");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rss, container, false);
        // A new list on every view creation, so coming back to the fragment does not pile up
        // duplicate items; the click listener and the adapter both read this field.
        rssList = new ArrayList<RssListItem>();
        if (fromMenu) {
            SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.rss));
            SideMenuActivity.hideFavoriteIcon(false);
        }
        wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        listView = (ListView) view.findViewById(R.id.listView);
        // Only the exact string "yes" selects the light blur colour; null or any other value falls
        // back to the no-blur colour.
        String hasBlur = AppService.blurredbackground;
        if (hasBlur != null && hasBlur.equals("yes")) {
            listView.setBackgroundColor(getResources().getColor(R.color.blur_light));
        } else {
            listView.setBackgroundColor(getResources().getColor(R.color.blur_no_light));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), RssActivity.class);
                intent.putExtra("position", position);
                // Passing the list as an extra works because ArrayList and RssListItem are both
                // Serializable; RssActivity gets the position as an index into that list.
                intent.putExtra("list", rssList);
                startActivity(intent);
            }
        });

        // Opened from anywhere but the menu, the link is always treated as a feed. From the menu
        // it is a feed only if enablerss is "yes" and link is neither null nor "take3dsenglish".
        // For example, fromMenu true with enablerss "no" reads the local news database instead.
        boolean isFeed = !fromMenu || (AppService.enablerss != null && AppService.enablerss.equals("yes")
                && link != null && !link.equals("take3dsenglish"));
        if (!isFeed) {
            // The database is opened, read and closed synchronously on the UI thread before the
            // view is returned.
            NewsDataManipulator newsDM = new NewsDataManipulator(App.getContext());
            newsDM.open();
            ArrayList<HashMap<String, String>> newsList = newsDM.getNewsInfo();
            newsDM.close();
            for (HashMap<String, String> news : newsList) {
                RssListItem item = new RssListItem();
                item.setTitle(news.get("title"));
                item.setDescription(news.get("description"));
                item.setImage(news.get("image"));
                // The stored date is in seconds and Date wants milliseconds, so "1400000000"
                // becomes 1400000000000 ms; a missing or non-numeric value makes parseLong throw
                // here.
                item.setPubDate(new Date(Long.parseLong(news.get("date")) * 1000L));
                rssList.add(item);
            }
            // true tells the adapter that these are database items rather than feed items.
            showList(true);
        } else if (InternetAvailability.isNetworkAvailable()) {
            // The wheel keeps spinning until showList stops and hides it.
            wheel.spin();
            new Thread(new Runnable() {
                public void run() {
                    // mainGet returns an empty string on any failure and parseRss keeps only the
                    // items it managed to read, so a failed download normally ends in an empty
                    // list rather than an exception.
                    final ArrayList<RssListItem> items = parseRss(JSONRetriever.mainGet(link));
                    // The fragment can be detached while the download runs; getActivity() is then
                    // null and the result is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    // rssList backs the adapter and the ListView, so both are only changed on the
                    // UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rssList.addAll(items);
                            showList(false);
                        }
                    });
                }
            }).start();
        } else {
            SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
        }
        return view;
    }

    /**
     * setProgress(1) completes the wheel before it is hidden; the adapter also gets the share
     * switch and the raw blur setting from AppService.
     */
    private void showList(boolean isCustomNews) {
        wheel.setProgress(1);
        wheel.setVisibility(View.INVISIBLE);
        boolean hasShare = AppService.enableshare != null && AppService.enableshare.equals("yes");
        listView.setAdapter(new RssAdapter(getActivity(), R.layout.rss_row, rssList, hasShare, AppService.blurredbackground, isCustomNews));
    }

    /**
     * Walks the pull-parser events once: an item start tag opens a new RssListItem, its child tags
     * fill it, and the item end tag adds it to the result. Tags outside an item, such as the
     * channel title, are skipped because item is null there. With namespace processing off,
     * prefixed tags such as content:encoded keep their literal names, which the comparisons below
     * rely on.
     */
    private static ArrayList<RssListItem> parseRss(String xml) {
        ArrayList<RssListItem> items = new ArrayList<RssListItem>();
        // Locale.US is required so English day and month names in RSS dates parse on devices set
        // to any language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            RssListItem item = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("item")) {
                    item = new RssListItem();
                } else if (event == XmlPullParser.END_TAG && name.equals("item")) {
                    items.add(item);
                    item = null;
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    if (name.equals("title")) {
                        item.setTitle(parser.nextText());
                    } else if (name.equals("link")) {
                        item.setLink(parser.nextText());
                    } else if (name.equals("description")) {
                        item.setDescription(parser.nextText());
                    } else if (name.equals("content:encoded")) {
                        item.setContentEncoded(parser.nextText());
                    } else if (name.equals("pubDate")) {
                        try {
                            // A date that fails to parse leaves the item's date and time strings
                            // empty.
                            item.setPubDate(sdf.parse(parser.nextText().trim()));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (name.equals("enclosure") || name.equals("media:content") || name.equals("media:thumbnail")) {
                        // A video/ type stores the URL as the video. Otherwise only the first
                        // non-empty image URL is kept, so an image enclosure followed by a
                        // media:thumbnail keeps the enclosure URL.
                        String url = parser.getAttributeValue(null, "url");
                        String type = parser.getAttributeValue(null, "type");
                        if (type != null && type.startsWith("video/")) {
                            item.setVideo(url);
                        } else if (item.getImage() == null || item.getImage().length() == 0) {
                            item.setImage(url);
                        }
                    }
                }
                // nextText() already moved the parser to the element's end tag, so next()
                // continues after the element just read.
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // On malformed XML the items collected before the error are still returned.
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Uses the view's current size; while the view is unlaid and has zero width or height,
     * Bitmap.createBitmap throws.
     */
    @Override
    public void takeScreenShot() {
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /**
     * Null until takeScreenShot has run at least once.
     */
    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
