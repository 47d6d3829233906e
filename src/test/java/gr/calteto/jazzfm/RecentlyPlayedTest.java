/*
 * Robolectric tests of the recently played screen, both run against the local stub server. The
 * first plays a station and checks the newest row against the server's playlist file, then taps
 * the row for a YouTube search and shares it. The second fills the play log directly through its
 * data manipulator to check the 100-row cap, the newest-first order, the empty message and that
 * searches are refused when offline. Both tests reach the screen through openRecentlyPlayed, and
 * the After hook stops playback so a running stream does not carry into the next test.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ListView;

import db.RecentlyPlayedDataManipulator;


import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedTest {

    @After
    public void stop() {
        // JUnit runs this after every test, passed or failed, so playback started by a test is
        // stopped before the next one.
        PlayerTest.stopPlaying();
    }

    /**
     * Opens the side menu, taps its RECENTLY PLAYED entry and runs 300 so the screen builds its
     * list before the list view is returned. Calling it again reopens the screen, so rows logged
     * in between are read afresh.
     */
    private static ListView openRecentlyPlayed(SideMenuActivity side) {
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "RECENTLY PLAYED");
        PlayerTest.run(300);
        return (ListView) side.findViewById(R.id.listView);
    }

    @Test
    public void recentlyPlayedListsTheSongsPlayedSearchesYouTubeAndShares() throws Exception {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        // A non-empty artist from the service is the sign that a song from the stub playlist has
        // played. The extra 500 that follows gives the play time to reach the recently played log
        // before the screen is opened.
        PlayerTest.waitUntil("a song played", () -> AppService.returnArtist() != null && AppService.returnArtist().length() > 0);
        PlayerTest.run(500);

        ListView list = openRecentlyPlayed(side);
        assertEquals("[Jazz FM, Recently played]", Phone.texts(side.findViewById(R.id.toolbar)).toString());
        List<String> rows = Phone.texts(list);
        // Strips the "row: " prefix and splits on " | ". This gives row[0] the artist, row[1] the
        // title and row[2] the station, which is how the later assertions use them.
        String[] row = rows.get(0).substring("row: ".length()).split(" \\| ");
        // The newest row must match a jazz line of the stub playlist whose second and third
        // tab-separated fields are that artist and title. All rows are printed if no line matches.
        assertTrue(rows.toString(), Files.readAllLines(Paths.get("stubs/server/data/Playlist.tsv")).stream()
                .anyMatch(line -> line.startsWith("jazz\t" + row[0] + "\t" + row[1] + "\t")));
        assertEquals("Jazz FM", row[2]);

        // Tapping the row's title must start a YouTube search whose query is "artist - title".
        Phone.tap(list, row[1]);
        PlayerTest.run(300);
        Uri search = shadowOf(side).getNextStartedActivity().getData();
        assertEquals("www.youtube.com", search.getHost());
        assertEquals(row[0] + " - " + row[1], search.getQueryParameter("search_query"));

        ContentResolver resolver = side.getContentResolver();
        // The loop covers media ids 1 to 9 so the resolver has an output stream whichever of those
        // ids the inserted screenshot receives.
        for (int id = 1; id < 10; id++) { // the gallery takes the screenshot
            shadowOf(resolver).registerOutputStream(Uri.parse("content://media/external/images/media/" + id), new ByteArrayOutputStream());
        }
        // With storage permission granted, the share is expected to carry the screenshot as a
        // stream.
        shadowOf(side.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getChildAt(0).findViewById(R.id.shareBtn).performClick();
        PlayerTest.run(1000);
        // The share goes out wrapped in another intent, and the ACTION_SEND intent is read from
        // its EXTRA_INTENT.
        Intent share = shadowOf(side).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is "artist - title", a newline, then a link under the stub server's /s/
        // path.
        assertTrue(text, text.startsWith(row[0] + " - " + row[1] + "\nhttp://localhost:8080/s/"));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void theLogKeepsTheLast100SongsNewestFirstAndSearchingNeedsTheInternet() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        openRecentlyPlayed(side);
        // Before anything has played, the screen shows its empty message instead of rows.
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("Nothing played yet"));

        RecentlyPlayedDataManipulator log = new RecentlyPlayedDataManipulator(side);
        log.open();
        // Adds 105 rows numbered 1 to 105 with identical station, date and time, so the rows
        // differ only in their numbers.
        for (int i = 1; i <= 105; i++) {
            log.addTransaction("Artist " + i, "Song " + i, "Jazz FM", "10 Dec 2026", "10:00 PM");
        }
        log.close();
        ListView list = openRecentlyPlayed(side);
        List<String> rows = Phone.texts(list);
        // Only 100 of the 105 rows are shown, newest first: row 105 leads and row 6 is last, so
        // rows 1 to 5 are the ones left out.
        assertEquals(100, rows.size());
        assertEquals("row: Artist 105 | Song 105 | Jazz FM | 10 Dec 2026 | 10:00 PM", rows.get(0));
        assertEquals("row: Artist 6 | Song 6 | Jazz FM | 10 Dec 2026 | 10:00 PM", rows.get(99));

        // With no active network, tapping a row starts no activity and shows a "No internet
        // connection" message instead.
        shadowOf((ConnectivityManager) side.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Phone.tap(list, "Artist 105");
        PlayerTest.run(300);
        assertNull(shadowOf(side).getNextStartedActivity());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
    }
}
