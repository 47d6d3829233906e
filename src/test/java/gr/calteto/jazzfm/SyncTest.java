/*
 * Runs MainActivity's start against a server serving a temporary copy of the TSV files in
 * stubs/server/data, then reads the app's tables back through the data manipulators. A test edits
 * rows in the copy between starts. It then checks that the next start removes, updates or adds
 * only what the server changed and keeps local rows the server left alone. It also checks that the
 * app uses the database when offline and stores nothing when the server refuses the request.
 */
package gr.calteto.jazzfm;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import db.InAppDataManipulator;
import db.MessagesDataManipulator;
import db.StationsCategoriesDataManipulator;
import db.StationsDataManipulator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The start's sync: delete / update / create by the server's rows, whole-table replace, and the offline start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultData() {
        // Restarts the server on its default data, since a test may have pointed it at an edited
        // copy.
        Phone.startServer();
    }

    /** A copy of the stub server's data that a test may edit. */
    static Path copyData(Path data) throws IOException {
        // The source folder is relative to the working directory; listFiles returns null when it
        // is missing. Files.copy refuses existing targets, so data must be a fresh folder.
        for (File file : Paths.get("stubs/server/data").toFile().listFiles()) {
            Files.copy(file.toPath(), data.resolve(file.getName()));
        }
        return data;
    }

    private static Activity start() {
        // The tests read the activity Phone.follow returns as the splash, through its intent
        // extras.
        return Phone.follow(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Sets a column of the row with the id in a TSV data file, and dates the row now. */
    private static void edit(Path file, String id, int column, String value) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // The -1 limit keeps trailing empty cells, so the joined line keeps its column count.
            // Cell 0 is the id; cell 1 gets the current Unix time in seconds. Example: edit(file,
            // "2", 3, "Jazz FM Swing") rewrites cell 3 of each row whose id is 2.
            String[] cells = line.split("\t", -1);
            if (cells[0].equals(id)) {
                cells[1] = String.valueOf(System.currentTimeMillis() / 1000);
                cells[column] = value;
                line = String.join("\t", cells);
            }
            lines.add(line);
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private static List<String> stationNames() {
        StationsDataManipulator stationsDM = new StationsDataManipulator(App.getContext());
        stationsDM.open();
        List<String> names = new ArrayList<>();
        for (HashMap<String, String> station : stationsDM.getStationsInfo()) {
            names.add(station.get("name"));
        }
        stationsDM.close();
        return names;
    }

    private static int categories() {
        StationsCategoriesDataManipulator categoriesDM = new StationsCategoriesDataManipulator(App.getContext());
        categoriesDM.open();
        // Counts top-level categories and the children of category 1 only: with the default data,
        // 2 + 3 = 5.
        int count = categoriesDM.getParentCategory("0").size() + categoriesDM.getParentCategory("1").size();
        categoriesDM.close();
        return count;
    }

    @Test
    public void secondStartAppliesOnlyWhatChanged() throws IOException {
        Path data = copyData(tmp.newFolder("data").toPath());
        Phone.startServer(data);

        start();
        assertEquals(List.of("Jazz FM", "Jazz FM Classics", "Jazz FM Blues"), stationNames());
        assertEquals(5, categories());
        assertEquals(2, App.getContext().getSharedPreferences("prefs3ds", 0).getInt("msgcount", 0));

        StationsDataManipulator stationsDM = new StationsDataManipulator(App.getContext());
        stationsDM.open();
        // Station 1 is renamed locally while its server row stays unedited, so the second start
        // must keep "Kept here".
        HashMap<String, String> first = stationsDM.getStationsInfo().get(0);
        stationsDM.updateEntry("1", "1733800000", "Kept here", first.get("moto"), first.get("streaminglink"), "mp3",
                first.get("logo"), "3", first.get("rsslink"), first.get("photogallery"), first.get("categoryfiltering"));
        stationsDM.close();
        edit(data.resolve("Stations.tsv"), "2", 3, "Jazz FM Swing");
        // Setting cell 2 to "0" removes a row at the next start: station 3, category 5 and in-app
        // row 3 disappear, as the counts below show.
        edit(data.resolve("Stations.tsv"), "3", 2, "0");
        edit(data.resolve("StationsCategories.tsv"), "5", 2, "0");
        edit(data.resolve("InApp.tsv"), "3", 2, "0");
        edit(data.resolve("Messages.tsv"), "2", 3, "Tonight: a late show.");

        start();
        assertEquals(List.of("Kept here", "Jazz FM Swing"), stationNames());
        assertEquals(4, categories());
        InAppDataManipulator inAppDM = new InAppDataManipulator(App.getContext());
        inAppDM.open();
        assertEquals(1, inAppDM.getInAppAds().size());
        assertEquals("http://localhost:8080/pages/jazz-club.html", inAppDM.getStartUpAdv().get("link"));
        inAppDM.close();
        MessagesDataManipulator messagesDM = new MessagesDataManipulator(App.getContext());
        messagesDM.open();
        assertEquals(2, messagesDM.getMessagesIds().size());
        assertEquals("Tonight: a late show.", messagesDM.getMessagesInfo().get(0).get("title"));
        messagesDM.close();
        // Editing message 2 raises msgcount from 2 to 3 though the table still holds two messages.
        assertEquals(3, App.getContext().getSharedPreferences("prefs3ds", 0).getInt("msgcount", 0));

        // offline, the splash opens on what the database holds
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the start skips the sync: the "Not fetched" edit never arrives,
        // yet the splash still gets the startup ad.
        shadowOf(cm).setActiveNetworkInfo(null);
        edit(data.resolve("Stations.tsv"), "2", 3, "Not fetched");
        Activity splash = start();
        assertEquals("http://localhost:8080/images/startup-ad.png", splash.getIntent().getStringExtra("adv"));
        assertEquals(List.of("Kept here", "Jazz FM Swing"), stationNames());
    }

    @Test
    public void aRefusedRequestChangesNothing() throws IOException {
        Path data = copyData(tmp.newFolder("data").toPath());
        // Files.write replaces the copied file's content, so the server gets only this setting.
        Files.write(data.resolve("server.properties"), "give_permission=another\n".getBytes(StandardCharsets.UTF_8));
        Phone.startServer(data);

        Activity splash = start();
        assertEquals(List.of(), stationNames());
        assertFalse(splash.getIntent().hasExtra("alertMessage"));
    }
}
