/*
 * Shows a seven-day weather forecast for the device's position and offers Celsius and Fahrenheit
 * buttons that switch the units. onCreateView inflates the layout and either asks for coarse
 * location permission or calls getWeatherData. getWeatherData finds a position, falling back to
 * the last one saved in shared preferences, then builds a request URL and fetches and parses the
 * JSON on a background thread. The parsed days are passed back to the UI thread as string maps for
 * WeatherAdapter, and the spinner is stopped there. The unit buttons store the choice through
 * AppService and swap in a fresh instance, so the data is fetched again.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.pnikosis.materialishprogress.ProgressWheel;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widgets.GPSTracker;
import widgets.InternetAvailability;
import widgets.JSONRetriever;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class WeatherFragment extends Fragment implements ScreenShotable {


    private View containerView;
    /**
     * Shared preferences file where the last usable position is kept under "weatherposition" as
     * "lat&lng".
     */
    public static final String PREFS_NAME = "prefs3ds";
    /**
     * Static, so the value set in getWeatherData is read both by the parsing thread and by the
     * button setup; it defaults to "metric" when AppService gives null or an empty string.
     */
    static String units;
    View view;
    private Bitmap bitmap;
    static ArrayList<HashMap<String, String>> weatherList;
    /**
     * Built when the fragment object is constructed, so the App context must already exist by
     * then.
     */
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
    /**
     * Reassigned in every onCreateView, so it points at the spinner of the most recently inflated
     * view.
     */
    static ProgressWheel wheel;

    public static WeatherFragment newInstance() {
        WeatherFragment contentFragment = new WeatherFragment();
        return contentFragment;
    }

    public WeatherFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because getWeatherData and the UI-thread callback look up the list and
        // buttons after onCreateView has returned.
        view = inflater.inflate(R.layout.fragment_weather, container, false);
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.weather));
        SideMenuActivity.hideFavoriteIcon(false);
        wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);


        // Without the permission, only the request (code 0) is made, and getWeatherData, which
        // also wires the unit buttons, is not called from here.
        if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        } else {
            getWeatherData();
        }


        return view;
    }

    private void getWeatherData() {
        final String appid = AppService.weatherapiid;


        GPSTracker gps;
        gps = new GPSTracker(getActivity());

        // check if GPS enabled
        if (gps.canGetLocation()) {

            double lat = gps.getLatitude();
            double lng = gps.getLongitude();

            // Mode 0 is private mode, so only this app reads the stored position.
            SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

            // A latitude of 0 is treated as no fix and the saved pair is used instead; for example
            // a stored "37.98&23.72" gives lat 37.98 and lng 23.72, while the default "0.0&0.0"
            // gives zeros and ends in the no-position crouton.
            if (lat == 0) {
                String prefsPosit = settings.getString("weatherposition", "0.0&0.0");
                String prefsPositArr[] = prefsPosit.split("&");
                lat = Double.parseDouble(prefsPositArr[0]);
                lng = Double.parseDouble(prefsPositArr[1]);
            }

            // Both coordinates must be non-zero before a request is made, and the pair is saved
            // again each time so a later call without a fix can reuse it.
            if (lat != 0 && lng != 0) {

                SharedPreferences.Editor editor = settings.edit();
                // Concatenation gives, for example, "37.98&23.72", the same format the split on
                // "&" above reads back.
                String posit = lat + "&" + lng;
                editor.putString("weatherposition", posit);
                editor.apply();
                units = AppService.getWeatherUnits();
                if (units == null || units.length() <= 0) {
                    units = "metric";
                }
                // cnt=7 asks for seven days, and units is passed on as is, so the temperatures
                // come back in those units.
                final String weatherLink = App.getContext().getResources().getString(R.string.weatherdomain) + "?lat=" + lat + "&lon=" + lng + "&cnt=7&units=" + units + "&mode=json&APPID=" + appid;


                // The spinner starts only when a network is available, but the request thread is
                // started either way.
                if (InternetAvailability.isNetworkAvailable()) {
                    wheel.spin();
                }
                // Local copy captured by the runnables, so they stop this call's spinner even if
                // the static field is replaced by a newer view meanwhile.
                final ProgressWheel wheel = WeatherFragment.wheel;

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // A response that is not valid JSON makes the JSONObject constructor throw
                        // JSONException, which is caught below and leaves the list empty.
                        String resp = JSONRetriever.mainGet(weatherLink);

                        JSONObject jsonResponse = null;
                        final ArrayList<HashMap<String, String>> weatherList = new ArrayList<HashMap<String, String>>();
                        try {
                            jsonResponse = new JSONObject(resp);
                            // All top-level keys are walked, but only "list" is parsed; each day
                            // needs a non-empty "weather" array, a "temp" object with day, min and
                            // max, plus humidity and speed, and a missing key throws and stops
                            // parsing with the days already added kept.
                            Iterator<?> iter = jsonResponse.keys();

                            while (iter.hasNext()) {
                                String key = (String) iter.next();
                                if (key.equals("list")) {
                                    JSONArray jArray = jsonResponse.getJSONArray(key);
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jObj = jArray.getJSONObject(i);
                                        JSONArray weatherArray = jObj.getJSONArray("weather");
                                        JSONObject wObj = weatherArray.getJSONObject(0);
                                        JSONObject tObj = jObj.getJSONObject("temp");


                                        // Any units value other than "metric" gets the f string
                                        // and " mph"; metric gets the c string and " mps".
                                        String speedSymbol = " mph";
                                        String unitSymbol = App.getContext().getResources().getString(R.string.f);
                                        if (units.equals("metric")) {
                                            speedSymbol = " mps";
                                            unitSymbol = App.getContext().getResources().getString(R.string.c);
                                        }
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("icon", wObj.getString("icon"));
                                        map.put("dt", jObj.getString("dt"));
                                        map.put("max", tObj.getString("max") + unitSymbol);
                                        map.put("min", tObj.getString("min") + unitSymbol);
                                        // For example, a day value of 21.5 and the description
                                        // "clear sky" give 21.5, the unit string, a newline, then
                                        // "clear sky".
                                        map.put("degree", tObj.getString("day") + unitSymbol + "\n" + wObj.getString("description"));
                                        map.put("humidity", jObj.getString("humidity") + "%");
                                        map.put("speed", jObj.getString("speed") + speedSymbol);
                                        weatherList.add(map);

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after both success and JSONException; if the
                            // fragment has been detached by now, nothing is shown and the spinner
                            // is left as it is.
                            if (getActivity() == null) {
                                return;
                            }
                            // The list view, adapter and spinner may only be touched on the UI
                            // thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ListView weather_list_view;
                                    weather_list_view = (ListView) view.findViewById(R.id.listView);
                                    // Below API 21 the row selector is made transparent so tapped
                                    // rows show no highlight.
                                    if (Build.VERSION.SDK_INT < 21) {
                                        weather_list_view.setSelector(App.getContext().getResources().getDrawable(android.R.color.transparent));
                                    }
                                    // This is the local final list, so it is never null; it is
                                    // empty when parsing failed or the response had no "list" key,
                                    // which leads to the empty-list crouton.
                                    if (weatherList != null && weatherList.size() > 0) {
                                        //Blurthe background
                                        String hasBlur = AppService.blurredbackground;

                                        final WeatherAdapter adapter = new WeatherAdapter(getActivity(), R.layout.weather_row, weatherList, hasBlur);
                                        weather_list_view.setAdapter(adapter);

                                    } else {
                                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.empty_list), Style.ALERT);
                                    }
                                    // Progress is set to full before the spinner is hidden, which
                                    // ends its spinning state.
                                    if (wheel != null) {
                                        wheel.setProgress(1);
                                        wheel.setVisibility(View.INVISIBLE);
                                    }

                                }
                            });


                        }

                    }
                }).start();


            } else {
                //show alert no GPS
                SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_gps_position), Style.INFO);
            }
        } else {
            // can't get location
            // GPS or Network is not enabled
            // Ask user to enable GPS/network in settings
            gps.showSettingsAlert();
        }
        // The buttons are set up after every branch above, whether or not a position or location
        // service was available.
        Button celcius = (Button) view.findViewById(R.id.celcius);
        Button fahrenheit = (Button) view.findViewById(R.id.fahrenheit);
        celcius.setTypeface(font_light);
        fahrenheit.setTypeface(font_light);
        celcius.setTextSize(20);
        fahrenheit.setTextSize(20);

        // units is assigned only in the position branch, so here it may still be null or hold a
        // value from an earlier call; null falls through to the Fahrenheit state.
        if (units != null && units.equals("metric")) {
            // The button for the current units is disabled, so tapping it cannot trigger a
            // pointless reload.
            celcius.setEnabled(false);
            fahrenheit.setEnabled(true);
            celcius.setBackgroundResource(R.drawable.rounded_button_selected);
            fahrenheit.setBackgroundResource(R.drawable.rounded_button);

        } else {
            celcius.setEnabled(true);
            fahrenheit.setEnabled(false);
            fahrenheit.setBackgroundResource(R.drawable.rounded_button_selected);
            celcius.setBackgroundResource(R.drawable.rounded_button);
        }

        // Saves the choice, then replaces the content frame with a new instance on the back stack,
        // so onCreateView runs again and refetches in the new units.
        celcius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppService.setWeatherUnits("metric");
                WeatherFragment contentFragment = WeatherFragment.newInstance();
                SideMenuActivity.myContext.beginTransaction()
                        .replace(R.id.content_frame, contentFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
        fahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppService.setWeatherUnits("imperial");
                WeatherFragment contentFragment = WeatherFragment.newInstance();
                SideMenuActivity.myContext.beginTransaction()
                        .replace(R.id.content_frame, contentFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void takeScreenShot() {
        Thread thread = new Thread() {
            @Override
            public void run() {
            }
        };

        thread.start();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
