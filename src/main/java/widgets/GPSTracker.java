/*
 * Takes a one-time snapshot of the last known device location when it is constructed; it asks for
 * no updates, so the coordinates never change afterwards. The network provider is tried first and
 * GPS only as a fallback. The getters return 0 when no location was found, and showSettingsAlert
 * offers to open the system location settings.
 */
package widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import gr.calteto.jazzfm.R;

public class GPSTracker {

    private final Context mContext;
    private boolean canGetLocation;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // This only says that a provider is switched on; location can still be null, for example
        // when no provider has a cached fix yet.
        canGetLocation = gpsEnabled || networkEnabled;
        try {
            if (networkEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            // GPS is asked only when the network provider is off or gave no cached location.
            if (location == null && gpsEnabled) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // 0 stands for "no location", which a caller cannot tell apart from a real coordinate of
        // 0.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public void showSettingsAlert() {
        // OK opens the system location-source settings; Cancel just closes the dialog.
        new AlertDialog.Builder(mContext)
                .setMessage(mContext.getResources().getString(R.string.no_gps_position))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
