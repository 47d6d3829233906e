/*
 * Shows the stored messages in a list and reloads them from a server endpoint on pull-to-refresh.
 * onCreate reads rows from the local store through MessagesDataManipulator and resets the saved
 * message counter. It passes the rows, the share flag and the launching intent's count to
 * MessagesAdapter. fetchNewMessages posts the last stored modification date on a background thread
 * and deletes, updates or creates local rows from the JSON reply; it then rereads the store on the
 * UI thread and builds a new adapter. Tapping a row opens RateActivity with that row's title, and
 * back or any menu item closes the screen with a slide animation.
 */
package gr.calteto.jazzfm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import db.MessagesDataManipulator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import widgets.InternetAvailability;
import widgets.JSONRetriever;

public class MessagesActivity extends ActionBarActivity {
    MessagesAdapter adapter;
    ArrayList<HashMap<String, String>> messageList;
    MessagesDataManipulator messagesDM;
    SwipeRefreshLayout swipeRefreshLayout;
    // Get font
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private boolean hasShare = false;
    ListView listView;
    /**
     * Count handed to the adapter: first the intent's "count" extra, then reset and recounted on
     * each refresh as the number of entries created or updated.
     */
    int newMessages = 0;
    RelativeLayout mainRel;
    /**
     * Static so the static setBlurredMessages can reach it; it holds the view assigned by the most
     * recent onCreate.
     */
    static ImageView bg;

    public final static String PREFS_NAME = "prefs3ds";

    /**
     * When AppService.blurredbackground is "yes", the image at url is fetched, then blurred with
     * the value 8 and shown in bg. Otherwise AppService.backgroundlink is displayed directly and
     * url is not used.
     */
    public static void setBlurredMessages(String url) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        // A transparent placeholder is shown while loading, on failure and for an empty URI;
        // images are cached in memory and on disk and scaled EXACTLY.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(android.R.color.transparent)
                .showImageOnFail(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        String blurred = AppService.blurredbackground;
        // The null check lets an unset flag fall back to the plain display instead of throwing.
        if (blurred != null && blurred.equals("yes")) {
            imageLoader.loadImage(url, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The loaded bitmap is copied into a mutable ARGB_8888 bitmap, so the blur
                    // receives the copy rather than the bitmap the loader returned and may keep in
                    // its memory cache.
                    Bitmap mutableBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                    bg.setImageBitmap(new GaussianFastBlur().blur(8, mutableBitmap));
                }
            });
        } else
            imageLoader.displayImage(AppService.backgroundlink, bg, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-in from the left; hideAnim plays the matching right-side exit.
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_messages);

        mainRel = (RelativeLayout) findViewById(R.id.mainRel);

        bg = (ImageView) findViewById(R.id.bg);

        // bg must already be assigned above, because the loader writes into it.
        setBlurredMessages(AppService.backgroundlink);

        // Get number of messages
        Intent thisActivity = getIntent();
        // Defaults to 0 when the screen is started without a "count" extra.
        newMessages = thisActivity.getIntExtra("count", 0);
        String blurred = AppService.blurredbackground;

        // Opening this screen sets "msgcount" in prefs3ds back to 0; apply() saves it without
        // blocking.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("msgcount", 0);
        editor.apply();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the up arrow is shown; pressing it reaches
        // onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Pull to refresh the messages
         */
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_2, R.color.refresh_progress_1,
                R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                fetchNewMessages();
            }
        });

        // Each use of the store is bracketed by open() and close(), a pattern repeated throughout
        // fetchNewMessages.
        messagesDM = new MessagesDataManipulator(MessagesActivity.this);
        messagesDM.open();
        messageList = messagesDM.getMessagesInfo();
        messagesDM.close();

        String shareval = AppService.enableshare;
        // Sharing is enabled only for the exact string "yes"; null or any other value leaves it
        // false.
        if (shareval != null && shareval.equals("yes"))
            hasShare = true;

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MessagesAdapter(MessagesActivity.this, MessagesActivity.this, R.layout.messages_row, messageList, hasShare, newMessages, blurred);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent msgIntent = new Intent(MessagesActivity.this, RateActivity.class);
                // position indexes the messageList field as it is when the click happens, and the
                // row's "title" value is sent as "message".
                msgIntent.putExtra("message", messageList.get(position).get("title"));
                startActivity(msgIntent);
            }
        });
    }

    /**
     * Fetch new items
     */
    private void fetchNewMessages() {
        // Without a network the spinner is stopped at once and nothing is fetched.
        if (InternetAvailability.isNetworkAvailable()) {
            // Fetch messages from the server
            String appdomain = getResources().getString(R.string.appdomain);
            String parserfile = getResources().getString(R.string.parserfile);
            // The endpoint is the appdomain string, then "Messages", then the parserfile string,
            // joined directly.
            final String urlMessages = appdomain + "Messages" + parserfile;

            // The network call and store writes run off the UI thread; view changes are posted
            // back with runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        String resp = null;
                        messagesDM = new MessagesDataManipulator(MessagesActivity.this);
                        messagesDM.open();
                        String messagesModifiedMob = messagesDM.getEntryDate();
                        messagesDM.close();
                        // When the store returns no date, the fixed value "12" is sent instead.
                        if (messagesModifiedMob == null)
                            messagesModifiedMob = "12";
                        // Form body with give_permission and date_modified, both URL-encoded as
                        // UTF-8.
                        String urlParameters = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
                                + "&date_modified=" + URLEncoder.encode(messagesModifiedMob, "UTF-8");
                        resp = JSONRetriever.main(urlMessages, urlParameters);
                        newMessages = 0;
                        try {
                            messagesDM.open();
                            // Ids are read once before the loop and decide, for each entry,
                            // between update and create.
                            ArrayList<String> messagesIdsList = messagesDM.getMessagesIds();
                            messagesDM.close();

                            // The first character of the reply is dropped before parsing. Any
                            // failure in this block, including a parse error, lands in the catch
                            // below, and the finally block still runs.
                            JSONObject jsonResponse = new JSONObject(resp.substring(1));
                            /**
                             * jsonResponse.keys() -> dynamically calculated keys, for json object
                             */
                            for (Iterator<?> iter = jsonResponse.keys(); iter.hasNext(); ) {
                                // Each top-level key maps to one message object carrying
                                // modifiedAt, state, online_id and message.
                                String key = (String) iter.next();
                                JSONObject object = jsonResponse.getJSONObject(key);
                                String date_modified = object.getString("modifiedAt");
                                String state = object.getString("state");
                                String id = object.getString("online_id");
                                // State "0" deletes the row with that online_id; any other state
                                // writes the message, updating a known id or creating a new one.
                                if (state.equals("0")) {
                                    messagesDM.open();
                                    messagesDM.deleteEntry(id);
                                    messagesDM.close();
                                } else {
                                    String message = object.getString("message");
                                    messagesDM.open();
                                    if (messagesIdsList.contains(id)) {
                                        messagesDM.updateEntry(id, date_modified, message);
                                    } else {
                                        messagesDM.createEntry(id, date_modified, message);
                                    }
                                    messagesDM.close();
                                    // Deletions are not counted: a reply with three entries, one
                                    // of them in state "0", leaves newMessages at 2.
                                    newMessages++;
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs after success or a caught failure, so the spinner stops either
                            // way. An IOException thrown before the inner try goes to the outer
                            // catch and skips this block.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefreshLayout.setRefreshing(false);
                                    // This empty list is replaced right away by the rows read from
                                    // the store.
                                    messageList = new ArrayList<HashMap<String, String>>();
                                    messagesDM = new MessagesDataManipulator(MessagesActivity.this);
                                    messagesDM.open();
                                    messageList = messagesDM.getMessagesInfo();
                                    messagesDM.close();

                                    String blurred = AppService.blurredbackground;

                                    ListView listView = (ListView) findViewById(R.id.listView);
                                    // A fresh adapter is built so the list shows the reread rows
                                    // and the recounted newMessages.
                                    adapter = new MessagesAdapter(MessagesActivity.this, MessagesActivity.this, R.layout.messages_row, messageList,
                                            hasShare, newMessages, blurred);
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            Intent msgIntent = new Intent(MessagesActivity.this, RateActivity.class);
                                            msgIntent.putExtra("message", messageList.get(position).get("title"));
                                            startActivity(msgIntent);
                                        }
                                    });
                                }
                            });
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else
            swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onBackPressed() {
        // Back goes through hideAnim so leaving uses the right-side slide.
        hideAnim();
    }

    private void hideAnim() {
        finish();
        // Called after finish() to set the exit transition for this close.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_messages, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen, whatever its id; the superclass result is still
        // returned.
        hideAnim();
        return super.onOptionsItemSelected(item);
    }
}
