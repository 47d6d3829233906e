/*
 * Runs the live station screen of a radio player. It reads the selected station and the feature
 * switches from AppService, loads the station logo, then starts, resumes, switches or keeps
 * stopped the stream, and keeps a custom player notification in step with it. Two repeating timers
 * drive the labels. One polls artist and song every 2 seconds and, on a change, fetches cover art;
 * the other reads the program schedule from a local database every 8 seconds and swaps the labels
 * between program and song. Most views, animations and flags are static, so the public static
 * methods act on the most recently built view. Label changes run as chained animations: an exit
 * chain hides each view in turn, then setMetadataInfoAfterAnim plays an entry chain, and
 * isSettingMetadata marks that entry chain so clearMetadata waits for it to finish.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;

import db.ProgramDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.MainActivity;
import gr.calteto.jazzfm.NotificationPlayerReceiver;
import gr.calteto.jazzfm.ProgramItemActivity;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.RateActivity;
import gr.calteto.jazzfm.SideMenuActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import widgets.InternetAvailability;
import widgets.JSONRetriever;
import widgets.TinyUrl;
import widgets.Vcontrol;

/**
 * Receives system volume changes from the shared Vcontrol so the seek bar can follow them.
 */
public class PlayerNowFragment extends Fragment implements Vcontrol.VolumeChangeListener {

    /**
     * Root view inflated in onCreateView and returned to the fragment manager.
     */
    View view;
    /**
     * Latest schedule row returned by getProgramInfo. It is written on the program timer thread
     * and read when the program image is clicked.
     */
    HashMap<String, String> programHash;
    /**
     * Last station logo bitmap from the first logo load. The notification uses it when a later
     * logo reload is cancelled.
     */
    static Bitmap logoBitmapTmp;
    /**
     * True from the start of setMetadataInfoAfterAnim until its last entry animation ends. While
     * it is true, clearMetadata retries later instead of starting an exit chain over the entry
     * chain.
     */
    private static boolean isSettingMetadata = false;

    /**
     * Dividers that are hidden and shown together with the two metadata labels.
     */
    static View div1, div2;
    /**
     * Feature flags derived in onCreateView from AppService "yes"/other strings. hasProgram is set
     * only by showProgramOrMetadata.
     */
    static boolean hasShare, hasRate, hasMetadata, hasCoverArt, hasProgram;
    static ProgressWheel wheel;
    /**
     * Repeating schedule poll. Every place that stops it purges, cancels and nulls it, so a
     * non-null value means a poll is live.
     */
    public static Timer programTimer;
    /**
     * tmpTimer retries clearMetadata once per second while an entry chain runs; metaTimer runs
     * parseMetaInfo every 2 seconds.
     */
    static Timer tmpTimer, metaTimer;
    static TextView mtitleLabel, msongLabel;
    /**
     * oldArtist/oldTitle hold the last pair fetchMetaAlbum acted on, and logoLink holds the
     * resolved logo URI reused for every logo reload.
     */
    static String streaming, codec, logo, station, imageLink, oldArtist, oldTitle, oldProgramTitle, logoLink, noImageStation, moto, stationId;
    /**
     * The two option sets are identical except for disk caching: logo and program images use the
     * cached set, and notification and cover loads use the uncached one.
     */
    static DisplayImageOptions options, optionsNoCache;
    static ImageView img, programImg, logoBorder;
    static ImageLoader imageLoader;
    static ToggleButton playStopBtn;
    /**
     * When true, forces parseMetaInfo and fetchMetaAlbum to treat the current pair as new even if
     * it is unchanged. fetchMetaAlbum resets it to false.
     */
    static Boolean runningAgain = false;
    /**
     * Animation objects are loaded once per onCreateView and shared. Each use reassigns their
     * listeners, so the most recent setAnimationListener call decides what runs when an animation
     * ends.
     */
    static Animation animationTitle, animationTitleClear, animationArtist, animationArtistClear;
    static Animation animationImageClear, animationNowOnAir, animationNowOnAirClear;
    static Animation animationRate, animationRateClear, animationShare, animationShareClear;
    static TextView nowonairTxt;
    static ImageButton rateButton, shareBtn;
    static LinearLayout metadataLnr, nowonairLnr, main_lnr;
    /**
     * volumeSeekBarBeingAdjusted is true while the user drags the seek bar, so volumeChanged does
     * not move the thumb under the finger.
     */
    boolean volumeSeekBarBeingAdjusted = false, isTablet;
    SeekBar seekBar;
    /**
     * Result of the rate permission request: -1 before the reply or on failure, otherwise the
     * server's "voted" integer.
     */
    static int canVote = 0;
    /**
     * Player handed to Vcontrol for volume control only; released in onDestroyView.
     */
    MediaPlayer mp;
    /**
     * Activity captured in onCreateView. Static methods and background threads use it to post work
     * to the UI thread and to build intents.
     */
    static Activity activity;
    /**
     * currentArtist/currentSong hold the last metadata pair seen by parseMetaInfo, reset to ""
     * when the stream reports none. The rate request and the program timer's fall-back display
     * read them.
     */
    static String currentArtist, currentSong, enablemetadata, enablemetadatacover, enableShare, enablerating, enableProgram;
    /**
     * Loaded from assets when the fragment object is created, before any view exists, through the
     * application context.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(), "opensans_condbold.ttf");
    /**
     * Every notify and cancel uses the single NOTIFICATION_ID, so each new player notification
     * replaces the previous one. j counts the empty-metadata ticks that parseMetaInfo has handled
     * on this instance.
     */
    int NOTIFICATION_ID = 9160, j = 0;
    /**
     * Plain factory; the fragment takes no arguments.
     */
    public static PlayerNowFragment newInstance() {
        return new PlayerNowFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * tmpArtist holds the last program title animated in clearSetMetadataInfo. Repeated ticks with
     * the same title skip the animation, and showing song metadata resets it to "".
     */
    private String tmpArtist = "";
    private String tmpSong = "";

    /**
     * Builds the screen in a fixed order: hidden labels and fonts, animations, colors, station
     * fields, schedule timer, logo load, volume control, then the play decision and the button
     * listeners. The play decision has three cases: the user had stopped, so stay stopped; the
     * network is up, so resume, switch or start; otherwise show the play state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_player_now, container, false);

        // Decides below whether the logo is fixed at 400dp instead of following the view width.
        isTablet = App.getContext().getResources().getBoolean(R.bool.isTablet);

        // Clearing these per view makes the first non-empty metadata pair differ from
        // oldArtist/oldTitle, so the first poll is treated as a new song.
        firstTimeMetadataAnim = true;
        oldArtist = "";
        oldTitle = "";
        oldProgramTitle = "";
        currentSong = "";
        currentArtist = "";

        // Get metadata status
        enablemetadata = AppService.enablemetadata;
        // These are read as strings and compared with "yes" below; null means off.
        enablemetadatacover = AppService.enablemetadatacover;
        noImageStation = AppService.nostationimage;
        enableShare = AppService.enableshare;
        enablerating = AppService.enablerating;
        enableProgram = AppService.enableprogram;

        // Views go into static fields, so static methods such as clearMetadata reach this view
        // until a newer onCreateView replaces them.
        main_lnr = (LinearLayout) view.findViewById(R.id.main_lnr);
        mtitleLabel = (TextView) view.findViewById(R.id.metaArtist);
        msongLabel = (TextView) view.findViewById(R.id.metaSong);
        img = (ImageView) view.findViewById(R.id.logo);
        logoBorder = (ImageView) view.findViewById(R.id.logoBorder);
        nowonairTxt = (TextView) view.findViewById(R.id.nowonairTxt);
        rateButton = (ImageButton) view.findViewById(R.id.rateButton);
        shareBtn = (ImageButton) view.findViewById(R.id.shareBtn);
        div1 = view.findViewById(R.id.div1);
        div2 = view.findViewById(R.id.div2);
        programImg = (ImageView) view.findViewById(R.id.programImg);
        metadataLnr = (LinearLayout) view.findViewById(R.id.metadataLnr);
        nowonairLnr = (LinearLayout) view.findViewById(R.id.nowonairLnr);
        activity = getActivity();
        wheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        // Everything starts hidden. Because nowonairTxt is invisible, the first
        // clearSetMetadataInfo call skips the exit chain and goes straight to the entry chain.
        mtitleLabel.setText("");
        msongLabel.setText("");
        mtitleLabel.setVisibility(View.INVISIBLE);
        msongLabel.setVisibility(View.INVISIBLE);
        nowonairTxt.setVisibility(View.INVISIBLE);
        rateButton.setVisibility(View.INVISIBLE);
        shareBtn.setVisibility(View.INVISIBLE);
        div1.setVisibility(View.INVISIBLE);
        div2.setVisibility(View.INVISIBLE);
        mtitleLabel.setTypeface(font_bold);
        msongLabel.setTypeface(font_bold);
        nowonairTxt.setTypeface(font_bold);
        // The single-argument setTextSize takes scaled pixels, so these sizes follow the user's
        // font scale.
        mtitleLabel.setTextSize(17);
        msongLabel.setTextSize(20);
        nowonairTxt.setTextSize(16);
        LinearLayout player_lnr = (LinearLayout) view.findViewById(R.id.player_lnr);

        // Entry animations, played by setMetadataInfoAfterAnim.
        animationTitle = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_right);
        animationArtist = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_left);
        animationNowOnAir = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_up);
        animationRate = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_left);
        animationShare = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_right);

        // Exit animations, played by clearSetMetadataInfo and clearMetadata.
        animationTitleClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_right);
        animationArtistClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_left);
        animationNowOnAirClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_down);
        animationRateClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_right);
        animationShareClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_left);
        animationImageClear = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_out_left);

        String hasBlur = AppService.blurredbackground;
        // Only the exact string "yes" selects the first color set; null or any other value selects
        // the second.
        if(hasBlur != null && hasBlur.equals("yes")){ // No blur image set solid color
            msongLabel.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_song_bg));
            shareBtn.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_share_bg));
            player_lnr.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_play_bg));
        }else{ // Blur set transparent bg color
            msongLabel.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_song_bg_blur));
            shareBtn.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_song_bg_blur));
            player_lnr.setBackgroundColor(ContextCompat.getColor(App.getContext(), R.color.radio_play_bg_blur_now));
        }


        // Get current station
        HashMap<String, String> selectedStation = AppService.getSelectedStation();
        // Station fields are read from a string map; any missing key yields null, and streaming
        // and codec are null- and empty-checked before a play.
        streaming = selectedStation.get("streaminglink");
        codec = selectedStation.get("codec");
        logo = selectedStation.get("logo");
        station = selectedStation.get("name");
        stationId = selectedStation.get("onlineid");
        moto = selectedStation.get("moto");

        // Rating needs both the metadata switch and the rating switch; cover art depends only on
        // its own switch.
        hasShare = (enableShare != null && enableShare.equals("yes")) ? true : false;
        hasRate =  (enablemetadata != null && enablemetadata.equals("yes") && enablerating != null && enablerating.equals("yes")) ? true : false;
        hasMetadata =  (enablemetadata != null && enablemetadata.equals("yes")) ? true : false;
        hasCoverArt =  (enablemetadatacover != null && enablemetadatacover.equals("yes")) ? true : false;
        // Stays false until showProgramOrMetadata finds schedule rows; while it is false,
        // parseMetaInfo writes the labels itself.
        hasProgram = false;

        // Starts the schedule timer when a schedule exists. Its first tick runs at once on the
        // timer thread and posts its label work to the UI thread.
        showProgramOrMetadata();

        // Load station logo image
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
        // A failed load or an empty URI shows a transparent image, and the view is cleared before
        // each load so an old picture never lingers.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .build();

        optionsNoCache = new DisplayImageOptions.Builder()
                .showImageOnFail(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(false)
                .build();

        // if image exists then use it else take from backend or blank
        if(logo != null && !logo.equals("take3dsenglish")){
            logoLink = logo;
        }else if(noImageStation != null && !noImageStation.equals("take3dsenglish")){
            logoLink = noImageStation;
        }else{
            logoLink = "drawable://" + R.drawable.no_station;
        }

        // loadImage rather than displayImage, so sizing and the bitmap assignment happen by hand
        // in the callback once the view has been laid out.
        imageLoader.loadImage(logoLink, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                logoBitmapTmp = loadedImage;
                img.setImageBitmap(loadedImage);

                // Starts from the view's current width. With more than one stream in
                // PlayerFragment.CONTENT it shrinks by 50dp; for example, a 1080px width at
                // density 3 gives 1080 - 150 = 930px.
                int thumbSize = img.getWidth();

                if(PlayerFragment.CONTENT.size() > 1) { // Multiple streaming
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, App.getContext().getResources().getDisplayMetrics());
                    thumbSize = img.getWidth() - (int) px;
                }

                // On tablets the size is 400dp whatever the width, and main_lnr is narrowed to the
                // same width and centered.
                if(isTablet){ // On tablets fix dimensions to 400dp
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, App.getContext().getResources().getDisplayMetrics());
                    thumbSize = (int) px;

                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(thumbSize, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params1.gravity = Gravity.CENTER;
                    main_lnr.setLayoutParams(params1);
                }

                // One square LayoutParams object is shared by the logo and its border, so the
                // border frames the image exactly.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                logoBorder.setLayoutParams(params);
                img.setLayoutParams(params);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        });

        // Seekbar
        seekBar = (SeekBar) view.findViewById(R.id.volumeSeekBar);
        // The listener added here is removed in onDestroyView, which also releases the player.
        mp = new MediaPlayer();
        Vcontrol.sharedVolumeControl().configure(activity, mp);
        Vcontrol.sharedVolumeControl().addVolumeChangeListener(this);
        Vcontrol.sharedVolumeControl().startVolumeMonitor();

        // Set seekbar listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            // Maps the 0-100 progress to a 0.0-1.0 volume, so 35 becomes 0.35. Only user moves are
            // forwarded, so setProgress calls from volumeChanged do not loop back into setVolume.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser) {
                    Vcontrol.sharedVolumeControl().setVolume((float) (progress / 100.0));
                }
            }


            // Drag start and end toggle the flag that keeps volumeChanged from overriding the
            // thumb mid-drag.
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                volumeSeekBarBeingAdjusted = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
                volumeSeekBarBeingAdjusted = false;
            }
        });

        // Play stop button
        playStopBtn = (ToggleButton) view.findViewById(R.id.playStopBtn);

        // A stop by the user survives view rebuilds: the metadata is cleared, the stream is
        // stopped and the notification is removed.
        if(AppService.userStoppedAudio){
            if(hasMetadata){
                // Clear metadata
                clearMetadata();
            }
            SideMenuActivity.showNowPlaying(false);
            playStopBtn.setBackgroundResource(R.drawable.play);
            AppService.stopStreaming();
            NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);

        }else if (InternetAvailability.isNetworkAvailable()) {

            // getPlayerStatus returns a Boolean, so null counts as not streaming.
            if(AppService.getPlayerStatus() != null && AppService.getPlayerStatus()) { // Is streaming

                // Get the old streaming
                String oldStreaming = AppService.returnStreaming();
                // Same URL as the running stream: only the UI is re-synced and metadata polling
                // restarts; playback is not restarted.
                if(streaming != null && streaming.equals(oldStreaming)) { // Same as current streaming just update UI
                    SideMenuActivity.showNowPlaying(true);
                    if(hasMetadata) {
                        startMetaParsing();
                    }
                    playStopBtn.setChecked(true);
                    playStopBtn.setBackgroundResource(R.drawable.stop);
                }else{ // different streaming update UI and play new streaming
                    // A different stream is stopped and its notification removed before the new
                    // one starts.
                    AppService.stopStreaming();

                    NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);

                    // Plays only when both the URL and the codec are non-empty; otherwise an alert
                    // is shown and the now-playing marker is cleared.
                    if(streaming != null && streaming.length() > 0 && codec != null && codec.length() > 0) {

                        SideMenuActivity.showNowPlaying(true);
                        // Shows the spinner in place of the button until closeDialog is called.
                        pBarAnimation();
                        AppService.setSong(streaming, codec, station);
                        playStopBtn.setChecked(true);
                        playStopBtn.setBackgroundResource(R.drawable.stop);
                        if(hasMetadata) {
                            startMetaParsing();
                        }
                    }else{
                        SideMenuActivity.showNowPlaying(false);
                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_streaming_found), Style.ALERT);
                    }
                }

            }else{

                // Nothing is playing, so the stream starts. The notification is posted first with
                // the launcher icon when the load starts, then replaced with the logo when it
                // completes, or with the cached logo or launcher icon on cancel or failure.
                imageLoader.loadImage(logoLink, optionsNoCache, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(),
                                R.mipmap.ic_launcher));
                    }
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        setNotificationPlayer(station, moto, loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        if(logoBitmapTmp != null){
                            setNotificationPlayer(station, moto, logoBitmapTmp);
                        }else {
                            setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                    }
                });

                // Starts playback and metadata polling right after asking for the logo, without
                // waiting for the image.
                SideMenuActivity.showNowPlaying(true);
                AppService.setSong(streaming, codec, station);
                playStopBtn.setChecked(true);
                playStopBtn.setBackgroundResource(R.drawable.stop);
                if(hasMetadata) {
                    startMetaParsing();
                }
            }

        }else{

            // No network: show the play state and leave the stream untouched.
            SideMenuActivity.showNowPlaying(false);
            playStopBtn.setBackgroundResource(R.drawable.play);
            playStopBtn.setChecked(false);
        }

        // A ToggleButton flips its checked state before onClick runs, so isChecked() true here
        // means the user has just pressed play.
        playStopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (InternetAvailability.isNetworkAvailable()) {

                    if (playStopBtn.isChecked()) { // Player stopped user wants to play

                        // Clearing the stop flag lets the next onCreateView resume playback
                        // instead of staying stopped.
                        AppService.userStoppedAudio = false;
                        SideMenuActivity.showNowPlaying(true);

                        // Same notification sequence as the start-up branch: launcher icon first,
                        // then the logo or a fallback image.
                        imageLoader.loadImage(logoLink, optionsNoCache, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(),
                                        R.mipmap.ic_launcher));
                            }

                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setNotificationPlayer(station, moto, loadedImage);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                if(logoBitmapTmp != null){
                                    setNotificationPlayer(station, moto, logoBitmapTmp);
                                }else {
                                    setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                                }
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));
                            }
                        });

                        pBarAnimation();
                        playStopBtn.setBackgroundResource(R.drawable.stop);

                        // The spinner and stop image are shown before this check, so an empty URL
                        // or codec leaves the stop image with only the alert.
                        if (streaming != null && streaming.length() > 0 && codec != null && codec.length() > 0) {
                            AppService.setSong(streaming, codec, station);
                            if(hasMetadata) {
                                startMetaParsing();
                            }
                        } else {
                            SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_streaming_found), Style.ALERT);
                        }

                        // Restarts the schedule timer, because stopping through clearMetadata
                        // cancels programTimer.
                        if (enableProgram != null && enableProgram.equals("yes") && PlayerFragment.programList != null && PlayerFragment.programList.size() > 0) {
                            showProgramOrMetadata();
                        }

                    } else { // Player started user wants to stop

                        // Marks the stop as the user's, so rebuilt views keep the player stopped.
                        AppService.userStoppedAudio = true;
                        if(hasMetadata) {
                            // Clear metadata
                            clearMetadata();
                        }
                        SideMenuActivity.showNowPlaying(false);
                        playStopBtn.setBackgroundResource(R.drawable.play);
                        AppService.stopStreaming();

                        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(NOTIFICATION_ID);
                    }

                } else {
                    // Without network only the alert is shown; the stream is neither started nor
                    // stopped.
                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                }
            }
        });


        // Share button
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);

                if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                        // Share text only, without a screenshot
                        new Thread(new Runnable() {
                            public void run() {

                                String packagename = App.getContext().getPackageName();
                                // Store listing link built from the package name; the short link
                                // derived from it is added to the share text.
                                final String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;

                                // In song mode msongLabel holds the song and mtitleLabel the
                                // artist. For artist "A" and song "B" the text becomes "B - A", a
                                // blank line and the short link, then the full link is appended
                                // after another blank line.
                                String shareTitle = msongLabel.getText().toString();
                                String shareSubTitle = mtitleLabel.getText().toString();
                                String shareTxt = TinyUrl.getTinyUrl(googleplayLink);

                                // An empty song label leaves only the short link before the full
                                // link is appended.
                                if (shareTitle != null && shareTitle.length() > 0) {
                                    shareTxt = shareTitle + " - " + shareSubTitle + "\n\n" + TinyUrl.getTinyUrl(googleplayLink);
                                }

                                Intent sendIntent = new Intent();

                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt + " \n\n " + googleplayLink);
                                sendIntent.setType("text/plain");
                                activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));
                            }
                        }).start();

                    } else {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                } else {
                    new Thread(new Runnable() {
                        public void run() {

                            // Captures the whole window decor view as the shared image; a save
                            // failure is only printed and the share still goes ahead.
                            View relativeLayout = activity.getWindow().getDecorView();
                            Bitmap btmp = AppService.captureScreen(relativeLayout);

                            if(btmp != null) {
                                try {
                                    AppService.saveImage(btmp, App.getContext());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            String packagename = App.getContext().getPackageName();
                            final String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;

                            String shareTitle = msongLabel.getText().toString();
                            String shareSubTitle = mtitleLabel.getText().toString();
                            String shareTxt = TinyUrl.getTinyUrl(googleplayLink);

                            if (shareTitle != null && shareTitle.length() > 0) {
                                shareTxt = shareTitle + " - " + shareSubTitle + "\n\n" + TinyUrl.getTinyUrl(googleplayLink);
                            }

                            Intent sendIntent = new Intent();

                            sendIntent.setAction(Intent.ACTION_SEND);

                            // Unlike the text-only branch, this text has no full store link
                            // appended.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);

                            sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(App.getContext(), btmp));
                            sendIntent.setType("image/*");
                            activity.startActivity(Intent.createChooser(sendIntent, App.getContext().getString(R.string.sent_to)));
                        }
                    }).start();
                }
            }
        });


        // Rate button
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The rate endpoint is the app domain string followed by the rate parser path
                // string.
                String appdomain = App.getContext().getResources().getString(R.string.appdomain);
                String parserRateSong = App.getContext().getResources().getString(R.string.parserratesong);
                String urlRateSong = appdomain +  parserRateSong;

                new Thread(new Runnable() {
                    public void run() {

                        // Reset to -1 first, so an IO error, a JSON error or an empty reply all
                        // end in the no-internet branch below.
                        canVote = -1;
                        try { // check from parser if can vote

                            // from parser check if can vote
                            String songTitle = currentArtist + " - " + currentSong;
                            // Form-encoded body: each key and value is URL-encoded as UTF-8, pairs
                            // are joined with "&", and the device's ANDROID_ID is sent as
                            // deviceToken.
                            String data = URLEncoder.encode("give_permission", "UTF-8") + "=" + URLEncoder.encode(App.getContext().getResources().getString(R.string.give_permission), "UTF-8");
                            data += "&" + URLEncoder.encode("title", "UTF-8") + "=" + URLEncoder.encode(songTitle, "UTF-8");
                            data += "&" + URLEncoder.encode("station", "UTF-8") + "=" + URLEncoder.encode(station, "UTF-8");
                            data += "&" + URLEncoder.encode("station_id", "UTF-8") + "=" + URLEncoder.encode(stationId, "UTF-8");
                            data += "&" + URLEncoder.encode("deviceToken", "UTF-8") + "=" + URLEncoder.encode(Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID), "UTF-8");


                            // Sends the body to the endpoint and returns the reply text; getInt
                            // throws JSONException when "voted" is missing or not a number.
                            String resp = JSONRetriever.main(urlRateSong, data);
                            if(resp != null && resp.length() > 0) {
                               JSONObject dataObject = new JSONObject(resp);
                                canVote = dataObject.getInt("voted");
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // The finally block runs after success or a caught failure, and the
                            // result is shown only while the fragment is still attached.
                            if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {

                                    // 1 opens the rating screen with the labels' title and the
                                    // station, 0 shows the not-allowed message, and any other
                                    // value shows the no-internet alert.
                                    if (canVote == 1) { // parserCanVote
                                        Intent intent = new Intent(activity, RateActivity.class);
                                        intent.putExtra("title", mtitleLabel.getText() + " - " + msongLabel.getText());
                                        intent.putExtra("station", station);
                                        intent.putExtra("station_id", stationId);
                                        startActivity(intent);

                                    }else if (canVote == 0){
                                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.disallow_song_vote), Style.INFO);
                                    }else{
                                        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_internet), Style.ALERT);
                                    }
                                }
                            });
                            }
                        }
                    }
                }).start();

            }
        });

        // App sharing is offered only when hasShare is set. It shares the app name and short link
        // and follows the same three permission cases as the song share.
        ImageButton shareAppBtn = (ImageButton) view.findViewById(R.id.shareAppBtn);

        if(hasShare) {
            shareAppBtn.setVisibility(View.VISIBLE);

            shareAppBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.sent_to), Style.INFO);

                    if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            // Share text only, without a screenshot
                            new Thread(new Runnable() {
                                public void run() {

                                    String packagename = App.getContext().getPackageName();
                                    final String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;

                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    // Text-only app share: the app name, a blank line and the
                                    // short link, without a screenshot.
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, App.getContext().getResources().getString(R.string.app_name) + "\n\n" + TinyUrl.getTinyUrl(googleplayLink));
                                    sendIntent.setType("text/plain");
                                    activity.startActivity(Intent.createChooser(sendIntent, "Share via..."));
                                }
                            }).start();

                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    } else {
                        new Thread(new Runnable() {
                            public void run() {

                                // Same screenshot capture as the song share; a null bitmap skips
                                // the save and is still passed to getImageUri.
                                View relativeLayout = activity.getWindow().getDecorView();
                                Bitmap btmp = AppService.captureScreen(relativeLayout);

                                if(btmp != null) {
                                    try {
                                        AppService.saveImage(btmp, App.getContext());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                String packagename = App.getContext().getPackageName();
                                final String googleplayLink = "https://play.google.com/store/apps/details?id=" + packagename;

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, App.getContext().getResources().getString(R.string.app_name) + "\n\n" + TinyUrl.getTinyUrl(googleplayLink));
                                sendIntent.putExtra(Intent.EXTRA_STREAM, AppService.getImageUri(App.getContext(), btmp));
                                sendIntent.setType("image/*");
                                activity.startActivity(Intent.createChooser(sendIntent, App.getContext().getString(R.string.sent_to)));
                            }
                        }).start();
                    }
                }
            });

        }else{
            shareAppBtn.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Starts the 8-second schedule poll only when programs are enabled and
     * PlayerFragment.programList has rows; otherwise it changes nothing.
     */
    private void showProgramOrMetadata(){

        if(enableProgram != null && enableProgram.equals("yes") && PlayerFragment.programList != null && PlayerFragment.programList.size() > 0){

            int programSize = PlayerFragment.programList.size();
            // hasProgram true stops parseMetaInfo from writing the labels directly; from then on
            // the schedule timer decides what is shown.
            hasProgram = programSize > 0 ? true : false;

            if(programSize > 0) {

                // Starting false makes the first tick that finds a row display the program.
                showProgramInfo = false;


                // Launch showing program either in radio or program item
                if (programTimer != null) {
                    // The old timer is stopped before a new one is created, so only one schedule
                    // poll runs.
                    programTimer.purge();
                    programTimer.cancel();
                    programTimer = null;
                }
                programTimer = new Timer();
                programTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        // Get program and show depending on the time ifrom view

                        programHash = getProgramInfo();

                        // Shows the program only when the last tick did not. While a row keeps
                        // matching, ticks alternate every 8 seconds: tick 1 shows the program,
                        // tick 2 shows the song metadata if there is any, tick 3 shows the program
                        // again.
                        if (programHash != null && programHash.size() > 0 && !showProgramInfo) {

                            final String prImage = programHash.get("image");
                            final String prTitle = programHash.get("title");
                            // convertProgramTime turns the row's start and end values into the
                            // text shown on the second line.
                            final String programTime = AppService.convertProgramTime(programHash.get("timestart"), programHash.get("timeend"));

                            if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {


                                    // Set on the UI thread, so the next tick sees it only after
                                    // this runnable has run.
                                    showProgramInfo = true;

                                    // The program title goes into the artist slot and the time
                                    // range into the song slot; hasRate is false, so programs
                                    // never show the rate button.
                                    clearSetMetadataInfo(showProgramInfo, prTitle, programTime, prImage, hasShare, false);
                                }

                            });
                            }
                        } else {

                            // No row, or the program was shown last tick: switch back to song
                            // metadata.
                            showProgramInfo = false;


                            if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    // Show the current metadata again, if there is any
                                    if (hasMetadata && ((currentArtist != null && currentArtist.length() > 0) || (currentSong != null && currentSong.length() > 0))) {
                                        // Restores the last polled pair with the rating flag; with
                                        // nothing polled, the labels keep their current content.
                                        clearSetMetadataInfo(showProgramInfo, currentArtist, currentSong, "", hasShare, hasRate);
                                    }
                                }
                            });
                            }
                        }
                    }
                }, timeStart, timeDelay);

            } else {

                showProgramInfo = false;

                // Cancel program timer
                if (programTimer != null) {
                    programTimer.purge();
                    programTimer.cancel();
                    programTimer = null;
                }
            }
        }
    }


    /**
     * Only one metadata poll runs at a time: a running one, as flagged by
     * MainActivity.isMetaRunning, is cancelled first. parseMetaInfo then runs at once and every
     * 2000 ms. clearMetadata clears the flag.
     */
    private void startMetaParsing(){

        if(MainActivity.isMetaRunning){
            metaTimer.cancel();
        }

        metaTimer = new Timer();

        MainActivity.isMetaRunning = true;

        metaTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                parseMetaInfo();
            }
        }, 0, 2000);
    }


    /**
     * Schedule poll period of 8000 ms and an initial delay of 0 ms, used by showProgramOrMetadata.
     */
    static int timeDelay = 8000, timeStart = 0;
    /**
     * Whether the schedule timer last put program info on screen; it drives the alternation
     * between program and song.
     */
    static boolean showProgramInfo;
    static boolean firstTimeMetadataAnim;


    /**
     * Runs on the metadata timer thread and moves all of its work to the UI thread through the
     * captured activity.
     */
    private void parseMetaInfo(){

        if(activity != null) {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                String artist = AppService.returnArtist();
                String song = AppService.returnSong();

                // At least one of artist and song must be non-empty; otherwise the empty-metadata
                // branch below runs.
                if ((artist != null && artist.length() != 0) || (song != null && song.length() != 0)) {

                    // New when either value differs from the last pair fetchMetaAlbum recorded.
                    // fetchMetaAlbum records the pair at once, so the next 2-second tick with the
                    // same song does nothing.
                    if (!artist.equals(oldArtist) || !song.equals(oldTitle) || runningAgain) { // If new song is playing

                        currentArtist = artist;
                        currentSong = song;

                        // Fetch metadata info album and cover art
                        fetchMetaAlbum(artist, song);

                        // While a schedule exists, the program timer writes the labels instead.
                        if(!hasProgram) { // If no program metadata will be shown
                            clearSetMetadataInfo(false, artist, song, "", hasShare,hasRate);
                        }

                        // Set notification - can be done only when image loads from call
                        setNotificationPlayer(station, artist + " - " + song, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));

                    }
                } else {

                    // The stream reports no metadata, so the rate request and the program fallback
                    // see an empty pair.
                    currentArtist = "";
                    currentSong = "";

                    // j starts at 0 and is only incremented, so only the first empty tick on this
                    // fragment instance resets the background and the notification; later empty
                    // ticks do nothing.
                    if(j < 1) {

                        j++;
                        SideMenuActivity.setBlurredImage(AppService.backgroundlink, true);

                        // Can be done only when image loads from call
                        setNotificationPlayer(station, moto, BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher));

                        // Replaces the launcher icon in the notification with the station logo
                        // once it loads.
                        imageLoader.loadImage(logoLink, optionsNoCache, new SimpleImageLoadingListener() {
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                setNotificationPlayer(station, moto, loadedImage);
                            }

                        });
                    }
                }
            }
        });
        }
    }

    /**
     * When nowonairTxt is visible, plays an exit chain and calls setMetadataInfoAfterAnim from its
     * last step; otherwise it shows the new content at once. The listeners are set in the same
     * UI-thread pass as startAnimation, before the next frame runs the animation, so they still
     * get its start and end.
     */
    private void clearSetMetadataInfo(final boolean isProgram, final String artist, final String song, String image, final boolean hasShare, final boolean hasRate){


        if(nowonairTxt != null && nowonairTxt.getVisibility() == View.VISIBLE) {

            if(isProgram) {

                boolean showAnim;

                // Example: the same program title on two ticks in a row sets showAnim false, and
                // nothing on screen changes.
                if(tmpArtist.equals(artist)) {
                    showAnim = false;
                }else{
                    showAnim = true;
                    tmpArtist = artist;
                }

                if(showAnim) {

                    // With sharing on, the now-on-air exit starts from the share exit's start
                    // callback; without it, it starts directly.
                    if (hasShare) {
                        shareBtn.startAnimation(animationShareClear);
                        animationShareClear.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                nowonairTxt.startAnimation(animationNowOnAirClear);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                shareBtn.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    } else {
                        nowonairTxt.startAnimation(animationNowOnAirClear);
                    }
                    // Only sets the rate exit listener; the program path does not start the rate
                    // animation itself.
                    animationRateClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rateButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // Program exit order: now-on-air, then the artist label with div2, then the
                    // song label with div1, then the new content.
                    animationNowOnAirClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            nowonairTxt.setVisibility(View.INVISIBLE);
                            mtitleLabel.startAnimation(animationTitleClear);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animationTitleClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mtitleLabel.setVisibility(View.GONE);
                            div2.setVisibility(View.GONE);
                            msongLabel.startAnimation(animationArtistClear);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    animationArtistClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            msongLabel.setVisibility(View.GONE);
                            div1.setVisibility(View.GONE);

                            setMetadataInfoAfterAnim(isProgram, artist, song, image, hasShare, hasRate);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }

            }else{

                // Resetting the title memory makes the next program display animate even if its
                // title equals the last one.
                tmpArtist = "";

                if (hasShare) {

                    shareBtn.startAnimation(animationShareClear);
                    animationShareClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            nowonairTxt.startAnimation(animationNowOnAirClear);
                            rateButton.startAnimation(animationRateClear);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shareBtn.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                } else {

                    nowonairTxt.startAnimation(animationNowOnAirClear);

                    // The rate button exits only when rating is on; with sharing on, its exit
                    // starts from the share exit's start callback.
                    if (hasRate) {
                        rateButton.startAnimation(animationRateClear);
                    }
                }


                animationNowOnAirClear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        nowonairTxt.setVisibility(View.INVISIBLE);
                        mtitleLabel.startAnimation(animationTitleClear);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animationTitleClear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mtitleLabel.setVisibility(View.INVISIBLE);
                        div2.setVisibility(View.INVISIBLE);
                        msongLabel.startAnimation(animationArtistClear);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animationArtistClear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        msongLabel.setVisibility(View.GONE);
                        div1.setVisibility(View.GONE);

                        // The metadata exit chain has one more step than the program one: the
                        // program image slides out, and its end callback shows the new content.
                        programImg.startAnimation(animationImageClear);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                animationImageClear.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        programImg.setVisibility(View.GONE);
                        setMetadataInfoAfterAnim(isProgram, artist, song, image, hasShare, hasRate);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }else{

            // Nothing is shown yet, so there is nothing to animate out.
            setMetadataInfoAfterAnim(isProgram, artist, song, image, hasShare,hasRate);
        }
    }

    /**
     * Lays out the now-on-air row, sets up the program image or hides it, sets both label texts,
     * then plays the entry chain: song label, then div1 and the artist label, then now-on-air,
     * rate, share and div2.
     */
    private void setMetadataInfoAfterAnim(final boolean isProgram, final String artist, String song, String image, final boolean hasShare, final boolean hasRate){

        isSettingMetadata = true;

        LinearLayout.LayoutParams paramsOnAirLnr = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(isProgram) {
            // setMargins takes pixels, so the 2 is raw pixels. Metadata mode also indents by 22dp,
            // which is 66px at density 3.
            paramsOnAirLnr.setMargins(0, 2, 0, 2);
        }else{
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, App.getContext().getResources().getDisplayMetrics());
            paramsOnAirLnr.setMargins((int) px, 2, 0, 2);
        }
        nowonairLnr.setGravity(Gravity.LEFT);
        nowonairLnr.setLayoutParams(paramsOnAirLnr);

        if(isProgram) {

            // Program mode drops share and rate from the layout entirely; the entry chain shows
            // share again only if hasShare is true.
            shareBtn.setVisibility(View.GONE);
            rateButton.setVisibility(View.GONE);

            programImg.setVisibility(View.VISIBLE);

            String programLink;
            // if image exists then use it else use the default program image

            if (image != null && !image.equals("take3dsenglish")) {
                // Same marker check as the station logo; a failed check falls back to the bundled
                // no_program image.
                programLink = image;
            } else {
                programLink = "drawable://" + R.drawable.no_program;
            }

            // displayImage sizes the program image to programImg and uses the disk-cached options.
            imageLoader.displayImage(programLink, programImg, options);

            Animation animationImg = AnimationUtils.loadAnimation(App.getContext(), R.anim.slide_in_right);
            programImg.startAnimation(animationImg);

            // programHash is read at click time, so the screen opened is for the latest row the
            // timer fetched, which may be newer than the one shown.
            programImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(getActivity() != null && programHash != null && programHash.size() > 0) {
                        Intent intent = new Intent(getActivity(), ProgramItemActivity.class);
                        intent.putExtra("list", programHash);
                        intent.putExtra("isProducers", false);
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            });

        }else{
            // INVISIBLE keeps the rate button's space in song mode; the end of the entry chain
            // sets its final state.
            rateButton.setVisibility(View.INVISIBLE);
            programImg.setVisibility(View.GONE);
        }


        mtitleLabel.setText(artist);
        msongLabel.setText(song);
        // Reapplied on each call so the share entry always lasts 450 ms.
        animationShare.setDuration(450);

        msongLabel.setVisibility(View.VISIBLE);
        msongLabel.startAnimation(animationTitle);

        // The artist label appears only after the song label has slid in, giving the staggered
        // entry.
        animationTitle.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                div1.setVisibility(View.VISIBLE);
                mtitleLabel.setVisibility(View.VISIBLE);
                mtitleLabel.startAnimation(animationArtist);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        animationArtist.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nowonairTxt.setVisibility(View.VISIBLE);
                nowonairTxt.startAnimation(animationNowOnAir);

                if (hasRate) {

                    rateButton.setVisibility(View.VISIBLE);
                    rateButton.startAnimation(animationRate);

                } else {
                    // Without rating, program mode removes the button from the layout while song
                    // mode keeps its space.
                    rateButton.setVisibility(isProgram ? View.GONE : View.INVISIBLE);
                }

                if (hasShare) {

                    shareBtn.setVisibility(View.VISIBLE);
                    shareBtn.startAnimation(animationShare);

                }

                div2.setVisibility(View.VISIBLE);

                // Cleared only at the very end of the chain; a pending clearMetadata retry
                // proceeds only after this.
                isSettingMetadata = false;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Records the pair before the cover-art check, so the change test in parseMetaInfo fails on
     * later ticks even when cover art is off. With cover art on, it asks the album endpoint for an
     * artwork URL on a new thread and then updates the logo view, background and notification on
     * the UI thread.
     */
    private void fetchMetaAlbum(final String artist, final String title) {

        if (!artist.equals(oldArtist) || !title.equals(oldTitle) || runningAgain) {

             runningAgain = false;
            oldArtist = artist;
            oldTitle = title;

            if(hasCoverArt) {
                new Thread(new Runnable() {
                    public void run() {

                        try {

                            // Form body with the cover permission string and the URL-encoded
                            // artist and title.
                            String data = URLEncoder.encode("give_permission", "UTF-8") + "=" + URLEncoder.encode(App.getContext().getResources().getString(R.string.give_permission_cover), "UTF-8");
                            data += "&" + URLEncoder.encode("art_string", "UTF-8") + "=" + URLEncoder.encode(artist, "UTF-8");
                            data += "&" + URLEncoder.encode("tit_string", "UTF-8") + "=" + URLEncoder.encode(title, "UTF-8");

                            String resp = JSONRetriever.main(AppService.metaalbum_link, data);
                            if (resp != null && resp.length() > 0) {
                                try {
                                    JSONObject dataObject = new JSONObject(resp);
                                    // getString throws JSONException when "artworkimage" is
                                    // missing, and that case, like an empty reply, becomes the
                                    // "noArtwork" marker.
                                    imageLink = dataObject.getString("artworkimage");
                                } catch (JSONException e) {
                                    imageLink = "noArtwork";
                                }
                            }else{
                                imageLink = "noArtwork";
                            }

                            // imageLink is a static field written by this thread and read in the
                            // UI runnable.
                            if(activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        if (imageLink != null && !imageLink.equals("noArtwork")) { // if not no artwork

                                            // On a loaded cover, the notification gets the cover,
                                            // the logo fades out over 100 ms, the cover replaces
                                            // it center-cropped and fades in, and the blurred
                                            // background is built from the cover URI.
                                            imageLoader.loadImage(imageLink, optionsNoCache, new SimpleImageLoadingListener() {
                                                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                                                    setNotificationPlayer(station, artist + " - " + title, loadedImage);

                                                    Animation animationFadeIn = AnimationUtils.loadAnimation(App.getContext(), android.R.anim.fade_in);
                                                    Animation animationFadeOut = AnimationUtils.loadAnimation(App.getContext(), android.R.anim.fade_out);
                                                    animationFadeIn.setDuration(100);
                                                    animationFadeOut.setDuration(100);

                                                    img.startAnimation(animationFadeOut);
                                                    animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                                            img.setImageBitmap(loadedImage);

                                                            img.startAnimation(animationFadeIn);

                                                            logoBorder.setVisibility(View.VISIBLE);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {

                                                        }
                                                    });

                                                    SideMenuActivity.setBlurredImage(imageUri, true);
                                                }
                                            });

                                        } else {

                                            // No cover: hide the border, restore the default
                                            // background and the fit-center scale, then reload the
                                            // logo and put it into the notification.
                                            logoBorder.setVisibility(View.INVISIBLE);
                                            SideMenuActivity.setBlurredImage(AppService.backgroundlink, false);
                                            img.setScaleType(ImageView.ScaleType.FIT_CENTER);

                                            imageLoader.loadImage(logoLink, optionsNoCache, new SimpleImageLoadingListener() {
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    img.setImageBitmap(loadedImage);
                                                    setNotificationPlayer(station, artist + " - " + title, loadedImage);
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                        } catch (IOException e) {
                            // An encoding or request IOException ends the thread with no UI
                            // change, so the previous image stays.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }


    /**
     * Stops the metadata display and every timer, restores the logo, then plays the exit chain. If
     * the entry chain is still running it schedules a retry each second instead. Example: a call
     * 300 ms into an entry chain retries about 1 s later; once the chain has ended, that retry
     * runs the reset, which also cancels tmpTimer.
     */
    public static void clearMetadata(){

        if(!isSettingMetadata) {
            // Clearing the flag tells the next startMetaParsing there is no running poll to
            // cancel.
            MainActivity.isMetaRunning = false;

            if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // Stops the retry timer that may have called this method.
                    if (tmpTimer != null) {
                        tmpTimer.purge();
                        tmpTimer.cancel();
                    }
                    if (playStopBtn != null) {
                        playStopBtn.setBackgroundResource(R.drawable.play);
                        playStopBtn.setChecked(false);
                    }
                    // Stops the schedule poll; the play click restarts it through
                    // showProgramOrMetadata.
                    if (programTimer != null) {

                        programTimer.purge();
                        programTimer.cancel();
                        programTimer = null;
                    }

                    if(metaTimer != null){
                        metaTimer.cancel();
                        metaTimer.purge();
                    }

                    // Resetting the pair makes the first metadata after a restart count as a new
                    // song.
                    oldArtist = "";
                    oldTitle = "";

                    logoBorder.setVisibility(View.INVISIBLE);
                    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mtitleLabel.setText("");
                    msongLabel.setText("");

                    // Restores the station logo fit-center with no border and resets the blurred
                    // background to the default link.
                    imageLoader.displayImage(logoLink, img, options);
                    SideMenuActivity.setBlurredImage(AppService.backgroundlink, false);

                    if (hasShare) {

                        // The share exit is started only if the button is visible; the now-on-air
                        // and rate exits start from its start callback, and only when now-on-air
                        // is visible.
                        if (shareBtn.getVisibility() == View.VISIBLE) {
                            shareBtn.startAnimation(animationShareClear);
                        }
                        animationShareClear.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (nowonairTxt != null && nowonairTxt.getVisibility() == View.VISIBLE) {
                                    nowonairTxt.startAnimation(animationNowOnAirClear);
                                    if (hasRate) {
                                        rateButton.startAnimation(animationRateClear);
                                    }
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                shareBtn.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                    }else{
                        // Without sharing, the button is simply removed and the now-on-air and
                        // rate exits start directly.
                        shareBtn.setVisibility(View.GONE);
                        nowonairTxt.startAnimation(animationNowOnAirClear);

                        if (hasRate) {
                            rateButton.startAnimation(animationRateClear);
                        }
                    }

                    animationRateClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            rateButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // Same order as the other exit chains: now-on-air, artist label with div2,
                    // song label with div1, then the program image.
                    animationNowOnAirClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            nowonairTxt.setVisibility(View.INVISIBLE);
                            mtitleLabel.startAnimation(animationTitleClear);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    animationTitleClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mtitleLabel.setVisibility(View.GONE);
                            div2.setVisibility(View.GONE);
                            msongLabel.startAnimation(animationArtistClear);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    animationArtistClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            msongLabel.setVisibility(View.GONE);
                            div1.setVisibility(View.GONE);

                            // The program image exits only when it is showing; its end callback
                            // only hides it.
                            if (programImg != null && programImg.getVisibility() == View.VISIBLE) {
                                programImg.startAnimation(animationImageClear);
                            }

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    animationImageClear.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            programImg.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });
            }
        }else{

            // Retry once the running metadata animation has finished
            if (tmpTimer != null) {
                // Replacing the timer keeps at most one retry loop running.
                tmpTimer.cancel();
            }
            tmpTimer = new Timer();

            tmpTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    clearMetadata();
                }
            }, 1000, 1000);
        }
    }


    /**
     * Counterpart of pBarAnimation: sets the spinner to full, hides it and shows the play/stop
     * button again. Being static, it acts on the last built view.
     */
    public static void closeDialog(){

        if(wheel != null) {
            wheel.setProgress(1.0f);
            wheel.setVisibility(View.INVISIBLE);
        }
        if(playStopBtn != null) {
            playStopBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the play/stop button behind the spinning wheel; closeDialog reverses this.
     */
    public void pBarAnimation(){

        if(wheel != null) {
            wheel.setVisibility(View.VISIBLE);
            wheel.spin();
        }
        if(playStopBtn != null) {
            playStopBtn.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Maps the 0.0-1.0 volume to the 0-100 seek bar, so 0.5 becomes 50, and skips the update while
     * the user is dragging.
     */
    @Override
    public void volumeChanged(float volume) {

        if(!volumeSeekBarBeingAdjusted)
            seekBar.setProgress((int) (volume * 100));
    }


    /**
     * Callers pass the station name as artist and either the motto or "artist - song" as song. The
     * custom layout has a play/stop button and a close button, each a broadcast to
     * NotificationPlayerReceiver, and tapping the body opens MainActivity with its parent back
     * stack.
     */
    public void setNotificationPlayer(String artist, String song , Bitmap coverArtBmp){

        int smallIcon = R.drawable.notification_player_icon;

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(App.getContext())
                        .setSmallIcon(smallIcon);

        RemoteViews mContentView = new RemoteViews(App.getContext().getPackageName(), R.layout.notification_player);

        mContentView.setImageViewBitmap(R.id.coverArt, coverArtBmp);
        mContentView.setTextViewText(R.id.artist, artist);
        mContentView.setTextViewText(R.id.song, song);

        Intent stopIntent = new Intent(App.getContext(), NotificationPlayerReceiver.class);
        stopIntent.putExtra("notificationId", NOTIFICATION_ID);
        stopIntent.putExtra("closeapp","no");
        stopIntent.putExtra("stop", false);
        // PendingIntents that differ only in extras count as equal, so request codes 0 and 1 keep
        // the play/stop and close intents apart, and FLAG_CANCEL_CURRENT replaces any older one so
        // its extras are current.
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(App.getContext(), 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mContentView.setOnClickPendingIntent(R.id.playStopBtn, stopPendingIntent);

        Intent buttonIntent = new Intent(App.getContext(), NotificationPlayerReceiver.class);
        buttonIntent.putExtra("notificationId", NOTIFICATION_ID);
        buttonIntent.putExtra("closeapp","yes");
        buttonIntent.putExtra("stop", true);
        // The close action sends closeapp "yes" and stop true, against "no" and false for the
        // play/stop button.
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(App.getContext(), 1, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mContentView.setOnClickPendingIntent(R.id.closeBtn, closePendingIntent);

        // Set remote view content.
        mBuilder.setContent(mContentView);

        // Creates an Intent for the Activity
        Intent resultIntent = new Intent(activity, MainActivity.class);
        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
        // Adds the back stack for the Intent.
        stackBuilder.addParentStack(MainActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one content PendingIntent and refreshes
        // its extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID makes this replace the current player notification rather than add another.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Converts the current time in the station's time zone into a day number and minutes since
     * midnight and looks up that slot for this station. TimeZone.getTimeZone gives GMT for an
     * unknown ID, so a bad timezone string shifts the lookup rather than failing.
     */
    private HashMap<String, String> getProgramInfo(){

        // Get timezone
        TimeZone tz = TimeZone.getTimeZone(AppService.timezone);

        Calendar c = Calendar.getInstance(tz);
        int localDay = c.get(Calendar.DAY_OF_WEEK), localHour = c.get(Calendar.HOUR_OF_DAY), localMinute = c.get(Calendar.MINUTE);

        // Calendar numbers days Sunday=1 to Saturday=7; this turns them into Monday=1 to Sunday=7,
        // so Sunday 1 becomes 7 and Monday 2 becomes 1.
        if(localDay == 1) localDay = 7;
        else localDay --;

        // For example, 14:30 gives 14 * 60 + 30 = 870.
        int localTimeInMin = (localHour * 60) + localMinute;

        // retrieve data from database
        ProgramDataManipulator programDM = new ProgramDataManipulator(App.getContext());
        // Open database
        programDM.open();
        // retrieve data from database
        HashMap<String, String> programHash = programDM.getByLocalTimeZone(localDay, localTimeInMin, stationId);
        // close database connection
        programDM.close();

        // Returns whatever getByLocalTimeZone returns; callers check for null and for an empty
        // map.
        return programHash;
    }

    /**
     * Each time the pager makes this page visible, SideMenuActivity.admob_layout is shown again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            SideMenuActivity.admob_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases the volume player, unregisters from Vcontrol and stops the schedule poll when the
     * view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mp.release();
        Vcontrol.sharedVolumeControl().removeVolumeChangeListener(this);
        if (programTimer != null) {
            programTimer.purge();
            programTimer.cancel();
            programTimer = null;
        }
    }

    /**
     * Cancels the schedule timer again; the null check makes this a no-op after onDestroyView has
     * already stopped it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (programTimer != null) {
            programTimer.purge();
            programTimer.cancel();
            programTimer = null;
        }
    }

}
