/*
 * Reports true only when there is an active network that is connected, which says nothing about
 * whether a given server can actually be reached.
 */
package widgets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gr.calteto.jazzfm.App;

public class InternetAvailability {

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
