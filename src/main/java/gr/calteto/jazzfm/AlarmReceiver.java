/*
 * Posts the wake-up notification when the alarm broadcast arrives, then clears the stored wake-up
 * alarm so it reads as off. The notification plays the bundled alarm sound, vibrates, blinks a
 * green LED and reopens MainActivity when tapped. Afterwards the "prefs3ds" preferences are reset
 * and AlarmFragment resets its switch.
 */
package gr.calteto.jazzfm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import gr.calteto.jazzfm.fragment.AlarmFragment;

public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * A fixed id, so a later notify with it replaces this notification instead of adding another.
	 */
	public static final int NOTIFICATION = 3456;

    @Override
    public void onReceive(Context context, Intent intent) {

		NotificationCompat.Builder builder =  new NotificationCompat.Builder(context);

        @SuppressWarnings("deprecation")
		Uri uri = Uri.parse("android.resource://"+context.getPackageName()+"/" + R.raw.alarm);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than stacking a
		// new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent Pedintent = PendingIntent.getActivity(
				context, 0, notificationIntent, 0);

		builder.setSmallIcon(R.drawable.alarm_wakeup);
		builder.setContentTitle(context.getString(R.string.alarm_wakeup));
		builder.setContentText(context.getString(R.string.app_name));
		// Off/on times in milliseconds: start at once, buzz 200, pause 100, buzz 200.
		builder.setVibrate(new long[] { 0, 200, 100, 200 });
		builder.setContentIntent(Pedintent);
		builder.setSound(uri);

		Notification notification = builder.build();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Flags are added to the built Notification; auto-cancel removes it once tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		// LED stays on 300 ms, then off 1000 ms, repeating.
		notification.ledOffMS = 1000;

		notificationManager.notify(NOTIFICATION, notification);

		String PREFS_NAME = "prefs3ds";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		// Update the time
		editor.putString("alarmdate", "00:00");
		editor.putBoolean("alarmchecked", false);
		
		// apply writes in the background; "00:00" with unchecked is the alarm-off state.
		editor.apply();	

		AlarmFragment.resetWakeUpSwitch();
    }
}
