/*
 * Shows one page of a program list: either the producers list or the broadcasts for one day,
 * chosen by the "position" argument that onCreate reads. onCreateView builds that subset from
 * lists held statically by PlayerFragment. It wraps the row adapter in a scale-in animation and
 * opens ProgramItemActivity with the tapped row. When the page becomes visible after its list was
 * built, an empty list shows an alert crouton.
 */
package gr.calteto.jazzfm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.ProgramItemActivity;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ProgramFragmentItem extends Fragment {

    /**
     * Day index of this page, or -1 for the producers page; index 0 matches day "1" in the program
     * data.
     */
    int posit=0;
    View view;
    private ArrayList<HashMap<String, String>> programListTmp;
    private boolean isProducers;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        posit = getArguments().getInt("position");
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_program_item, container, false);

        programListTmp = new ArrayList<>();
        if(posit==-1) {
            // Holds the same list object as PlayerFragment, not a copy.
            programListTmp = PlayerFragment.producersLIst;
        } else {
            ArrayList<HashMap<String, String>> programList=PlayerFragment.programList;
            for (int i = 0; i < programList.size(); i++) {
                // The "day" value is a comma-separated list of day numbers; with posit 2, an entry
                // "1,3,5" is kept because "3" equals posit + 1.
                String[] daysarr = programList.get(i).get("day").split(",");
                for (int j = 0; j < daysarr.length; j++) {
                    if (daysarr[j].equals(String.valueOf(posit + 1))) {
                        programListTmp.add(programList.get(i));
                    }
                }
            }
        }
        isProducers = posit==-1;

        ListView listView = (ListView)  view.findViewById(R.id.listView);
        String hasBlur = AppService.blurredbackground;
        // Only the exact value "yes" selects the light blur colour; null or any other value gets
        // the other colour.
        if(hasBlur!=null && hasBlur.equals("yes")) {
            listView.setBackgroundColor(getResources().getColor(R.color.blur_light));
        } else {
            listView.setBackgroundColor(getResources().getColor(R.color.blur_no_light));
        }
        BaseAdapter adapter = new ProgramFragmentItemAdapter(getActivity(), App.getContext(), R.layout.program_row, programListTmp, isProducers);
        ScaleInAnimationAdapter mListViewAnimationAdapter = new ScaleInAnimationAdapter(adapter);
        // Gives the animation adapter the list view whose rows it scales in.
        mListViewAnimationAdapter.setAbsListView(listView);
        listView.setAdapter(mListViewAnimationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click can arrive after the fragment has detached, when getActivity returns
                // null.
                if(ProgramFragmentItem.this.getActivity()!=null) {
                    Intent intent = new Intent(ProgramFragmentItem.this.getActivity(), ProgramItemActivity.class);
                    // The row's map goes out as the "list" extra; the cast holds because HashMap
                    // is Serializable.
                    intent.putExtra("list", (Serializable) programListTmp.get(position));
                    intent.putExtra("isProducers", isProducers);
                    startActivity(intent);
                    // Zero resource ids turn off the enter and exit animations.
                    ProgramFragmentItem.this.getActivity().overridePendingTransition(0, 0);
                }
        }});

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // programListTmp stays null until onCreateView runs, so a visibility hint arriving
            // earlier shows nothing.
            if(programListTmp!=null && programListTmp.size()<1) {
                SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.empty_list), Style.ALERT);
            }
        }
    }

    /**
     * The returned fragment has no arguments; a bundle holding "position" must be set before
     * onCreate reads it.
     */
    public static Fragment newInstance() {
        return new ProgramFragmentItem();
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
