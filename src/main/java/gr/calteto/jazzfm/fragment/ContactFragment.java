/*
 * Builds the contact screen from values held in static AppService fields: an optional contact
 * text, a logo loaded by URL, and four rows (email, phone, website, map). Each row is shown only
 * when its value is present, and a tap hands off to another app with an Intent. The email row
 * sends mail, the phone row dials after a runtime permission check, and the website and map rows
 * open a browser after a network check. All values are read once, when the view is created, and
 * the AppService blurredbackground flag picks the background colours for the container and each
 * row.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import widgets.InternetAvailability;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class ContactFragment extends Fragment   implements ScreenShotable{
  	  /**
  	   * Returned unchanged by getBitmap to meet the ScreenShotable contract.
  	   */
  	  private Bitmap bitmap;
	  private View containerView;
	  /**
	   * Both typefaces are loaded from app assets when the fragment object is constructed, so
	   * App.getContext() must already return a context at that point.
	   */
	  private Typeface font_light = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condlight.ttf");
	    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned its layout, so the container lookup finds the
        // FrameLayout inflated there.
        containerView = view.findViewById(R.id.container);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View view;
    /**
     * No-argument factory: nothing is placed in a Bundle, and all content comes from AppService
     * when the view is built.
     */
    public static ContactFragment newInstance() {
        ContactFragment contactFragment = new ContactFragment();
        return contactFragment;
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         // attachToRoot is false because the fragment manager attaches the returned view to the
         // container itself.
         view = inflater.inflate(R.layout.fragment_contact, container, false);
        // Toolbar text is set through static SideMenuActivity methods, so the host activity must
        // have built its toolbar before this runs.
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name),App.getContext().getResources().getString(R.string.contact));
        SideMenuActivity.hideFavoriteIcon(false);
        // All four rows use the same child ids (rd_title, rd_icon), so each lookup is scoped to
        // its own row; a lookup from the root view would return the first matching row instead.
        LinearLayout email = (LinearLayout)view.findViewById(R.id.email);
        TextView emailTxt = (TextView)email.findViewById(R.id.rd_title);  
        ImageView emailImg = (ImageView)email.findViewById(R.id.rd_icon);

        LinearLayout phone = (LinearLayout) view.findViewById(R.id.phone);
        TextView phoneTxt = (TextView)phone.findViewById(R.id.rd_title); 
        ImageView phoneImg = (ImageView)phone.findViewById(R.id.rd_icon); 

        LinearLayout website = (LinearLayout)view.findViewById(R.id.website);
        TextView websiteTxt = (TextView)website.findViewById(R.id.rd_title); 
        ImageView websiteImg = (ImageView)website.findViewById(R.id.rd_icon); 
        
        LinearLayout map = (LinearLayout)view.findViewById(R.id.map);
        TextView mapTxt = (TextView)map.findViewById(R.id.rd_title); 
        ImageView mapImg = (ImageView)map.findViewById(R.id.rd_icon); 
        
        // These are captured in final locals so the anonymous click listeners below can use them;
        // later changes to AppService are not seen until the view is rebuilt.
        final String emailStr = AppService.email;
        final String phoneStr = AppService.phone;
        final String websiteStr = AppService.website;

        FrameLayout containerFrm = (FrameLayout)view.findViewById(R.id.container);
        String hasBlur = AppService.blurredbackground;
        // Only the exact string "yes" selects the blurred colour; null or any other value gives
        // the non-blur colour. The same test is repeated for every row.
        if(hasBlur!=null && hasBlur.equals("yes")) containerFrm.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_bg_blur)); else containerFrm.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_bg_blur_no)); 

    	String contact = AppService.contact;
    	// The text is replaced only when it is non-null and not the literal "take3dsenglish";
    	// otherwise the layout's own text stays as it is.
    	if(contact!=null && !contact.equals("take3dsenglish")){
    		TextView contactTxt = (TextView)view.findViewById(R.id.contactTxt);
    		contactTxt.setTextSize(18);
    		contactTxt.setTypeface(font_bold);
    		contactTxt.setText(contact);
    	}
    	
	     //logo
        ImageView logoImg =(ImageView)view.findViewById(R.id.logoImg);
    	String url = AppService.logolink;
		DisplayImageOptions options;	
		ImageLoader imageLoader = ImageLoader.getInstance(); 
		// The singleton is initialised with a default configuration before displayImage is called,
		// because the loader needs a configuration first.
		imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
		
		// A failed load or an empty URI both leave a transparent image, so a missing logo shows
		// nothing rather than a broken placeholder.
		options = new DisplayImageOptions.Builder()
		.showImageOnFail(android.R.color.transparent)
		.showImageForEmptyUri(android.R.color.transparent)
		.resetViewBeforeLoading(false)
		.cacheOnDisk(true)
		.build();
				
		// A null or empty link is passed on as "", which makes the showImageForEmptyUri option
		// apply instead of a network load.
		if(url!=null && url.length()>0){
			Uri imageUri = Uri.parse(url);
			imageLoader.displayImage(imageUri.toString() , logoImg, options);
		}else imageLoader.displayImage( "", logoImg, options); 
        
        // The row is shown only when a value is set; otherwise it is GONE and takes no space in
        // the layout.
        if(emailStr!=null && !emailStr.equals("take3dsenglish")){
        	email.setVisibility(View.VISIBLE);
			emailTxt.setText(emailStr); 
			emailTxt.setTypeface(font_bold); 
			emailImg.setImageResource(R.drawable.message_mail); 
			emailImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));
			// EXTRA_EMAIL takes an array of recipient addresses, so the single address is wrapped
			// in a one-element array.
			final String[] emailarr =  new String[] {emailStr};
	        
    		if(hasBlur!=null && hasBlur.equals("yes")) email.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list)); else email.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no)); 
    		email.setOnClickListener(new View.OnClickListener() {
				         @Override 
				         public void onClick(View view) {
				             Intent intent = new Intent(Intent.ACTION_SEND);
				             intent.putExtra(Intent.EXTRA_EMAIL, emailarr);
				             // The message/rfc822 type limits the apps offered to those that
				             // handle email.
				             intent.setType("message/rfc822");
				            startActivity(intent);
				     	}
	        });
    
        }else email.setVisibility(View.GONE);
   
        if(phoneStr!=null && !phoneStr.equals("take3dsenglish")){
        	phone.setVisibility(View.VISIBLE);
			phoneTxt.setText(phoneStr); 
			phoneTxt.setTypeface(font_bold); 
			phoneImg.setImageResource(R.drawable.phone); 
			phoneImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));
		 
    		if(hasBlur!=null && hasBlur.equals("yes")) phone.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list)); else phone.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no)); 
    		phone.setOnClickListener(new View.OnClickListener() {
				         @Override
				         public void onClick(View v) {
			                
			                 // If CALL_PHONE has not been granted, the tap only asks for it
			                 // (request code 0). The call is placed on a later tap, once the
			                 // permission is granted.
			                 if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			                     ActivityCompat.requestPermissions(getActivity(),
			                             new String[]{Manifest.permission.CALL_PHONE},
			                             0);
			                 } else { 
			                     Intent callIntent = new Intent(Intent.ACTION_CALL);
			                     // The phone value is appended unchanged to the tel: scheme; for
			                     // example "2101234567" becomes "tel:2101234567".
			                     callIntent.setData(Uri.parse("tel:"+phoneStr));
			                     startActivity(callIntent);
			                 }
			                
				     	}
	        });
    
        }else phone.setVisibility(View.GONE);
        
      
        
        if(websiteStr!=null && !websiteStr.equals("take3dsenglish")){
        	String websiteStrTxt = websiteStr;
        	
        	if(websiteStr.startsWith("http://")) websiteStrTxt = websiteStr.replace("http://", ""); else if(websiteStr.startsWith("https://")) websiteStrTxt = websiteStr.replace("https://", "");
        	website.setVisibility(View.VISIBLE);
        	
			websiteTxt.setText(websiteStrTxt); 
			websiteTxt.setTypeface(font_bold); 
			websiteImg.setImageResource(R.drawable.web); 
			websiteImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));
			
    		if(hasBlur!=null && hasBlur.equals("yes")) website.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list)); else website.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no)); 
    		website.setOnClickListener(new View.OnClickListener() {
				         @Override
				         public void onClick(View v) {
				        	 // With no network, no browser is launched; an alert crouton is shown
				        	 // through the activity instead.
				        	 if(InternetAvailability.isNetworkAvailable()){
	                            Uri uriUrl = Uri.parse(websiteStr);
	                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	                            startActivity(launchBrowser);
				        	 } else  
	            				SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
				          }
	        });
    
        }else website.setVisibility(View.GONE);
  
        
        String longitude = AppService.longitude;
    	String latitude = AppService.latitude;
        // The row needs both coordinates to be present, but they are used only as this gate. The
        // tap opens AppService.mapslink.
        if(longitude!=null && !longitude.equals("take3dsenglish") && latitude!=null && !latitude.equals("take3dsenglish")){
        	map.setVisibility(View.VISIBLE);
        	
			mapTxt.setText(App.getContext().getResources().getString(R.string.locateus)); 
			mapTxt.setTypeface(font_bold); 
			mapImg.setImageResource(R.drawable.map); 
			mapImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));
  		 
    		if(hasBlur!=null && hasBlur.equals("yes")) map.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list)); else map.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no)); 
    	    
    		map.setOnClickListener(new View.OnClickListener() {
				         @Override
				         public void onClick(View v) {
				        	 if(InternetAvailability.isNetworkAvailable()){
	                            // mapslink is read when the tap happens, not when the view is
	                            // created, unlike the other rows' captured values.
	                            Uri uriUrl = Uri.parse(AppService.mapslink);
	                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
	                            startActivity(launchBrowser);
				        	 } else  
	            				SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
				          }
	        });
    
        }else map.setVisibility(View.GONE);

    	 
        
        return view;
    }
	@Override
    public void takeScreenShot() {
        // Starts a thread whose run body is empty, so no screenshot is taken and bitmap is left
        // unchanged.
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
