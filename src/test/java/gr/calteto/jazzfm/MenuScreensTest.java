/*
 * Robolectric tests of the side-menu screens other than news and alarm, run against the stub
 * server and the app's database. They open entries such as ABOUT, CONTACT, CHAT, social and in-app
 * links, and check shown texts and images, the intents started for mail, phone, web and map rows,
 * the URLs loaded into web views, and the handling of a missing permission or network. One test
 * rewrites database values to 'take3dsenglish' and the app type to Starter, then checks that those
 * entries and rows are left out.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @After
    public void stop() {
        AppService.stopStreaming();
    }

    @Test
    public void aboutContactChatAndWebLinksOpenFromTheSideMenu() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        open(side, "ABOUT");
        // ABOUT's first text is the station's description.
        assertTrue(Phone.texts(content).get(0).startsWith("Jazz FM plays jazz around the clock"));
        // The developer image is told apart by its pixel colour, the file name's hashCode cut to
        // 24 bits; both sides are masked to drop alpha.
        assertEquals("developer.png".hashCode() & 0xFFFFFF, image((ImageView) content.findViewById(R.id.developerLink)) & 0xFFFFFF);

        open(side, "CONTACT");
        // With CALL_PHONE granted the phone row starts the call itself; the next test leaves it
        // out and gets a permission request instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Phone.tap(content, "+302101234567");
        Intent call = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+302101234567", call.getDataString());

        open(side, "CHAT");
        assertEquals("http://localhost:8080/pages/chat.html", webUrl(content));
        // The shop entry leaves the app for the browser instead of a web view.
        open(side, "Jazz FM shop");
        Intent browser = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/pages/shop.html", browser.getDataString());
    }

    @Test
    public void contactRowsStartTheirIntentsOrAskForThePermissionOrTheNetwork() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        open(side, "CONTACT");
        // Contact rows appear in this order: address, mail, phone, website and map link.
        assertEquals(Arrays.asList("Jazz FM, 10 Ermou Street, 105 63 Athens", "studio@jazzfm.gr", "+302101234567",
                "localhost:8080/pages/website.html", "Locate us"), Phone.texts(content));

        Phone.tap(content, "studio@jazzfm.gr");
        Intent mail = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail row sends an email intent with the address as its only recipient.
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"studio@jazzfm.gr"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Phone.tap(content, "localhost:8080/pages/website.html");
        assertEquals("http://localhost:8080/pages/website.html", shadowOf(side).getNextStartedActivity().getDataString());
        Phone.tap(content, "Locate us");
        assertEquals("http://localhost:8080/pages/map.html", shadowOf(side).getNextStartedActivity().getDataString());

        Phone.tap(content, "+302101234567");
        // Without the permission the tap asks for CALL_PHONE rather than calling.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(side).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(side).getLastRequestedPermission().requestedPermissions);

        offline();
        // Offline, the map row opens nothing and shows the no-connection message.
        Phone.tap(content, "Locate us");
        assertNull(shadowOf(side).getNextStartedActivity());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
    }

    @Test
    public void unsetValuesAreLeftOutAndAStarterAppShowsItsStationsSocials() {
        Phone.startServer();
        Phone.launch();
        // 'take3dsenglish' marks a value as unset, so these rows and entries should disappear.
        sql("UPDATE RadioAppInfo SET about = 'take3dsenglish', email = 'take3dsenglish', phone = 'take3dsenglish', "
                + "latitude = 'take3dsenglish', contact = 'take3dsenglish'");
        sql("UPDATE SocialNetworks SET sociallink = 'take3dsenglish' WHERE name = 'Facebook'");
        sql("UPDATE WebUrls SET weblink = 'take3dsenglish' WHERE name = 'Concert tickets'");
        sql("UPDATE UpdateTable SET applicationtype = 'Starter'");
        // A fresh screen rereads the changed tables.
        SideMenuActivity side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        // ABOUT, Facebook and Concert tickets are gone from the menu, while Twitter stays.
        assertEquals(Arrays.asList("HOME", "CONTACT", "NEWS", "RECENTLY PLAYED", "RECORD", "ALARM", "WEATHER", "CHAT",
                "Twitter", "Jazz FM shop"), Phone.menu(side));

        Phone.tap(side.findViewById(R.id.left_drawer), "CONTACT");
        // Only the website row is left on CONTACT.
        assertEquals(Arrays.asList("localhost:8080/pages/website.html"), Phone.texts(side.findViewById(R.id.content_frame)));
        open(side, "Twitter");
        assertEquals("http://localhost:8080/pages/twitter-jazzfm.html", webUrl(side.findViewById(R.id.content_frame)));
    }

    @Test
    public void socialAndInAppLinksOpenInAWebViewWithoutTheBannerAndNeedTheNetwork() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        open(side, "Facebook");
        assertEquals("http://localhost:8080/pages/facebook.html", webUrl(content));
        assertEquals(Arrays.asList("Jazz FM", "Facebook"), Phone.texts(side.findViewById(R.id.toolbar)));
        // Link screens show the entry's name in the toolbar and hide the banner area.
        assertEquals(View.GONE, side.findViewById(R.id.admob_layout).getVisibility());
        open(side, "Concert tickets");
        assertEquals("http://localhost:8080/pages/tickets.html", webUrl(content));

        offline();
        open(side, "Jazz FM shop");
        assertNull(shadowOf(side).getNextStartedActivity());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
        open(side, "CHAT");
        // CHAT offline loads a blank page instead of the chat URL.
        assertEquals("about:blank", webUrl(content));
    }

    private static void open(SideMenuActivity side, String entry) {
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), entry);
        // The pause lets the chosen screen load.
        Phone.idle(200);
    }

    private static int image(ImageView view) {
        // Waits up to 5 s for the image to arrive, then reads pixel (1, 1).
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) {
            Phone.idle(100);
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }

    /**
     * Searches the view tree depth first and returns the URL of the first WebView that has loaded
     * one, or null if none has.
     */
    private static String webUrl(View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = webUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app sees as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /**
     * Runs one statement on the app's own database and closes it again.
     */
    private static void sql(String statement) {
        SQLiteDatabase db = App.getContext().openOrCreateDatabase("radio3dsdb", 0, null);
        db.execSQL(statement);
        db.close();
    }
}
