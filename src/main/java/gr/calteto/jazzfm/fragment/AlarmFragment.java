/*
 * Lets the user arm a wake-up alarm and a sleep timer, each as an AlarmManager broadcast to its
 * own receiver. onCreateView inflates and styles the layout, restores the saved time text and
 * switch state from SharedPreferences, and builds one PendingIntent per alarm. The picker buttons
 * hand off to SideMenuActivity, and the static setters let outside code supply the time and text
 * that a switch reads when it is turned on. Views, times and PendingIntents are static and shared
 * between the fragment and those callers, so the text setters need onCreateView to have run first.
 */
package gr.calteto.jazzfm.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.AlarmReceiver;
import gr.calteto.jazzfm.AlarmSleepReceiver;
import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class AlarmFragment extends Fragment  implements ScreenShotable {
    /**
     * Preferences file holding the keys "alarmdate", "alarmchecked", "alarmsleepdate" and
     * "alarmsleepchecked"; a cleared alarm is stored as "00:00" and false.
     */
    public final static String PREFS_NAME = "prefs3ds";
    /**
     * Wall-clock milliseconds passed to AlarmManager with RTC_WAKEUP; zero means no time chosen,
     * and the switches refuse to arm unless the value is above zero.
     */
    static public long wakeUpTime;
    static public long sleepTime;
    /**
     * Rebuilt on every onCreateView with FLAG_UPDATE_CURRENT, so a later cancel matches the alarm
     * set earlier through the same receiver and request code.
     */
    static PendingIntent pendingIntent;
    static PendingIntent pendingIntentSleep;
    /**
     * Replaced on each inflation and null before the first one; the reset methods check for null,
     * the text setters do not.
     */
    static SwitchCompat wakeUpSwitch;
    static TextView wakeUpText;
    static SwitchCompat sleepTimeSwitch;
    static TextView sleepTimeText;
    static AlarmManager alarmManager;
    static AlarmManager alarmManagerSleep;
    SharedPreferences settings;
    String prefDatetime;
    String prefDatetimeSleep;
    boolean prefSwitchChecked;
    boolean prefSwitchCheckedSleep;
    View view;
    private Bitmap bitmap;
    private View containerView;
    protected ImageView mImageView;
    /**
     * Loaded once per instance from the application context, so construction needs App's context
     * to be available.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.container);
    }


    public static AlarmFragment newInstance() {
        AlarmFragment fragment = new AlarmFragment();
        return fragment;
    }

    public AlarmFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_alarm, container, false);
        // The toolbar title is set each time the view is built, so returning to this screen
        // restores it.
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.alarm));
        SideMenuActivity.hideFavoriteIcon(false);

        String hasBlur = AppService.blurredbackground;
        LinearLayout wakeUpLnr = (LinearLayout) view.findViewById(R.id.wakeUpLnr);
        LinearLayout sleepLnr = (LinearLayout) view.findViewById(R.id.sleepLnr);
        wakeUpSwitch = (SwitchCompat) view.findViewById(R.id.wakeUpSwitch);
        sleepTimeSwitch = (SwitchCompat) view.findViewById(R.id.sleepTimerSwitch);
        wakeUpText = (TextView) view.findViewById(R.id.wakeUpText);
        sleepTimeText = (TextView) view.findViewById(R.id.sleepTimeText);
        wakeUpText.setTypeface(font_bold);
        sleepTimeText.setTypeface(font_bold);
        wakeUpText.setTextSize(18);
        sleepTimeText.setTextSize(18);
        // A null flag is treated like any value other than "yes" and selects the non-blur colours.
        if (hasBlur != null && hasBlur.equals("yes")) {
            wakeUpLnr.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
            sleepLnr.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
            sleepTimeText.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
            wakeUpText.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
            wakeUpSwitch.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
            sleepTimeSwitch.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
        } else {
            wakeUpLnr.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
            sleepLnr.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
            sleepTimeText.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
            wakeUpText.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
            wakeUpSwitch.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
            sleepTimeSwitch.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
        }
        //check if device is tablet
        boolean isTablet = App.getContext().getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            // The panels get a fixed 360dp width on tablets; at a density of 2.0 that is 720 px,
            // while the 25 margins are raw pixels and do not scale. One params object is shared by
            // both panels.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, App.getContext().getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) px, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(25, 25, 25, 25);
            wakeUpLnr.setLayoutParams(params);
            sleepLnr.setLayoutParams(params);
        }


        // Mode 0 is private to the app; when nothing is saved the text falls back to "00:00" and
        // the switch to off.
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        prefDatetime = settings.getString("alarmdate", "00:00");
        prefSwitchChecked = settings.getBoolean("alarmchecked", false);

        prefDatetimeSleep = settings.getString("alarmsleepdate", "00:00");
        prefSwitchCheckedSleep = settings.getBoolean("alarmsleepchecked", false);

        alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity().getApplication(), AlarmReceiver.class);
        // Request code 0 here and 1 for the sleep intent; cancel must be given an equivalent
        // PendingIntent to remove the alarm.
        pendingIntent = PendingIntent.getBroadcast(getActivity().getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManagerSleep = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        Intent intentSleep = new Intent(getActivity().getApplication(), AlarmSleepReceiver.class);
        pendingIntentSleep = PendingIntent.getBroadcast(getActivity().getApplication(), 1, intentSleep, PendingIntent.FLAG_UPDATE_CURRENT);

        //awakeMe
        ImageButton wakwUpBtn = (ImageButton) view.findViewById(R.id.wakwUpBtn);
        Button wakwUpBtn2 = (Button) view.findViewById(R.id.wakwUpBtn2);
        wakeUpText.setText(prefDatetime);
        // setChecked runs before the listener is attached, so restoring a checked switch does not
        // call the listener and does not schedule anything.
        wakeUpSwitch.setChecked(prefSwitchChecked);

        wakwUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both wake-up buttons open the same picker with the tag "wakeup"; the sleep
                // buttons pass "sleep".
                SideMenuActivity.showDatePickerDialog(new View(App.getContext()), "wakeup");
            }
        });
        wakwUpBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SideMenuActivity.showDatePickerDialog(new View(App.getContext()), "wakeup");
            }
        });


        wakeUpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();

                if (isChecked) {
                    // Only a stored time above zero arms the alarm; this check does not compare it
                    // with the current clock.
                    if (getWakeUpTime() > 0) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, getWakeUpTime(), pendingIntent);
                        // The shown text is saved rather than the millisecond value, so after a
                        // restart the switch and text come back but wakeUpTime is zero.
                        editor.putString("alarmdate", wakeUpText.getText().toString());
                        editor.putBoolean("alarmchecked", true);
                        editor.apply();
                    } else {
                        //Future date please
                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.alarm_futuredate), Style.ALERT);
                        // resetWakeUpSwitch unchecks the switch, which calls this listener again
                        // with isChecked false and so clears the preferences and cancels.
                        resetWakeUpSwitch();
                    }
                } else {
                    editor.putString("alarmdate", "00:00");
                    editor.putBoolean("alarmchecked", false);
                    editor.apply();

                    wakeUpTime = 0;
                    // The switch is already unchecked at this point, and setChecked with an
                    // unchanged state does not notify listeners, so this does not loop.
                    resetWakeUpSwitch();
                    // The null check matters only if the switch changes before alarmManager has
                    // been assigned.
                    if (alarmManager != null) {
                        alarmManager.cancel(pendingIntent);
                    }
                }
            }
        });


        //TimeSleep
        ImageButton sleepTimerBtn = (ImageButton) view.findViewById(R.id.sleepTimerBtn);
        Button sleepTimerBtn2 = (Button) view.findViewById(R.id.sleepTimerBtn2);
        sleepTimeText.setText(prefDatetimeSleep);
        sleepTimeSwitch.setChecked(prefSwitchCheckedSleep);

        sleepTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SideMenuActivity.showDatePickerDialog(new View(App.getContext()), "sleep");
            }
        });
        sleepTimerBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SideMenuActivity.showDatePickerDialog(new View(App.getContext()), "sleep");
            }
        });


        sleepTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();

                if (isChecked) {
                    if (getSleepTime() > 0) {
                        // Same flow as the wake-up switch, but it uses the sleep time, its own
                        // PendingIntent and the sleep preference keys.
                        alarmManagerSleep.set(AlarmManager.RTC_WAKEUP, getSleepTime(), pendingIntentSleep);
                        editor.putString("alarmsleepdate", sleepTimeText.getText().toString());
                        editor.putBoolean("alarmsleepchecked", true);
                        editor.apply();
                    } else {
                        //Future date please
                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.alarm_futuredate), Style.ALERT);
                        // Unchecking here re-enters this listener through the off branch, which
                        // writes "00:00" and false and cancels any pending sleep alarm.
                        resetSleepTimeSwitch();
                    }
                } else {
                    editor.putString("alarmsleepdate", "00:00");
                    editor.putBoolean("alarmsleepchecked", false);
                    editor.apply();


                    // Clearing the time means the switch cannot be turned back on until a new
                    // positive time is set.
                    sleepTime = 0;
                    resetSleepTimeSwitch();
                    if (alarmManagerSleep != null) {
                        alarmManagerSleep.cancel(pendingIntentSleep);
                    }

                }
            }
        });


        return view;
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


    /**
     * Throws a NullPointerException if no view has been created yet, because wakeUpText is still
     * null.
     */
    public static void setWakeUpText(String time) {
        wakeUpText.setText(time);
    }

    /**
     * Only stores the value; nothing is scheduled until the wake-up switch is turned on.
     */
    public static void setWakeUpTime(long time) {
        wakeUpTime = time;
    }

    public static long getWakeUpTime() {
        return wakeUpTime;
    }

    /**
     * Like setWakeUpText, this needs onCreateView to have run so that sleepTimeText is set.
     */
    public static void setSleepTimeText(String time) {
        sleepTimeText.setText(time);
    }

    public static void setSleepTime(long time) {
        sleepTime = time;
    }

    public static long getSleepTime() {
        return sleepTime;
    }

    /**
     * Safe to call before the view exists; when the switch was on, unchecking it runs its
     * listener, which also cancels the alarm and clears the preferences.
     */
    public static void resetWakeUpSwitch() {
        wakeUpTime = 0;
        if (wakeUpText != null) {
            wakeUpText.setText("00:00");
        }
        if (wakeUpSwitch != null) {
            wakeUpSwitch.setChecked(false);
        }
    }

    /**
     * Mirrors resetWakeUpSwitch for the sleep timer: zero time, "00:00" text, and an unchecked
     * switch whose listener cancels the alarm.
     */
    public static void resetSleepTimeSwitch() {
        sleepTime = 0;
        if (sleepTimeText != null) {
            sleepTimeText.setText("00:00");
        }
        if (sleepTimeSwitch != null) {
            sleepTimeSwitch.setChecked(false);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
