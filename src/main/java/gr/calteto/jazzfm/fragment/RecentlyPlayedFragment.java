/*
 * Shows the recently-played list read from the local database, sets the toolbar title, and decides
 * sharing, blur and the station column from AppService flags and the stored application type. The
 * list, the adapter and the activity are kept in static fields, so notifyList can later reload the
 * database rows into the same list object and refresh the adapter on the UI thread. Tapping a row
 * opens a YouTube search, the same way the adapter's search button does. For the side menu, the
 * fragment draws its container view into a bitmap on a background thread and returns it from
 * getBitmap.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import db.RecentlyPlayedDataManipulator;
import db.UpdateDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;

import widgets.InternetAvailability;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class RecentlyPlayedFragment extends Fragment implements ScreenShotable {

    /**
     * These static fields are filled by onCreateView and read by notifyList, so notifyList works
     * on the most recently created view.
     */
    public static ListView listView;
    public static ArrayList<HashMap<String, String>> recentlyPlayedList;
    public static BaseAdapter adapter;
    /**
     * Set before the adapter is created, so it is non-null whenever notifyList finds an adapter.
     */
    static Activity activity;
    View view;
    private View containerView;
    private Bitmap bitmap;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // takeScreenShot draws this view, so it stays null until onViewCreated has run.
        containerView = view.findViewById(R.id.container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static RecentlyPlayedFragment newInstance() {
        RecentlyPlayedFragment contactsFragment = new RecentlyPlayedFragment();
        return contactsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean hasShare = false;
        view = inflater.inflate(R.layout.fragment_recently_played, container, false);

        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.recentlyplayed));
        SideMenuActivity.hideFavoriteIcon(false);

        activity = getActivity();

        String hasBlur = AppService.blurredbackground;

        // The database is opened only long enough to read the list, and the returned list object
        // then becomes the adapter's data.
        RecentlyPlayedDataManipulator recentlyPlayedDM = new RecentlyPlayedDataManipulator(App.getContext());
        recentlyPlayedDM.open();
        recentlyPlayedList = recentlyPlayedDM.getRecentlyPlayedList();
        recentlyPlayedDM.close();

        UpdateDataManipulator updateDM = new UpdateDataManipulator(App.getContext());
        updateDM.open();

        String applicationType = updateDM.getApplicationType();
        updateDM.close();
        boolean isNetwork = false;
        // Only the exact string "Network" enables the station column. A null or any other value
        // hides it.
        if (applicationType != null && applicationType.equals("Network"))
            isNetwork = true;

        // When the database returns null, no adapter is set and only the notice is shown.
        if (recentlyPlayedList != null) {
            // An empty list still gets an adapter, so a later notifyList call can fill it.
            if (recentlyPlayedList.size() == 0)
                SideMenuActivity.setCrouton(getResources().getString(R.string.no_recently_played), Style.INFO);
            if (AppService.enableshare != null && AppService.enableshare.equals("yes"))
                hasShare = true;

            listView = (ListView) view.findViewById(R.id.listView);
            // The fragment's activity is passed for screen capture and starting intents. The
            // application context is used for inflating rows and reading resources.
            adapter = new RecentlyPlayedAdapter(getActivity(), App.getContext(), R.layout.recentlyplayed_row, recentlyPlayedList, hasShare, hasBlur, isNetwork);
            listView.setAdapter(adapter);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // position maps directly to an index in recentlyPlayedList, because the
                    // adapter displays that same list object.
                    final String artist = recentlyPlayedList.get(position).get("artist");
                    final String song = recentlyPlayedList.get(position).get("song");

                    final String webLink = "https://www.youtube.com/results?search_query=" + Uri.encode(artist + " - " + song);
                    if (InternetAvailability.isNetworkAvailable()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                                activity.startActivity(browserIntent);
                            }
                        }).start();
                    } else {
                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                    }
                }
            });

        } else {
            SideMenuActivity.setCrouton(getResources().getString(R.string.no_recently_played), Style.INFO);
        }

        return view;
    }

    @Override
    public void takeScreenShot() {
        // The bitmap is assigned only when the thread finishes, so getBitmap can still return the
        // earlier value, or null, right after this call.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The size comes from the container's current dimensions at four bytes per pixel.
                // For example, 1080 by 1920 needs 8,294,400 bytes.
                Bitmap bitmap = Bitmap.createBitmap(containerView.getWidth(),
                        containerView.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                containerView.draw(canvas);
                RecentlyPlayedFragment.this.bitmap = bitmap;
            }
        };

        thread.start();
    }

    /**
     * Does nothing until onCreateView has created an adapter. The reload and refresh run on the UI
     * thread because they change data the ListView is displaying.
     */
    public static void notifyList() {
        if (adapter != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentlyPlayedDataManipulator recentlyPlayedDM = new RecentlyPlayedDataManipulator(App.getContext());
                    recentlyPlayedDM.open();
                    ArrayList<HashMap<String, String>> tempList;
                    // The list is cleared and refilled in place rather than reassigned, because
                    // the adapter holds a reference to this exact object. A new list would not
                    // reach the adapter.
                    recentlyPlayedList.clear();
                    tempList = recentlyPlayedDM.getRecentlyPlayedList();
                    recentlyPlayedList.addAll(tempList);
                    recentlyPlayedDM.close();
                    // Called after the list is refilled, so the ListView rebinds its rows from the
                    // new contents.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public Bitmap getBitmap() {
        // Returns null until the first takeScreenShot thread has completed.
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
