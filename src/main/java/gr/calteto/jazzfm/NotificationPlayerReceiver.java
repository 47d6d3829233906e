/*
 * Handles the player notification's broadcast: stops streaming if playing, then cancels the
 * notification named by "notificationId" (default 0). If "stop" is true it closes
 * SideMenuActivity; otherwise it hides now-playing and clears the fragment's metadata.
 */
package gr.calteto.jazzfm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gr.calteto.jazzfm.fragment.PlayerNowFragment;

public class NotificationPlayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notificationId", 0);
        boolean stopapp = intent.getBooleanExtra("stop", false);
        // The null check comes first so an unset status is skipped without unboxing.
        if (AppService.getPlayerStatus() != null && AppService.getPlayerStatus()) {
            AppService.stopStreaming();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
        if (stopapp)
            SideMenuActivity.closeActivity();
        else {
            SideMenuActivity.showNowPlaying(false);
            PlayerNowFragment.clearMetadata();
        }
    }
}
