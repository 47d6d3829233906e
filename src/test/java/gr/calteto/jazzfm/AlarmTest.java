/*
 * Robolectric tests of the ALARM screen's wake-up alarm and sleep timer. Each test opens the
 * screen from the side menu, picks a date and then a time through the two dialogs, flips the
 * matching switch and checks the scheduled AlarmManager entry, the shown text, the stored
 * preferences and what happens when the alarm fires. Firing goes through the shadow alarm manager
 * after the main looper is drained, so only the receiver's task runs next. A moment in the past
 * must be refused without scheduling or storing anything.
 */
package gr.calteto.jazzfm;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Alarm (wake up) and sleep timer: side menu ALARM, date then time picker, switch on, the alarm goes off. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Stops any stream a test started so playback does not carry over.
     */
    @After
    public void stopPlaying() {
        AppService.stopStreaming();
    }

    private static SideMenuActivity openAlarm(SideMenuActivity side) {
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "ALARM");
        return side;
    }

    private static SideMenuActivity launch() {
        Phone.startServer();
        // Forces a 24-hour clock so the screen's times match the HH:mm pattern used by text().
        Settings.System.putString(App.getContext().getContentResolver(), Settings.System.TIME_12_24, "24");
        return openAlarm(Phone.launch());
    }

    /** Taps the button, picks the day in the date picker, then the time in the time picker; returns the moment. */
    private static Calendar pick(SideMenuActivity side, String button, int days, int hour, int minute) {
        // Builds the expected moment; add() rolls over month and year ends, and zero seconds and
        // milliseconds let it equal the alarm's trigger time exactly.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Phone.tap(side.findViewById(R.id.content_frame), button);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short idle lets the time picker open after the date is confirmed.
        Phone.idle(50);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(50);
        return c;
    }

    private static String text(Calendar c) {
        // Same pattern and default locale as the alarm text the screen shows and stores.
        return new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(c.getTime());
    }

    @Test
    public void wakeUpAlarmIsScheduledAndGoesOffWithANotification() {
        SideMenuActivity side = launch();
        // Tomorrow at 07:30, so the moment is always in the future.
        Calendar when = pick(side, "Wake up", 1, 7, 30);
        assertEquals(text(when), ((TextView) side.findViewById(R.id.wakeUpText)).getText().toString());

        // The switch alone schedules the alarm: an exact RTC_WAKEUP at the picked millisecond
        // aimed at AlarmReceiver.
        side.findViewById(R.id.wakeUpSwitch).performClick();
        AlarmManager alarms = (AlarmManager) side.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        SharedPreferences prefs = side.getSharedPreferences("prefs3ds", 0);
        assertEquals(text(when), prefs.getString("alarmdate", null));
        assertTrue(prefs.getBoolean("alarmchecked", false));

        // the sleep receiver's own effect; a metadata tick already under way may post the notification again later
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).runOneTask();
        NotificationManager nm = (NotificationManager) side.getSystemService(Context.NOTIFICATION_SERVICE);
        // After firing, a notification titled Wake up with the bundled alarm sound and a tap that
        // opens MainActivity must be posted, and the switch, text and preference reset to off.
        Notification n = shadowOf(nm).getNotification(AlarmReceiver.NOTIFICATION);
        assertEquals("Wake up", shadowOf(n).getContentTitle());
        assertEquals(Uri.parse("android.resource://gr.calteto.jazzfm/" + R.raw.alarm), n.sound);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(((SwitchCompat) side.findViewById(R.id.wakeUpSwitch)).isChecked());
        assertEquals("00:00", ((TextView) side.findViewById(R.id.wakeUpText)).getText().toString());
        assertFalse(prefs.getBoolean("alarmchecked", true));
    }

    @Test
    public void sleepTimerIsKeptOnTheNextOpenAndStopsTheStream() {
        SideMenuActivity side = launch();
        // Tomorrow at 01:00.
        Calendar when = pick(side, "Sleep timer", 1, 1, 0);
        side.findViewById(R.id.sleepTimerSwitch).performClick();

        // leave the screen and come back: it shows what it stored, and the alarm still goes off
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "HOME");
        openAlarm(side);
        assertEquals(text(when), ((TextView) side.findViewById(R.id.sleepTimeText)).getText().toString());
        assertTrue(((SwitchCompat) side.findViewById(R.id.sleepTimerSwitch)).isChecked());

        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "HOME");
        Phone.tap(side.findViewById(R.id.content_frame), "JAZZ FM");
        // Boolean.TRUE.equals copes with a null status while the service is starting; waits up to
        // 5 s in 50 ms steps.
        for (int i = 0; i < 100 && !Boolean.TRUE.equals(AppService.getPlayerStatus()); i++) {
            Phone.idle(50);
        }
        assertTrue(AppService.getPlayerStatus());
        // Waits three seconds so notification 9160 is up before the timer fires.
        Phone.idle(3000);
        NotificationManager nm = (NotificationManager) side.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(9160));
        AlarmManager alarms = (AlarmManager) side.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The sleep timer is the next scheduled alarm.
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());
        // the sleep receiver's own effect; a metadata tick already under way may post the notification again later
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Firing the timer must stop the stream, remove notification 9160 and store the timer as
        // off.
        assertFalse(AppService.getPlayerStatus());
        assertNull(shadowOf(nm).getNotification(9160));
        assertFalse(side.getSharedPreferences("prefs3ds", 0).getBoolean("alarmsleepchecked", true));
    }

    @Test
    public void aMomentAlreadyPastIsRefused() {
        SideMenuActivity side = launch();
        // Yesterday at 07:30 and, below, today at 00:00 have both passed by the time the test
        // runs.
        pick(side, "Wake up", -1, 7, 30);
        side.findViewById(R.id.wakeUpSwitch).performClick();
        pick(side, "Sleep timer", 0, 0, 0);
        side.findViewById(R.id.sleepTimerSwitch).performClick();

        AlarmManager alarms = (AlarmManager) side.getSystemService(Context.ALARM_SERVICE);
        // Neither switch may leave an alarm scheduled; both switch back off and their texts reset
        // to 00:00.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertFalse(((SwitchCompat) side.findViewById(R.id.wakeUpSwitch)).isChecked());
        assertFalse(((SwitchCompat) side.findViewById(R.id.sleepTimerSwitch)).isChecked());
        assertEquals("00:00", ((TextView) side.findViewById(R.id.wakeUpText)).getText().toString());
        assertEquals("00:00", ((TextView) side.findViewById(R.id.sleepTimeText)).getText().toString());
        // The idle lets the refusal message appear.
        Phone.idle(50);
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("Please choose a time in the future"));
        SharedPreferences prefs = side.getSharedPreferences("prefs3ds", 0);
        // contains() rather than a default value checks that the keys were never written at all.
        assertFalse(prefs.contains("alarmchecked"));
        assertFalse(prefs.contains("alarmsleepchecked"));
    }
}
