/*
 * Robolectric tests of the news screens: the list reached from the side menu, the station feed tab
 * inside the player, and the article pager both open. They run against the stub server's feed and
 * check rows, item fields, article HTML, video links and share texts, then cover custom news used
 * when the feed is off, the offline and empty-feed cases, and the HTML entity decoder.
 * AppService's feed switch and link are static, so each test's changes are undone afterwards.
 */
package gr.calteto.jazzfm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import db.NewsDataManipulator;

import gr.calteto.jazzfm.fragment.RssFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import widgets.DateTimeFormat;
import widgets.RssListItem;
import widgets.StringUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Copies taken when the test instance is made and put back by restore().
     */
    private String enablerss = AppService.enablerss;
    private String rsslink = AppService.rsslink;

    @After
    public void restore() {
        AppService.enablerss = enablerss;
        AppService.rsslink = rsslink;
        // Also cancels the article screen's static rotation timer.
        if (RssActivity.animTimer != null) {
            RssActivity.animTimer.cancel();
        }
    }

    /** Opens NEWS from the side menu and waits for its list. */
    private static ListView news(SideMenuActivity side) {
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "NEWS");
        return rows(side.findViewById(R.id.content_frame));
    }

    private static ListView rows(View screen) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // Waits up to 10 s, in 50 ms steps, for the adapter, then 100 ms more so rows are laid
        // out.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Phone.idle(50);
        }
        Phone.idle(100);
        return list;
    }


    /** The article page of the pager showing this title. */
    private static View page(RssActivity article, String title) {
        ViewPager pager = (ViewPager) article.findViewById(R.id.pagerRss);
        // Only pages the pager currently holds as children are searched, so a page far from the
        // current one is not found.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.contentEquals(((TextView) pager.getChildAt(i).findViewById(R.id.titleTxt)).getText())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + title);
    }

    private static String html(View page) {
        // The article body is the HTML last given to loadDataWithBaseURL on the WebView inside
        // webview_lnr.
        return shadowOf((WebView) ((ViewGroup) page.findViewById(R.id.webview_lnr)).getChildAt(0)).getLastLoadDataWithBaseURL().data;
    }

    private static String when(long seconds) {
        // Turns a feed timestamp in seconds into the list's date | time text, e.g. 1733780000
        // becomes a Date at 1733780000000 ms.
        Date date = new Date(seconds * 1000L);
        return DateTimeFormat.parseDate(date, false) + " | " + DateTimeFormat.parseTime(date);
    }

    @Test
    public void menuNewsListsTheFeedThenTheArticlePagerPlaysTheVideoAndShares() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        ListView list = news(side);
        assertTrue(Phone.texts(side.findViewById(R.id.toolbar)).containsAll(Arrays.asList("Jazz FM", "News")));
        // Rows read title | description | date | time, newest first.
        assertEquals(Arrays.asList(
                "row: A new album from the jazz legends | Unreleased recordings from 1961 come out on vinyl. | " + when(1733780000),
                "row: The summer jazz festivals of Europe | Where to hear jazz this summer. | " + when(1733680000)),
                Phone.texts(list));

        Phone.tap(list, "The summer jazz festivals of Europe");
        RssActivity article = (RssActivity) Phone.follow(side);
        // Tapping the second row opens the pager on index 1.
        assertEquals(1, ((ViewPager) article.findViewById(R.id.pagerRss)).getCurrentItem());
        View festivals = page(article, "The summer jazz festivals of Europe");
        assertTrue(html(festivals).contains("<p>Our guide to the summer jazz festivals of Europe.</p>"));
        // An article without a video hides its video link.
        assertEquals(View.GONE, page(article, "A new album from the jazz legends").findViewById(R.id.videoLink).getVisibility());

        Phone.tap(festivals, "Play video");
        Intent video = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/results?search_query=jazz+festival", video.getDataString());

        festivals.findViewById(R.id.shareBtn).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT holds the send intent; its text starts
        // with the article link, a blank line and a server URL.
        Intent send = Phone.started(article).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://localhost:8080/pages/festivals.html\n\nhttp://localhost:8080/"));
    }

    // ---- the rules news rests on ----

    @Test
    @SuppressWarnings("unchecked")
    public void theStationsFeedTabReadsContentImageVideoAndDateOfEachItem() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // The feed tab sits inside the player screen opened by JAZZ FM.
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        Phone.idle(300);
        Phone.tap(side.findViewById(R.id.indicator), "NEWS");
        Fragment player = side.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        View feed = null;
        // The feed's view is found among the player fragment's child fragments.
        for (Fragment f : player.getChildFragmentManager().getFragments()) {
            if (f instanceof RssFragment) {
                feed = f.getView();
            }
        }
        ListView list = rows(feed);
        assertEquals(3, list.getAdapter().getCount());
        // The third item's description and date end its row.
        assertTrue(Phone.texts(list).get(2).endsWith("| Miles Davis leads the listeners' votes. | " + when(1733600000)));

        Phone.tap(list, "Evening Standards turns ten");
        RssActivity article = (RssActivity) Phone.follow(side);
        ArrayList<RssListItem> items = (ArrayList<RssListItem>) article.getIntent().getSerializableExtra("list");
        // Tapping the first row opens at position 0 with the whole list passed as an extra.
        assertEquals(0, article.getIntent().getIntExtra("position", -1));
        RssListItem standards = items.get(0), quartet = items.get(1), top = items.get(2);
        assertEquals("http://localhost:8080/images/feed-standards.png", standards.getImage());
        assertEquals("https://www.youtube.com/results?search_query=jazz+standards", standards.getVideo());
        assertEquals("http://localhost:8080/images/feed-quartet.png", quartet.getImage());
        // Items without a video or image keep null rather than an empty string.
        assertNull(quartet.getVideo());
        assertNull(top.getImage());
        assertNull(top.getVideo());
        // Encoded content is kept as HTML.
        assertEquals("<p>The Athens Jazz Quartet plays live in our studio on Saturday at 20:00.</p><p>Free entry.</p>", quartet.getContentEncoded());
        assertEquals(when(1733700000), quartet.getCdate() + " | " + quartet.getCtime());
        assertEquals("http://localhost:8080/pages/quartet.html", quartet.getLink());
        assertTrue(html(page(article, "Evening Standards turns ten")).contains("Ten years of <b>Evening Standards</b>"));
        assertEquals(View.VISIBLE, page(article, "Evening Standards turns ten").findViewById(R.id.videoLink).getVisibility());
    }

    @Test
    public void withoutAFeedNewsShowsTheCustomNewsAndSharesTheirText() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // Turning the feed off makes NEWS list custom news from the local table instead.
        AppService.enablerss = "no";
        NewsDataManipulator newsDM = new NewsDataManipulator(side);
        newsDM.open();
        // Adds an item newer than the other custom news so it lists first.
        newsDM.createEntry("10", "1733900000", "Jazz FM turns 25", "A night of live jazz for our birthday.", "http://localhost:8080/images/news-25.png", "10");
        newsDM.close();
        ListView list = news(side);
        // Newest first; the two items sharing 1733800000 keep the order shown here.
        assertEquals(Arrays.asList(
                "row: Jazz FM turns 25 | A night of live jazz for our birthday. | " + when(1733900000),
                "row: Jazz FM live at the Athens Festival | Our evening show goes live from the Odeon of Herodes Atticus on Friday at 21:00. | " + when(1733800000),
                "row: New studio | Jazz FM moves to its new studio in Ermou Street. Come and visit us. | " + when(1733800000)),
                Phone.texts(list));

        // The third row's share text starts with its description rather than a link, then a blank
        // line and a server URL.
        list.getChildAt(2).findViewById(R.id.shareBtn).performClick();
        Intent send = Phone.started(side).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Jazz FM moves to its new studio in Ermou Street. Come and visit us.\n\nhttp://localhost:8080/"));

        Phone.tap(list, "New studio");
        RssActivity article = (RssActivity) Phone.follow(side);
        View studio = page(article, "New studio");
        assertTrue(html(studio).contains("Jazz FM moves to its new studio in Ermou Street."));
        assertEquals(View.GONE, studio.findViewById(R.id.videoLink).getVisibility());
        studio.findViewById(R.id.shareBtn).performClick();
        send = Phone.started(article).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Jazz FM moves to its new studio in Ermou Street. Come and visit us.\n\nhttp://localhost:8080/"));
    }

    @Test
    public void offlineOrAFailedFeedShowsNoArticles() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        ConnectivityManager cm = (ConnectivityManager) side.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, NEWS sets no adapter and shows the no-connection message; the finally block
        // puts the network back for the second half.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            Phone.menu(side);
            Phone.tap(side.findViewById(R.id.left_drawer), "NEWS");
            Phone.idle(300);
            assertNull(((ListView) side.findViewById(R.id.listView)).getAdapter());
            assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }

        // A feed URL that yields no items gives an empty list and must hide the progress wheel.
        AppService.rsslink = "http://localhost:8080/feeds/none.xml";
        ListView list = news(side);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(side.findViewById(R.id.progress_wheel).isShown());
    }

    @Test
    public void unescapeHtml3DecodesNamedAndNumberedEntities() {
        // Named and decimal entities are decoded.
        assertEquals("Tom & Jerry <3 \"live\" 'now'", StringUtils.unescapeHtml3("Tom &amp; Jerry &lt;3 &quot;live&quot; &#39;now&#39;"));
        // Decimal and hex forms of the same character both decode, and &nbsp; becomes U+00A0.
        assertEquals("\u2019\u2019 \u00a0", StringUtils.unescapeHtml3("&#8217;&#x2019; &nbsp;"));
        assertEquals("Caf\u00e9 \u00dcber 20\u00b0 \u00bd \u00ff", StringUtils.unescapeHtml3("Caf&eacute; &Uuml;ber 20&deg; &frac12; &yuml;"));
        // Decoding happens once, so &amp;amp; yields &amp;; an unknown name, an uppercase name
        // without a semicolon and an out-of-range number stay as written.
        assertEquals("&amp; &foo; &AMP &#99999999;", StringUtils.unescapeHtml3("&amp;amp; &foo; &AMP &#99999999;"));
    }
}
