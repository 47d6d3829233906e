/*
 * Ends the sleep timer when its broadcast arrives: stops a playing stream, removes notification
 * 9160, hides now-playing and clears metadata, then stores the timer as off and resets its switch.
 */
package gr.calteto.jazzfm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import gr.calteto.jazzfm.fragment.AlarmFragment;
import gr.calteto.jazzfm.fragment.PlayerNowFragment;

public class AlarmSleepReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

		// The status is a Boolean that may be null, so it is checked before unboxing.
		if ((AppService.getPlayerStatus()!=null) && (AppService.getPlayerStatus())) {
			AppService.stopStreaming();
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(9160);

		SideMenuActivity.showNowPlaying(false);
		PlayerNowFragment.clearMetadata();

		String PREFS_NAME = "prefs3ds";
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();

		// Update the time
		editor.putString("alarmsleepdate", "00:00");
		// "00:00" with unchecked marks the sleep timer off.
		editor.putBoolean("alarmsleepchecked", false);
		
		editor.apply();

		AlarmFragment.resetSleepTimeSwitch();
    }
}
