// Stand-in for the Yalantis side menu, the project's variant (yalantis.com.sidemenu): a screen the menu switches to.
package yalantis.com.sidemenu.interfaces;

import android.graphics.Bitmap;

public interface ScreenShotable {

    void takeScreenShot();

    Bitmap getBitmap();
}
