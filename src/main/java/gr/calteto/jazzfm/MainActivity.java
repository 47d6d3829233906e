/*
 * Runs a worker-thread sync of the server's content tables into the local database, then hands
 * results to the splash screen on the UI thread. Each table's sync is an anonymous TableSync built
 * around one opened data manipulator: run calls fetch with the manipulator's entry date and routes
 * every returned row to that subclass's delete or save, and the manipulator is closed right after.
 * Categories are rebuilt in full instead of going through TableSync. The sync fills alertTitle,
 * alertMessage and newMessages as it goes, and openSplash reads the alert fields only after
 * syncTables has returned.
 */
package gr.calteto.jazzfm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import db.ChartsDataManipulator;
import db.DBAdapter;
import db.InAppDataManipulator;
import db.MessagesDataManipulator;
import db.NewsDataManipulator;
import db.ProducersDataManipulator;
import db.ProgramDataManipulator;
import db.RadioAppInfoDataManipulator;
import db.SocialNetworksAppDataManipulator;
import db.SocialNetworksDataManipulator;
import db.StationsCategoriesDataManipulator;
import db.StationsDataManipulator;
import db.UpdateDataManipulator;
import db.WebURLsDataManipulator;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import widgets.InternetAvailability;
import widgets.JSONRetriever;

/**
 * Launcher: creates the database, starts the service, syncs every table from the server, then opens the splash
 *
 */
public class MainActivity extends Activity {
    public static boolean isMetaRunning = false;

    /**
     * Name of the preferences file in which syncTables keeps the running msgcount counter.
     */
    public final static String PREFS_NAME = "prefs3ds";

    /**
     * Filled from the Update response. optString turns a missing key into "", so openSplash's
     * non-empty check also covers an absent alert.
     */
    String alertTitle;
    String alertMessage;
    /**
     * Counts every Messages row saved in this launch, created or updated. Deleted rows are not
     * counted.
     */
    int newMessages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created only for its side effect, and the instance is not kept.
        new DBAdapter(this);

        startService(new Intent(this, AppService.class));
        AppService.setIsTablet(getResources().getBoolean(R.bool.isTablet));
        AppService.checkPhoneState();
        AppService.startAudioFocus();

        // Only the online branch syncs. Offline, openSplash reads whatever the database already
        // holds.
        if (InternetAvailability.isNetworkAvailable()) {
            // Android forbids network I/O on the main thread, so the sync runs on a plain worker
            // thread. openSplash is posted back to the UI thread only after syncTables returns, so
            // the splash never opens mid-sync.
            new Thread(new Runnable() {
                public void run() {
                    syncTables();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openSplash();
                        }
                    });
                }
            }).start();
        } else {
            // No thread is started here, so the alert fields are still null and no alert extras
            // are sent.
            openSplash();
        }
    }

    private void openSplash() {
        // Reads the start-up advertisement from the InApp table, which the sync above may just
        // have rewritten.
        InAppDataManipulator inAppDM = new InAppDataManipulator(this);
        inAppDM.open();
        HashMap<String, String> startUpAdv = inAppDM.getStartUpAdv();
        inAppDM.close();

        Intent itnt = new Intent(this, SplashScreenActivity.class);
        itnt.putExtra("adv", startUpAdv.get("adv"));
        itnt.putExtra("link", startUpAdv.get("link"));
        // A null or empty message leaves both alert extras off the intent.
        if (alertMessage != null && alertMessage.length() > 0) {
            itnt.putExtra("alertTitle", alertTitle);
            itnt.putExtra("alertMessage", alertMessage);
        }
        startActivity(itnt);
        // finish removes this launcher from the back stack, so Back from the splash does not come
        // back here.
        finish();
    }

    /**
     * Fetches the rows of a table changed after dateModified; null when the request fails
     */
    private JSONObject fetch(String table, String dateModified) {
        // The request URL is appdomain + table + parserfile. For example, table "News" gives
        // appdomain + "News" + parserfile.
        String appdomain = getResources().getString(R.string.appdomain);
        String parserfile = getResources().getString(R.string.parserfile);
        try {
            // Both form parameters are URL-encoded as UTF-8. dateModified is whatever the caller
            // passes, which is a date for most tables, the update id for Update and "0" for
            // categories.
            String urlParameters = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
                    + "&date_modified=" + URLEncoder.encode(dateModified, "UTF-8");
            // Any failure lands in the catch and yields null, which callers treat as a reason to
            // skip the table. This includes a null response, an empty response (substring(1)
            // throws on ""), and text that is not a JSON object.
            String resp = JSONRetriever.main(appdomain + table + parserfile, urlParameters);
            return new JSONObject(resp.substring(1));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies the server's rows like MessagesActivity.fetchNewMessages: state "0" deletes, a known id updates, else create
     */
    abstract class TableSync {
        /**
         * Receives the online id of a row whose state is "0".
         */
        abstract void delete(String id);

        /**
         * known is true when the stored id list already contains id. date is the row's modifiedAt
         * value.
         */
        abstract void save(boolean known, String id, String date, JSONObject object) throws JSONException;

        /**
         * ids is the list of online ids already stored. entryDate goes to the server as
         * date_modified, so the response holds only what the server returns for that date.
         */
        void run(String table, String entryDate, ArrayList<String> ids) {
            JSONObject jsonResponse = fetch(table, entryDate);
            // A failed request leaves the table exactly as it was.
            if (jsonResponse == null) {
                return;
            }
            // Each top-level value is one row object. Rows are handled in the JSONObject's key
            // iteration order.
            for (Iterator<?> iter = jsonResponse.keys(); iter.hasNext(); ) {
                try {
                    JSONObject object = jsonResponse.getJSONObject((String) iter.next());
                    // online_id, state and modifiedAt must all be present. A row missing any of
                    // them throws, and the catch below skips it.
                    String id = object.getString("online_id");
                    if (object.getString("state").equals("0")) {
                        delete(id);
                    } else {
                        save(ids.contains(id), id, object.getString("modifiedAt"), object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void syncTables() {

        final UpdateDataManipulator updateDM = new UpdateDataManipulator(this);
        updateDM.open();
        // The Update check sends the stored update id, not a date, as date_modified.
        JSONObject update = fetch("Update", updateDM.getUpdateId());
        if (update != null && update.length() > 0) {
            try {
                // Only the first row of a non-empty response is used. It is stored through
                // createEntry and supplies the alert text.
                JSONObject object = update.getJSONObject(update.keys().next());
                updateDM.createEntry(object.getString("updateid"), object.getString("applicationtype"));
                alertTitle = object.optString("alerttitle");
                alertMessage = object.optString("alertmessage");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updateDM.close();

        final RadioAppInfoDataManipulator radioInfoDM = new RadioAppInfoDataManipulator(this);
        radioInfoDM.open();
        // RadioAppInfo's update and create calls take the same 33 fields in the same order after
        // id and date, so a new field must be added to both calls in the same position.
        new TableSync() {
            void delete(String id) {
                radioInfoDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    // getString throws for any missing key, so a row lacking even one of these
                    // fields is skipped whole by run's catch.
                    radioInfoDM.updateEntry(id, date, o.getString("phone"), o.getString("email"), o.getString("website"), o.getString("about"),
                            o.getString("enableadmob"), o.getString("admobpublisheridandroid"), o.getString("enableweather"), o.getString("weatherapiid"),
                            o.getString("enableshoutbox"), o.getString("shoutboxlink"), o.getString("enableInterstitial"), o.getString("interstitialAndroid"),
                            o.getString("enablerecord"), o.getString("metaalbum_link"), o.getString("enablemetadata"), o.getString("enablemetadatacover"),
                            o.getString("enableprogram"), o.getString("enablealarm"), o.getString("enablerss"), o.getString("rsslink"),
                            o.getString("logolink"), o.getString("backgroundlink"), o.getString("enableshare"), o.getString("enablerecentlyplayed"),
                            o.getString("enablephotogallery"), o.getString("nostationimage"), o.getString("blurredbackground"), o.getString("enablerating"),
                            o.getString("longitude"), o.getString("latitude"), o.getString("mapslink"), o.getString("contact"), o.getString("timezone"));
                } else {
                    radioInfoDM.createEntry(id, date, o.getString("phone"), o.getString("email"), o.getString("website"), o.getString("about"),
                            o.getString("enableadmob"), o.getString("admobpublisheridandroid"), o.getString("enableweather"), o.getString("weatherapiid"),
                            o.getString("enableshoutbox"), o.getString("shoutboxlink"), o.getString("enableInterstitial"), o.getString("interstitialAndroid"),
                            o.getString("enablerecord"), o.getString("metaalbum_link"), o.getString("enablemetadata"), o.getString("enablemetadatacover"),
                            o.getString("enableprogram"), o.getString("enablealarm"), o.getString("enablerss"), o.getString("rsslink"),
                            o.getString("logolink"), o.getString("backgroundlink"), o.getString("enableshare"), o.getString("enablerecentlyplayed"),
                            o.getString("enablephotogallery"), o.getString("nostationimage"), o.getString("blurredbackground"), o.getString("enablerating"),
                            o.getString("longitude"), o.getString("latitude"), o.getString("mapslink"), o.getString("contact"), o.getString("timezone"));
                }
            }
        }.run("RadioAppInfo", radioInfoDM.getEntryDate(), radioInfoDM.getRadioAppInfoId());
        radioInfoDM.close();

        final StationsDataManipulator stationsDM = new StationsDataManipulator(this);
        stationsDM.open();
        // Stations follows the same create-or-update pattern, using the manipulator's station id
        // list to decide which call applies.
        new TableSync() {
            void delete(String id) {
                stationsDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    stationsDM.updateEntry(id, date, o.getString("name"), o.getString("moto"), o.getString("streaminglink"), o.getString("codec"),
                            o.getString("logo"), o.getString("priority"), o.getString("rsslink"), o.getString("photogallery"), o.getString("categoryfiltering"));
                } else {
                    stationsDM.createEntry(id, date, o.getString("name"), o.getString("moto"), o.getString("streaminglink"), o.getString("codec"),
                            o.getString("logo"), o.getString("priority"), o.getString("rsslink"), o.getString("photogallery"), o.getString("categoryfiltering"));
                }
            }
        }.run("Stations", stationsDM.getEntryDate(), stationsDM.getStationIds());
        stationsDM.close();

        StationsCategoriesDataManipulator categoriesDM = new StationsCategoriesDataManipulator(this);
        categoriesDM.open();
        // Categories always ask for everything by sending "0" as the date.
        JSONObject categories = fetch("StationsCategories", "0");
        if (categories != null) {
            // The table is cleared only after a response has arrived, so a failed request keeps
            // the old categories.
            categoriesDM.deleteFrom();
            for (Iterator<?> iter = categories.keys(); iter.hasNext(); ) {
                try {
                    JSONObject o = categories.getJSONObject((String) iter.next());
                    // The table was just emptied, so rows with state "0" are simply not re-created
                    // rather than deleted.
                    if (!o.getString("state").equals("0")) {
                        categoriesDM.createEntry(o.getString("online_id"), o.getString("name"), o.getString("parent"), o.getString("ordering"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        categoriesDM.close();

        final SocialNetworksDataManipulator socialDM = new SocialNetworksDataManipulator(this);
        socialDM.open();
        new TableSync() {
            void delete(String id) {
                socialDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    socialDM.updateEntry(id, date, o.getString("imagelink"), o.getString("sociallink"), o.getString("priority"), o.getString("name"), o.getString("station"));
                } else {
                    socialDM.createEntry(id, date, o.getString("imagelink"), o.getString("sociallink"), o.getString("priority"), o.getString("name"), o.getString("station"));
                }
            }
        }.run("SocialNetworks", socialDM.getEntryDate(), socialDM.getSocialIds());
        socialDM.close();

        final SocialNetworksAppDataManipulator socialAppDM = new SocialNetworksAppDataManipulator(this);
        socialAppDM.open();
        new TableSync() {
            void delete(String id) {
                socialAppDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    socialAppDM.updateEntry(id, date, o.getString("imagelink"), o.getString("sociallink"), o.getString("priority"), o.getString("name"));
                } else {
                    socialAppDM.createEntry(id, date, o.getString("imagelink"), o.getString("sociallink"), o.getString("priority"), o.getString("name"));
                }
            }
        }.run("SocialNetworksApp", socialAppDM.getEntryDate(), socialAppDM.getSocialIds());
        socialAppDM.close();

        final ProgramDataManipulator programDM = new ProgramDataManipulator(this);
        programDM.open();
        new TableSync() {
            void delete(String id) {
                programDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                // timestart and timeend arrive as strings and are stored as ints, so "1830"
                // becomes 1830. A non-numeric value throws NumberFormatException, which run's
                // catch does not handle.
                int timeStart = Integer.parseInt(o.getString("timestart"));
                int timeEnd = Integer.parseInt(o.getString("timeend"));
                if (known) {
                    programDM.updateEntry(id, date, o.getString("title"), o.getString("description"), timeStart, timeEnd, o.getString("day"), o.getString("image"), o.getString("station"));
                } else {
                    programDM.createEntry(id, date, o.getString("title"), o.getString("description"), timeStart, timeEnd, o.getString("day"), o.getString("image"), o.getString("station"));
                }
            }
        }.run("Program", programDM.getEntryDate(), programDM.getProgramIds());
        programDM.close();

        final ProducersDataManipulator producersDM = new ProducersDataManipulator(this);
        producersDM.open();
        new TableSync() {
            void delete(String id) {
                producersDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    producersDM.updateEntry(id, date, o.getString("title"), o.getString("description"), o.getString("image"), o.getString("station"), o.getString("priority"));
                } else {
                    producersDM.createEntry(id, date, o.getString("title"), o.getString("description"), o.getString("image"), o.getString("station"), o.getString("priority"));
                }
            }
        }.run("Producers", producersDM.getEntryDate(), producersDM.getProducerIds());
        producersDM.close();

        final ChartsDataManipulator chartsDM = new ChartsDataManipulator(this);
        chartsDM.open();
        new TableSync() {
            void delete(String id) {
                chartsDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    chartsDM.updateEntry(id, date, o.getString("priority"), o.getString("artist"), o.getString("song"), o.getString("videolink"), o.getString("station"));
                } else {
                    chartsDM.createEntry(id, date, o.getString("priority"), o.getString("artist"), o.getString("song"), o.getString("videolink"), o.getString("station"));
                }
            }
        }.run("Charts", chartsDM.getEntryDate(), chartsDM.getChartsIds());
        chartsDM.close();

        final NewsDataManipulator newsDM = new NewsDataManipulator(this);
        newsDM.open();
        new TableSync() {
            void delete(String id) {
                newsDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    newsDM.updateEntry(id, date, o.getString("title"), o.getString("description"), o.getString("image"), o.getString("priority"));
                } else {
                    newsDM.createEntry(id, date, o.getString("title"), o.getString("description"), o.getString("image"), o.getString("priority"));
                }
            }
        }.run("News", newsDM.getEntryDate(), newsDM.getNewsIds());
        newsDM.close();

        final WebURLsDataManipulator webUrlsDM = new WebURLsDataManipulator(this);
        webUrlsDM.open();
        new TableSync() {
            void delete(String id) {
                webUrlsDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    webUrlsDM.updateEntry(id, date, o.getString("weblink"), o.getString("priority"), o.getString("name"), o.getString("openinapp"));
                } else {
                    webUrlsDM.createEntry(id, date, o.getString("weblink"), o.getString("priority"), o.getString("name"), o.getString("openinapp"));
                }
            }
        }.run("WebUrls", webUrlsDM.getEntryDate(), webUrlsDM.getWebURLsIds());
        webUrlsDM.close();

        final InAppDataManipulator inAppDM = new InAppDataManipulator(this);
        inAppDM.open();
        // InApp has a no-op delete and passes an empty id list, so known is always false and every
        // row in the response is created.
        new TableSync() {
            // Belongs to this one anonymous instance, so it starts true again on every launch.
            boolean first = true;

            void delete(String id) {
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                // The first row saved in this run goes through createEntryFirst, and every later
                // row goes through createEntry.
                if (first) {
                    inAppDM.createEntryFirst(id, date, o.getString("imagetype"), o.getString("imagelink"), o.getString("imagename"), o.getString("linktoadv"));
                    first = false;
                } else {
                    inAppDM.createEntry(id, date, o.getString("imagetype"), o.getString("imagelink"), o.getString("imagename"), o.getString("linktoadv"));
                }
            }
        }.run("InApp", inAppDM.getEntryDate(), new ArrayList<String>());
        inAppDM.close();

        final MessagesDataManipulator messagesDM = new MessagesDataManipulator(this);
        messagesDM.open();
        new TableSync() {
            void delete(String id) {
                messagesDM.deleteEntry(id);
            }

            void save(boolean known, String id, String date, JSONObject o) throws JSONException {
                if (known) {
                    messagesDM.updateEntry(id, date, o.getString("message"));
                } else {
                    messagesDM.createEntry(id, date, o.getString("message"));
                }
                // Counts updated messages as well as new ones, so an edited message adds to the
                // counter too.
                newMessages++;
            }
        }.run("Messages", messagesDM.getEntryDate(), messagesDM.getMessagesIds());
        messagesDM.close();

        // Mode 0 is MODE_PRIVATE. The counter accumulates across launches, so a stored 3 plus 2
        // messages synced now gives 5.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("msgcount", settings.getInt("msgcount", 0) + newMessages);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
