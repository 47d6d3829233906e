/*
 * Shows the shared list PlayerFragment.chartsList through ChartsAdapter, using share and
 * background settings read from AppService each time the view is created. Tapping a row does the
 * same as that row's play button. An entry without a usable video link does nothing. Otherwise the
 * link opens in an external app, or a no-internet notice is shown if no network is available.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;

import widgets.InternetAvailability;

public class ChartsFragment extends Fragment {
    View view;
    ListView listView;


    /**
     * The factory takes no arguments because the fragment reads all its data from shared static
     * state, not from a Bundle.
     */
    public static ChartsFragment newInstance() {
        ChartsFragment fragment = new ChartsFragment();
        return fragment;
    }

    /**
     * Empty public constructor, which the system needs in order to recreate the fragment.
     */
    public ChartsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final boolean hasShare;

        view = inflater.inflate(R.layout.fragment_charts, container, false);
        listView = (ListView) view.findViewById(R.id.chartsListView);

        // Share is on only when enableshare is exactly "yes"; null or any other value turns it
        // off. The blur setting is passed through unchanged for the adapter to test.
        String hasBlur = AppService.blurredbackground;
        if (AppService.enableshare != null && AppService.enableshare.equals("yes")) {
            hasShare = true;
        } else {
            hasShare = false;
        }

        // The adapter and the click listener use this same list reference, so the positions the
        // ListView reports index it directly.
        final ArrayList<HashMap<String, String>> chartsList = PlayerFragment.chartsList;
        BaseAdapter adapter = new ChartsAdapter(getActivity(), App.getContext(), R.layout.charts_row, chartsList, hasShare, hasBlur);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String videolink = chartsList.get(position).get("videolink");
                if (videolink != null && !videolink.equals("take3dsenglish")) {
                    if(InternetAvailability.isNetworkAvailable()) {

                        // The activity is fetched on the calling thread, before the new thread
                        // starts, and the Runnable captures it.
                        final Activity activity = getActivity();
                        new Thread(new Runnable() {
                            public void run() {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videolink));
                                activity.startActivity(browserIntent);
                            }
                        }).start();
                    } else {
                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                    }
                }
            }
        });

        return view;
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
