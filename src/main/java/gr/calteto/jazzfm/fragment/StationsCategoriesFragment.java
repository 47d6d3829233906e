/*
 * Shows one level of a category tree read from the local database, using the "id" and "name"
 * fields of the fragment's arguments. If the query for that id returns categories, it lists them,
 * and tapping one pushes a new instance of this fragment for the tapped category onto the back
 * stack. Otherwise it lists the stations filtered by the same id, and tapping one stores the
 * station in AppService and opens the player fragment. The blur and share settings are read from
 * static AppService fields, and the toolbar title and favourite icon are set through static
 * SideMenuActivity methods.
 */
package gr.calteto.jazzfm.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import db.StationsCategoriesDataManipulator;
import db.StationsDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class StationsCategoriesFragment extends Fragment implements ScreenShotable {
    public static final String TAG = StationsCategoriesFragment.class.getSimpleName();
    View view;
    private View containerView;
    private Bitmap bitmap;

    /**
     * Static, so every instance shares it: each onCreateView replaces it, and the category click
     * listener reads it when a row is tapped.
     */
    static ArrayList<HashMap<String, String>> stationsCategories;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container view can only be found after onCreateView has returned the inflated
        // layout.
        containerView = view.findViewById(R.id.container);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_stationscategories, container, false);

        // Arguments must be set before the fragment is shown, because getArguments is used without
        // a null check; a missing id becomes "0" and a missing name becomes the browse label.
        Bundle bundle = this.getArguments();
        String id = bundle.getString("id", "0");
        String name = bundle.getString("name", App.getContext().getResources().getString(R.string.browse));

        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), name);
        SideMenuActivity.hideFavoriteIcon(false);

        stationsCategories = new ArrayList<>();
        // The database is opened only for this single query and closed right after; the result
        // must be non-null because size() is called on it directly.
        StationsCategoriesDataManipulator dataCategoryStationsHB = new StationsCategoriesDataManipulator(App.getContext());
        dataCategoryStationsHB.open();
        stationsCategories = dataCategoryStationsHB.getParentCategory(id);
        dataCategoryStationsHB.close();

        String hasBlur = AppService.blurredbackground;

        // Show subcategories if any, otherwise the stations of this category
        if (stationsCategories.size() > 0) {
            ListView listView = (ListView) view.findViewById(R.id.listView);
            StationsCategoriesAdapter adapter = new StationsCategoriesAdapter(StationsCategoriesFragment.this.getActivity(), App.getContext(), R.layout.stationscategories_row, stationsCategories, hasBlur);
            listView.setAdapter(adapter);

            // Tapping row 2, for example, passes row 2's id and name to a fresh fragment that
            // replaces this one; addToBackStack(null) lets Back return to this level.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    StationsCategoriesFragment contentFragment = new StationsCategoriesFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", stationsCategories.get(position).get("id"));
                    bundle.putString("name", stationsCategories.get(position).get("name"));
                    contentFragment.setArguments(bundle);
                    SideMenuActivity.myContext.beginTransaction().replace(R.id.content_frame, contentFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();


                }
            });

        } else {


            // With no subcategories, the same id serves as the filter for the station query.
            StationsDataManipulator dataStationsHB = new StationsDataManipulator(getActivity());
            dataStationsHB.open();
            final ArrayList<HashMap<String, String>> filteredList = dataStationsHB.getStationsByFilter(id);


            dataStationsHB.close();

            String enableShare = AppService.enableshare;
            // Sharing is turned on only when the setting is exactly "yes".
            boolean hasShare = (enableShare != null && enableShare.equals("yes"));

            // A null or empty station list shows an alert crouton instead, and the list view gets
            // no adapter.
            if (filteredList != null && filteredList.size() > 0) {
                ListView listView = (ListView) view.findViewById(R.id.listView);
                StationsListAdapter adapter = new StationsListAdapter(StationsCategoriesFragment.this.getActivity(), App.getContext(), R.layout.stationslist_row, filteredList, hasShare, hasBlur);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The tapped station is stored in AppService before the player fragment is
                        // created, and the transaction goes on the back stack under this
                        // fragment's TAG.
                        AppService.setSelectedStation(filteredList.get(position));
                        PlayerFragment contentFragment = PlayerFragment.newInstance();
                        SideMenuActivity.myContext.beginTransaction().replace(R.id.content_frame, contentFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(StationsCategoriesFragment.TAG).commit();

                    }
                });

            } else {
                SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_stations), Style.ALERT);
            }


        }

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

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }


    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}
