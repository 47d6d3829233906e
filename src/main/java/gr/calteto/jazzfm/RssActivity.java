/*
 * Shows RSS items passed in the intent as swipeable pages, starting at a given position, with an
 * ad strip below. The strip is either an AdMob banner, when AppService enables it, or a rotating
 * image of in-app ads read from the local database. A Timer posts to a UI-thread Handler every 5
 * seconds to advance that image, and tapping it opens the ad's link and reports the click to the
 * server. The static timer and ad index outlive a single instance; onDestroy cancels the timer.
 * Back and every menu item simply finish the activity.
 */
package gr.calteto.jazzfm;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import db.InAppDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import widgets.DepthPageTransformer;
import widgets.InternetAvailability;
import widgets.JSONRetriever;
import widgets.RssListItem;

public class RssActivity extends ActionBarActivity {

	ArrayList<RssListItem> rssList;
	int currentPosition   = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rss);
		
        Intent intent = getIntent();
        currentPosition = intent.getIntExtra("position", 0);
        // Unchecked cast of the serialized list extra; the adapter receives it as is.
        rssList         = (ArrayList) intent.getSerializableExtra("list");
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        ViewPager viewPager = (ViewPager) findViewById(R.id.pagerRss);
        RssAdapter adapter = new RssAdapter(this, rssList);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        
        RelativeLayout admob_layout = (RelativeLayout) findViewById(R.id.admob_layout);
        
        // Only the exact string "yes" enables AdMob; null or any other value falls through to the
        // in-app ads.
        if (AppService.enableadmob != null && AppService.enableadmob.equals("yes")) {
	        String ADMOBID = AppService.admobid;
			
			admob_layout.setVisibility(View.VISIBLE);
	        
	        AdView adView = new AdView(this);
	    	adView.setAdUnitId(ADMOBID);
	    	adView.setAdSize(AdSize.SMART_BANNER);
	    	admob_layout.addView(adView);
	    	
	    	AdRequest adRequest = new AdRequest.Builder()
	    	        .build();
	    	adView.loadAd(adRequest);
        } else {
        		// The database is opened only long enough to read the ads; the returned list is
        		// then used for the rest of the activity's life.
        		InAppDataManipulator inappDM = new InAppDataManipulator(this);
		    	inappDM.open();
		    	final ArrayList<HashMap<String, String>> inAppAdsList = inappDM.getInAppAds();
		    	inappDM.close();
    	
        		if (inAppAdsList != null && inAppAdsList.size() > 0) {
        			
        			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();
    				Resources r = this.getResources();
    				// Strip height is 50dp, or 100dp on tablets, converted to pixels for the
    				// screen density, e.g. 50dp at density 2.0 gives 100px.
    				int sz      = 50;
    				if(getResources().getBoolean(R.bool.isTablet)){
    					sz = 100;
    				}
    				float px = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
    						sz,
    						r.getDisplayMetrics()
    						);
    				
    				params.height = (int) px;
    				admob_layout.setLayoutParams(params);
    				
					final ImageView imgView = new ImageView(this);
					imgView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					admob_layout.addView(imgView);
					
					imgView.setOnClickListener(new View.OnClickListener() {
		            	@Override
		    			public void onClick(View view) {
		            		boolean isInNet = InternetAvailability.isNetworkAvailable();
		            		if (isInNet) {
			            		// advCnt is the index of the ad currently shown, as set by the
			            		// rotation runnable, so a tap follows the visible ad.
			            		String linkToAdv = inAppAdsList.get(advCnt).get("linktoadv");
				            	
				            	if (linkToAdv != null && linkToAdv.length() > 0) {
				            		// Keeps the link as stored, before any scheme is added; it is
				            		// sent as the ad id in the click report.
				            		final String clickedAdv = linkToAdv;
				            		if (!linkToAdv.startsWith("http://") && !linkToAdv.startsWith("https://"))
					            		linkToAdv = "http://" + linkToAdv;
					            	 
				            		Uri uriUrl = Uri.parse(linkToAdv);
					            	Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
					            	startActivity(launchBrowser);
					            	
					            	String appdomain = getResources().getString(R.string.appdomain);
			                		String urlClick  = getResources().getString(R.string.parserclick);
			                		final String url = appdomain + urlClick;
			                		
			                		// Reported on a separate thread after the browser is launched;
			                		// the reply is ignored and I/O errors are only logged.
			                		new Thread(new Runnable() {
			                			public void run() {
			                				try {
			                					String urlParameters = 
				                                          "give_permission=" 	    + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
				                                          + "&adv_id="  	        + URLEncoder.encode(clickedAdv, "UTF-8")
				                                          + "&application_id="      + URLEncoder.encode("1", "UTF-8");
			                			
			                					JSONRetriever.main(url, urlParameters);
			                				} catch (IOException e) {
			                					e.printStackTrace();
			                				} 
			                			}
			                		}).start();	
				            	}
		            		} else {
		            			CharSequence chrNoInternet = App.getContext().getResources().getString(R.string.no_internet);
			        				
			        			// Earlier alerts are cancelled first so repeated taps while
			        			// offline do not queue a stack of them.
			        			Crouton.cancelAllCroutons();
			            		Crouton.makeText(RssActivity.this, chrNoInternet, Style.ALERT).show();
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
		    		
				    // Rotates through the in-app ads, one every 5 seconds
				    final Handler mHandler  = new Handler();
				    // Increments before showing and wraps at the list size: with three ads and
				    // advCnt at 0, the ticks show index 1, 2, 0, 1 and so on. Since advCnt is
				    // static, a stale index from an earlier instance that is too large for this
				    // list resets to 0 on the first tick.
				    final Runnable mUpdateResults = new Runnable() {
				        public void run() {
			            		advCnt++;
			            		if (advCnt >= inAppAdsList.size())
			            			advCnt = 0;
			            		
			            		Uri imageUri = Uri.parse(inAppAdsList.get(advCnt).get("imagelink"));
								imageLoader.displayImage(imageUri.toString(), imgView, options);
				        }
				    };
		    		
		    		animTimer 	  = new Timer();
		    		// First run is immediate (delay 0), then every 5000 ms. TimerTask runs on the
		    		// timer's own thread, so it only posts to the Handler, created on the main
		    		// thread, which updates the view.
		    		animTimer.scheduleAtFixedRate(new TimerTask() {
		            	public void run() {
		            		mHandler.post(mUpdateResults);
		                }
		            }, 0, 5000);
        		} else {
        			// With no ads of either kind the strip is hidden and collapsed to zero height,
        			// leaving the space to the pager.
        			admob_layout.setVisibility(View.INVISIBLE);
        			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) admob_layout.getLayoutParams();
        			params.height = 0;
        			admob_layout.setLayoutParams(params);
        		}
        }
	}
	
	/**
	 * Plays the scale_up animation on the container, with its duration forced to 300 ms.
	 */
	public void animate() {
		RelativeLayout dialog = (RelativeLayout) findViewById(R.id.layout_container);
	    Animation animation;
    	animation = AnimationUtils.loadAnimation(this, R.anim.scale_up);
		animation.setDuration(300);
		dialog.setAnimation(animation);
		animation.start();
	}
	
	/**
	 * Finishes only once the 300 ms scale_down animation ends, and suppresses the window
	 * transition so the shrink is the only visible exit.
	 */
	private void hideAnim() {
        RelativeLayout dialog = (RelativeLayout) findViewById(R.id.layout_container);
        Animation animation   = AnimationUtils.loadAnimation(this, R.anim.scale_down);
        animation.setDuration(300);
        dialog.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) { }

                public void onAnimationRepeat(Animation animation) { }

                public void onAnimationEnd(Animation animation) {
                    RssActivity.this.finish();
                    RssActivity.this.overridePendingTransition(0,0);
                }
        });
	}
	
	/**
	 * Static, so the rotation state is shared across instances; onDestroy cancels whichever timer
	 * is held here.
	 */
	static Timer animTimer;
	static int advCnt = 0;
	
	@Override
	public void onBackPressed() {
	   finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_rss, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any selection, including the Up button, closes the activity before the default handling
		// runs.
		finish();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		// Skipped when no timer was ever created; cancelling stops any further posts to the
		// Handler after the activity is gone.
		if (animTimer != null) {
			animTimer.purge();
			animTimer.cancel();
		}
		super.onDestroy();
	}
}
