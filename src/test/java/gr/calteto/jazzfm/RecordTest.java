/*
 * Robolectric tests of the record screen opened from the side menu. The first test walks through
 * the permission request, recording to a fixed file on external storage, playback through a create
 * listener that collects each MediaPlayer shadow, and sending the file by e-mail. The second
 * checks the 20-second automatic stop, including that timers from earlier, hand-stopped recordings
 * do not cut a later one short. The recorder is read by reflection from the screen's fragment, and
 * time passes only by idling the main looper, so every delay asserted here is virtual.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record from the microphone: side menu RECORD, record / stop, play it back, send it by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Shadows of every MediaPlayer created after the create listener is set, in creation order:
     * index 0 is the first playback and index 1 the second.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @After
    public void forgetPlayers() {
        // The create listener is static, so it is cleared here to stop later tests from adding
        // players to this test's list.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private static SideMenuActivity openRecord() {
        Phone.startServer();
        // Marks external storage as mounted before launch, so the screen sees storage available
        // for its output file under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SideMenuActivity side = Phone.launch();
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "RECORD");
        return side;
    }

    /** The recorder the screen holds (the phone's microphone: Robolectric's MediaRecorder writes no bytes). */
    private static ShadowMediaRecorder recorder(SideMenuActivity side) throws Exception {
        // The screen is whatever fragment sits in content_frame, and its private field named
        // recorder is read by reflection. That field is null until a recording starts, and null is
        // then returned instead of a shadow.
        Fragment screen = side.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Field field = screen.getClass().getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(screen);
        return recorder == null ? null : shadowOf(recorder);
    }

    @Test
    public void recordsToTheFilePlaysItBackAndSendsIt() throws Exception {
        SideMenuActivity side = openRecord();
        View record = side.findViewById(R.id.record);
        View play = side.findViewById(R.id.play);
        View email = side.findViewById(R.id.send_email);
        String file = new File(Environment.getExternalStorageDirectory(), "JazzFM/recordsample.3gp").getPath();
        // nothing recorded yet: nothing to play or send
        assertFalse(play.isEnabled());
        assertFalse(email.isClickable());

        // no microphone permission yet: the app asks for it
        record.performClick();
        // The first click only requests microphone and storage permission, in that order. No
        // recorder exists yet, so nothing is recording.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(side).getLastRequestedPermission().requestedPermissions);
        assertNull(recorder(side));

        // Only RECORD_AUDIO is granted here, yet the next click starts recording, so in this flow
        // the storage grant is not needed to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        record.performClick();
        ShadowMediaRecorder recording = recorder(side);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recording.getAudioSource());
        assertEquals(file, recording.getOutputPath());
        // Starting a recording must already have created the parent folder of the output file.
        assertTrue(new File(file).getParentFile().isDirectory());
        assertFalse(play.isEnabled());

        // A second click on record stops and releases the recorder, and from then on play and send
        // are enabled.
        record.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        assertTrue(play.isEnabled());
        assertTrue(email.isClickable());

        // play back what was recorded (5 s)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        play.performClick();
        assertEquals(DataSource.toDataSource(file), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(record.isEnabled());
        // play again stops it; the next play starts over and runs its whole length
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertTrue(record.isEnabled());
        idle(1);
        // This play builds a new player at index 1 and runs it from the start. At 4 s it is still
        // playing with record disabled; at 5 s it has completed and record is enabled again.
        play.performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        idle(4);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertFalse(record.isEnabled());
        idle(1);
        assertTrue(record.isEnabled());

        email.performClick();
        Intent send = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("studio@jazzfm.gr", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.parse("file://" + file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void everyRecordingStopsByItselfAfter20SecondsUnlessStoppedByHand() throws Exception {
        SideMenuActivity side = openRecord();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View record = side.findViewById(R.id.record);
        record.performClick();
        ShadowMediaRecorder first = recorder(side);
        // At 19 s the recording is still running; after one more second, at exactly 20 s, it has
        // been released and play is enabled.
        idle(19);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, first.getState());
        idle(1);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        assertTrue(side.findViewById(R.id.play).isEnabled());

        // the next one too
        record.performClick();
        ShadowMediaRecorder second = recorder(side);
        idle(20);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.getState());

        // stopped by hand at 5 s, another started at 6 s and stopped at 8 s, a third started at 9 s:
        // neither earlier timer cuts it short, it gets its whole 20 s
        record.performClick();
        // Timeline: record at 0 s, stop at 5 s, record at 6 s, stop at 8 s, record at 9 s. The
        // timers of the first two starts fall due at 20 s and 26 s, inside the third recording's
        // run. The third recording is checked at 28 s (still recording) and at 29 s (released).
        idle(5);
        record.performClick();
        idle(1);
        record.performClick();
        idle(2);
        record.performClick();
        idle(1);
        record.performClick();
        ShadowMediaRecorder third = recorder(side);
        idle(19);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, third.getState());
        idle(1);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, third.getState());
    }

    /**
     * Advances the main looper's virtual clock by whole seconds, running every posted task that
     * falls due. This is what fires the auto-stop and the playback completion.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
