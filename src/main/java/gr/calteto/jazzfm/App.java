/*
 * Keeps the Application instance in a static field that is set in onCreate, so getContext returns
 * null until that has run.
 */
package gr.calteto.jazzfm;

import android.app.Application;
import android.content.Context;

public class App extends Application {
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    public static Context getContext() {
        return mContext;
    }
}
