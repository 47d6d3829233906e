/*
 * Drives the app's player on Robolectric against the stub server that Phone starts, and checks
 * what the screen, the notification, the volume, phone calls, the stream's metadata, the song log
 * and the programme times do. Most tests open a station through openStation, which launches the
 * app, sets AppService.timezone so that the station's clock shows a chosen hour, and then taps the
 * station. The waits run two clocks together: run advances real time for the stream and the
 * timers, and the looper's clock for animations and delayed posts. waitUntil polls a condition
 * with run. AppService's static state and the JVM's default zone outlive a test, so stop resets
 * them after each one.
 */
package gr.calteto.jazzfm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import db.ProgramDataManipulator;
import db.RecentlyPlayedDataManipulator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import gr.calteto.jazzfm.fragment.PlayerFragment;
import gr.calteto.jazzfm.fragment.PlayerNowFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import widgets.IcyStreamMeta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Read once when the class loads, before any test calls TimeZone.setDefault, so that stop can
     * put back the zone the JVM started with.
     */
    private static final TimeZone DEVICE_ZONE = TimeZone.getDefault();

    /**
     * Runs after each test, whether it passed or failed, so that a stream or a changed default
     * zone never carries into the next test.
     */
    @After
    public void stop() {
        stopPlaying();
        TimeZone.setDefault(DEVICE_ZONE);
    }

    /** Stops the stream and the player screen's timers, so that none runs into the next test. */
    static void stopPlaying() {
        AppService.stopStreaming();
        // Three seconds of looper time let the delayed posts queued by the stop run now, rather
        // than firing later inside another test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PlayerNowFragment.clearMetadata();
        // The last idle runs whatever is already queued on the main looper once the metadata is
        // cleared.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock (animations, delayed posts) along with real time (stream, timers). */
    static void run(long millis) {
        // Steps in 100 ms slices: each slice sleeps 100 ms of real time inside Phone.idle, then
        // advances the looper's clock by 100 ms. A length that is not a multiple of 100 rounds up,
        // so run(250) takes three slices and moves each clock by 300 ms.
        for (long t = 0; t < millis; t += 100) {
            Phone.idle(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked before the first slice, so one that is already true costs
        // nothing. Otherwise up to 250 slices of run(100) give it about 25 seconds on each clock.
        // The final assertTrue evaluates it once more, so a timeout fails with the message what.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A cancelled timer takes no more tasks. */
    static boolean cancelled(Timer timer) {
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled. On a live
            // timer the empty task is only queued a minute ahead and does nothing if it runs.
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 60000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private static boolean playing() {
        // getPlayerStatus is compared with Boolean.TRUE, so a null status counts as not playing,
        // just like false.
        return Boolean.TRUE.equals(AppService.getPlayerStatus());
    }

    private static SideMenuActivity openStation(String name, int stationHour) {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // Set after launch but before the tap, so that the station opened by the tap is shown at
        // the chosen station hour.
        AppService.timezone = zoneWhereItIs(stationHour);
        Phone.tap(side.findViewById(R.id.content_frame), name);
        return side;
    }

    /** A fixed-offset zone whose clock shows this hour now (the programme depends on the station's clock). */
    private static String zoneWhereItIs(int hour) {
        // The offset is the station hour minus the current UTC hour, wrapped into 0..23 and then
        // into -11..+12. At 22:00 UTC an hour of 3 gives floorMod(-19, 24) = 5, which is
        // "GMT+05:00". At 01:00 UTC an hour of 19 gives 18, which becomes -6, which is
        // "GMT-06:00". The format %+03d always writes a sign and two digits.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        return String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset);
    }

    /** The player's notification as the phone shows it, or null. */
    private static View notification(Context ctx) {
        // The notification posted under id 9160 is fetched from the shadow NotificationManager.
        // Its RemoteViews are inflated into a throwaway FrameLayout, so that Phone.texts can read
        // it and its buttons can be clicked like views on the screen.
        Notification n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9160);
        return n == null ? null : n.contentView.apply(ctx, new FrameLayout(ctx));
    }

    private static int colour(ImageView view) {
        // Returns the pixel at (8, 8) with its alpha byte masked off. The tests compare it with
        // the low 24 bits of an image file name's hashCode, so the colour tells which picture the
        // view holds.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(8, 8) & 0xFFFFFF;
    }

    @Test
    public void playStopFromTheScreenAndTheNotificationWithEqualizerAndVolume() {
        // Every test here that plays a song opens the station at 03:00 station time; the
        // now-playing test later moves the station to 19:00 to put a show on air.
        SideMenuActivity side = openStation("JAZZ FM", 3);
        EqualizerView equalizer = (EqualizerView) side.findViewById(R.id.equalizer_view);
        ToggleButton play = (ToggleButton) side.findViewById(R.id.playStopBtn);
        // Nothing presses play here: opening a station is expected to start its stream.
        waitUntil("the station plays when opened", PlayerTest::playing);
        assertEquals("http://localhost:8080/stream/jazz", AppService.returnStreaming());
        assertTrue(play.isChecked());
        assertTrue(equalizer.getVisibility() == View.VISIBLE && equalizer.isAnimating());
        // The notification's first text is the station's display name, not the upper-case name on
        // the list tile.
        assertEquals("Jazz FM", Phone.texts(notification(side)).get(0));

        // The stop is asserted without running any clock, so the status, the equalizer and the
        // notification must all change within the click itself.
        play.performClick();
        assertFalse(playing());
        assertEquals(View.GONE, equalizer.getVisibility());
        assertNull(notification(side));
        play.performClick();
        waitUntil("plays again", PlayerTest::playing);
        assertTrue(equalizer.isAnimating());
        assertEquals("Jazz FM", Phone.texts(notification(side)).get(0));

        AudioManager audio = (AudioManager) side.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) side.findViewById(R.id.volumeSeekBar);
        // Aims at 80% of the track between the paddings: with a width of 500 and 20 px paddings, x
        // is 20 + 0.8 * 460 = 388. A down and an up at the same point make the SeekBar jump there,
        // which the test reads back as progress 80 and a music stream volume of 12.
        float x = volume.getPaddingLeft() + 0.8f * (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, volume.getHeight() / 2f, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, volume.getHeight() / 2f, 0));
        assertEquals(80, volume.getProgress());
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Leaving the player for another menu entry and coming back through the equalizer image
        // must not stop the stream.
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "RECENTLY PLAYED");
        side.findViewById(R.id.equalizerImg).performClick();
        run(300);
        assertTrue(side.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof PlayerFragment);
        assertTrue(playing());

        // Uses the notification's own play button. The 100 ms let the click take effect on the
        // service and on the screen, whose toggle must then be unchecked as well.
        notification(side).findViewById(R.id.playStopBtn).performClick();
        Phone.idle(100);
        assertFalse(playing());
        assertEquals(View.GONE, equalizer.getVisibility());
        assertFalse(((ToggleButton) side.findViewById(R.id.playStopBtn)).isChecked());
        assertNull(notification(side));

        side.findViewById(R.id.playStopBtn).performClick();
        waitUntil("plays again", PlayerTest::playing);
        // The close button stops playback and also finishes the activity.
        notification(side).findViewById(R.id.closeBtn).performClick();
        Phone.idle(100);
        assertFalse(playing());
        assertTrue(side.isFinishing());
    }

    @Test
    public void offlineTheStationDoesNotPlayAndPlaySaysSo() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // The network is taken away after launch but before the station is opened, so the station
        // opens without starting a stream.
        shadowOf((ConnectivityManager) side.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        ToggleButton play = (ToggleButton) side.findViewById(R.id.playStopBtn);
        assertFalse(play.isChecked());
        assertEquals(View.GONE, side.findViewById(R.id.equalizer_view).getVisibility());

        // Pressing play while offline leaves the player stopped and shows the message somewhere in
        // the window.
        play.performClick();
        run(300);
        assertFalse(playing());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("No internet connection"));
    }

    @Test
    public void nowPlayingShowsTheSongItsCoverItsLogAndTheProgrammeOnAir() throws Exception {
        SideMenuActivity side = openStation("JAZZ FM", 3);
        TextView artist = (TextView) side.findViewById(R.id.metaArtist);
        TextView song = (TextView) side.findViewById(R.id.metaSong);
        ImageView cover = (ImageView) side.findViewById(R.id.logo);
        Map<String, String> covers = new HashMap<>();
        // Maps each jazz line of the playlist, keyed by "artist - song" from columns 1 and 2, to
        // the file name of its cover from column 4. A missing or blank cover means the station's
        // logo.
        for (String line : Files.readAllLines(Paths.get("stubs/server/data/Playlist.tsv"))) {
            // The appended tab and space guarantee a fifth field, because split drops trailing
            // empty strings. "jazz\tA\tB\t200" splits into five fields ending in " ", which trims
            // to empty and maps to jazzfm.png. A cover URL keeps only the part after its last
            // slash.
            String[] f = (line + "\t ").split("\t");
            if (f[0].equals("jazz")) {
                covers.put(f[1] + " - " + f[2], f[4].trim().isEmpty() ? "jazzfm.png" : f[4].substring(f[4].lastIndexOf('/') + 1));
            }
        }

        // isShown checks the label and each of its parents, so a label inside a hidden layout does
        // not pass.
        waitUntil("the song on air is shown", () -> artist.isShown() && artist.getText().length() > 0);
        String onAir = artist.getText() + " - " + song.getText();
        assertTrue(onAir, covers.containsKey(onAir));
        // The expected text is rebuilt from the labels on every poll, so a song change during the
        // wait does not fail it.
        waitUntil("the notification shows the song", () -> Phone.texts(notification(side)).contains(artist.getText() + " - " + song.getText()));
        // Three things must agree with the song now shown. The cover's colour must match its file
        // name. The border around the cover must be visible only for a real cover. The
        // background's tag must hold the cover's URL on the stub server, or
        // AppService.backgroundlink for the logo.
        waitUntil("its cover, or the station's logo when the server has none", () -> {
            String image = covers.get(artist.getText() + " - " + song.getText());
            boolean hasCover = !image.equals("jazzfm.png");
            return colour(cover) == (image.hashCode() & 0xFFFFFF)
                    && side.findViewById(R.id.logoBorder).getVisibility() == (hasCover ? View.VISIBLE : View.INVISIBLE)
                    && (hasCover ? "http://localhost:8080/images/" + image : AppService.backgroundlink).equals(side.findViewById(R.id.bg).getTag());
        });

        RecentlyPlayedDataManipulator log = new RecentlyPlayedDataManipulator(side);
        log.open();
        assertTrue("the song is logged", log.getRecentlyPlayedList().stream().anyMatch(row ->
                onAir.equals(row.get("artist") + " - " + row.get("song")) && "Jazz FM".equals(row.get("station"))));
        log.close();

        // 19:00 at the station: its evening show is on air, shown in the time of a device where it is 03:00
        AppService.timezone = zoneWhereItIs(19);
        // The device then reads 03:00, eight hours ahead of the station. Programme times are shown
        // in device time, so 02:00 - 05:59 on the device is 18:00 - 21:59 at the station.
        TimeZone.setDefault(TimeZone.getTimeZone(zoneWhereItIs(3)));
        waitUntil("the show on air", () -> "Evening Standards".contentEquals(artist.getText()));
        assertEquals("02:00 AM - 05:59 AM", song.getText().toString());
        waitUntil("its image", () -> colour((ImageView) side.findViewById(R.id.programImg)) == ("evening-standards.png".hashCode() & 0xFFFFFF));
        // Tapping the show's image starts ProgramItemActivity, with the show's row passed as a
        // serializable map under "list".
        side.findViewById(R.id.programImg).performClick();
        Intent show = shadowOf(side).getNextStartedActivity();
        assertEquals(ProgramItemActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("Evening Standards", ((HashMap<?, ?>) show.getSerializableExtra("list")).get("title"));
    }

    @Test
    public void aCallPausesThePlayerUntilItEndsButDoesNotStartAStoppedOne() {
        SideMenuActivity side = openStation("JAZZ FM", 3);
        TelephonyManager phone = (TelephonyManager) side.getSystemService(Context.TELEPHONY_SERVICE);
        waitUntil("plays", PlayerTest::playing);

        // Ringing and then answering both keep the player paused. Each is asserted with no clock
        // run, so the pause must take effect inside setCallState.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Once the call is back to idle, the player resumes the same stream it was playing.
        waitUntil("plays again after the call", PlayerTest::playing);
        assertEquals("http://localhost:8080/stream/jazz", AppService.returnStreaming());

        // OFFHOOK straight from IDLE, with no ringing first, is how an outgoing call looks.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse("an outgoing call pauses it too", playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitUntil("plays again after the outgoing call", PlayerTest::playing);

        // Here the user stops the player first; after a whole call and a second on both clocks,
        // nothing may start it again.
        side.findViewById(R.id.playStopBtn).performClick();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        run(1000);
        assertFalse("the user's stop holds after a call", playing());
    }

    @Test
    public void aStationWithoutAStreamStopsTheOneOnAirAndAStreamThatWillNotOpenPlaysNothing() {
        SideMenuActivity side = openStation("JAZZ FM", 3);
        waitUntil("plays", PlayerTest::playing);
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "HOME");
        for (HashMap<String, String> station : AppService.getStationsList()) {
            if (station.get("name").equals("Jazz FM Blues")) {
                station.remove("streaminglink");
            }
        }
        // Opening a station without a streaminglink must stop the Jazz FM stream still on air and
        // show a message.
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM BLUES");
        assertFalse(playing());
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("The stream could not be found"));

        String lost = "http://localhost:8080/stream/lost";
        // Registers an IOException that ShadowMediaPlayer throws when a player is given this URL
        // as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(lost), new IOException("no such stream"));
        // setSong is called directly with that URL; after half a second on both clocks, nothing is
        // playing.
        AppService.setSong(lost, "aacp", "Jazz FM Blues");
        run(500);
        assertFalse(playing());
    }

    @Test
    public void stoppingWhileTheSongSlidesInLeavesNoTimerThatStopsItAgain() throws Exception {
        SideMenuActivity side = openStation("JAZZ FM", 3);
        ToggleButton play = (ToggleButton) side.findViewById(R.id.playStopBtn);
        waitUntil("plays", PlayerTest::playing);
        // the song's animation runs on for three seconds (Robolectric's ends at once: its flag stands for it)
        Field sliding = PlayerNowFragment.class.getDeclaredField("isSettingMetadata");
        sliding.setAccessible(true);
        sliding.set(null, true);
        play.performClick();
        // 3.5 s of real time outlasts the three-second slide before the flag is cleared. run(1500)
        // then lets any timer that the stop left behind fire.
        Phone.idle(3500);
        sliding.set(null, false);
        run(1500);
        // Play again and wait three more seconds: a leftover timer would stop playback and uncheck
        // the toggle, which fails the last assertion.
        play.performClick();
        waitUntil("plays again", PlayerTest::playing);
        run(3000);
        assertTrue("the screen still says it plays", play.isChecked());
    }

    @Test
    public void eachStationHasOneNetworkWatchAndTheServiceEndsItsTimers() throws Exception {
        Phone.startServer();
        Phone.launch();
        // The static mCodec is set to null through reflection before a fresh service is created
        // and destroyed, so destroy runs as it would when no station has played yet.
        Field codec = AppService.class.getDeclaredField("mCodec");
        codec.setAccessible(true);
        codec.set(null, null);
        Robolectric.buildService(AppService.class).create().destroy(); // before any station played

        // Each setSong puts a new timer into the static networkStatusTimer. The first one is kept
        // to check that the second call cancelled it.
        AppService.setSong("http://localhost:8080/stream/jazz", "mp3", "Jazz FM");
        Timer watch = AppService.networkStatusTimer;
        AppService.setSong("http://localhost:8080/stream/classics", "mp3", "Jazz FM Classics");
        assertTrue("the first station's watch ends", cancelled(watch));
        // Both timers are read before destroy, which must cancel the ones that are current at that
        // moment.
        Timer network = AppService.networkStatusTimer, metadata = AppService.metadataTimer;
        Robolectric.buildService(AppService.class).create().destroy();
        assertTrue(cancelled(network));
        assertTrue(cancelled(metadata));
    }

    @Test
    public void icyTitlesSplitAtTheFirstSeparatorAndOnlySongsWithAnArtistAreLogged() throws Exception {
        // Serves an ICY stream on a loopback port; port 0 lets the system pick a free one.
        HttpServer icy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        icy.createContext("/", ex -> {
            // The decoded path after its leading slash is the metadata text to send, so each case
            // picks its own metadata through its URL.
            String meta = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(1), "UTF-8");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(new byte[16]);
            // Metadata is sent only when the client asks for it with Icy-MetaData: 1. The path
            // none sends plain audio, to test a stream that has no metadata.
            if ("1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData")) && !meta.equals("none")) {
                ex.getResponseHeaders().set("icy-metaint", "16");
                byte[] text = meta.getBytes(StandardCharsets.UTF_8);
                // After icy-metaint's 16 audio bytes come one length byte, which counts 16-byte
                // blocks, and then the text padded with zeros to fill those blocks.
                // "StreamTitle='Miles Davis - So What';" is 36 bytes, so the length byte is (36 +
                // 15) / 16 = 3 and 48 bytes follow.
                body.write((text.length + 15) / 16);
                body.write(Arrays.copyOf(text, (text.length + 15) / 16 * 16));
            }
            // Another 16 bytes of audio close the body, whose exact size is sent as the content
            // length.
            body.write(new byte[16]);
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        icy.start();
        String base = "http://127.0.0.1:" + icy.getAddress().getPort() + "/";
        // Each case gives the raw metadata, the expected artist and the expected title. A title
        // splits only at its first " - ", and a title without that separator has no artist.
        String[][] cases = {
                {"StreamTitle='Miles Davis - So What';", "Miles Davis", "So What"},
                {"StreamTitle='Jazz FM Jingle';", "", "Jazz FM Jingle"},
                {"StreamTitle='Jay-Z - Empire State of Mind';StreamUrl='';", "Jay-Z", "Empire State of Mind"},
                {"StreamTitle='Blood, Sweat & Tears - Spinning Wheel - Live';", "Blood, Sweat & Tears", "Spinning Wheel - Live"},
                {"StreamTitle='Norah Jones - Don't Know Why';", "Norah Jones", "Don't Know Why"},
                {"StreamTitle='Goran Bregović - Mesečina';", "Goran Bregović", "Mesečina"},
                {"StreamTitle='';", "", ""},
                {"none", "", ""}};
        try {
            for (String[] c : cases) {
                // Spaces travel as %20 in the path, and the handler decodes the text back.
                IcyStreamMeta meta = new IcyStreamMeta(new URL(base + URLEncoder.encode(c[0], "UTF-8").replace("+", "%20")));
                // The raw metadata is the assertion message, so a failure names its case.
                assertEquals(c[0], c[1], meta.getArtist());
                assertEquals(c[0], c[2], meta.getTitle());
            }

            Phone.startServer();
            SideMenuActivity side = Phone.launch();
            // When the app plays it, the jingle's title has no artist, so it becomes the song with
            // an empty artist.
            AppService.setSong(base + "StreamTitle='Jazz%20FM%20Jingle';", "mp3", "Jazz FM");
            waitUntil("the jingle's title", () -> "Jazz FM Jingle".equals(AppService.returnSong()));
            assertEquals("", AppService.returnArtist());
            RecentlyPlayedDataManipulator log = new RecentlyPlayedDataManipulator(side);
            log.open();
            // The log is expected to be empty, because the only title the app saw in this test had
            // no artist.
            assertTrue("a title without an artist is not logged", log.getRecentlyPlayedList().isEmpty());
            log.close();
        } finally {
            // Stopped in finally with no grace period, so the port is freed even when an assertion
            // fails.
            icy.stop(0);
        }
    }

    @Test
    public void programmeTimesComeFromTheStationsClockInTheDevicesZone() {
        Phone.startServer();
        SideMenuActivity side = Phone.launch();
        // The station is at GMT+2 and the device at GMT-5. Programme times, given in minutes after
        // the station's midnight, move back seven hours, so 360 and 599 (06:00 and 09:59) become
        // 11:00 PM and 02:59 AM.
        AppService.timezone = "GMT+02:00";
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        assertEquals("11:00 PM - 02:59 AM", AppService.convertProgramTime("360", "599"));
        // 1439 is the last minute of the day, 23:59, but it is shown as the midnight that ends the
        // show: 22:00 - 24:00 at the station is 03:00 PM - 05:00 PM on the device.
        assertEquals("ends at midnight", "03:00 PM - 05:00 PM", AppService.convertProgramTime("1320", "1439"));
        // With the system setting at 24, the same times are shown without AM or PM.
        Settings.System.putString(side.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("23:00 - 02:59", AppService.convertProgramTime("360", "599"));
        // Named zones work too: Kolkata is five and a half hours ahead of UTC, so 06:00 - 09:59
        // there is 00:30 - 04:29.
        AppService.timezone = "Asia/Kolkata";
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("00:30 - 04:29", AppService.convertProgramTime("360", "599"));

        ProgramDataManipulator programme = new ProgramDataManipulator(side);
        programme.open();
        // getByLocalTimeZone takes a day, a minute of that day and a station id, and returns the
        // show's row as a map, or an empty map when nothing is on. Minute 599 is the morning
        // show's last minute, and 600 is the lunch show's first.
        assertEquals("Morning Jazz", programme.getByLocalTimeZone(1, 599, "1").get("title"));
        assertEquals("Jazz Lunch", programme.getByLocalTimeZone(1, 600, "1").get("title"));
        assertEquals("Weekend Brunch", programme.getByLocalTimeZone(6, 600, "1").get("title"));
        assertEquals("Late Night Blue Notes", programme.getByLocalTimeZone(5, 1439, "1").get("title"));
        assertTrue("Sunday night has no late show", programme.getByLocalTimeZone(7, 1320, "1").isEmpty());
        assertTrue("before the morning show", programme.getByLocalTimeZone(1, 359, "1").isEmpty());
        assertTrue("another station's programme", programme.getByLocalTimeZone(1, 600, "2").isEmpty());
        programme.close();
    }
}
