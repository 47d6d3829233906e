/*
 * Hosts the station player as a swipeable set of tabs. onCreateView builds the ordered tab-title
 * list CONTENT from the selected station's database rows and the AppService flags, then binds a
 * pager and a tab indicator to it. The loaded lists sit in public static fields so the child
 * fragments can read them; ProducersFragment, for example, reads producersLIst. This means
 * onCreateView must run before those tabs are created. The nested adapter maps each title back to
 * a fragment by comparing strings, and it uses the same static list for the tab count and titles.
 */
package gr.calteto.jazzfm.fragment;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import db.ChartsDataManipulator;
import db.ProducersDataManipulator;
import db.ProgramDataManipulator;
import db.SocialNetworksDataManipulator;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class PlayerFragment extends Fragment   implements ScreenShotable{
  	  private Bitmap bitmap;
	  private View containerView;
	  /**
	   * Applied to the tab labels once the indicator has built them.
	   */
	  private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.container);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View view;
    public static PlayerFragment newInstance() {
        PlayerFragment playerFragment = new PlayerFragment();
        return playerFragment;
    }

    /**
     * Tab titles in display order, rebuilt on every onCreateView; the adapter reads this list for
     * the count, the titles and the fragment choice.
     */
    public static ArrayList<String> CONTENT;
    /**
     * Shared with child fragments through static access. Each onCreateView overwrites them, and a
     * list whose loading block is skipped keeps its earlier value.
     */
    public static ArrayList<HashMap<String, String>> programList,producersLIst,chartsList,socialList;
    public static String rssLink;
    public static String enablephotogallery,photogallery; 
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         view = inflater.inflate(R.layout.fragment_player, container, false);
 		 
         // The station map supplies the name, moto, onlineid, rsslink and photogallery entries
         // used below.
         HashMap<String, String> selectedStation = AppService.getSelectedStation();
         SideMenuActivity.setTitleToolBar(selectedStation.get("name"),selectedStation.get("moto"));
         SideMenuActivity.hideFavoriteIcon(false);
  		 
         CONTENT = new ArrayList<String>();
 		 // "Now playing" is always added first, so CONTENT is never empty and the modulo in the
 		 // adapter never divides by zero.
 		 CONTENT.add(App.getContext().getResources().getString(R.string.nowplaying));  
 		 
 		 ChartsDataManipulator chartsDM = new ChartsDataManipulator(App.getContext());
 	 		// Each data manipulator is opened, queried by the station's onlineid, then closed; a
 	 		// tab is added only when the query returns at least one row.
 	 		chartsDM.open();
 	 		chartsList = chartsDM.getChartsInfo(selectedStation.get("onlineid"));
 	 		chartsDM.close(); 
 	 		if(chartsList!=null && chartsList.size()>0) CONTENT.add(App.getContext().getResources().getString(R.string.charts));
 	 		 
 	    String enablemetadata = AppService.enablemetadata;
 		String enablerating = AppService.enablerating;
		// The rates tab needs both enablemetadata and enablerating to be exactly "yes".
		if(enablemetadata!=null && enablemetadata.equals("yes") && enablerating!=null && enablerating.equals("yes"))
 		CONTENT.add(App.getContext().getResources().getString(R.string.rates));

		if(AppService.enableprogram!=null && AppService.enableprogram.equals("yes")){
			ProgramDataManipulator programDM = new ProgramDataManipulator(App.getContext());
	 		programDM.open();
	 		programList = programDM.getProgramInfo(selectedStation.get("onlineid"));
	 		programDM.close(); 
	 		if(programList!=null && programList.size()>0)
	 		CONTENT.add(App.getContext().getResources().getString(R.string.program));
		}
 		
 		// The producers tab is gated on the same enableprogram flag as the program tab, so both
 		// appear or both are skipped (unless a list comes back empty).
 		if(AppService.enableprogram!=null && AppService.enableprogram.equals("yes")){
 			ProducersDataManipulator producersDM = new ProducersDataManipulator(App.getContext());
 			producersDM.open();
 			producersLIst = producersDM.getProducersInfo(selectedStation.get("onlineid"));
 			producersDM.close();
 			if(producersLIst!=null && producersLIst.size()>0) CONTENT.add(App.getContext().getResources().getString(R.string.producers));
 			}
 		
	 	  rssLink = selectedStation.get("rsslink");
	 		if(rssLink!=null    && rssLink.length()>0) 
	 		CONTENT.add(App.getContext().getResources().getString(R.string.rss_station));
  
 		enablephotogallery = AppService.enablephotogallery;
	 	photogallery = selectedStation.get("photogallery");
	 	if(enablephotogallery!=null && enablephotogallery.equals("yes") && photogallery!=null && photogallery.length()>0) CONTENT.add(App.getContext().getResources().getString(R.string.photogallery));
        
 		SocialNetworksDataManipulator socialDM = new SocialNetworksDataManipulator(App.getContext());
 	 		socialDM.open();
 	 		socialList = socialDM.getSocialInfo(selectedStation.get("onlineid"));
 	 		socialDM.close(); 
 	 		// More than one social network gives a generic tab; exactly one gives a tab titled
 	 		// with that network's name; none gives no tab. For example, a single row named
 	 		// "Facebook" adds a "Facebook" tab.
 	 		if(socialList!=null && socialList.size()>1) CONTENT.add(App.getContext().getResources().getString(R.string.socialnetworks));
 	 		else if(socialList!=null && socialList.size()==1) CONTENT.add(socialList.get(0).get("name"));
        ViewPager pager = (ViewPager)view.findViewById(R.id.pager);
        // The child fragment manager is used because the pager's pages are nested inside this
        // fragment.
        pager.setAdapter(new PlayerAdapter(getChildFragmentManager()));
        TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.indicator);
        LinearLayout tabPageLnr = (LinearLayout)view.findViewById(R.id.tabPageLnr);
        String hasBlur = AppService.blurredbackground;
        if(hasBlur!=null && hasBlur.equals("yes")) tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header)); else tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header_no)); 
        // The indicator reads page titles from the pager's adapter, so the adapter must be set
        // before this call.
        indicator.setViewPager(pager);
        
          //font
       if(CONTENT.size() > 1){ 
		  // The indicator's first child holds one view per tab; each TextView among them gets the
		  // light font. With a single tab the whole strip is hidden instead.
		  ViewGroup vg = (ViewGroup) indicator.getChildAt(0);
		  int vgChildCount = vg.getChildCount();
		  for(int j = 0; j < vgChildCount; j++) {
			  View vgChild = vg.getChildAt(j);
			  if (vgChild instanceof TextView) {
				  ((TextView)vgChild).setTypeface(font_light);
			  } 
		  }
       } else indicator.setVisibility(View.GONE);
        
        return view;
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again when the user
     * swipes back to them.
     */
    class PlayerAdapter extends FragmentStatePagerAdapter {
        public PlayerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int position) {
        	// Showing the ad layout happens every time a page fragment is created, not just once.
        	SideMenuActivity.admob_layout.setVisibility(View.VISIBLE);
 
        	// The page is chosen by comparing its title with the localised strings in this order,
        	// and PlayerNowFragment is the fallback. With CONTENT = [Now playing, Charts, Rates],
        	// position 1 matches the charts string and returns ChartsFragment. A single social
        	// network's name that equals an earlier title would match that earlier branch instead.
        	return CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.nowplaying)) ? PlayerNowFragment.newInstance() 
        			: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.rates)) ? RatesFragment.newInstance() 
        					: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.program)) ? ProgramFragment.newInstance() 
        							: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.producers)) ? ProducersFragment.newInstance() 
        									: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.rss_station)) ? RssFragment.newInstance(rssLink,false) 
        											: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.photogallery)) ? PhotoGalleryFragment.newInstance()
        		        							: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.socialnetworks)) ? SocialFragment.newInstance()
        		        							: CONTENT.get(position % CONTENT.size()).equals(App.getContext().getResources().getString(R.string.charts)) ? ChartsFragment.newInstance()
        		        									: socialList.size()>0 && CONTENT.get(position % CONTENT.size()).equals(socialList.get(0).get("name")) ? SocialFragment.newInstance()
	        		        									: PlayerNowFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale before the indicator shows them.
            return CONTENT.get(position % CONTENT.size()).toUpperCase();
        }

        @Override
        public int getCount() {
            // One page per title, with no extra pages.
            return CONTENT.size();
        }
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
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
 }
