package gr.calteto.jazzfm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages: the toolbar's message icon, the list, unread marks and badge, a message's page, share, pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void defaultData() {
        // Restarts the server after each test, since one test serves an edited copy of the data.
        Phone.startServer();
    }


    private static MenuItem messageIcon(SideMenuActivity side) {
        return ((Toolbar) side.findViewById(R.id.toolbar)).getMenu().findItem(R.id.message);
    }

    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Taps the toolbar's message icon and opens the messages. */
    private static MessagesActivity openMessages(SideMenuActivity side) {
        ((Toolbar) side.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.message, 0);
        return (MessagesActivity) Phone.follow(side);
    }

    /** The unread mark of each row. */
    private static List<Boolean> unread(MessagesActivity messages) {
        ListView list = (ListView) messages.findViewById(R.id.listView);
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row for each index with no view to recycle, so rows off screen are
            // read as well.
            ImageView mark = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.messageView);
            // A row counts as unread when its mark was made from message_row.
            marks.add(shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.message_row);
        }
        return marks;
    }

    private static List<String> titles(MessagesActivity messages) {
        ListView list = (ListView) messages.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Pulls the list down as a finger does. The spinner then slides into place and its end starts the refresh;
     * Robolectric runs that animation but never calls the view's onAnimationEnd, so the test calls it as a frame would.
     */
    private static void pull(MessagesActivity messages) throws Exception {
        pull((SwipeRefreshLayout) messages.findViewById(R.id.swipeRefreshLayout));
    }

    static void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Goes down at y = 10, moves every 50 px to y = 1000, then lifts after 1100 ms.
        for (int y = 50; y <= 1000; y += 50) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
        // 300 ms of looper time lets the spinner slide in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // The spinner is the ImageView child; its index depends on child order.
        animationEnd.invoke(swipe.getChildAt(0) instanceof ImageView ? swipe.getChildAt(0) : swipe.getChildAt(1));
        // Waits up to 100 × 50 ms = 5 s for the refresh to end.
        for (int i = 0; i < 100 && swipe.isRefreshing(); i++) {
            Phone.idle(50);
        }
    }

    @Test
    public void theIconOpensTheMessagesUnreadFirstAMessageAndShare() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // The icon with the row mark means unread messages are waiting.
        assertEquals(R.drawable.ic_action_message_row, icon(messageIcon(side)));

        MessagesActivity messages = openMessages(side);
        assertEquals(Arrays.asList("Tonight at 18:00: Evening Standards with Nikos Georgiou.",
                "Welcome to Jazz FM! Rate the songs you hear and see the top rated ones."), titles(messages));
        assertEquals(Arrays.asList(true, true), unread(messages));
        // Opening the list sets the unread count to 0 and switches the icon to the plain one.
        assertEquals(0, side.getSharedPreferences("prefs3ds", 0).getInt("msgcount", -1));
        assertEquals(R.drawable.ic_action_message, icon(messageIcon(side)));

        Phone.tap(messages.findViewById(R.id.listView), "Welcome to Jazz FM! Rate the songs you hear and see the top rated ones.");
        RateActivity page = (RateActivity) Phone.follow(messages);
        assertEquals("Welcome to Jazz FM! Rate the songs you hear and see the top rated ones.",
                ((TextView) page.findViewById(R.id.title)).getText().toString());
        // A message page has no rating bar.
        assertEquals(View.GONE, page.findViewById(R.id.ratingBar).getVisibility());

        // the user refused the storage: the message is shared as text with the app's short link
        shadowOf(messages.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ListView list = (ListView) messages.findViewById(R.id.listView);
        list.getChildAt(0).findViewById(R.id.shareBtn).performClick();
        // The started intent wraps the send intent in EXTRA_INTENT.
        Intent send = Phone.started(messages).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tonight at 18:00: Evening Standards with Nikos Georgiou.\nhttp://localhost:8080/s/"));
    }

    @Test
    public void pullToRefreshAppliesTheServerAndTheNextStartCountsTheNewOnes() throws Exception {
        // Uses a copy in a temporary folder, so writing Messages.tsv changes only this test's
        // data.
        Path data = SyncTest.copyData(tmp.newFolder("data").toPath());
        Phone.startServer(data);
        SideMenuActivity side = Phone.launch();
        MessagesActivity messages = openMessages(side);

        // on the server: message 1 withdrawn, message 2 changed, message 3 new
        long now = System.currentTimeMillis() / 1000;
        Path tsv = data.resolve("Messages.tsv");
        List<String> lines = new ArrayList<>(Arrays.asList("online_id\tmodifiedAt\tstate\tmessage",
                "1\t" + now + "\t0\tWelcome", "2\t" + (now - 60) + "\t1\tTonight at 19:00: Evening Standards.",
                "3\t" + now + "\t1\tNew on Jazz FM: the top rated songs."));
        Files.write(tsv, lines, StandardCharsets.UTF_8);
        pull(messages);
        // Message 1 is gone. Message 3, changed now, comes before message 2, changed 60 s earlier.
        assertEquals(Arrays.asList("New on Jazz FM: the top rated songs.", "Tonight at 19:00: Evening Standards."), titles(messages));
        // The new and the changed message are both unread.
        assertEquals(Arrays.asList(true, true), unread(messages));

        // nothing new: no row is marked unread
        pull(messages);
        // A pull with no changes marks every row read.
        assertEquals(Arrays.asList(false, false), unread(messages));
        assertEquals(0, side.getSharedPreferences("prefs3ds", 0).getInt("msgcount", -1));

        // one more on the server: offline the pull only stops the spinner; the next start puts it on the badge
        lines.add("4\t" + (now + 60) + "\t1\tSunday brunch with live jazz.");
        Files.write(tsv, lines, StandardCharsets.UTF_8);
        ConnectivityManager cm = (ConnectivityManager) messages.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline pull.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        pull(messages);
        // The offline pull leaves the list at its 2 rows.
        assertEquals(2, titles(messages).size());
        assertFalse(((SwipeRefreshLayout) messages.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        shadowOf(cm).setActiveNetworkInfo(network);
        side = Phone.launch();
        // The new start counts message 4 as one unread.
        assertEquals(1, side.getSharedPreferences("prefs3ds", 0).getInt("msgcount", -1));
        assertEquals(R.drawable.ic_action_message_row, icon(messageIcon(side)));
        // Message 4, the newest, sits on top and is the only unread row.
        assertEquals(Arrays.asList(true, false, false), unread(openMessages(side)));
    }
}
