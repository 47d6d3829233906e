/*
 * Shows the page at link in a WebView inside a swipe-to-refresh container, and titles the toolbar
 * with name. showWebView loads the link when online and about:blank otherwise, and it re-attaches
 * the same WebView on every call. It runs once from onCreateView and again on each
 * pull-to-refresh. The fragment also implements ScreenShotable by drawing its view into a bitmap
 * on request.
 */
package gr.calteto.jazzfm.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import widgets.InnerWebViewClient;
import widgets.InternetAvailability;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class ChatFragment extends Fragment implements ScreenShotable {

    View view;
    WebView webview;
    SwipeRefreshLayout swipeRefreshLayout;
    private Bitmap bitmap;
    private String link;
    private String name;

    /**
     * Link and name travel in the arguments Bundle so they survive fragment re-creation, and
     * onCreate reads them back.
     */
    public static ChatFragment newInstance(String link, String name) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("link", link);
        bundle.putString("name", name);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        link = getArguments().getString("link");
        name = getArguments().getString("name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_social_item, container, false);
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), name);
        SideMenuActivity.hideFavoriteIcon(false);

        // The WebView is built in code, not taken from the layout, and the same instance lives as
        // long as the fragment. onPause and onResume forward to it so it pauses and resumes with
        // the fragment.
        webview = new WebView(getActivity());
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_2,
                R.color.refresh_progress_1,
                R.color.refresh_progress_3);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showWebView();
            }
        });

        showWebView();

        return view;
    }

    private void showWebView() {
        String weburl;
        // Pull-to-refresh is enabled only while the blank page is shown, so a pull retries the
        // load. Once a real page is loaded the gesture stays disabled.
        if (!InternetAvailability.isNetworkAvailable() || link == null) {
            weburl = "about:blank";
            swipeRefreshLayout.setEnabled(true);
        } else {
            weburl = link;
            swipeRefreshLayout.setEnabled(false);
        }

        LinearLayout web_lnr = (LinearLayout) view.findViewById(R.id.webview_lnr);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webview.loadUrl(weburl);
        webview.setWebViewClient(new InnerWebViewClient());
        // The same WebView is re-added on each refresh. A view can have only one parent, so the
        // container is cleared first or addView would throw.
        if (web_lnr.getChildCount() > 0) {
            web_lnr.removeAllViews();
        }
        web_lnr.addView(webview, params);

        // Stops the spinner that a pull gesture started.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void takeScreenShot() {
        // The view must be laid out first, because createBitmap rejects a width or height of zero.
        // getBitmap returns null until this method has run.
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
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
