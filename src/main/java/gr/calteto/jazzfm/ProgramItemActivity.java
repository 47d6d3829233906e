/*
 * Shows one program's details: title, header image, an optional time range and a one-row list with
 * the description, under a sticky header whose image scrolls with parallax. The data comes from
 * the "list" extra as a single map and the "isProducers" flag. Below it sits an ad area: an AdMob
 * banner when AppService.enableadmob is "yes", otherwise in-app ads read from the local database,
 * rotated every five seconds by a Timer that posts to the UI thread. Tapping an in-app ad opens
 * its link in a browser and reports the click on a background thread. The static advCnt is shared
 * by the rotation and the click handler, and animTimer is cancelled in onDestroy.
 */
package gr.calteto.jazzfm;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import db.InAppDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import it.valnetia.stikkyheader.core.StikkyHeaderBuilder;
import it.valnetia.stikkyheader.core.animator.AnimatorBuilder;
import it.valnetia.stikkyheader.core.animator.HeaderStikkyAnimator;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import widgets.InternetAvailability;
import widgets.JSONRetriever;

@SuppressWarnings("deprecation")
public class ProgramItemActivity extends ActionBarActivity {

    /**
     * Bold face for the title and time, loaded from assets at construction; the light face is
     * declared alongside it.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
    /**
     * Index of the in-app ad currently shown. It is static, so a new instance continues from the
     * previous value; the rotation increments before displaying, so starting from 0 with three ads
     * the first image shown is index 1.
     */
    static int advCnt = 0;
    /**
     * Static so onDestroy can reach the timer started in onCreate.
     */
    static Timer animTimer;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_program_item);

        Intent myIntent = getIntent();
        // The map is read for "title", "image", "timestart", "timeend" and "description".
        HashMap<String, String> item = (HashMap<String, String>) myIntent.getSerializableExtra("list");
        boolean isProducers = myIntent.getBooleanExtra("isProducers", false);

        ListView mListView = (ListView) findViewById(R.id.listview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTextSize(28);
        title.setTypeface(font_bold);

        // The title is left empty when missing or equal to "take3dsenglish".
        if ((item.get("title") != null) && (!item.get("title").equals("take3dsenglish"))) {
            title.setText(item.get("title"));
        } else {
            title.setText("");
        }

        ImageView image = (ImageView) findViewById(R.id.image);

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Initialised here, before the displayImage calls below.
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));

        // Falls back to the no_program drawable on failure or empty URI; the same options are
        // reused for the rotating ad images.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.no_program)
                .showImageForEmptyUri(R.drawable.no_program)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .build();

        String programLink;

        String imageUri = item.get("image");
        if ((imageUri != null) && (imageUri.length() > 0)) {
            programLink = imageUri;
        } else {
            programLink = "drawable://" + R.drawable.no_program;
        }
        imageLoader.displayImage(programLink, image, options);

        RelativeLayout layout_container = (RelativeLayout) findViewById(R.id.layout_container);

        // Producer entries have no broadcast time, so the time field is filled only for programs,
        // formatted by AppService.convertProgramTime from start and end.
        if (!isProducers) {
            TextView time = (TextView) findViewById(R.id.time);
            time.setTextSize(22);
            time.setTypeface(font_bold);
            String timeStart = item.get("timestart");
            String timeEnd = item.get("timeend");
            time.setText(AppService.convertProgramTime(timeStart, timeEnd));
        }

        // Attaches the header to the list so it shrinks to min_height_header while the list
        // scrolls, with ParallaxStikkyAnimator moving the header image.
        StikkyHeaderBuilder.stickTo(mListView)
                .setHeader(R.id.header, layout_container)
                .minHeightHeaderDim(R.dimen.min_height_header)
                .animator(new ParallaxStikkyAnimator())
                .build();

        // The list holds exactly one element, the description, shown through ProgramItemAdapter.
        ArrayList<String> elements = new ArrayList<String>();

        elements.add(item.get("description"));

        BaseAdapter adapter = new ProgramItemAdapter(App.getContext(), R.layout.program_row_list_item, elements);
        mListView.setAdapter(adapter);

        animate();

        final RelativeLayout admob_layout = (RelativeLayout) findViewById(R.id.admob_layout);

        // AdMob is used only when the flag is exactly "yes"; any other value, including null,
        // falls through to the in-app ads.
        if ((AppService.enableadmob != null) && (AppService.enableadmob.equals("yes"))) {

            String adMobId = AppService.admobid;
            admob_layout.setVisibility(View.VISIBLE);

            AdView adView;
            adView = new AdView(this);
            adView.setAdUnitId(adMobId);
            adView.setAdSize(AdSize.SMART_BANNER);
            admob_layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B580C49F9EF7288C05AA87622A191F1C")
                    .build();

            adView.loadAd(adRequest);

        } else {

            // The database is opened just long enough to read the ad list and closed before it is
            // used.
            InAppDataManipulator inappDM = new InAppDataManipulator(this);
            inappDM.open();
            final ArrayList<HashMap<String, String>> inAppAdsList = inappDM.getInAppAds();
            inappDM.close();

            if ((inAppAdsList != null) && (inAppAdsList.size() > 0)) {

                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();

                Resources r = getResources();
                // Banner height is 100dp on tablets and 50dp otherwise, converted to pixels; at a
                // density of 2.0, 50dp gives 100px.
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (getResources().getBoolean(R.bool.isTablet) ? 100 : 50), r.getDisplayMetrics());
                p.height = (int) px;
                admob_layout.setLayoutParams(p);

                final ImageView imgView = new ImageView(this);
                imgView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                admob_layout.addView(imgView);

                //Set On Click
                imgView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        if (InternetAvailability.isNetworkAvailable()) {

                            // advCnt is read at click time, so the link opened matches the image
                            // the rotation currently shows.
                            String linkToAdv = inAppAdsList.get(advCnt).get("linktoadv");

                            if ((linkToAdv != null) && (linkToAdv.length() > 0)) {
                                // The unmodified link is kept for reporting, before any scheme is
                                // added.
                                final String clickedAdv = linkToAdv;

                                if (!(linkToAdv.startsWith("http://") || linkToAdv.startsWith("https://")))
                                    linkToAdv = "http://" + linkToAdv;

                                Uri uriUrl = Uri.parse(linkToAdv);

                                //Execute a browsable intent to open the default Browser
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);

                                String appdomain = getResources().getString(R.string.appdomain);
                                String urlClick = getResources().getString(R.string.parserclick);
                                final String url = (appdomain + urlClick);

                                // The click report runs on its own thread because network calls
                                // are not allowed on the main thread.
                                new Thread(new Runnable() {
                                    public void run() {

                                        String urlParameters = null;
                                        try {

                                            // Form-encoded parameters in UTF-8: a permission value
                                            // from resources, the clicked link as ad id, and a
                                            // fixed application id of "1".
                                            urlParameters = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8") +
                                                    "&adv_id=" + URLEncoder.encode(clickedAdv, "UTF-8") +
                                                    "&application_id=" + URLEncoder.encode("1", "UTF-8");

                                            JSONRetriever.main(url, urlParameters);

                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }).start();
                            }

                        } else {
                            CharSequence chrNoInternet = App.getContext().getResources().getString(R.string.no_internet);
                            // Existing croutons are cancelled first so only one no-internet alert
                            // is shown.
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(ProgramItemActivity.this, chrNoInternet, Style.ALERT).show();
                        }
                    }
                });


                // Created on the UI thread during onCreate, so posted runnables run there; the
                // Timer thread itself must not touch views.
                final Handler mHandler = new Handler();

                // Runnable posted to the UI thread to show the next ad image
                final Runnable mUpdateResults = new Runnable() {
                    public void run() {

                        // Wraps to the start: with three ads the sequence is 1, 2, 0, 1 and so on;
                        // with one ad it stays at 0.
                        advCnt++;
                        if (advCnt >= inAppAdsList.size()) {
                            advCnt = 0;
                        }

                        Uri imageUri = Uri.parse(inAppAdsList.get(advCnt).get("imagelink"));
                        imageLoader.displayImage(imageUri.toString(), imgView, options);

                    }
                };

                animTimer = new Timer();
                // First tick at once, then every 5000 ms; each tick only posts the runnable to the
                // Handler.
                animTimer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        mHandler.post(mUpdateResults);
                    }
                }, 0, 5000);

            } else {

                // With no ads, the area is hidden and given zero height so it takes no space.
                admob_layout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();
                p.height = 0;
                admob_layout.setLayoutParams(p);

            }
        }
    }


    /**
     * Plays the scale_up animation on the content container over 300 ms when the screen opens.
     */
    public void animate() {
        RelativeLayout dialog = (RelativeLayout) findViewById(R.id.layout_container);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
        animation.setDuration(300);
        dialog.setAnimation(animation);
        animation.start();
    }

    /**
     * Plays scale_down over 300 ms and finishes only in onAnimationEnd, so the animation is seen
     * before the activity closes with no further transition.
     */
    private void hideAnim() {
        RelativeLayout dialog = (RelativeLayout) findViewById(R.id.layout_container);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        animation.setDuration(300);
        dialog.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
    }

    @Override
    public void onBackPressed() {
        hideAnim();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_program_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including home/up, runs the closing animation before the superclass
        // result is returned.
        hideAnim();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling stops further ticks, so no more ad updates are posted after the activity is
        // destroyed.
        if(animTimer != null) {
            animTimer.purge();
            animTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Gives the header image vertical parallax as the sticky header collapses.
     */
    private class ParallaxStikkyAnimator extends HeaderStikkyAnimator {
        @Override
        public AnimatorBuilder getAnimatorBuilder() {

            View mHeader_image = getHeader().findViewById(R.id.image);

            return AnimatorBuilder.create()
                            .applyVerticalParallax(mHeader_image);
        }
    }
}
