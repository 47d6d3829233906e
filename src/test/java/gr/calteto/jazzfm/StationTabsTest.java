/*
 * Robolectric tests of a station's tabbed screen against the stub server, covering charts,
 * programme, producers, photo gallery and social networks. They also test which tabs appear, how
 * entries are ordered, and what happens offline. Each test taps a station on the home list and
 * then switches tabs through an indicator. The tab helper finds the page by scanning the parent
 * fragment's child fragments for the requested type and, for nested pagers, for a "position"
 * argument. The enableprogram switch and the animation timer are static, so the After hook
 * restores a switch value a test saved and cancels the timer.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import db.ChartsDataManipulator;
import db.ProducersDataManipulator;
import db.SocialNetworksDataManipulator;

import gr.calteto.jazzfm.fragment.ChartsFragment;
import gr.calteto.jazzfm.fragment.PhotoGalleryFragment;
import gr.calteto.jazzfm.fragment.ProducersFragment;
import gr.calteto.jazzfm.fragment.ProgramFragment;
import gr.calteto.jazzfm.fragment.ProgramFragmentItem;
import gr.calteto.jazzfm.fragment.SocialFragment;
import gr.calteto.jazzfm.fragment.SocialFragmentItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationTabsTest {
    /**
     * Value of AppService.enableprogram saved before a test changes it; null means there is
     * nothing to restore.
     */
    private String enableprogram;

    @After
    public void restore() {
        if (enableprogram != null) {
            AppService.enableprogram = enableprogram;
        }
        // The static animation timer is cancelled so it does not keep running into the next test.
        if (ProgramItemActivity.animTimer != null) {
            ProgramItemActivity.animTimer.cancel();
        }
    }

    /** Launches the app and taps a station in the station list. */
    private static SideMenuActivity open(String station) {
        // Idles 300 after the tap so the station screen and its tabs are built before the caller
        // looks for them.
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        Phone.tap(side.findViewById(R.id.content_frame), station);
        Phone.idle(300);
        return side;
    }

    /** Taps a tab of the indicator in root and returns the visible page of that type, among the pages of parent. */
    private static View tab(View root, int indicator, String title, Fragment parent, Class<?> type, int position) {
        Phone.tap(root.findViewById(indicator), title);
        Phone.idle(300);
        // Pages the pager has not built show up as null and are skipped. A negative position takes
        // the first page of the type. Otherwise the page's "position" argument must equal it,
        // which tells apart day or network pages that share one fragment class.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (f != null && type.isInstance(f)
                    && (position < 0 || f.getArguments().getInt("position") == position)) {
                return f.getView();
            }
        }
        // Reached when no child fragment of that type and position exists after the tap.
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    private static View tab(SideMenuActivity side, String title, Class<?> type) {
        // The station screen is the fragment in content_frame. Its own indicator and child
        // fragments hold the top-level tabs, so position -1 is passed and any page of the type
        // matches.
        Fragment player = side.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return tab(player.getView(), R.id.indicator, title, player, type, -1);
    }

    /** The station's tab of that type (a page with tabs of its own). */
    private static Fragment child(SideMenuActivity side, Class<?> type) {
        // Scans the station screen's child fragments without tapping anything. The match serves as
        // the parent whose child fragments hold the nested day or network pages.
        for (Fragment f : side.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }


    @Test
    public void chartsTabListsTheSongsOpensTheVideoAndShares() {
        SideMenuActivity side = open("JAZZ FM");
        View charts = tab(side, "CHARTS", ChartsFragment.class);
        ListView list = (ListView) charts.findViewById(R.id.chartsListView);
        // Each chart row shows rank, artist and title, and the rows come in rank order.
        assertEquals(Arrays.asList("row: 1 | Miles Davis | So What", "row: 2 | John Coltrane | Naima",
                "row: 3 | Dave Brubeck | Take Five", "row: 4 | Bill Evans | Waltz for Debby"), Phone.texts(list));

        Phone.tap(list, "Naima");
        // Tapping a title opens YouTube results for artist and title joined, with spaces encoded
        // as plus signs.
        Intent video = Phone.started(side);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/results?search_query=John+Coltrane+Naima", video.getDataString());
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.playBtn).getVisibility());

        View share = list.getChildAt(0).findViewById(R.id.shareBtn);
        share.performClick();
        // Without storage permission, the first share click only asks for it. Robolectric records
        // that request as a started activity whose extra lists the permission names.
        Intent ask = shadowOf(side).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // the user refused the storage: the song is shared without the screenshot
        shadowOf(side.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // With the rationale flag set, as after a refusal, the share still goes out as text only:
        // "artist - title", a newline and a stub server link.
        share.performClick();
        Intent send = Phone.started(side).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Miles Davis - So What\nhttp://localhost:8080/"));

        // with the storage: the screenshot goes along, as an image
        shadowOf(side.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int id = 1; id < 10; id++) { // the gallery takes the screenshot
            shadowOf(side.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/" + id), new ByteArrayOutputStream());
        }
        share.performClick();
        send = Phone.started(side).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
    }

    @Test
    public void programmeTabShowsTheDaysAndAShowsPage() {
        SideMenuActivity side = open("JAZZ FM");
        View program = tab(side, "PROGRAMME", ProgramFragment.class);
        assertEquals(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"),
                Phone.texts(program.findViewById(R.id.indicatorProgram)));

        // Saturday is index 5 of a week that starts on Monday, so the day page whose position
        // argument is 5 is picked.
        View saturday = tab(program, R.id.indicatorProgram, "Saturday", child(side, ProgramFragment.class), ProgramFragmentItem.class, 5);
        List<String> rows = Phone.texts(saturday);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("row: Weekend Brunch | "));
        // The row's second field is the show's time, which the show page must repeat.
        String time = rows.get(0).split(" \\| ")[1];

        Phone.tap(saturday, "Weekend Brunch");
        // Tapping the show opens the programme item activity, which shows the show's title, time
        // and description.
        ProgramItemActivity show = (ProgramItemActivity) Phone.follow(side);
        assertEquals("Weekend Brunch", ((TextView) show.findViewById(R.id.title)).getText().toString());
        assertEquals(time, ((TextView) show.findViewById(R.id.time)).getText().toString());
        assertTrue(Phone.texts(show.findViewById(R.id.listview)).contains("row: Easy listening for slow mornings."));
    }

    @Test
    public void producersTabOpensAProducersPage() {
        SideMenuActivity side = open("JAZZ FM");
        View producers = tab(side, "PRODUCERS", ProducersFragment.class);
        assertEquals(Arrays.asList("row: Maria Papadopoulou | Hosts Morning Jazz since 2010 and plays the saxophone.",
                "row: Nikos Georgiou | Hosts Evening Standards; a record collector of forty years."), Phone.texts(producers));

        Phone.tap(producers, "Nikos Georgiou");
        ProgramItemActivity page = (ProgramItemActivity) Phone.follow(side);
        // Producer pages reuse the programme item activity, marked by the isProducers extra, and
        // leave the time field empty.
        assertTrue(page.getIntent().getBooleanExtra("isProducers", false));
        assertEquals("Nikos Georgiou", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("", ((TextView) page.findViewById(R.id.time)).getText().toString());
        assertTrue(Phone.texts(page.findViewById(R.id.listview)).contains("row: Hosts Evening Standards; a record collector of forty years."));
    }

    @Test
    public void photoGalleryTabOpensTheFullScreenPager() {
        SideMenuActivity side = open("JAZZ FM");
        // The gallery page's root view is the grid itself, holding 3 photos.
        GridView grid = (GridView) tab(side, "PHOTOS", PhotoGalleryFragment.class);
        assertEquals(3, grid.getAdapter().getCount());

        // Clicking the second photo (position 1) must open the full-screen pager on item 1 of the
        // same 3 photos.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        PhotoGalleryItemActivity photos = (PhotoGalleryItemActivity) Phone.follow(side);
        ViewPager pager = (ViewPager) photos.findViewById(R.id.pagerPhotoGallery);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
        // Idles 1000 so the pages can finish loading before their images and texts are inspected.
        Phone.idle(1000);
        List<String> texts = Phone.texts(pager);
        assertTrue(texts.toString(), texts.contains("http://localhost:8080/pages/live-session.html"));
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
            // Every built page must hold a drawable, have a non-identity image matrix and have its
            // loading view hidden.
            assertFalse("the zoom fits the page's own photo", ((ImageView) page.findViewById(R.id.image)).getImageMatrix().isIdentity());
            assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        }
    }

    @Test
    public void socialTabShowsEachNetworkInAWebView() {
        SideMenuActivity side = open("JAZZ FM");
        View social = tab(side, "SOCIAL NETWORKS", SocialFragment.class);
        assertEquals(Arrays.asList("Facebook", "Twitter"), Phone.texts(social.findViewById(R.id.indicatorSocial)));

        Fragment parent = child(side, SocialFragment.class);
        // In the social pager, Facebook is position 0 and Twitter position 1. Each page's web view
        // loads its network's page from the stub server.
        View facebook = tab(social, R.id.indicatorSocial, "Facebook", parent, SocialFragmentItem.class, 0);
        assertEquals("http://localhost:8080/pages/facebook-jazzfm.html", url(facebook));
        View twitter = tab(social, R.id.indicatorSocial, "Twitter", parent, SocialFragmentItem.class, 1);
        assertEquals("http://localhost:8080/pages/twitter-jazzfm.html", url(twitter));
    }

    private static String url(View page) {
        // The web view is the first child of the page's webview_lnr container, and its shadow
        // reports the last URL it was asked to load.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.webview_lnr)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    // ---- the rules the tabs rest on ----

    @Test
    public void theTabsFollowWhatTheStationHasAndTheSwitches() {
        // The classics station gets only two tabs, while the other station gets more, so the tab
        // set depends on the station tapped.
        SideMenuActivity side = open("JAZZ FM CLASSICS");
        assertEquals(Arrays.asList("NOW PLAYING", "TOP RATED"), Phone.texts(side.findViewById(R.id.indicator)));

        // Saves the switch before turning it to "no". With it off, the station's tab list contains
        // neither PROGRAMME nor PRODUCERS.
        enableprogram = AppService.enableprogram;
        AppService.enableprogram = "no";
        // Going back to the station list and tapping the station again rebuilds its tabs under the
        // new switch value.
        side.onBackPressed();
        Phone.idle(300);
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        Phone.idle(300);
        assertEquals(Arrays.asList("NOW PLAYING", "CHARTS", "TOP RATED", "NEWS", "PHOTOS", "SOCIAL NETWORKS"),
                Phone.texts(side.findViewById(R.id.indicator)));
    }

    @Test
    public void eachDayPageListsTheShowsOfThatDayInTimeOrder() {
        SideMenuActivity side = open("JAZZ FM");
        View program = tab(side, "PROGRAMME", ProgramFragment.class);
        Fragment parent = child(side, ProgramFragment.class);
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        // Expected show titles for each day, starting on Monday. Weekdays share three shows,
        // Friday adds a late show, and Saturday and Sunday have their own lists, each in time
        // order.
        String weekday = "Morning Jazz,Jazz Lunch,Evening Standards";
        String[] shows = {weekday, weekday, weekday, weekday, weekday + ",Late Night Blue Notes",
                "Weekend Brunch,Evening Standards,Late Night Blue Notes", "Weekend Brunch,Evening Standards"};
        for (int d = 0; d < 7; d++) {
            List<String> titles = new ArrayList<>();
            for (String row : Phone.texts(tab(program, R.id.indicatorProgram, days[d], parent, ProgramFragmentItem.class, d))) {
                // Keeps only the first field of each row, the show title.
                titles.add(row.substring("row: ".length()).split(" \\| ")[0]);
            }
            // The day's name is the failure message, so a mismatch names the day whose list
            // differs.
            assertEquals(days[d], Arrays.asList(shows[d].split(",")), titles);
        }
    }

    @Test
    public void theListsPutTheHighestPriorityFirstPastNine() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // the server sent a tenth entry of each list
        ChartsDataManipulator charts = new ChartsDataManipulator(side);
        charts.open();
        charts.createEntry("10", "1733800000", "10", "Chet Baker", "Almost Blue", "take3dsenglish", "1");
        charts.close();
        ProducersDataManipulator producers = new ProducersDataManipulator(side);
        producers.open();
        producers.createEntry("10", "1733800000", "Eleni Nikolaou", "Hosts Jazz Lunch.", "http://localhost:8080/images/eleni.png", "1", "10");
        producers.close();
        SocialNetworksDataManipulator social = new SocialNetworksDataManipulator(side);
        social.open();
        social.createEntry("10", "1733800000", "http://localhost:8080/images/instagram.png", "http://localhost:8080/pages/instagram.html", "10", "Instagram", "1");
        social.close();
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        Phone.idle(300);

        // The new entry must lead the charts list, where it shows rank 1 rather than its stored
        // 10. It must also lead the producers list and be the first social tab, ahead of Facebook
        // and Twitter.
        assertEquals("row: 1 | Chet Baker | Almost Blue", Phone.texts(tab(side, "CHARTS", ChartsFragment.class)).get(0));
        assertEquals("row: Eleni Nikolaou | Hosts Jazz Lunch.", Phone.texts(tab(side, "PRODUCERS", ProducersFragment.class)).get(0));
        View tabs = tab(side, "SOCIAL NETWORKS", SocialFragment.class).findViewById(R.id.indicatorSocial);
        assertEquals(Arrays.asList("Instagram", "Facebook", "Twitter"), Phone.texts(tabs));
    }

    @Test
    public void offlineTheChartsVideoAndTheSocialPagesShowNothing() {
        SideMenuActivity side = open("JAZZ FM");
        ConnectivityManager cm = (ConnectivityManager) side.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the finally block can put it back even when an
        // assertion fails.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            View charts = tab(side, "CHARTS", ChartsFragment.class);
            Phone.tap(charts, "So What");
            Phone.idle(300);
            // Offline, tapping a chart song starts no activity and shows the no-internet message
            // instead.
            assertNull(shadowOf(side).getNextStartedActivity());
            assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));

            View social = tab(side, "SOCIAL NETWORKS", SocialFragment.class);
            View facebook = tab(social, R.id.indicatorSocial, "Facebook", child(side, SocialFragment.class), SocialFragmentItem.class, 0);
            // Offline, the social page loads about:blank instead of its network page, while its
            // swipe-to-refresh stays enabled.
            assertEquals("about:blank", url(facebook));
            assertTrue(facebook.findViewById(R.id.swipeRefreshLayout).isEnabled());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }
}
