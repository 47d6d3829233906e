/*
 * Robolectric tests of the banner area on the main and article screens, run against the local stub
 * server and the app's ads table. They check that in-app ads rotate about every five seconds, that
 * a tap opens the ad's link and is counted at the server, that one ad, no ad and taps while
 * offline are handled, that AdMob replaces the in-app banner when switched on, and that rotation
 * timers stop with their screen. Banners are told apart by a pixel colour, which image() predicts
 * from each ad's image file name.
 */
package gr.calteto.jazzfm;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import widgets.JSONRetriever;
import widgets.RssListItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String FESTIVAL = "http://localhost:8080/pages/festival.html";
    private static final String SHOP = "http://localhost:8080/pages/shop.html";

    /**
     * Stops the stream and the article screen's static rotation timer so neither keeps running
     * into the next test.
     */
    @After
    public void stop() {
        AppService.stopStreaming();
        if (RssActivity.animTimer != null) {
            RssActivity.animTimer.cancel();
        }
    }

    @Test
    public void inAppBannerRotatesEveryFiveSecondsAndATapOpensTheAdAndIsCounted() throws JSONException {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        ImageView banner = (ImageView) ((RelativeLayout) side.findViewById(R.id.admob_layout)).getChildAt(0);
        // Passing 0 waits for the first non-black image.
        int first = shown(banner, 0);
        long firstAt = System.currentTimeMillis();
        String link = tap(side);
        assertEquals(image(link), first);

        int before = clicks(link);
        banner.performClick();
        Phone.idle(300);
        assertEquals(link, shadowOf(side).getNextStartedActivity().getDataString());
        // before already includes the clicks() call that read it; the tap adds one and this second
        // clicks() call another, hence before + 2.
        assertEquals(before + 2, clicks(link));

        int second = shown(banner, first);
        // The second image must arrive five seconds after the first, give or take one second.
        assertTrue(Math.abs(System.currentTimeMillis() - firstAt - 5000) < 1000);
        String other = tap(side);
        assertNotEquals(link, other);
        assertEquals(image(other), second);
    }

    @Test
    public void oneAdStaysNoAdLeavesNoBannerAndATapOfflineIsNotCounted() throws JSONException {
        Phone.startServer();
        Phone.launch();
        // Removing the festival ad leaves only the shop ad in the table.
        sql("DELETE FROM InApp WHERE linktoadv = '" + FESTIVAL + "'");
        // A fresh screen is built so the banner is drawn from the changed table.
        SideMenuActivity side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        ImageView banner = (ImageView) ((RelativeLayout) side.findViewById(R.id.admob_layout)).getChildAt(0);
        assertEquals(image(SHOP), shown(banner, 0));
        assertEquals(SHOP, tap(side));

        int before = clicks(SHOP);
        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banner.performClick();
        Phone.idle(300);
        assertNull(shadowOf(side).getNextStartedActivity());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
        // Offline, the tap neither opens the browser nor counts; the only new click is this
        // clicks() call.
        assertEquals(before + 1, clicks(SHOP));

        // With every in-app ad gone, the banner area must be hidden, zero high and empty.
        sql("DELETE FROM InApp WHERE imagetype = 'inappads'");
        side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        RelativeLayout layout = (RelativeLayout) side.findViewById(R.id.admob_layout);
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertEquals(0, layout.getLayoutParams().height);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void adMobBannerTakesThePlaceOfTheInAppBannerWhenSwitchedOn() {
        Phone.startServer();
        Phone.launch();
        // Switching AdMob on with an ad unit id should put one AdView carrying that id in the
        // banner area.
        sql("UPDATE RadioAppInfo SET enableadmob = 'yes', admobpublisheridandroid = 'ca-app-pub-3940256099942544/6300978111'");
        SideMenuActivity side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        Phone.idle(200);
        RelativeLayout layout = (RelativeLayout) side.findViewById(R.id.admob_layout);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(1, layout.getChildCount());
        AdView adView = (AdView) layout.getChildAt(0);
        assertEquals("ca-app-pub-3940256099942544/6300978111", adView.getAdUnitId());
    }

    @Test
    public void theBannerStopsWithItsScreenAndStartsOverWhenAnAdIsGone() {
        Phone.startServer();
        Phone.launch();
        ActivityController<SideMenuActivity> main = Robolectric.buildActivity(SideMenuActivity.class).setup();
        Timer rotation = SideMenuActivity.animTimer;
        // The full teardown lets the test check that destroying the screen cancels its rotation
        // timer.
        main.pause().stop().destroy();
        assertTrue("no rotation runs on for a closed main screen", PlayerTest.cancelled(rotation));

        // an article showed the second ad, then the server withdrew one: the next article shows the one left
        Intent article = new Intent(App.getContext(), RssActivity.class).putExtra("list", new ArrayList<RssListItem>());
        Robolectric.buildActivity(RssActivity.class, article).setup();
        // Waits up to 7 s, in 100 ms steps, until the article's banner has moved on to the second
        // ad.
        for (int i = 0; i < 70 && RssActivity.advCnt != 1; i++) {
            Phone.idle(100);
        }
        // Stops the first article's rotation so only the new article's banner changes while it is
        // checked.
        RssActivity.animTimer.cancel();
        sql("DELETE FROM InApp WHERE linktoadv = '" + FESTIVAL + "'");
        RssActivity again = Robolectric.buildActivity(RssActivity.class, article).setup().get();
        assertEquals(image(SHOP), shown((ImageView) ((RelativeLayout) again.findViewById(R.id.admob_layout)).getChildAt(0), 0));
    }

    /** Taps the banner and returns the link the browser was asked to open. */
    private static String tap(SideMenuActivity side) {
        ((RelativeLayout) side.findViewById(R.id.admob_layout)).getChildAt(0).performClick();
        Phone.idle(300);
        Intent browser = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** Waits (up to 7 s) until the banner shows a colour other than the one given, and returns it. */
    private static int shown(ImageView banner, int other) {
        for (int i = 0; i < 70; i++) {
            if (banner.getDrawable() instanceof BitmapDrawable) {
                // Masking to 0xFFFFFF drops the alpha so the colour compares with image().
                int colour = ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(1, 1) & 0xFFFFFF;
                if (colour != other) {
                    return colour;
                }
            }
            Phone.idle(100);
        }
        throw new AssertionError("the banner did not change");
    }

    /** The colour of the stub server's banner image for an ad's link. */
    private static int image(String link) {
        // The colour is the file name's hashCode cut to 24 bits, so it must match how the stub
        // server colours its banners.
        return (link.equals(SHOP) ? "banner-shop.png" : "banner-festival.png").hashCode() & 0xFFFFFF;
    }

    /** Counts one more click at the stub server and returns the count. */
    private static int clicks(String adv) throws JSONException {
        return new JSONObject(JSONRetriever.main("http://localhost:8080/ClickParser.php",
                "give_permission=3dsjazzfm&adv_id=" + adv + "&application_id=1")).getInt("clicks");
    }

    /**
     * Edits the app's database directly; each caller here builds a new screen afterwards so the
     * change is read.
     */
    static void sql(String statement) {
        SQLiteDatabase db = App.getContext().openOrCreateDatabase("radio3dsdb", 0, null);
        db.execSQL(statement);
        db.close();
    }
}
