/*
 * Shows the top-rated songs of the currently selected station in a pull-to-refresh list.
 * onCreateView builds the view and starts the first fetch. Each fetch, whether initial or from a
 * swipe, reads the list from the server on a background thread. Then, on the UI thread, it stores
 * the list in a static field, builds a new RatesAdapter and attaches item clicks that open a video
 * search. setUserVisibleHint also reads the static list, to warn when the loaded list is empty.
 */
package gr.calteto.jazzfm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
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

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import widgets.InternetAvailability;
import widgets.JSONRetriever;

public class RatesFragment extends Fragment {

    View view;
    ListView listView;
    SwipeRefreshLayout swipeRefreshLayout;
    BaseAdapter adapter;
    /**
     * Static, so it is shared by every instance and outlives any one fragment. It is null until
     * the first fetch finishes, then each later fetch replaces it.
     */
    static ArrayList<HashMap<String, String>> topRatedList;

    /**
     * Takes no arguments; all of the fragment's state comes from the fetch.
     */
    public static RatesFragment newInstance() {
        return new RatesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rates, container, false);
        listView = (ListView) view.findViewById(R.id.topRatedListView);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_2, R.color.refresh_progress_1, R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs the same fetch as the initial load; the fetch stops the spinner on
                // every path.
                fetchRatedSongs();
            }});

        fetchRatedSongs();

        return view;
    }

    /**
     * With no network the spinner is stopped and the current list and adapter stay as they are.
     */
    private void fetchRatedSongs() {
        if(InternetAvailability.isNetworkAvailable()) {
            new Thread(new Runnable() {
                public void run() {
                // A fresh list per fetch, final so the UI-thread runnable can publish it. If
                // parsing fails partway, it keeps the entries parsed so far.
                final ArrayList<HashMap<String, String>> ratedList = new ArrayList<>();
                    try {
                        String appdomain = App.getContext().getResources().getString(R.string.appdomain);
                        String ratedSongs = App.getContext().getResources().getString(R.string.parserratedsongs);
                        String url = appdomain + ratedSongs;
                        // The selected station's onlineid is sent with the permission string from
                        // resources, both URL-encoded in UTF-8 as form parameters.
                        String station_id = AppService.getSelectedStation().get("onlineid");
                        String urlParameters = "give_permission=" + URLEncoder.encode(App.getContext().getResources().getString(R.string.give_permission), "UTF-8") +
                                "&station_id=" + URLEncoder.encode(station_id, "UTF-8");
                        // JSONRetriever.main returns the raw response text; a null or empty
                        // response leaves the list empty.
                        String resp = JSONRetriever.main(url, urlParameters);
                        if (resp != null && resp.length() > 0) {
                            // The first character of the response is dropped before parsing, so
                            // the JSON object must begin at index 1.
                            JSONObject jsonResponse = new JSONObject(resp.substring(1));
                            // Entries are read by the keys 0, 1, 2 and so on, up to the object's
                            // length. A missing key throws JSONException, which ends the loop and
                            // keeps the earlier entries.
                            for (int i = 0; i < jsonResponse.length(); i++) {
                                JSONObject jObj = jsonResponse.getJSONObject(String.valueOf(i));
                                String title = jObj.getString("title");
                                String avg = jObj.getString("avg");
                                String votes = jObj.getString("votes");

                                HashMap<String, String> tmpMap = new HashMap<>();
                                tmpMap.put("title", title);
                                // The average is reformatted to two decimals in the default
                                // locale, so 4.5 becomes 4.50.
                                tmpMap.put("avg", String.format("%.2f", Float.parseFloat(avg)));
                                tmpMap.put("votes", votes);
                                ratedList.add(tmpMap);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block publishes a result after success or after a caught
                        // error. The check skips the UI update when the fragment is no longer
                        // attached.
                        if(getActivity()!=null) {
                            RatesFragment.this.getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Assigned on the UI thread, so the adapter and the click
                                    // listener below read the same list.
                                    topRatedList = ratedList;
                                    // The empty-list alert only shows while the fragment is the
                                    // visible page.
                                    if (topRatedList.size() < 1 && getUserVisibleHint())
                                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.empty_list), Style.ALERT);
                                    swipeRefreshLayout.setRefreshing(false);
                                    String hasBlur =  AppService.blurredbackground;
                                    boolean hasShare = false;
                                    // Sharing is on only when enableshare is exactly yes; the blur
                                    // setting is passed through unchanged.
                                    if(AppService.enableshare!=null && AppService.enableshare.equals("yes")) hasShare = true;
                                    // A new adapter is built on every fetch rather than updating
                                    // the old one.
                                    adapter = new RatesAdapter(RatesFragment.this.getActivity(), App.getContext(), R.layout.rates_row, topRatedList, hasShare, hasBlur);
                                    listView.setAdapter(adapter);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            // A row click repeats the search button of
                                            // RatesAdapter: it splits the title, builds an encoded
                                            // YouTube search and shows an alert when offline.
                                            String[] title = topRatedList.get(position).get("title").split(" - ", 2);
                                            final String artist = title[0];
                                            final String song = title.length > 1 ? title[1] : "";
                                            final String webLink = "https://www.youtube.com/results?search_query=" + Uri.encode(artist + " - " + song);
                                            if (InternetAvailability.isNetworkAvailable()) {
                                                // The activity is read on the UI thread before the
                                                // background thread starts.
                                                final Activity activity = getActivity();
                                                new Thread(new Runnable() {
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
                                }
                            });
                        }
                    }
                }
            }).start();
        } else  swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * When the page becomes visible and a fetch has already produced an empty list, the empty-list
     * alert is shown again. Before the first fetch the list is null and nothing is shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(topRatedList!=null && topRatedList.size()<1)
                SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.empty_list), Style.ALERT);
        }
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
