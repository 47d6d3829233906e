/*
 * Runs the app's main screen: a side drawer menu built from the local database and AppService
 * flags, a content frame whose fragment is swapped when a menu item is picked, a toolbar with
 * favourites and message actions, and a bottom banner. onCreate loads the stations, picks the
 * first fragment by station count, then builds the toolbar and menu list and hands both to
 * ViewAnimator, which calls back onSwitch when an item is picked. Many views, lists and the
 * fragment manager sit in static fields so static helpers such as setTitleToolBar, showNowPlaying,
 * setCrouton and the picker dialogs can reach them. Those helpers assume onCreate has already run
 * and set the fields.
 */
package gr.calteto.jazzfm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import db.InAppDataManipulator;
import db.NewsDataManipulator;
import db.SocialNetworksAppDataManipulator;
import db.SocialNetworksDataManipulator;
import db.StationsCategoriesDataManipulator;
import db.StationsDataManipulator;
import db.UpdateDataManipulator;
import db.WebURLsDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import gr.calteto.jazzfm.fragment.AboutFragment;
import gr.calteto.jazzfm.fragment.AlarmFragment;
import gr.calteto.jazzfm.fragment.ChatFragment;
import gr.calteto.jazzfm.fragment.ContactFragment;
import gr.calteto.jazzfm.fragment.PlayerFragment;
import gr.calteto.jazzfm.fragment.PlayerNowFragment;
import gr.calteto.jazzfm.fragment.RecentlyPlayedFragment;
import gr.calteto.jazzfm.fragment.RecordFragment;
import gr.calteto.jazzfm.fragment.RssFragment;
import gr.calteto.jazzfm.fragment.StationsCategoriesFragment;
import gr.calteto.jazzfm.fragment.StationsListFragment;
import gr.calteto.jazzfm.fragment.WeatherFragment;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import widgets.DatePickerFragment;
import widgets.InternetAvailability;
import widgets.JSONRetriever;
import widgets.TimePickerFragment;

import yalantis.com.sidemenu.interfaces.Resourceble;
import yalantis.com.sidemenu.interfaces.ScreenShotable;
import yalantis.com.sidemenu.model.SlideMenuItem;
import yalantis.com.sidemenu.util.ViewAnimator;

/**
 * Also serves as ViewAnimator's listener. ViewAnimator puts menu item views into the drawer
 * through addViewToContainer, toggles the home button around its animation, and reports a picked
 * item through onSwitch.
 */
public class SideMenuActivity extends ActionBarActivity implements ViewAnimator.ViewAnimatorListener {
    /**
     * Bottom banner container, static so other classes can reach it. replaceFragment makes it
     * visible on every switch and hides it again for social pages and for web links opened inside
     * the app.
     */
    public static RelativeLayout admob_layout;
    /**
     * Both fonts are built once, when the class loads, from App.getContext(), so the application
     * context must exist before this class is first touched.
     */
    private static Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    private static Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    /**
     * Menu labels, read from string resources and upper-cased once at class load. replaceFragment
     * picks a screen by exact equality between the item name and these labels, and it checks them
     * before the social and web lists. A social or web entry whose name equals one of these labels
     * is therefore routed to the built-in screen.
     */
    public static final String HOME = App.getContext().getResources().getString(R.string.home).toUpperCase();
    public static final String CONTACT = App.getContext().getResources().getString(R.string.contact).toUpperCase();
    public static final String ABOUT = App.getContext().getResources().getString(R.string.about).toUpperCase();
    public static final String NEWS = App.getContext().getResources().getString(R.string.rss).toUpperCase();
    public static final String RECORD = App.getContext().getResources().getString(R.string.record).toUpperCase();
    public static final String ALARM = App.getContext().getResources().getString(R.string.alarm).toUpperCase();
    public static final String WEATHER = App.getContext().getResources().getString(R.string.weather).toUpperCase();
    public static final String CHAT = App.getContext().getResources().getString(R.string.chat).toUpperCase();
    public static final String RECENTLYPLAYED = App.getContext().getResources().getString(R.string.recentlyplayed).toUpperCase();
    public static final String BROWSE = App.getContext().getResources().getString(R.string.browse).toUpperCase();

    /**
     * Filled from the stations table in onCreate. Its size decides the home screen: more than one
     * station shows the station list, exactly one shows the player, and none or null shows
     * contact. The same size rule decides whether the favourites action and the Browse item
     * appear.
     */
    static ArrayList<HashMap<String, String>> stationsList;
    /**
     * Rebuilt by createMenuList. Either the app-level list or the single station's list is used,
     * depending on the application type. replaceFragment searches it by name to open a picked
     * social item.
     */
    public static ArrayList<HashMap<String, String>> socialList;
    /**
     * Rebuilt by createMenuList from the web URLs table. replaceFragment searches it by name and
     * uses its weblink and openinapp values.
     */
    public static ArrayList<HashMap<String, String>> webUrlsList;
    /**
     * Set in setActionBar. setTitleToolBar looks up the title views through it, so setActionBar
     * must have run before setTitleToolBar is called.
     */
    static Toolbar toolbar;

    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ViewAnimator viewAnimator;
    private LinearLayout linearLayout;
    /**
     * Name of the first menu item, the close icon. Because it is a constant expression, it can
     * serve as a case label in onSwitch, where picking it returns the current screen unchanged.
     */
    public static final String CLOSE = "";

    /**
     * Background image view. Its tag holds the link last requested, which setBlurredImage uses to
     * skip repeat loads.
     */
    static ImageView bg;

    /**
     * Does nothing when link equals the link stored in bg's tag, so calling it again with the same
     * link costs nothing. With blurredbackground set to "yes", the image is loaded as a bitmap and
     * blurred before it is shown. With hasAnimation, the old image fades out over 200 ms and the
     * blurred one, at radius 4, fades in; otherwise it is blurred at radius 8 and set at once.
     * Without blur, the loader displays AppService.backgroundlink rather than link.
     */
    public static void setBlurredImage(String link, final boolean hasAnimation) {

        if (bg.getTag()==null || !bg.getTag().equals(link)) {

            // The tag is set before loading starts. A second call with the same link is therefore
            // ignored even while the first load is still in progress.
            bg.setTag(link);

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));

            // A failed or empty URI shows a transparent image. Results are cached in memory and on
            // disk, and are scaled EXACTLY to the view size.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnFail(android.R.color.transparent)
                    .showImageForEmptyUri(android.R.color.transparent)
                    .resetViewBeforeLoading(false).cacheOnDisk(true).cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            String hasBlur = AppService.blurredbackground;

            // A null flag counts as no blur, so an unset value falls through to the plain display
            // branch.
            if (hasBlur!=null && hasBlur.equals("yes")) {

                imageLoader.loadImage(link, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {

                        final Animation animationFadeIn = AnimationUtils.loadAnimation(App.getContext(), android.R.anim.fade_in);
                        final Animation animationFadeOut = AnimationUtils.loadAnimation(App.getContext(), android.R.anim.fade_out);
                        animationFadeIn.setDuration(200);
                        animationFadeOut.setDuration(200);

                        if (hasAnimation) {

                            // The new image is only set in onAnimationEnd, so the swap happens
                            // while the view is fully faded out. The fade-in then starts from the
                            // new bitmap.
                            bg.startAnimation(animationFadeOut);

                            animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // The blur is handed a mutable ARGB_8888 copy rather than the
                                    // loader's own bitmap.
                                    Bitmap mutableBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                                    bg.setImageBitmap(new GaussianFastBlur().blur(4, mutableBitmap));
                                    bg.startAnimation(animationFadeIn);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                        } else {

                            Bitmap mutableBitmap = loadedImage.copy(Bitmap.Config.ARGB_8888, true);
                            bg.setImageBitmap(new GaussianFastBlur().blur(8, mutableBitmap));
                        }
                    }
                });

            } else {

                // The plain path always displays AppService.backgroundlink, whatever link was
                // passed in.
                imageLoader.displayImage(AppService.backgroundlink, bg,options);
            }
        }
    }

    /**
     * Support FragmentManager of the latest created instance. The equalizer click, the favourites
     * action and both picker dialogs commit through it.
     */
    public static FragmentManager myContext;
    private StationsListFragment contentFragmentStations;
    private ContactFragment contentFragmentContact;
    private PlayerFragment contentFragmentPlayer;
    /**
     * Menu items in display order, filled by createMenuList and passed to ViewAnimator. The order
     * items are added is the order they appear in the drawer.
     */
    private List<SlideMenuItem> list = new ArrayList<SlideMenuItem>();

    /**
     * Now-playing indicator and its clickable image. Both are static so showNowPlaying can toggle
     * them from outside.
     */
    static EqualizerView equalizer;
    static ImageView equalizerImg;
    /**
     * The latest created instance, used by setCrouton and closeActivity.
     */
    static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sidemenu);

        activity = this;
        myContext = getSupportFragmentManager();

        // setCrouton shows on the static activity, which was assigned just above.
        if (!InternetAvailability.isNetworkAvailable()) {
            setCrouton(getResources().getString(R.string.no_internet),Style.ALERT);
        }

        Intent intent = getIntent();
        final String advClick = intent.getStringExtra("adv");

        final String alertTitle = intent.getStringExtra("alertTitle");
        final String alertMessage = intent.getStringExtra("alertMessage");

        // The dialog appears only for a non-empty alertMessage; alertTitle may be null. The OK
        // handler is empty because the dialog closes itself when the button is pressed.
        if (alertMessage!=null && alertMessage.length()>0) {

            new AlertDialog.Builder(this)
                    .setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(R.mipmap.ic_launcher)
                    .show();

        }

        equalizerImg = (ImageView)findViewById(R.id.equalizerImg);

        equalizer = (EqualizerView)findViewById(R.id.equalizer_view);
        // getPlayerStatus returns a boxed value. The null check keeps the comparison from unboxing
        // null.
        if (AppService.getPlayerStatus()!=null && AppService.getPlayerStatus()==true) {
            equalizer.setVisibility(View.VISIBLE);
            equalizer.animateBars();

            equalizerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the player only when the fragment in content_frame is not already a
                    // PlayerFragment. The transaction is added to the back stack, so Back returns
                    // to the previous screen.
                    if (!myContext.findFragmentById(R.id.content_frame).getClass().getName().equals(PlayerFragment.class.getName())) {
                        PlayerFragment contentFragment = PlayerFragment.newInstance();
                        myContext.beginTransaction().replace(R.id.content_frame, contentFragment).addToBackStack(StationsListFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    }
                }
            });

        } else {
            equalizer.setVisibility(View.GONE);
        }

        if (advClick!=null && advClick.length()>0) {

            Thread tParseXML = new Thread(new Runnable() {
                public void run() {
                    String url = advClick;
                    if (!advClick.startsWith("http://") && !advClick.startsWith("https://")) {
                        url = "http://" + advClick;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            });
            tParseXML.start();
        }

        AppService.getMenu();

        bg = (ImageView) findViewById(R.id.bg);

        setBlurredImage(AppService.backgroundlink, false);

        // The database is opened only long enough to read the stations. The result is also pushed
        // to AppService so other screens see the same list.
        StationsDataManipulator sqlData = new StationsDataManipulator(this);
        sqlData.open();
        stationsList = sqlData.getStationsInfo();
        AppService.setStationsList(stationsList);
        sqlData.close();

        // The initial fragment depends on the station count. For example, 3 stations show
        // StationsListFragment, 1 station is stored as the selected station before PlayerFragment
        // is created, and 0 or a null list shows ContactFragment.
        if (stationsList!=null && stationsList.size()>1) {
            contentFragmentStations = StationsListFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragmentStations).commit();
        } else if (stationsList!=null && stationsList.size()==1) {

            AppService.setSelectedStation(stationsList.get(0));
            contentFragmentPlayer = PlayerFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragmentPlayer).commit();
        } else {
            contentFragmentContact = ContactFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, contentFragmentContact).commit();
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // With a transparent scrim, the content behind the open drawer is not dimmed.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        linearLayout = (LinearLayout) findViewById(R.id.left_drawer);

        // Tapping the empty part of the drawer column closes the drawer.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
            }
        });

        setActionBar();
        createMenuList();

        // ViewAnimator receives the same fragment instance that was committed above as its
        // starting screen. These branches must stay in step with the three branches at the first
        // fragment commit.
        if (stationsList!=null && stationsList.size()>1) {
            viewAnimator = new ViewAnimator<>(this, list, contentFragmentStations, drawerLayout, this);
        } else if (stationsList!=null && stationsList.size()==1) {
            viewAnimator = new ViewAnimator<>(this, list, contentFragmentPlayer, drawerLayout, this);
        } else {
            viewAnimator = new ViewAnimator<>(this, list, contentFragmentContact, drawerLayout, this);
        }

        admob_layout = (RelativeLayout)findViewById(R.id.admob_layout);
        // animTimer is static, so a rotation timer from an earlier instance is canceled here.
        // advCnt is reset so rotation starts again from the first ad.
        if (animTimer!=null) {
            animTimer.cancel();
        }
        advCnt = 0;

        // When enableadmob is exactly "yes", a SMART_BANNER AdView with AppService.admobid is
        // added and loaded. Otherwise the in-app ads stored in the local database are used.
        if (AppService.enableadmob!=null && AppService.enableadmob.equals("yes")) {

            String adMobId = AppService.admobid;
            admob_layout.setVisibility(View.VISIBLE);

            AdView adView = new AdView(this);
            adView.setAdUnitId(adMobId);
            adView.setAdSize(AdSize.SMART_BANNER);
            admob_layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

        } else {

            InAppDataManipulator sqlDataInApp = new InAppDataManipulator(this);
            sqlDataInApp.open();
            final ArrayList<HashMap<String, String>> inAppAdsList = sqlDataInApp.getInAppAds();
            sqlDataInApp.close();

            if (inAppAdsList!=null && inAppAdsList.size()>0) {

                // The banner height is 50 dp, or 100 dp on tablets, converted to pixels. For
                // example, at a density of 2.0, 50 dp becomes a height of 100 px.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();
                Resources resources = this.getResources();
                int dpForTablet = 50;
                if (getResources().getBoolean(R.bool.isTablet)) {
                    dpForTablet = 100;
                }
                float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpForTablet, resources.getDisplayMetrics());
                params.height = (int) pixels;
                admob_layout.setLayoutParams(params);

                final ImageView imgView = new ImageView(this);
                imgView.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                admob_layout.addView(imgView);

                // Without a network, a click only shows a crouton. Otherwise the link of the ad at
                // advCnt opens in a browser, and the click is reported to the server on a
                // background thread.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (InternetAvailability.isNetworkAvailable()) {

                            // advCnt is shared with the rotation runnable. Both run on the UI
                            // thread, so the index points at the ad currently shown; with a single
                            // ad it stays 0.
                            String linkToAdv = inAppAdsList.get(advCnt).get("linktoadv");
                            if (linkToAdv!=null && linkToAdv.length()>0) {
                                // clickedAdv is captured before the http prefix is added, so the
                                // report carries the link as stored.
                                final String clickedAdv = linkToAdv;

                                // Only a missing "http" start is patched, so links starting with
                                // https are left as they are.
                                if (!linkToAdv.startsWith("http")) {
                                    linkToAdv = "http://"+linkToAdv;
                                }

                                Uri uriUrl = Uri.parse(linkToAdv);
                                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                                startActivity(launchBrowser);

                                String appdomain = getResources().getString(R.string.appdomain);
                                String urlClick = getResources().getString(R.string.parserclick);
                                final String url = appdomain + urlClick;

                                Thread tParseXML = new Thread(new Runnable() {
                                    public void run() {
                                        String urlParameters = null;
                                        try {
                                            // Each parameter is URL-encoded as UTF-8.
                                            // application_id is always sent as 1. An IOException
                                            // from encoding or sending is only printed and the
                                            // click is not reported.
                                            urlParameters = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8") + "&adv_id=" + URLEncoder.encode(clickedAdv, "UTF-8") + "&application_id=" + URLEncoder.encode("1", "UTF-8");
                                            JSONRetriever.main(url, urlParameters);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                tParseXML.start();
                            }

                        } else {
                            setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                        }
                    }
                });

                final ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));

                final DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.no_station)
                        .showImageForEmptyUri(R.drawable.no_station)
                        .resetViewBeforeLoading(false)
                        .cacheOnDisk(true)
                        .build();

                // The timer fires immediately and then every 5000 ms. Each tick increments advCnt
                // before displaying, so with 3 ads the images shown are index 1, 2, 0, 1, and so
                // on, and index 0 is first shown on the third tick.
                if (inAppAdsList.size()>1) {

                    // The Handler is created here, on the UI thread. The Timer thread posts to it
                    // so the ImageView is only touched on the UI thread.
                    final Handler mHandler = new Handler();
                    final Runnable mUpdateResults = new Runnable() {
                        public void run() {

                            advCnt = advCnt + 1;
                            // Wraps the index back to 0 once it reaches the list size, keeping it
                            // within bounds.
                            if (advCnt==inAppAdsList.size()) {
                                advCnt=0;
                            }
                            imageLoader.displayImage(inAppAdsList.get(advCnt).get("imagelink"), imgView, options);
                        }
                    };

                    animTimer = new Timer(); // At this line a new Thread will be created

                    // rotate the ad image every 5 seconds on the UI thread
                    animTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.post(mUpdateResults);
                        }
                    }, 0, 5000);

                } else if (inAppAdsList.size()==1) {

                    // A single ad is shown once and no timer is started. An empty or null image
                    // link leaves the view blank.
                    String imgLink = inAppAdsList.get(0).get("imagelink");
                    if (imgLink!=null && imgLink.length()>0) {
                        imageLoader.displayImage(imgLink, imgView, options);
                    }
                }

            } else {
                // With no ads, the banner is made invisible and given a height of 0 so it takes no
                // space in the layout.
                admob_layout.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();
                params.height = 0;
                admob_layout.setLayoutParams(params);
            }
        }
    }

    /**
     * Static, so they are shared across instances. onCreate cancels the timer and resets the
     * index, and onDestroy cancels the timer.
     */
    static Timer animTimer;
    static int advCnt = 0;

    /**
     * Builds the drawer items in this order. Close and Contact always appear. Home appears with at
     * least one station. Browse needs a Network app with top-level categories and more than one
     * station. After those come About, News, Recently played, Record, Alarm, Weather and Chat as
     * their flags allow, then the social entries, then the web links. It also fills socialList and
     * webUrlsList for replaceFragment, and it reads stationsList, so it must run after the
     * stations are loaded.
     */
    private void createMenuList() {

        SlideMenuItem menuItem0 = new SlideMenuItem(CLOSE, R.drawable.icn_close,"");
        list.add(menuItem0);

        StationsCategoriesDataManipulator sqlDataCategories = new StationsCategoriesDataManipulator(this);
        sqlDataCategories.open();
        // Only the count of categories returned for parent id "0" is kept; Browse is offered only
        // when it is above zero.
        int hasChildren = sqlDataCategories.getParentCategory("0").size();
        sqlDataCategories.close();

        if (stationsList!=null && stationsList.size()>0) {

            SlideMenuItem menuItem = new SlideMenuItem(HOME, R.drawable.home_icon_selected,"");
            list.add(menuItem);
        }

        UpdateDataManipulator sqlDataUpdate = new UpdateDataManipulator(App.getContext());
        sqlDataUpdate.open();

        String applicationType = sqlDataUpdate.getApplicationType();

        sqlDataUpdate.close();

        boolean isNetwork = false;

        // The application type is compared exactly with "Network". A null or any other value
        // counts as a single-station app, both here and for choosing the social list below.
        if (applicationType!=null && applicationType.equals("Network")) {
            isNetwork = true;
        }

        if (hasChildren>0 && stationsList!=null && stationsList.size()>1 && isNetwork) {

            SlideMenuItem menuItemBrowse = new SlideMenuItem(BROWSE, R.drawable.browse_icon,"");
            list.add(menuItemBrowse);
        }

        String abt = AppService.about;
        // About is hidden when AppService.about is null or equals the literal take3dsenglish.
        if (abt!=null && !abt.equals("take3dsenglish")) {
            SlideMenuItem menuItem3 = new SlideMenuItem(ABOUT, R.drawable.about_icon_selected, "");
            list.add(menuItem3);
        }

        SlideMenuItem menuItem2 = new SlideMenuItem(CONTACT, R.drawable.contact_icon_selected,"");
        list.add(menuItem2);

        NewsDataManipulator sqlData = new NewsDataManipulator(App.getContext());
        sqlData.open();
        ArrayList<HashMap<String, String>> newsList = sqlData.getNewsInfo();
        sqlData.close();

        // News is added at most once. It appears either when RSS is enabled with a link other than
        // take3dsenglish, or, failing that, when the local news table has rows.
        if (AppService.enablerss!=null && AppService.enablerss.equals("yes") && AppService.rsslink!=null && !AppService.rsslink.equals("take3dsenglish")) {

            SlideMenuItem menuItem4 = new SlideMenuItem(NEWS, R.drawable.news_icon_selected,"");
            list.add(menuItem4);

        } else if (newsList!=null && newsList.size()>0) {

            SlideMenuItem menuItem4 = new SlideMenuItem(NEWS, R.drawable.news_icon_selected,"");
            list.add(menuItem4);

        }

        // Recently played, Record and Alarm each appear only when their flag is exactly "yes"; a
        // null flag hides the item.
        if (AppService.enablerecentlyplayed!=null && AppService.enablerecentlyplayed.equals("yes")) {

            SlideMenuItem menuItem5 = new SlideMenuItem(RECENTLYPLAYED, R.drawable.recently_icon,"");
            list.add(menuItem5);
        }

        if (AppService.enablerecord!=null && AppService.enablerecord.equals("yes")) {

            SlideMenuItem menuItem5 = new SlideMenuItem(RECORD, R.drawable.record_icon_selected,"");
            list.add(menuItem5);
        }

        if (AppService.enablealarm!=null && AppService.enablealarm.equals("yes")) {

            SlideMenuItem menuItem6 = new SlideMenuItem(ALARM, R.drawable.alarm_icon_selected,"");
            list.add(menuItem6);
        }

        // Weather also needs a non-empty weather API id, not just the enabled flag.
        if (AppService.enableweather!=null && AppService.enableweather.equals("yes") && AppService.weatherapiid!=null && AppService.weatherapiid.length()>0) {

            SlideMenuItem menuItem7 = new SlideMenuItem(WEATHER, R.drawable.weather_icon_selected,"");
            list.add(menuItem7);
        }

        // Chat needs the shoutbox flag "yes" and a shoutbox link that is neither null nor
        // take3dsenglish.
        if (AppService.enableshoutbox!=null && AppService.enableshoutbox.equals("yes") && AppService.shoutboxlink!=null && !AppService.shoutboxlink.equals("take3dsenglish")) {

            SlideMenuItem menuItem8 = new SlideMenuItem(CHAT, R.drawable.shoutbox_icon_selected,"");
            list.add(menuItem8);
        }

        // A Network app uses the app-level social list. Otherwise the social list of the one
        // station returned by getUniqueStationId is read.
        if (applicationType!=null && applicationType.equals("Network")) {

            SocialNetworksAppDataManipulator socialDM = new SocialNetworksAppDataManipulator(this);
            socialDM.open();
            socialList = socialDM.getSocialInfo();
            socialDM.close();

        } else {

            StationsDataManipulator sqlDataStations = new StationsDataManipulator(this);
            sqlDataStations.open();
            String stationId = sqlDataStations.getUniqueStationId();
            sqlDataStations.close();

            SocialNetworksDataManipulator socialDM = new SocialNetworksDataManipulator(this);
            socialDM.open();
            socialList = socialDM.getSocialInfo(stationId);
            socialDM.close();
        }

        for (int i=0;i<socialList.size();i++) {

            String socialImage = socialList.get(i).get("imagelink");
            String socialLink = socialList.get(i).get("sociallink");
            if (socialLink!=null && !socialLink.equals("take3dsenglish")) {

                // Social items pass icon resource 0 and carry their image link instead, so their
                // icon comes from that link. Entries whose link is null or take3dsenglish are
                // skipped.
                SlideMenuItem menuItem = new SlideMenuItem(socialList.get(i).get("name"), 0, socialImage);
                list.add(menuItem);
            }
        }

        WebURLsDataManipulator sqlData2 = new WebURLsDataManipulator(this);
        sqlData2.open();
        webUrlsList = sqlData2.getWebUrlsInfo();
        sqlData2.close();

        for (int i=0;i<webUrlsList.size();i++) {
            String webLink = webUrlsList.get(i).get("weblink");
            if (webLink!=null && !webLink.equals("take3dsenglish")) {

                // Web links all use the weburl icon. Entries whose link is null or take3dsenglish
                // are left out of the menu.
                SlideMenuItem menuItem = new SlideMenuItem(webUrlsList.get(i).get("name"), R.drawable.weburl, "");
                list.add(menuItem);
            }
        }
    }

    /**
     * Requires setActionBar to have run, since toolbar is static and set there. A null or empty
     * name or moto hides its TextView instead of showing empty text.
     */
    public static void setTitleToolBar(String name, String moto) {
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        TextView mSubTitle = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        mTitle.setTypeface(font_bold);
        mTitle.setTextSize(18);
        mSubTitle.setTypeface(font_light);

        if (name!=null && name.length()>0) {
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(name);
        } else {
            mTitle.setVisibility(View.GONE);
        }

        if (moto!=null && moto.length()>0) {
            mSubTitle.setVisibility(View.VISIBLE);
            mSubTitle.setText(moto);
        } else {
            mSubTitle.setVisibility(View.GONE);
        }
    }

    private void setActionBar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        String hasBlur = AppService.blurredbackground;

        // The toolbar background depends on the same blurredbackground flag as setBlurredImage.
        if (hasBlur!=null && hasBlur.equals("yes")) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.blur_header));
        } else {
            toolbar.setBackgroundColor(getResources().getColor(R.color.blur_header_no));
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toggle ties the drawer to the toolbar's home icon. Closing the drawer clears the
        // menu views. Sliding past 60% with an empty container asks ViewAnimator to add them
        // again, so the menu items are rebuilt once per opening.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                linearLayout.removeAllViews();
                linearLayout.invalidate();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (slideOffset > 0.6 && linearLayout.getChildCount() == 0)
                    viewAnimator.showMenuContent();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the saved state is restored keeps the toolbar icon in step with whether
        // the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about configuration changes so its icon stays correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Captured in onCreateOptionsMenu. hideFavoriteIcon does nothing while it is null.
     */
    private static Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);
        SideMenuActivity.menu = menu;

        String PREFS_NAME = "prefs3ds";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        String userSelection = settings.getString("userselection","all");
        int msgcount = settings.getInt("msgcount", 0);
        
        if (userSelection!=null && userSelection.equals("all")) {
            menu.findItem(R.id.favorites).setIcon(R.drawable.ic_action_favorite);
        } else {
            menu.findItem(R.id.favorites).setIcon(R.drawable.ic_action_favorite_icon_selected);
        }

        if (stationsList!=null && stationsList.size()>1) {
            menu.findItem(R.id.favorites).setVisible(true);
        } else {
            menu.findItem(R.id.favorites).setVisible(false);
        }

        if (msgcount>0) {
            menu.findItem(R.id.message).setIcon(R.drawable.ic_action_message_row);
        } else {
            menu.findItem(R.id.message).setIcon(R.drawable.ic_action_message);
        }
        
        return true;
    }

    /**
     * Passing true shows the favourites action and false hides it. Before the options menu exists,
     * the call does nothing.
     */
    public static void hideFavoriteIcon(boolean bool) {
        if (menu!=null) {

            MenuItem favBtn = menu.findItem(R.id.favorites);
            if (favBtn!=null) {
                favBtn.setVisible(bool);
            }
        }
    }

    /**
     * True starts the bars, shows them and attaches the same open-player click as onCreate. That
     * branch assumes onCreate has already set equalizer and equalizerImg. False stops the bars
     * only if they are animating, then hides them.
     */
    public static void showNowPlaying(boolean showNowPlaying) {
        if (showNowPlaying) {

            equalizer.animateBars();
            equalizer.setVisibility(View.VISIBLE);

            equalizerImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!myContext.findFragmentById(R.id.content_frame).getClass().getName().equals(PlayerFragment.class.getName())) {
                        PlayerFragment contentFragment = PlayerFragment.newInstance();
                        myContext.beginTransaction().replace(R.id.content_frame, contentFragment).addToBackStack(StationsListFragment.TAG).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
                    }
                }
            });

        } else {

            if (equalizer!=null && equalizer.isAnimating()) {
                equalizer.stopBars();
            }

            if (equalizer!=null) {
                equalizer.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home icon first, so that tap opens or closes the drawer
        // instead of reaching the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        String PREFS_NAME = "prefs3ds";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

        switch (item.getItemId()) {
            case R.id.favorites:

                String userSelection = settings.getString("userselection","all");

                // Toggles the preference between "all" and "favorites" and updates the icon to
                // match. The content is then replaced with a fresh StationsListFragment.
                if (userSelection!=null && userSelection.equals("all")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("userselection", "favorites");
                    editor.apply();
                    item.setIcon(R.drawable.ic_action_favorite_icon_selected);
                } else {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("userselection", "all");
                    editor.apply();
                    item.setIcon(R.drawable.ic_action_favorite);
                }

                StationsListFragment contentFragment = StationsListFragment.newInstance();
                myContext.beginTransaction().replace(R.id.content_frame, contentFragment).commit();
                return true;

            case R.id.message:

                int msgcount = settings.getInt("msgcount", 0);

                // Opens MessagesActivity with the stored count and no transition animation. The
                // icon is reset to the plain message icon.
                Intent itnt = new Intent(this, MessagesActivity.class);
                itnt.putExtra("count", msgcount);
                startActivity(itnt);
                overridePendingTransition(0,0);

                item.setIcon(R.drawable.ic_action_message);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each switch does several things before choosing a screen. It shows the banner and hides
     * favourites, which only the Home station list turns back on. It clears the whole back stack
     * and stops any PlayerNowFragment program timer. It also runs a 500 ms circular reveal from
     * (0, topPosition). Fixed screens are chosen by name; other names are looked up in the social
     * and web lists.
     */
    private ScreenShotable replaceFragment(Resourceble slideMenuItem, ScreenShotable screenShotable, int topPosition) {

        admob_layout.setVisibility(View.VISIBLE);

        hideFavoriteIcon(false);

        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (PlayerNowFragment.programTimer!=null) {

            PlayerNowFragment.programTimer.purge();
            PlayerNowFragment.programTimer.cancel();
            PlayerNowFragment.programTimer = null;
        }

        final View view = findViewById(R.id.content_frame);
        // The reveal radius is the larger side of the content frame. For example, a 1080 x 1920
        // frame reveals out to 1920 px.
        int finalRadius = Math.max(view.getWidth(), view.getHeight());
        SupportAnimator animator =
                ViewAnimationUtils.createCircularReveal(view, 0, topPosition, 0f, finalRadius);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(500);

        animator.start();

        Fragment fragment;

        if (slideMenuItem.getName().equals(HOME)) {

            // Home uses the same station-count rule as onCreate. It commits without the back
            // stack, so it becomes the root screen.
            if (stationsList!=null && stationsList.size()>1) {
                hideFavoriteIcon(true);
                fragment = StationsListFragment.newInstance();
                screenShotable = (StationsListFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

            } else if (stationsList.size()==1) {

                AppService.setSelectedStation(stationsList.get(0));
                fragment = PlayerFragment.newInstance();
                screenShotable = (PlayerFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

            } else {
                fragment = ContactFragment.newInstance();
                screenShotable = (ContactFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }

        } else if (slideMenuItem.getName().equals(CHAT)) {

            fragment = ChatFragment.newInstance(AppService.shoutboxlink, CHAT);
            screenShotable = (ChatFragment)fragment;
            // Non-home screens are added to the back stack, so Back returns to the screen that was
            // in place before the switch.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(ABOUT)) {

            fragment = AboutFragment.newInstance();
            screenShotable = (AboutFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(CONTACT)) {

            fragment = ContactFragment.newInstance();
            screenShotable = (ContactFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(RECENTLYPLAYED)) {

            fragment = RecentlyPlayedFragment.newInstance();
            screenShotable = (RecentlyPlayedFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(WEATHER)) {

            fragment = WeatherFragment.newInstance();
            screenShotable = (WeatherFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(BROWSE)) {

            fragment = new StationsCategoriesFragment();
            screenShotable = (StationsCategoriesFragment)fragment;
            // Browse starts at the top category, id "0", with the browse label as its title.
            Bundle data = new Bundle();//use bundle to pass data
            data.putString("id", "0");
            data.putString("name", App.getContext().getResources().getString(R.string.browse));
            fragment.setArguments(data);//pass bundle to fragment
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(NEWS)) {

            fragment = RssFragment.newInstance(AppService.rsslink, true);
            screenShotable = (RssFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(ALARM)) {

            fragment = AlarmFragment.newInstance();
            screenShotable = (AlarmFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else if (slideMenuItem.getName().equals(RECORD)) {

            fragment = RecordFragment.newInstance();
            screenShotable = (RecordFragment)fragment;
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

        } else {

            // A social match opens its link in ChatFragment, hides the banner and returns at once,
            // so the web search and fallback below are skipped.
            for (int i=0;i<socialList.size();i++) {

                final String socialName = socialList.get(i).get("name");
                final String socialLink = socialList.get(i).get("sociallink");

                if (slideMenuItem.getName().equals(socialName)) {

                    fragment = ChatFragment.newInstance(socialLink, socialName);
                    screenShotable = (ChatFragment)fragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

                    admob_layout.setVisibility(View.GONE);

                    return screenShotable;
                }
            }

            for (int i=0;i<webUrlsList.size();i++) {

                final String webName = webUrlsList.get(i).get("name");

                if (slideMenuItem.getName().equals(webName)) {

                    final String webLink = webUrlsList.get(i).get("weblink");
                    String webOpenInApp = webUrlsList.get(i).get("openinapp");

                    // Only openinapp exactly "yes" keeps the page inside the app. Any other value
                    // opens the browser, and only for links starting with "http".
                    if (webOpenInApp!=null && webOpenInApp.equals("yes")) {

                        fragment = ChatFragment.newInstance(webLink, webName);
                        screenShotable = (ChatFragment)fragment;
                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();

                        admob_layout.setVisibility(View.GONE);

                        return screenShotable;

                    } else {

                        // Without a network, no browser opens and a crouton is shown instead.
                        // Either way the loop keeps going and the content then falls back to the
                        // home screen below.
                        if (InternetAvailability.isNetworkAvailable()) {

                            Thread tParseXML = new Thread(new Runnable() {
                                public void run() {

                                    if (webLink != null && webLink.startsWith("http")) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                                        startActivity(browserIntent);
                                    }
                                }
                            });
                            tParseXML.start();
                        } else {
                            setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                        }
                    }
                }
            }

            // Reached for web links opened outside the app and for names matching nothing. The
            // content is reset to the home screen by the usual station-count rule, without the
            // back stack.
            if (stationsList!=null && stationsList.size()>1) {
                fragment = StationsListFragment.newInstance();
                screenShotable = (StationsListFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

            } else if (stationsList.size()==1) {

                AppService.setSelectedStation(stationsList.get(0));
                fragment = PlayerFragment.newInstance();
                screenShotable = (PlayerFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

            } else {
                fragment = ContactFragment.newInstance();
                screenShotable = (ContactFragment)fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        }

        return screenShotable;
    }

    @Override
    public ScreenShotable onSwitch(Resourceble slideMenuItem, ScreenShotable screenShotable, int position) {
        // Close returns the current screen unchanged. Every other name, including social and web
        // entries, goes through replaceFragment with the item's position.
        switch (slideMenuItem.getName()){
            case CLOSE:
                return screenShotable;
            default:
                return replaceFragment(slideMenuItem, screenShotable, position);
        }
    }

    @Override
    public void disableHomeButton() {
        // Called by ViewAnimator. The home button is disabled while the menu is busy.
        getSupportActionBar().setHomeButtonEnabled(false);

    }

    @Override
    public void enableHomeButton() {
        // Re-enabling the home button also closes the drawer.
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerLayout.closeDrawers();

    }

    @Override
    public void addViewToContainer(View view) {
        // ViewAnimator adds each menu item view here. onDrawerClosed removes them all again.
        linearLayout.addView(view);
    }

    /**
     * Any queued croutons are canceled first, so only the newest message shows. It shows on the
     * static activity, which is the latest created instance.
     */
    public static void setCrouton(String crouton, Style alert) {
        CharSequence chrNoInternet = crouton;
        Crouton.cancelAllCroutons();
        Crouton.makeText(activity, chrNoInternet, alert).show();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, any PlayerNowFragment program timer is purged and
        // canceled.
        super.onBackPressed();
        if (PlayerNowFragment.programTimer!=null) {
            PlayerNowFragment.programTimer.purge();
            PlayerNowFragment.programTimer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the ad rotation timer so its thread stops posting image updates once the
        // activity is gone.
        if (animTimer!=null) {
            animTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Date parts and the alarm string are passed to TimePickerFragment as arguments. The dialog is
     * shown through the static fragment manager under the tag "timePicker", so onCreate must have
     * run first.
     */
    public static void showTimePickerDialog(View v, int day, int month, int year, String alarm) {

        DialogFragment newFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("day", day);
        bundle.putInt("month", month);
        bundle.putInt("year", year);
        bundle.putString("alarm", alarm);
        newFragment.setArguments(bundle);
        newFragment.show(myContext, "timePicker");
    }

    /**
     * Only the alarm string is passed. The dialog is shown under the tag "datePicker" through the
     * static fragment manager.
     */
    public static void showDatePickerDialog(View v, String alarm) {

        DialogFragment newFragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("alarm", alarm);
        newFragment.setArguments(bundle);

        newFragment.show(myContext, "datePicker");
    }
    
    /**
     * Finishes the latest created instance, if any.
     */
    public static void closeActivity() {
        if (activity!=null) {
            activity.finish();
        }
    }
}
