/*
 * Builds a tabbed pager of social network pages from the shared list in PlayerFragment.socialList.
 * onCreateView copies each entry's "name" into the static CONTENT array, which the inner adapter
 * then reads for its page count and titles, so CONTENT must be filled before the pager asks the
 * adapter anything. Each page is a SocialFragmentItem that receives its index as an argument. The
 * tab strip's colour follows AppService.blurredbackground, and the tabs are hidden when there are
 * fewer than two pages.
 */
package gr.calteto.jazzfm.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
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

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialFragment extends Fragment {
    View view;
    ArrayList<HashMap<String, String>> socialNetworkList;
    /**
     * Static, so it is shared by every instance and rebuilt each time a view is created.
     */
    private static String[] CONTENT;

    /**
     * Loaded when the fragment object is constructed, so App.getContext() must already be
     * available then.
     */
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(),"opensans_condlight.ttf");

    public static SocialFragment newInstance() {
        SocialFragment fragment = new SocialFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_social, container, false);
        socialNetworkList = PlayerFragment.socialList;
        // An empty list gives a zero-length array, so getCount returns 0 and the indicator is
        // hidden.
        CONTENT = new String[socialNetworkList.size()];
        for(int i=0; i<socialNetworkList.size(); i++) {
            CONTENT[i] = socialNetworkList.get(i).get("name");
        }
        ViewPager pager = (ViewPager) view.findViewById(R.id.pagerSocial);
        pager.setAdapter(new SocialAdapter(getChildFragmentManager()));
        TabPageIndicator indicator = (TabPageIndicator)view.findViewById(R.id.indicatorSocial);
        String hasBlur = AppService.blurredbackground;
        LinearLayout tabPageLnr = (LinearLayout) view.findViewById(R.id.tabPageLnr);
        // Only the exact string "yes" selects blur_header; null or any other value falls back to
        // blur_header_no.
        if (hasBlur != null && hasBlur.equals("yes")) {
            tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header));
        }else{
            tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header_no));
        }
        // Bound after the adapter is set, so the indicator can build one tab per adapter page.
        indicator.setViewPager(pager);
        if(CONTENT.length > 1){
            // Takes the indicator's first child as the tab container and restyles only its
            // TextView children.
            ViewGroup vg = (ViewGroup) indicator.getChildAt(0);
            int vgChildCount = vg.getChildCount();
            for ( int j = 0; j < vgChildCount; j++ ){
                View vgChild = vg.getChildAt(j);
                if( vgChild instanceof TextView )
                    ((TextView) vgChild).setTypeface(font_light);
            }
        }else{
            indicator.setVisibility(View.GONE);
        }

        return view;
    }

    class SocialAdapter extends FragmentStatePagerAdapter {
        public SocialAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            // Each page learns which list entry it shows only through this "position" argument.
            bundle.putInt("position", position);
            SocialFragmentItem fragmentInstance = new SocialFragmentItem();
            fragmentInstance.setArguments(bundle);
            return fragmentInstance;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array, for example position 4 with 3 names
            // yields index 1.
            return CONTENT[position % CONTENT.length];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            // The banner is hidden whenever this tab becomes visible, and nothing in this class
            // shows it again.
            SideMenuActivity.admob_layout.setVisibility(View.GONE);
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
