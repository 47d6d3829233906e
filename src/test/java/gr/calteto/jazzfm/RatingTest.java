/*
 * Checks song ratings and the top-rated tab against the stub server that Phone runs, which may
 * already hold votes from earlier tests, so counts are compared with what was there before or with
 * lower bounds. Votes belong to a device. Each phone gets a fresh ANDROID_ID from System.nanoTime
 * before voting, and changing it during a test makes the same phone count as another one. A vote
 * is a real touch on the RatingBar through touch; vote then waits for the chart of votes so far,
 * which counts reads back star by star. The after hook stops playback and puts the server back on
 * its usual data, which one test swaps for a folder of its own.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;


import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import widgets.JSONRetriever;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * JUnit deletes this folder after each test; it holds the data that one test serves and
     * appends to.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        PlayerTest.stopPlaying();
        // Restarts the server only when the last test moved it to other data, since startServer
        // keeps a server that already serves the default folder.
        Phone.startServer();
    }

    /** Opens the station on a phone of its own (votes are per device) at 03:00 station time (no show on air). */
    private static SideMenuActivity openStation(String name) {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // A new ANDROID_ID on each call, so that votes cast by earlier tests on the same server
        // never count as this phone's.
        Settings.Secure.putString(side.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + System.nanoTime());
        // The same offset as PlayerTest's zoneWhereItIs for hour 3: at 22:00 UTC it gives
        // "GMT+05:00".
        int offset = Math.floorMod(3 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        AppService.timezone = String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset);
        Phone.tap(side.findViewById(R.id.content_frame), name);
        return side;
    }

    /** The stub server plays Playlist.tsv by the clock: waits until the jazz song on air has a minute left. */
    private static void awaitAMinuteLeftOnAir() throws Exception {
        List<Long> lengths = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/Playlist.tsv"))) {
            if (line.startsWith("jazz\t")) {
                // Column 3 of each jazz line is the song's length in seconds.
                lengths.add(Long.parseLong(line.split("\t")[3]));
            }
        }
        // Seconds since the epoch, modulo the length of the whole playlist, give the position in
        // the cycle. The loop then subtracts lengths until the position lands in the song on air.
        long t = System.currentTimeMillis() / 1000 % lengths.stream().mapToLong(Long::longValue).sum();
        for (long length : lengths) {
            if (t < length) {
                // Sleeps only when fewer than 61 s remain, and then until one second past the
                // song's end. With songs of 200 and 180 s and t = 150, 50 s remain, so it sleeps
                // 51 s. With t = 250, 130 s remain in the second song, so it returns at once.
                Thread.sleep(length - t < 61 ? (length - t + 1) * 1000 : 0);
                return;
            }
            t -= length;
        }
    }

    private static float[] counts(RateActivity rating) {
        HorizontalBarChart chart = (HorizontalBarChart) rating.findViewById(R.id.hbarchart);
        float[] counts = new float[5];
        // X indexes 0 to 4 stand for one to five stars, as the sums in the first test assume; a
        // star with no entry stays at 0.
        for (BarEntry e : chart.getData().getDataSetByIndex(0).getYVals()) {
            counts[e.getXIndex()] = e.getVal();
        }
        return counts;
    }

    /** Touches the stars as a finger does: a rating the screen sets itself is no vote. */
    private static void touch(RatingBar bar, float stars) {
        // Aims three quarters of the way into the wanted star: with five stars over 500 px of
        // content, stars = 4 gives 3.75 * 100 = 375 px past the left padding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.25f) / bar.getNumStars();
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    private static RateActivity vote(RateActivity rating, float stars) {
        touch((RatingBar) rating.findViewById(R.id.ratingBar), stars);
        // The chart appears once the vote has been answered. The extra 1.5 s on both clocks let
        // the screen settle before it is read.
        PlayerTest.waitUntil("the votes so far", () -> rating.findViewById(R.id.hbarchart).isShown());
        PlayerTest.run(1500);
        return rating;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (String row : Phone.texts(list)) {
            // Rows may wrap across lines; collapsing every run of whitespace into one space lets
            // them be compared as one-line strings.
            rows.add(row.replaceAll("\\s+", " "));
        }
        return rows;
    }

    @Test
    public void rateTheSongOnAirAndSeeTheAverageAndTheVotes() {
        SideMenuActivity side = openStation("JAZZ FM");
        View rate = side.findViewById(R.id.rateButton);
        // The test waits for the rate button because it shows only once there is a song on air to
        // rate.
        PlayerTest.waitUntil("the song on air can be rated", rate::isShown);
        String onAir = ((TextView) side.findViewById(R.id.metaArtist)).getText() + " - " + ((TextView) side.findViewById(R.id.metaSong)).getText();
        rate.performClick();
        RateActivity rating = (RateActivity) Phone.follow(side);
        // The rating screen is titled with the song as "artist - song".
        assertEquals(onAir, ((TextView) rating.findViewById(R.id.title)).getText().toString());

        float[] counts = counts(vote(rating, 4f));
        // counts[3] holds the four-star votes; other phones' earlier votes may add to any bar.
        assertTrue("my vote is counted", counts[3] >= 1);
        float sum = 0, votes = 0;
        for (int i = 0; i < 5; i++) {
            sum += (i + 1) * counts[i];
            votes += counts[i];
        }
        // The average weighs each bar by its number of stars: counts {0, 0, 1, 1, 0} give (3 + 4)
        // / 2 = 3.50, shown with two decimals.
        assertEquals(String.format("%.2f", sum / votes), ((TextView) rating.findViewById(R.id.ratingAvg)).getText().toString());
        RatingBar stars = (RatingBar) rating.findViewById(R.id.ratingBar);
        // After the vote, the stars show the rounded average and no longer accept touches.
        assertEquals(Math.round(sum / votes), stars.getRating(), 0f);
        assertFalse(stars.isEnabled());
    }

    @Test
    public void aDeviceVotesOnceForASong() throws Exception {
        // Waits first, so that the song cannot change between reading the tab and voting for it.
        awaitAMinuteLeftOnAir();
        SideMenuActivity side = openStation("JAZZ FM");
        Phone.tap(side.findViewById(R.id.content_frame), "TOP RATED");
        ListView list = (ListView) side.findViewById(R.id.topRatedListView);
        PlayerTest.waitUntil("the top rated songs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Map<String, Integer> votesBefore = new HashMap<>();
        for (String row : rows(list)) {
            // A row reads "row: average | artist | song | votes", so fields 1 and 2 name the song
            // and field 3 is its vote count.
            String[] f = row.substring("row: ".length()).split(" \\| ");
            votesBefore.put(f[1] + " - " + f[2], Integer.parseInt(f[3]));
        }
        Phone.tap(side.findViewById(R.id.content_frame), "NOW PLAYING");
        View rate = side.findViewById(R.id.rateButton);
        PlayerTest.waitUntil("the song on air can be rated", rate::isShown);
        rate.performClick();
        RateActivity rating = vote((RateActivity) Phone.follow(side), 1f);
        // The intent that opened the rating screen carries the song's title as an extra.
        Intent asked = rating.getIntent();
        String title = asked.getStringExtra("title");

        // the rating bar then shows the average
        float[] counts = counts(rating);
        assertTrue(counts[0] >= 1);
        float votes = 0;
        for (float c : counts) {
            votes += c;
        }
        // The total over all bars must grow by exactly this vote, or be 1 for a song that had no
        // row yet.
        assertEquals(title, votesBefore.containsKey(title) ? votesBefore.get(title) + 1 : 1, votes, 0f);
        // A second screen, built from the same intent and still on the same ANDROID_ID, votes five
        // stars and must leave every bar as it was.
        assertArrayEquals("a second vote of the device changes nothing", counts,
                counts(vote(Robolectric.buildActivity(RateActivity.class, asked).setup().get(), 5f)), 0f);

        // The button itself now refuses: no activity starts, and a message says why.
        rate.performClick();
        PlayerTest.run(1000);
        assertNull("no second rating screen", shadowOf(side).getNextStartedActivity());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("You have already rated this song"));

        // A new ANDROID_ID counts as another phone, so the same song may be rated again.
        Settings.Secure.putString(side.getContentResolver(), Settings.Secure.ANDROID_ID, "another-" + System.nanoTime());
        rate.performClick();
        PlayerTest.run(1000);
        assertEquals("another phone may vote", title, shadowOf(side).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void topRatedTabListsTheServersSongsSearchesYouTubeAndShares() {
        SideMenuActivity side = openStation("JAZZ FM CLASSICS");
        Phone.tap(side.findViewById(R.id.content_frame), "TOP RATED");
        ListView list = (ListView) side.findViewById(R.id.topRatedListView);
        PlayerTest.waitUntil("the top rated songs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The usual stub data holds a single five-star vote for this station.
        assertEquals("[row: 5.00 | Ella Fitzgerald | Summertime | 1]", rows(list).toString());

        // Tapping a row's text taps the row, which opens a YouTube search for "artist - song".
        Phone.tap(list, "5.00");
        PlayerTest.run(300);
        Uri search = shadowOf(side).getNextStartedActivity().getData();
        assertEquals("www.youtube.com", search.getHost());
        assertEquals("Ella Fitzgerald - Summertime", search.getQueryParameter("search_query").replaceAll("\\s+", " "));
        View row = list.getChildAt(0);
        // The row's search button must open the very same search.
        row.findViewById(R.id.searchBtn).performClick();
        PlayerTest.run(300);
        assertEquals(search, shadowOf(side).getNextStartedActivity().getData());

        shadowOf(side.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContentResolver resolver = side.getContentResolver();
        // Each of these content URIs gets a stream on the shadow resolver, so the saved screenshot
        // can be written to whichever one it is given.
        for (int id = 1; id < 10; id++) { // the gallery takes the screenshot
            shadowOf(resolver).registerOutputStream(Uri.parse("content://media/external/images/media/" + id), new ByteArrayOutputStream());
        }
        row.findViewById(R.id.shareBtn).performClick();
        PlayerTest.run(1000);
        // The started intent is a chooser. The ACTION_SEND it wraps sits under EXTRA_INTENT, with
        // the song and a share link as its text and the screenshot as its stream.
        Intent share = shadowOf(side).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).replaceAll(" +", " ")
                .startsWith("Ella Fitzgerald - Summertime\nhttp://localhost:8080/s/"));
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void aStationWithoutVotesSaysSoOnItsTopRatedTab() {
        SideMenuActivity side = openStation("JAZZ FM BLUES");
        PlayerTest.run(1000);
        Phone.tap(side.findViewById(R.id.content_frame), "TOP RATED");
        PlayerTest.run(300);
        // A station with no votes leaves the adapter empty and shows the empty-list text instead.
        assertEquals(0, ((ListView) side.findViewById(R.id.topRatedListView)).getAdapter().getCount());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("Nothing to show"));
    }

    @Test
    public void anArtistWithAHyphenStaysWholeOnTheTopRatedTab() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        Settings.Secure.putString(side.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-" + System.nanoTime());
        // The song is rated straight from an intent that carries the title, the station and the
        // station id, without opening any station.
        Intent song = new Intent(side, RateActivity.class).putExtra("title", "Jean-Luc Ponty - Mirage")
                .putExtra("station", "Jazz FM").putExtra("station_id", "1");
        vote(Robolectric.buildActivity(RateActivity.class, song).setup().get(), 5f);

        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        Phone.tap(side.findViewById(R.id.content_frame), "TOP RATED");
        ListView list = (ListView) side.findViewById(R.id.topRatedListView);
        PlayerTest.waitUntil("the top rated songs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The title splits at " - ", yet the artist keeps its own hyphen, and the search uses the
        // whole title.
        assertTrue(rows(list).toString(), rows(list).contains("row: 5.00 | Jean-Luc Ponty | Mirage | 1"));
        Phone.tap(list, "Mirage");
        PlayerTest.run(300);
        assertEquals("Jean-Luc Ponty - Mirage", shadowOf(side).getNextStartedActivity().getData().getQueryParameter("search_query"));
    }

    /** May this phone still vote for the song at Jazz FM? (the server's check, without a rate) */
    private static boolean mayVote(String title, String device) throws Exception {
        // Asks RateSongParser.php, with the permission value and this device token; a "voted" of 1
        // is read as "may still vote".
        return new JSONObject(JSONRetriever.main("http://localhost:8080/RateSongParser.php", "give_permission=3dsjazzfm&title="
                + URLEncoder.encode(title, "UTF-8") + "&station=Jazz+FM&station_id=1&deviceToken=" + device)).getInt("voted") == 1;
    }

    @Test
    public void theAverageTheStarsShowAfterAVoteIsNotSentAsAnotherVote() throws Exception {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        String title = "Miles Davis - So What", phone = "phone-" + System.nanoTime(), later = "later-" + System.nanoTime();
        Settings.Secure.putString(side.getContentResolver(), Settings.Secure.ANDROID_ID, phone);
        Intent song = new Intent(side, RateActivity.class).putExtra("title", title).putExtra("station", "Jazz FM").putExtra("station_id", "1");
        RateActivity rating = Robolectric.buildActivity(RateActivity.class, song).setup().get();
        RatingBar stars = (RatingBar) rating.findViewById(R.id.ratingBar);
        touch(stars, 1f);
        // Polls up to 100 times, 50 ms apart, until the server stops allowing this phone, which
        // means the one-star vote is in.
        for (int i = 0; i < 100 && mayVote(title, phone); i++) {
            Thread.sleep(50);
        }
        // the vote is in and the screen has yet to show the average: a vote sent from here on counts as another phone's
        Settings.Secure.putString(side.getContentResolver(), Settings.Secure.ANDROID_ID, later);
        PlayerTest.waitUntil("the votes so far", () -> rating.findViewById(R.id.hbarchart).isShown());
        PlayerTest.run(1500);
        // The stars move above one to show the average, yet the later device may still vote, so
        // setting them sent nothing.
        assertTrue("the stars show the average", stars.getRating() > 1f);
        assertTrue("and send it nowhere", mayVote(title, later));
    }

    @Test
    public void pullingTheTopRatedListReloadsItAndATitleWithoutArtistIsShownWhole() throws Exception {
        SideMenuActivity side = openStation("JAZZ FM CLASSICS");
        // The server moves to a folder under tmp, so the vote appended below stays out of
        // stubs/server/data. The screen opened on the old server reaches the new one on the same
        // port.
        Path data = SyncTest.copyData(tmp.newFolder("data").toPath());
        Phone.startServer(data);
        Phone.tap(side.findViewById(R.id.content_frame), "TOP RATED");
        ListView list = (ListView) side.findViewById(R.id.topRatedListView);
        PlayerTest.waitUntil("the top rated songs", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("[row: 5.00 | Ella Fitzgerald | Summertime | 1]", rows(list).toString());

        // Appends a three-star vote, from a device of its own, for a title that has no artist.
        Files.write(data.resolve("Votes.tsv"), "2\tJazz FM Jingle\tseed-device-2\t3\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Pulls the SwipeRefreshLayout around the list, which must reload the list from the
        // server.
        MessagesTest.pull((SwipeRefreshLayout) list.getParent());
        PlayerTest.waitUntil("the new vote", () -> list.getAdapter().getCount() == 2);
        // The new row keeps the whole title in one field and has no artist column.
        assertEquals("[row: 5.00 | Ella Fitzgerald | Summertime | 1, row: 3.00 | Jazz FM Jingle | 1]", rows(list).toString());
        Phone.tap(list, "Jazz FM Jingle");
        PlayerTest.run(300);
        assertTrue(shadowOf(side).getNextStartedActivity().getData().getQueryParameter("search_query").startsWith("Jazz FM Jingle"));
    }
}
