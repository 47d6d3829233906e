/*
 * Shows the weekly programme as a ViewPager of seven pages with a tab indicator above it. The tabs
 * are titled with the default locale's weekday names, Monday first. Each page is a fresh
 * ProgramFragmentItem that learns its day from the "position" argument.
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

import java.text.DateFormatSymbols;

public class ProgramFragment extends Fragment {
    View view;
    /**
     * Holds the tab titles, filled in onCreateView. Its length also sets the page count.
     */
    private String[] CONTENT = new String[7];

    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    public static ProgramFragment newInstance() {
        return new ProgramFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_program, container, false);
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        for (int i = 0; i < 7; i++) {
            // getWeekdays is indexed by Calendar constants, 1 = Sunday to 7 = Saturday. So i = 0
            // gives index 2 (Monday), i = 5 gives 7 (Saturday) and i = 6 gives 1 (Sunday).
            CONTENT[i] = weekdays[(i + 1) % 7 + 1];
        }
        ViewPager pager = (ViewPager) view.findViewById(R.id.pagerProgram);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pager.setAdapter(new ProgramAdapter(getChildFragmentManager()));
        TabPageIndicator indicator = (TabPageIndicator) view.findViewById(R.id.indicatorProgram);
        String hasBlur = AppService.blurredbackground;
        LinearLayout tabPageLnr = (LinearLayout) view.findViewById(R.id.tabPageLnr);
        if (hasBlur != null && hasBlur.equals("yes")) {
            tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header));
        } else {
            tabPageLnr.setBackgroundColor(getResources().getColor(R.color.blur_header_no));
        }
        indicator.setViewPager(pager);
        // Runs after setViewPager, which builds the tabs. The indicator's first child holds them,
        // and only the TextView tabs get the light font.
        ViewGroup vg = (ViewGroup) indicator.getChildAt(0);
        for (int j = 0; j < vg.getChildCount(); j++) {
            View vgChild = vg.getChildAt(j);
            if (vgChild instanceof TextView)
                ((TextView) vgChild).setTypeface(font_light);
        }

        return view;
    }

    class ProgramAdapter extends FragmentStatePagerAdapter {
        public ProgramAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new page whose "position" from 0 to 6 lines up with CONTENT, so
            // page 0 is Monday.
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            ProgramFragmentItem fragmentInstance = new ProgramFragmentItem();
            fragmentInstance.setArguments(bundle);
            return fragmentInstance;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENT[position];
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }
}
