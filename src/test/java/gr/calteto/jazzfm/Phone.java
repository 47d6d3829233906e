package gr.calteto.jazzfm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, on Robolectric: starts what the app asks the system to start (activities, the service) and
 * shows what is on the screen. Run alone it is the README's start command; the tests launch the app through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static StubServer server;
    private static Path serverData;

    public static void startServer() {
        // The default data folder is relative to the working directory of the test run.
        startServer(Paths.get("stubs/server/data"));
    }

    /** Starts the stub server on the data of the folder, unless it already serves it. */
    public static void startServer(Path data) {
        // The server is started once and reused across tests. It is restarted only when another
        // data folder is asked for, since port 8080 can hold just one server.
        if (!data.equals(serverData)) {
            if (server != null) {
                server.stop();
            }
            // Every expected URL in the tests is built on localhost:8080, so the port must stay as
            // it is.
            server = StubServer.start(8080, data);
            serverData = data;
        }
    }

    /** Lets the main looper and the app's threads run until the activity starts another one. */
    public static Intent started(Activity activity) {
        // Gives up after 30 s of real time, so a screen that never moves on fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null) {
            // Services are started inside the loop because the next activity may only start once
            // the service has run.
            startServices(activity);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
            }
            idle(50);
        }
        // Runs again for services asked for in the same pass as the activity.
        startServices(activity);
        return next;
    }

    /** Starts the activity that the activity starts next. */
    public static Activity follow(Activity activity) {
        Intent next = started(activity);
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume with the intent it was
            // started by.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void startServices(Activity activity) {
        Intent service;
        while ((service = shadowOf(activity).getNextStartedService()) != null) {
            // Only AppService is ever built, whatever component the intent names. Each start is
            // delivered with flags 0 and start id 1.
            Robolectric.buildService(AppService.class, service).create().startCommand(0, 1);
        }
    }

    public static void idle(long millis) {
        // Drain the looper, sleep so background threads can finish, then drain again to deliver
        // what they posted.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the launcher icon and follows the app through the splash to its main screen. */
    public static SideMenuActivity launch() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Follows each screen the launcher activity starts, through the splash, until the side
        // menu screen is up. follow fails if one starts nothing.
        while (!(activity instanceof SideMenuActivity)) {
            activity = follow(activity);
        }
        return (SideMenuActivity) activity;
    }

    /** The texts a view shows, depth first; a list shows each of its rows. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden and gone subtrees are skipped, so only what a user could see is returned.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows are built from the adapter with no recycled view, so rows that were never
                // laid out are read too. A row's texts are joined with " | ".
                out.add("row: " + String.join(" | ", texts(adapter.getView(i, null, (ViewGroup) view))));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Taps the view showing the text, or the clickable view around it; in a list it taps the row. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        // A view inside a list row counts as a tap on that row, which is how the list's item
        // listener gets the event.
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof ListView) {
                ListView list = (ListView) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                idle(50);
                return;
            }
        }
        // Otherwise the tap goes to the nearest clickable ancestor, such as a button whose label
        // is a child TextView.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(50);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth first, and the first visible exact match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the side menu and returns its entries. */
    public static List<String> menu(SideMenuActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        View screen = activity.getWindow().getDecorView();
        // Drawing needs a bitmap the size of the laid-out decor view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // The drawer slides in over 20 steps of 50 ms of looper time; each step is drawn so that
        // the slide's layout passes run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
        return texts(activity.findViewById(R.id.left_drawer));
    }

    @Test
    public void start() {
        startServer();
        SideMenuActivity activity = launch();
        System.out.println("toolbar: " + texts(activity.findViewById(R.id.toolbar)));
        for (String text : texts(activity.findViewById(R.id.content_frame))) {
            System.out.println(text);
        }
        System.out.println("side menu: " + menu(activity));
    }
}
