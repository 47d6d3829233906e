/*
 * Builds the About screen for the side menu from values held in AppService fields: the toolbar
 * title, a background tint, a logo, the about text and a developer image. Both images go through
 * the Universal Image Loader singleton with shared options that show a transparent placeholder
 * when a load fails or the URI is empty. The developer image URL is fetched as JSON on a
 * background thread and then displayed on the UI thread. The fragment also meets the side-menu
 * ScreenShotable contract.
 */
package gr.calteto.jazzfm.fragment;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import org.json.JSONException;
import org.json.JSONObject;

import widgets.JSONRetriever;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class AboutFragment extends Fragment implements ScreenShotable {

    /**
     * The font is loaded from the app assets when each instance is constructed, so the asset file
     * must exist or construction fails.
     */
    private Typeface font_bold =Typeface.createFromAsset( App.getContext().getAssets(), "opensans_condbold.ttf" );
    private View containerView;
    private Bitmap bitmap;
    View view;
    /**
     * Static, so it is shared by every instance; a failed fetch leaves whatever an earlier fetch
     * stored, or the empty starting value.
     */
    static String developedUrl = "";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up again after inflation, so it refers to the same container view that
        // onCreateView tints.
        containerView = view.findViewById(R.id.container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static AboutFragment newInstance() {
        AboutFragment view = new AboutFragment();
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about, container, false);
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.about));
        SideMenuActivity.hideFavoriteIcon(false);

        FrameLayout containerFrm = (FrameLayout) view.findViewById(R.id.container);
        String hasBlur = AppService.blurredbackground;
        // The blurred tint is used only when the flag is exactly "yes"; null or any other value
        // gives the plain tint.
        containerFrm.setBackgroundColor(App.getContext().getResources().getColor(hasBlur != null && hasBlur.equals("yes") ? R.color.about_bg_blur : R.color.about_bg_blur_no));

        ImageView logoImg = (ImageView) view.findViewById(R.id.logoImg);
        final String url = AppService.logolink;

        final ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .build();
        // A null or empty logo link is sent as an empty string, which the showImageForEmptyUri
        // option turns into a transparent image.
        if (url != null && url.length() > 0) {
            Uri imageUri = Uri.parse(url);
            imageLoader.displayImage(imageUri.toString(), logoImg, options);
        } else {
            imageLoader.displayImage("", logoImg, options);
        }

        String about = AppService.about;
        // Text is applied only when it is non-null and differs from that fixed marker value;
        // otherwise the layout's own text stays.
        if (about != null && !about.equals("take3dsenglish")) {
            TextView aboutTxt = (TextView) view.findViewById(R.id.aboutTxt);
            aboutTxt.setTextSize(18);
            aboutTxt.setTypeface(font_bold);
            aboutTxt.setText(about);
        }

        final ImageView developerLink = (ImageView) view.findViewById(R.id.developerLink);

        // The network fetch runs off the main thread; the finally block still tries to show the
        // developer image when parsing throws.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String appdomain = App.getContext().getResources().getString(R.string.appdomain);
                    String json = JSONRetriever.main(appdomain + "developedByParser.php", "");
                    if (json != null && json.length() > 0) {
                        // The first character of the response is dropped before parsing, and the
                        // URL is read from the "developedby" field of the object under key "0".
                        JSONObject wholeObj = new JSONObject(json.substring(1));
                        JSONObject list = wholeObj.getJSONObject("0");
                        developedUrl = list.getString("developedby");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // getActivity() is null once the fragment has been detached, so the UI update
                    // is skipped rather than posted.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When developedUrl is still empty, this shows the transparent
                                // placeholder.
                                imageLoader.displayImage(developedUrl, developerLink, options);
                            }
                        });
                    }
                }
            }
        });
        thread.start();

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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
