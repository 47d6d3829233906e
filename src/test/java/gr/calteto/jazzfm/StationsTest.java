/*
 * Drives the side menu activity under Robolectric against the default server data to check the
 * station list. It covers favourites, stored in the "prefs3ds" preferences as a comma list of
 * station ids, and the favourites filter from the options menu. It also covers name search, the
 * category browse tree, and opening a station into the player. The helpers find rows by their
 * Phone.texts and click row or menu controls. They also read or write the preferences and the
 * "radio3dsdb" database directly, so a test can change stored data and then build a fresh activity
 * that reads it.
 */
package gr.calteto.jazzfm;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import db.StationsDataManipulator;

import gr.calteto.jazzfm.fragment.PlayerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Each constant is how Phone.texts reports one station row: the name upper-cased as the list
     * shows it, then the motto. The stored names keep their case, as the toolbar and
     * selected-station checks show.
     */
    private static final String JAZZ = "row: JAZZ FM | Smooth jazz around the clock";
    private static final String CLASSICS = "row: JAZZ FM CLASSICS | Swing, bebop and the standards";
    private static final String BLUES = "row: JAZZ FM BLUES | Blues and soul";

    @After
    public void stop() {
        // AppService is used through static calls, so a stream started by opening a station would
        // outlive the test unless it is stopped here.
        AppService.stopStreaming();
    }

    @Test
    public void stationListFavouriteTheFavouritesFilterAndOpenAStation() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        assertEquals(Arrays.asList(JAZZ, CLASSICS, BLUES), Phone.texts(content));

        favourite(content, "JAZZ FM BLUES");
        // Ids, not names, are stored: JAZZ FM BLUES is id 3, the same onlineid the player receives
        // below.
        assertEquals("3", prefs(side).getString("favorites", null));
        filter(side);
        assertEquals("favorites", prefs(side).getString("userselection", null));
        assertEquals(Arrays.asList(BLUES), Phone.texts(content));

        Phone.tap(content, "JAZZ FM BLUES");
        // Tapping a row swaps the content frame to the player for that station, and the toolbar
        // shows its stored name and motto.
        assertTrue(side.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        assertEquals("3", AppService.getSelectedStation().get("onlineid"));
        assertEquals(Arrays.asList("Jazz FM Blues", "Blues and soul"), Phone.texts(side.findViewById(R.id.toolbar)));
    }

    @Test
    public void browseTheCategoryTreeToTheStationsOfACategory() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "BROWSE");
        View content = side.findViewById(R.id.content_frame);
        // The root level holds two categories; tapping one replaces the list with its children,
        // and a leaf category lists its stations.
        assertEquals(Arrays.asList("row: Jazz Styles", "row: Live Sessions"), Phone.texts(content));

        Phone.tap(content, "Jazz Styles");
        assertEquals(Arrays.asList("row: Smooth Jazz", "row: Classic Jazz", "row: Blues & Soul"), Phone.texts(content));
        Phone.tap(content, "Blues & Soul");
        assertEquals(Arrays.asList(BLUES), Phone.texts(content));
        assertEquals(Arrays.asList("Jazz FM", "Blues & Soul"), Phone.texts(side.findViewById(R.id.toolbar)));

        Phone.tap(content, "JAZZ FM BLUES");
        assertTrue(side.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        assertEquals("Jazz FM Blues", AppService.getSelectedStation().get("name"));
    }

    @Test
    public void favouritesAreKeptInPrefsAsACommaListAndTheFilterFollowsThem() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        filter(side);
        // With no favourites the filter empties the list and shows a notice; the second call turns
        // the filter off again.
        assertEquals(new ArrayList<String>(), Phone.texts(content));
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No favourites yet"));
        filter(side);

        favourite(content, "JAZZ FM");
        favourite(content, "JAZZ FM BLUES");
        // JAZZ FM (1) and JAZZ FM BLUES (3) give "1,3"; tapping JAZZ FM's star again removes just
        // its id.
        assertEquals("1,3", prefs(side).getString("favorites", null));
        favourite(content, "JAZZ FM");
        assertEquals("3", prefs(side).getString("favorites", null));
        assertEquals(Arrays.asList(JAZZ, CLASSICS, BLUES), Phone.texts(content));

        favourite(content, "JAZZ FM CLASSICS");
        filter(side);
        // The filtered list keeps the station order, and unfavouriting a shown row drops it at
        // once.
        assertEquals(Arrays.asList(CLASSICS, BLUES), Phone.texts(content));
        favourite(content, "JAZZ FM CLASSICS");
        assertEquals(Arrays.asList(BLUES), Phone.texts(content));
        assertEquals("3", prefs(side).getString("favorites", null));
        favourite(content, "JAZZ FM BLUES");
        // Removing the last favourite leaves an empty string, not a missing key.
        assertEquals("", prefs(side).getString("favorites", null));
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No favourites yet"));
    }

    @Test
    public void searchMatchesPartsOfStationNamesInAnyCaseWithinTheShownList() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        View content = side.findViewById(R.id.content_frame);
        // Matching is a case-insensitive substring test on names only: "smooth" is in a motto but
        // finds nothing, and an empty query restores the whole list.
        assertEquals(Arrays.asList(BLUES), search(content, "blUES"));
        assertEquals(Arrays.asList(JAZZ, CLASSICS, BLUES), search(content, "jazz fm"));
        assertEquals(new ArrayList<String>(), search(content, "smooth"));
        assertEquals(Arrays.asList(JAZZ, CLASSICS, BLUES), search(content, ""));

        favourite(content, "JAZZ FM");
        filter(side);
        assertEquals(Arrays.asList(JAZZ), search(content, "jazz"));
        // The query is cleared and the filter turned off before searching "classics", so the row
        // to tap is in the shown list.
        search(content, "");
        filter(side);
        search(content, "classics");
        Phone.tap(content, "JAZZ FM CLASSICS");
        assertEquals("Jazz FM Classics", AppService.getSelectedStation().get("name"));
    }

    @Test
    public void categoriesMatchWholeIdsAndListStationsByNumericPriority() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        StationsDataManipulator stations = new StationsDataManipulator(side);
        stations.open();
        // Category 4 holds JAZZ FM and JAZZ FM BLUES; category 1, the parent of the Jazz Styles
        // children, holds no station itself.
        assertEquals(Arrays.asList("Jazz FM", "Jazz FM Blues"), names(stations.getStationsByFilter("4")));
        assertEquals(new ArrayList<String>(), names(stations.getStationsByFilter("1")));
        // The last argument lists category ids as JSON values, here 14 and 2; the "10" is the
        // priority the ordering below uses.
        stations.createEntry("7", "1733800000", "Late Night Jazz", "", "", "mp3", "", "10", "", "", "{\"0\":\"14\",\"1\":\"2\"}");
        stations.createEntry("8", "1733800000", "Raw Jazz", "", "", "mp3", "", "0", "", "", "");
        // Ids match whole: Late Night Jazz's 14 contains the digit 4 but is not listed under 4,
        // and Raw Jazz, with no categories, is under none.
        assertEquals(Arrays.asList("Jazz FM", "Jazz FM Blues"), names(stations.getStationsByFilter("4")));
        // Compared as numbers, priority 10 puts Late Night Jazz ahead of Jazz FM here and first in
        // the full list.
        assertEquals(Arrays.asList("Late Night Jazz", "Jazz FM"), names(stations.getStationsByFilter("2")));
        assertEquals("Late Night Jazz", stations.getStationsInfo().get(0).get("name"));
        stations.close();

        // Big Band goes under parent 1 with ordering 10, so it lists last among the Jazz Styles
        // children and has no stations.
        sql("INSERT INTO StationsCategories (onlineid, name, parent, ordering) VALUES ('6', 'Big Band', '1', '10')");
        side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "BROWSE");
        View content = side.findViewById(R.id.content_frame);
        Phone.tap(content, "Jazz Styles");
        assertEquals(Arrays.asList("row: Smooth Jazz", "row: Classic Jazz", "row: Blues & Soul", "row: Big Band"), Phone.texts(content));
        Phone.tap(content, "Big Band");
        assertEquals(new ArrayList<String>(), Phone.texts(content));
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No stations found"));
    }

    @Test
    public void browseIsOfferedOnlyToANetworkAppWithCategories() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        assertTrue(Phone.menu(side).contains("BROWSE"));
        // BROWSE needs the 'Network' type and at least one category: the Starter type hides it,
        // and so does an empty StationsCategories table.
        sql("UPDATE UpdateTable SET applicationtype = 'Starter'");
        side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        assertFalse(Phone.menu(side).contains("BROWSE"));
        sql("UPDATE UpdateTable SET applicationtype = 'Network'");
        sql("DELETE FROM StationsCategories");
        side = Robolectric.buildActivity(SideMenuActivity.class).setup().get();
        assertFalse(Phone.menu(side).contains("BROWSE"));
    }

    /**
     * Only rows the ListView currently has as children are searched; a missing name fails with the
     * texts that were shown.
     */
    private static void favourite(View content, String name) {
        ListView list = (ListView) content.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).findViewById(R.id.favoriteBtn).performClick();
                Phone.idle(50);
                return;
            }
        }
        throw new AssertionError("no " + name + " in " + Phone.texts(list));
    }

    /**
     * Clicking the favourites menu item toggles the filter on or off, as the paired calls in the
     * tests show.
     */
    private static void filter(SideMenuActivity side) {
        shadowOf(side).clickMenuItem(R.id.favorites);
        Phone.idle(50);
    }

    private static List<String> search(View content, String query) {
        ((SearchView) content.findViewById(R.id.searchView)).setQuery(query, true);
        // setQuery with submit true runs the search as the keyboard's search key would.
        Phone.idle(50);
        return Phone.texts(content);
    }

    private static List<String> names(ArrayList<HashMap<String, String>> stations) {
        List<String> out = new ArrayList<>();
        for (HashMap<String, String> station : stations) {
            out.add(station.get("name"));
        }
        return out;
    }

    private static SharedPreferences prefs(SideMenuActivity side) {
        // Mode 0 is Context.MODE_PRIVATE; the name must match the file the app keeps favourites
        // and the filter choice in.
        return side.getSharedPreferences("prefs3ds", 0);
    }

    private static void sql(String statement) {
        // Opens the app's database by file name and closes it after the one statement.
        SQLiteDatabase db = App.getContext().openOrCreateDatabase("radio3dsdb", 0, null);
        db.execSQL(statement);
        db.close();
    }
}
