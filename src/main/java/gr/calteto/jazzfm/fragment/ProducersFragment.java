/*
 * Shows the producers list that PlayerFragment loaded for the selected station, using
 * ProgramFragmentItemAdapter in producers mode inside a scale-in list animation. Tapping a row
 * opens ProgramItemActivity with that row's map and the producers flag.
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

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.ProgramItemActivity;
import gr.calteto.jazzfm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ProducersFragment  extends Fragment{
    View view;
    public static Fragment newInstance() {
        ProducersFragment fragment = new ProducersFragment();
         return fragment;
    }
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private  ArrayList<HashMap<String, String>> programListTmp;
    private boolean isProducers;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	        view = inflater.inflate(R.layout.fragment_producer_item, container, false);
	   
	        
	        programListTmp = new ArrayList<HashMap<String, String>>();
	        // This replaces the list created on the line above with PlayerFragment's static list,
	        // so the adapter and the click handler share that object. PlayerFragment must have
	        // filled it first.
	        programListTmp =  PlayerFragment.producersLIst;   
	        
	        // The adapter and ProgramItemActivity receive this flag and treat the rows as
	        // producers rather than programme entries.
	        isProducers = true;

	        ListView listView = (ListView) view.findViewById(R.id.listView);
	        
	        final BaseAdapter adapter = 
	        		new ProgramFragmentItemAdapter(getActivity(), App.getContext(),
	        				R.layout.program_row, programListTmp,isProducers);

	        // The animation adapter wraps the real adapter and needs the list view reference to
	        // run its item animations.
	        ScaleInAnimationAdapter mListViewAnimationAdapter = new ScaleInAnimationAdapter(adapter);
	        mListViewAnimationAdapter.setAbsListView(listView);
	        listView.setAdapter(mListViewAnimationAdapter);
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                                    int position, long id) {
	
 	            	// Guards against a click that arrives after the fragment has been detached,
 	            	// when getActivity() returns null.
 	            	if(getActivity()!=null){
	            	Intent intent = new Intent(getActivity(), ProgramItemActivity.class);
					// The row is a HashMap, which is Serializable, so it can travel as an Intent
					// extra.
					intent.putExtra("list", (Serializable) programListTmp.get(position));
					intent.putExtra("isProducers", isProducers);
					startActivity(intent);
					// Passing 0 for both animations turns off the activity transition.
					getActivity().overridePendingTransition(0, 0);
	            	}
 
	            }
	        });
        
	        String hasBlur = AppService.blurredbackground;
    		// Background follows the blurredbackground flag; only the exact value "yes" selects
    		// the blurred colour.
    		if(hasBlur!=null && hasBlur.equals("yes")) listView.setBackgroundColor(getResources().getColor(R.color.blur_light)); else listView.setBackgroundColor(getResources().getColor(R.color.blur_no_light)); 
        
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
