// Stand-in for the Yalantis side menu, the project's variant (yalantis.com.sidemenu): builds the menu entries and switches screens.
package yalantis.com.sidemenu.util;

import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import yalantis.com.sidemenu.interfaces.Resourceble;
import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class ViewAnimator<T extends Resourceble> {

    private final ActionBarActivity activity;
    private final List<T> list;
    private final ViewAnimatorListener animatorListener;
    private ScreenShotable screenShotable;

    public ViewAnimator(ActionBarActivity activity, List<T> items, ScreenShotable screenShotable,
                        DrawerLayout drawerLayout, ViewAnimatorListener animatorListener) {
        this.activity = activity;
        this.list = items;
        this.screenShotable = screenShotable;
        this.animatorListener = animatorListener;
    }

    public void showMenuContent() {
        animatorListener.disableHomeButton();
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, activity.getResources().getDisplayMetrics());
        for (final T item : list) {
            LinearLayout view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            view.setPadding(0, size / 5, 0, size / 5);
            view.setBackgroundColor(Color.argb(200, 0, 0, 0));

            ImageView icon = new ImageView(activity);
            if (item.getImageRes() != 0) {
                icon.setImageResource(item.getImageRes());
            } else {
                ImageLoader.getInstance().displayImage(item.getImageUrl(), icon);
            }
            view.addView(icon, new LinearLayout.LayoutParams(size, size));

            TextView name = new TextView(activity);
            name.setText(item.getName());
            name.setTextColor(Color.WHITE);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            view.addView(name);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screenShotable = animatorListener.onSwitch(item, screenShotable, (int) v.getY() + v.getHeight() / 2);
                    animatorListener.enableHomeButton();
                }
            });
            animatorListener.addViewToContainer(view);
        }
    }

    public interface ViewAnimatorListener {

        ScreenShotable onSwitch(Resourceble slideMenuItem, ScreenShotable screenShotable, int position);

        void disableHomeButton();

        void enableHomeButton();

        void addViewToContainer(View view);
    }
}
