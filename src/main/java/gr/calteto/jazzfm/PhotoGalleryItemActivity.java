/*
 * Shows a full-screen, swipeable gallery of images handed over in the launching Intent, opening at
 * a chosen index. onCreate stores the "list" extra in the static photoGalleryList and reads
 * "position", then attaches the inner PhotoGalleryItemAdapter. The adapter reads that static list
 * on every call, so the list must be set before the adapter is attached. Each page inflates a row,
 * loads one image asynchronously through Universal Image Loader and makes it zoomable with
 * PhotoViewAttacher. Back and any menu item close the activity with no exit transition.
 */
package gr.calteto.jazzfm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.xgc1986.parallaxPagerTransformer.ParallaxPagerTransformer;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoGalleryItemActivity extends ActionBarActivity {

    /**
     * Entries from the Intent; each map supplies "imagelink" for the picture and "advlink" for the
     * caption text shown over it.
     */
    static ArrayList<HashMap<String, String>> photoGalleryList;
    /**
     * Loaded from the app assets when the activity is constructed, through the App context; used
     * only for page captions.
     */
    private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_gallery_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String pos = intent.getStringExtra("position");
        // Unchecked cast: the extra must be a serialized ArrayList of String-to-String HashMaps,
        // or getCount and instantiateItem fail.
        photoGalleryList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("list");

        ViewPager pager = (ViewPager) findViewById(R.id.pagerPhotoGallery);
        pager.setAdapter(new PhotoGalleryItemAdapter(App.getContext()));
        // The transformer is given the id of the image view inside each page, so that view is the
        // one shifted for the parallax effect while swiping.
        pager.setPageTransformer(false, new ParallaxPagerTransformer(R.id.image));
        // Called after setAdapter so the pager has pages to select; "3" opens the fourth image,
        // while a missing or non-numeric extra makes parseInt throw.
        pager.setCurrentItem(Integer.parseInt(pos));
    }

    @Override
    public void onBackPressed() {

        hideAnim();
    }

    /**
     * overridePendingTransition(0, 0) right after finish replaces the default exit animation with
     * none.
     */
    private void hideAnim() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home/up button, closes the activity; the superclass
        // result is still returned.
        hideAnim();
        return super.onOptionsItemSelected(item);
    }

    class PhotoGalleryItemAdapter extends PagerAdapter {

        LayoutInflater mLayoutInflater;
        private DisplayImageOptions options;

        PhotoGalleryItemAdapter(Context context) {

            mLayoutInflater = LayoutInflater.from(context);

            // Transparent placeholders for an empty URI, a failure and the loading phase keep a
            // page blank rather than showing a stale or broken picture; images are cached on disk
            // and scaled exactly to the target size.
            options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(android.R.color.transparent)
                    .showImageOnFail(android.R.color.transparent)
                    .showImageOnLoading(android.R.color.transparent)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the page view returned by instantiateItem, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One page per list entry; a list with no entries gives an empty pager.
            return photoGalleryList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // attachToRoot is false because the view is added to the container explicitly at the
            // end of this method.
            View view = mLayoutInflater.inflate(R.layout.photo_gallery_row, container, false);
            assert view != null;
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            // The attacher is created before any bitmap exists; update() in onLoadingComplete
            // makes it recompute zoom bounds for the new image.
            final PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
            final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.loading);

            final TextView title = (TextView) view.findViewById(R.id.title);
            title.setTextColor(Color.WHITE);
            title.setTypeface(font_light);
            title.setTextSize(20);
            final String title_txt = photoGalleryList.get(position).get("advlink");
            title.setText(title_txt);

            // The tinted background is applied only when there is caption text, so pages without
            // one show no empty bar.
            if ((title_txt != null) && (title_txt.length() > 0))
                title.setBackgroundColor(getResources().getColor(R.color.blur_header));

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // loadImage, not displayImage, is used: the listener sets the bitmap itself. The
            // spinner is shown while loading and hidden on both failure and completion.
            imageLoader.loadImage(photoGalleryList.get(position).get("imagelink"), options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                    imageView.setImageBitmap(loadedImage);
                    mAttacher.update();
                }
            });

            container.addView(view, 0);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so identity is a plain
            // equality check.
            return view.equals(object);
        }

        /**
         * No adapter state is kept; restoring ignores anything given and saveState returns null.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
