/*
 * Builds the station list screen. It reads the saved favorites and the user's "all"/"favorites"
 * choice from shared preferences, then takes either the full list from AppService or the favorite
 * stations loaded through StationsDataManipulator, and shows them through StationsListAdapter. A
 * search panel filters rows by station name and installs a new adapter on every query; the
 * floating button that opens this panel appears only when more than five stations are listed.
 * Tapping a row stores that station with AppService.setSelectedStation and swaps a PlayerFragment
 * into the content frame, pushed on the back stack under TAG. The station list, favorites and
 * share flag are static, so every instance shares them and each onCreateView reassigns them.
 */
package gr.calteto.jazzfm.fragment;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import com.melnykov.fab.FloatingActionButton;

import db.StationsDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class StationsListFragment extends Fragment implements ScreenShotable {
    public static final String TAG = StationsListFragment.class.getSimpleName();
    private View containerView;
    private Bitmap bitmap;
    View view;
    protected ImageView mImageView;
    /**
     * Each map is one station; the search code matches against its "name" key. The listeners below
     * read this static field when they run, so they see whatever list the latest onCreateView
     * assigned.
     */
    static ArrayList<HashMap<String, String>>stationsList;
    /**
     * Rebuilt from scratch on every onCreateView from the comma-separated "favorites" preference
     * and passed to the favorites database query.
     */
    public static ArrayList<String> favsList;
    private static final String PREFS_NAME = "prefs3ds";
    private static String prefFavorites;
    /**
     * True only when AppService.enableshare equals "yes". Every adapter created here receives this
     * flag.
     */
    static boolean hasShare=false;
    private static String userSelection;

    public static StationsListFragment newInstance() {
        StationsListFragment contentFragment = new StationsListFragment();
        return contentFragment;
    }
    /**
     * Set to true when the favorites view is chosen; nothing in this class sets it back to false.
     */
    static boolean isFavorite = false;
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The container lookup happens here rather than in onCreateView because view is the
        // inflated layout that onCreateView returned.
        containerView = view.findViewById(R.id.container);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_stationslist, container, false);

        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), "");
        SideMenuActivity.hideFavoriteIcon(true);
         /* Read from preferences */
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, 0);

        // Null when no favorites were ever saved; userselection falls back to "all".
        prefFavorites = settings.getString("favorites", null);
        userSelection = settings.getString("userselection", "all");

        favsList = new ArrayList<String>();

        // The guard skips null and empty strings, so an unsaved preference leaves favsList empty
        // instead of holding a blank entry. For example, "12,40,7" yields three entries.
        if (prefFavorites != null && prefFavorites.length() > 0) {
            /* Obtain favorites array */
            List<String> prefFav = Arrays.asList(TextUtils.split(prefFavorites, ","));
            for(int i=0; i < prefFav.size(); i++) {
                favsList.add(prefFav.get(i));
            }
        }

        // This full list is the default; the favorites branch below replaces it with the database
        // result.
        stationsList = AppService.getStationsList();
        String enableShare = AppService.enableshare;
        hasShare = false;
        if (enableShare != null && enableShare.equals("yes"))
            hasShare = true;

        if (userSelection != null && userSelection.equals("favorites")) {
            stationsList = new ArrayList<HashMap<String, String>>();
            StationsDataManipulator stationsDM = new StationsDataManipulator(App.getContext());
            // The data manipulator is opened before the query and closed right after it, so no
            // connection is held while the list is shown.
            stationsDM.open();
            stationsList = stationsDM.getFavoriteStationsInfo(favsList);
            stationsDM.close();
            isFavorite = true;
        }

        final String hasBlur = AppService.blurredbackground;

        final BaseAdapter adapter;

        final ListView listView = (ListView) view.findViewById(R.id.listView);
        // An adapter is set only for a non-empty list. Otherwise an alert crouton shows
        // no_favorites or no_stations, depending on the stored selection.
        if (stationsList!= null && stationsList.size() > 0) {
            adapter = new StationsListAdapter(getActivity(),App.getContext(), R.layout.stationslist_row, stationsList, hasShare, hasBlur);
            listView.setAdapter(adapter);
        } else {
            SideMenuActivity.setCrouton(getResources().getString("favorites".equals(userSelection) ? R.string.no_favorites : R.string.no_stations), Style.ALERT);
        }

        final SearchView searchView = (SearchView)view.findViewById(R.id.searchView);
        final LinearLayout searchLayout = (LinearLayout)view.findViewById(R.id.searchLayout);
        // The search panel starts hidden; the floating button toggles it.
        searchLayout.setVisibility(View.GONE);
        searchView.setQueryHint(App.getContext().getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The match is a case-insensitive substring test of the station name against the
                // SearchView's current text. For example, "jaz" and "Smooth Jazz" both uppercase,
                // and "SMOOTH JAZZ" contains "JAZ".
                final ArrayList<HashMap<String, String>> searchList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < stationsList.size(); i++) {
                    if (stationsList.get(i).get("name").toUpperCase().contains(searchView.getQuery().toString().toUpperCase())) {
                        searchList.add(stationsList.get(i));
                    }
                }

                final StationsListAdapter adapter = new StationsListAdapter(getActivity(),App.getContext(), R.layout.stationslist_row, searchList, hasShare, hasBlur);
                listView.setAdapter(adapter);

                // The click listener is rebound to searchList so that a tapped position indexes
                // the filtered rows and not the full list.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AppService.setSelectedStation(searchList.get(position));
                        PlayerFragment contentFragment = PlayerFragment.newInstance();
                        SideMenuActivity.myContext.beginTransaction()
                                .replace(R.id.content_frame, contentFragment)
                                .addToBackStack(TAG)
                                .commit();
                    }
                });
                // Returning false leaves the submit event to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Runs on every keystroke with the same filter as submit. An empty query keeps
                // every station, because any string contains "".
                final ArrayList<HashMap<String, String>> searchList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < stationsList.size(); i++) {
                    if (stationsList.get(i).get("name").toUpperCase().contains(searchView.getQuery().toString().toUpperCase())) {
                        searchList.add(stationsList.get(i));
                    }
                }

                final StationsListAdapter adapter = new StationsListAdapter(getActivity(),App.getContext(), R.layout.stationslist_row, searchList, hasShare, hasBlur);
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        AppService.setSelectedStation(searchList.get(position));

                        PlayerFragment contentFragment = PlayerFragment.newInstance();
                        SideMenuActivity.myContext.beginTransaction()
                                .replace(R.id.content_frame, contentFragment)
                                .addToBackStack(TAG)
                                .commit();
                    }
                });

                // Clearing the query drops keyboard focus from the search field.
                if (newText.length() < 1)
                    searchView.clearFocus();

                return false;
            }
        });





        // The initial listener indexes stationsList directly; the first search replaces it with
        // one bound to the filtered list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppService.setSelectedStation(stationsList.get(position));

                PlayerFragment contentFragment = PlayerFragment.newInstance();
                SideMenuActivity.myContext.beginTransaction()
                        .replace(R.id.content_frame, contentFragment)
                        .addToBackStack(TAG)
                        .commit();
            }
        });

        FloatingActionButton fab = (FloatingActionButton)view.findViewById(R.id.fab);

        // The button needs more than five stations: six shows it, five hides it. attachToListView
        // links the button to the list's scrolling.
        if (stationsList != null && stationsList.size() > 5) {
            fab.setVisibility(View.VISIBLE);
            fab.attachToListView(listView);
            fab.setShadow(true);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When hiding, slide_down starts before the panel is set to GONE. When
                    // showing, the panel is made VISIBLE before slide_up starts, so the animation
                    // has a visible view to run on.
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        Animation a = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_down);
                        searchLayout.startAnimation(a);
                        searchLayout.setVisibility(View.GONE);
                    }
                    else {
                        searchLayout.setVisibility(View.VISIBLE);
                        Animation a = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_up);
                        searchLayout.startAnimation(a);
                    }

                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // This button only hides the panel and does nothing when the panel is already hidden.
        ImageView closeFab = (ImageView)view.findViewById(R.id.closeFab);
        closeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    Animation a = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_down);
                    searchLayout.startAnimation(a);
                    searchLayout.setVisibility(View.GONE);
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

    @Override
    public Bitmap getBitmap() {
        // Returns the field as it stands, which may be null.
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
