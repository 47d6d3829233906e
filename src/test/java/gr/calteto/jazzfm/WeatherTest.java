/*
 * Opens the weather screen from the side menu with Robolectric's location shadows set up. It
 * checks the forecast rows and the °C / °F buttons. It also checks the screen's behaviour without
 * permission, without a position, with location off, and when the weather request is refused.
 * Units and the API id are static AppService values, so each is put back after use.
 */
package gr.calteto.jazzfm;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weather forecast: side menu WEATHER, the forecast for the phone's position, °C / °F. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @After
    public void defaultUnits() {
        // Null returns the units to the default, which the first test sees as Celsius, so no test
        // inherits another's choice.
        AppService.setWeatherUnits(null);
    }

    /** The phone's location: providers on or off, and the last known position (null: none). */
    private static void location(boolean enabled, Location last) {
        // Permission is granted on every call, so the test that must lack it opens the weather
        // before calling this.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(lm);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
        shadow.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static SideMenuActivity launch() {
        Phone.startServer();
        return Phone.launch();
    }

    private static List<String> openWeather(SideMenuActivity side) {
        Phone.menu(side);
        Phone.tap(side.findViewById(R.id.left_drawer), "WEATHER");
        Phone.idle(500);
        return Phone.texts(side.findViewById(R.id.listView));
    }

    private static String today() {
        // Noon UTC of today in milliseconds: epoch day × 86400 + 43200 seconds, times 1000. In the
        // default time zone, noon keeps the same date for offsets up to 12 hours.
        Date noon = new Date((LocalDate.now(ZoneOffset.UTC).toEpochDay() * 86400 + 43200) * 1000);
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(noon);
    }

    @Test
    public void forecastForThePositionInCelsiusThenFahrenheit() {
        SideMenuActivity side = launch();
        location(true, at(37.9, 23.7));
        List<String> rows = openWeather(side);
        assertEquals(7, rows.size());
        assertEquals("row: " + today() + " | 24.5°C\nclear sky | Max: 27.1°C | Min: 18.2°C | Humidity: 55% | Wind: 3.6 mps", rows.get(0));
        // The current unit's button is disabled.
        assertFalse(side.findViewById(R.id.celcius).isEnabled());

        Phone.tap(side.findViewById(R.id.content_frame), "°F");
        Phone.idle(500);
        rows = Phone.texts(side.findViewById(R.id.listView));
        // The row matches the Celsius one: 24.5 × 9/5 + 32 = 76.1, 27.1 gives 80.8, and 3.6 m/s is
        // about 8.1 mph.
        assertEquals("row: " + today() + " | 76.1°F\nclear sky | Max: 80.8°F | Min: 64.8°F | Humidity: 55% | Wind: 8.1 mph", rows.get(0));
        assertFalse(side.findViewById(R.id.fahrenheit).isEnabled());
        assertTrue(side.findViewById(R.id.celcius).isEnabled());
    }

    @Test
    public void withoutAPositionTheLastOneIsUsedElseTheUserIsTold() {
        SideMenuActivity side = launch();
        // no location permission yet: the app asks for it
        assertEquals(0, openWeather(side).size());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(side).getLastRequestedPermission().requestedPermissions[0]);

        location(true, null);
        assertEquals(0, openWeather(side).size());
        // Location on but no position at all gives no rows and this notice.
        assertTrue(Phone.texts(side.getWindow().getDecorView()).contains("Your position could not be found"));

        // the forecast for the nearest place; later, with no position, for the last one
        location(true, at(40.6, 22.9));
        assertTrue(openWeather(side).get(0).contains("20.3°C\nmist"));
        location(true, null);
        assertTrue(openWeather(side).get(0).contains("20.3°C\nmist"));

        // location switched off: the app offers the location settings
        location(false, null);
        openWeather(side);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The same notice comes here as a dialog, and its positive button must start the settings
        // screen.
        assertEquals("Your position could not be found", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(50);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(side).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedRequestShowsNoForecast() {
        SideMenuActivity side = launch();
        location(true, at(37.9, 23.7));
        assertEquals(7, openWeather(side).size());

        String appid = AppService.weatherapiid;
        // Switching units sends a new request, which this id gets refused; finally restores the
        // static id for later tests.
        AppService.weatherapiid = "wrong";
        try {
            Phone.tap(side.findViewById(R.id.content_frame), "°F");
            Phone.idle(500);
        } finally {
            AppService.weatherapiid = appid;
        }
        assertEquals(0, Phone.texts(side.findViewById(R.id.listView)).size());
        // After the refusal the list is empty and the progress wheel is hidden.
        assertEquals(View.INVISIBLE, side.findViewById(R.id.progress_wheel).getVisibility());
    }
}
