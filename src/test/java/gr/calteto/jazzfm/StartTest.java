/*
 * One Robolectric test of a cold start against the stub server. The main activity finishes and
 * hands over to the splash screen with the startup ad's URL. A tap on the ad leads to the side
 * menu activity and opens the ad's page in a browser. Finally, the home screen must list the
 * stations and the menu must show its entries.
 */
package gr.calteto.jazzfm;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startSyncsShowsTheStartUpAdThenTheStationsAndTheMenu() {
        Phone.startServer();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SplashScreenActivity splash = (SplashScreenActivity) Phone.follow(main);
        // By the time the splash screen is reached, the main activity is finishing and the service
        // instance already exists.
        assertTrue(main.isFinishing());
        assertNotNull(AppService.getInstance());
        assertEquals("http://localhost:8080/images/startup-ad.png", splash.getIntent().getStringExtra("adv"));

        // Tapping the ad moves on to the side menu activity, and after 200 of idle time a browser
        // intent for the ad's page has also been started.
        splash.findViewById(R.id.splashImage).performClick();
        SideMenuActivity side = (SideMenuActivity) Phone.follow(splash);
        Phone.idle(200);
        Intent browser = shadowOf(side).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8080/pages/jazz-club.html", browser.getDataString());

        List<String> screen = Phone.texts(side.findViewById(R.id.content_frame));
        assertTrue(screen.toString(), screen.contains("row: JAZZ FM | Smooth jazz around the clock"));
        assertTrue(screen.toString(), screen.contains("row: JAZZ FM BLUES | Blues and soul"));
        assertTrue(Phone.menu(side).containsAll(Arrays.asList("HOME", "BROWSE", "NEWS", "WEATHER", "Facebook")));
    }
}
