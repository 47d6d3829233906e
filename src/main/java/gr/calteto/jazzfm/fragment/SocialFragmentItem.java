/*
 * Shows one social page, picked by the "position" argument as an index into
 * PlayerFragment.socialList, in a WebView that is built in code and placed inside a
 * SwipeRefreshLayout. showWebView runs once when the view is created and again on each
 * pull-to-refresh. When offline, or when the entry has no link, it loads a blank page and turns
 * swiping on so the user can retry. Once a real link loads, swiping is turned off. The WebView
 * follows the fragment's pause and resume and is destroyed with its view.
 */
package gr.calteto.jazzfm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import gr.calteto.jazzfm.R;

import widgets.InnerWebViewClient;
import widgets.InternetAvailability;

public class SocialFragmentItem extends Fragment {

    View view;
    WebView webview;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Index into PlayerFragment.socialList; it stays 0 until onCreate reads the "position"
     * argument.
     */
    int posit = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        posit = this.getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_social_item, container, false);

        // The WebView is made here rather than inflated, so showWebView can detach and reattach
        // this same instance on every refresh.
        webview = new WebView(getActivity());
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        ll.topMargin = 0;
        swipeRefreshLayout.setLayoutParams(ll);

        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_2,
                R.color.refresh_progress_1,
                R.color.refresh_progress_3);

        // A refresh can only start while swiping is enabled, which showWebView allows only after
        // it has loaded the blank page.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showWebView();
            }
        });

        showWebView();

        return view;
    }

    /**
     * Chooses the URL from network state and the "sociallink" entry, loads it, then puts the
     * WebView back into the webview_lnr container.
     */
    private void showWebView() {

        String weburl;
        if (!InternetAvailability.isNetworkAvailable()){
            weburl = "about:blank";
            swipeRefreshLayout.setEnabled(true);
        }else{
            weburl = PlayerFragment.socialList.get(posit).get("sociallink");
            swipeRefreshLayout.setEnabled(false);
        }
        // An entry without a "sociallink" key yields null, so it gets the same blank page and
        // retry path as being offline.
        if (weburl==null) {
            weburl = "about:blank";
            swipeRefreshLayout.setEnabled(true);
        }

        LinearLayout web_lnr = (LinearLayout) view.findViewById(R.id.webview_lnr);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webview.loadUrl(weburl);
        webview.setWebViewClient(new InnerWebViewClient());
        // On a refresh the WebView is still a child of web_lnr, and Android's addView throws
        // IllegalStateException for a view that already has a parent.
        if (web_lnr.getChildCount() > 0) {
            web_lnr.removeAllViews();
        }

        web_lnr.addView(webview, params);

        // Ends the spinner that a pull-to-refresh started; the initial call has no spinner to end.
        swipeRefreshLayout.setRefreshing(false);

    }

    public static Fragment newInstance() {
        return new SocialFragmentItem();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        ((LinearLayout) view.findViewById(R.id.webview_lnr)).removeAllViews();
        webview.destroy();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        webview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webview.onResume();
    }

}
