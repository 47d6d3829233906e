/*
 * Shows a startup image taken from the launching intent's "adv" URL, then opens SideMenuActivity
 * and finishes. A background thread polls in 100 ms steps until it reaches _splashTime, 5000 ms by
 * default. Tapping the image when a link was supplied sets _splashTime to 0, which ends the wait
 * early, and sets advClicked so the link is passed on as "adv". The alertTitle and alertMessage
 * extras are passed through unchanged, and the back button is ignored.
 */
package gr.calteto.jazzfm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class SplashScreenActivity extends Activity {

    // Set Duration of the Splash Screen
    protected boolean _active = true;
    /**
     * Volatile so the polling thread sees the 0 written by the click handler on the UI thread.
     */
    protected volatile int _splashTime = 5000;
    static ImageView myImageView;
    /**
     * Static, so it would keep its value across instances; onCreate resets it to false before the
     * image can be tapped.
     */
    static boolean advClicked = false;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.activity_splash_screen);
        final String startUpAdv = getIntent().getStringExtra("adv");
        final String startUpAdvLink = getIntent().getStringExtra("link");
        final String alertTitle = getIntent().getStringExtra("alertTitle");
        final String alertMessage = getIntent().getStringExtra("alertMessage");

        myImageView = (ImageView) findViewById(R.id.splashImage);

        ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .resetViewBeforeLoading(false)
                .cacheOnDisk(true)
                .build();
        // When the adv URL is empty, the empty-URI option shows a transparent image instead.
        imageLoader.displayImage(startUpAdv, myImageView, options);
        advClicked = false;
        myImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // A tap counts only when a non-empty link came with the intent; otherwise the
                    // full wait runs.
                    if (startUpAdvLink != null && startUpAdvLink.length() > 0){
                        advClicked = true;
                        _splashTime=0;
                    }
            }
        });

        /* Thread that waits for the splash time, then starts the menu activity
         * and closes this Splash-Screen.*/
        Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // With the default 5000 ms this takes 50 sleeps; after a tap, the next check
                    // compares against 0 and the loop exits within one 100 ms step.
                    while (_active && (waited < _splashTime)) {
                        sleep(100);
                        if (_active) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    SplashScreenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent itnt =  new Intent(SplashScreenActivity.this, SideMenuActivity.class);
                            if (advClicked == true){
                                itnt.putExtra("adv", startUpAdvLink);
                            }
                            startActivity(itnt);
                            finish();
                        }
                    });
                } finally {
                    // The finally block runs once the loop ends and posts the launch to the UI
                    // thread, forwarding the link only when the image was tapped.
                    SplashScreenActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent itnt =  new Intent(SplashScreenActivity.this, SideMenuActivity.class);
                            if (advClicked == true){
                                itnt.putExtra("adv", startUpAdvLink);
                            }
                            itnt.putExtra("alertTitle", alertTitle);
                            itnt.putExtra("alertMessage", alertMessage);
                            startActivity(itnt);
                            finish();
                        }
                    });
                }
            }
        };
        splashTread.start();

    }

    @Override
    public void onBackPressed(){}
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
