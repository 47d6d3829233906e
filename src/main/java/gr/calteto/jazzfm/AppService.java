/*
 * Holds the app's playback and configuration state in static fields and drives live stream
 * playback. getMenu copies settings from the radio info database into public statics that other
 * screens read, and setSong checks two of them to decide whether to poll metadata. setSong picks a
 * playback engine by codec: ExoPlayer for "aac" and "mp3", an Android MediaPlayer for anything
 * else. It also starts a connectivity poll every 5 seconds and, when enabled, an ICY metadata poll
 * every 2 seconds. Network, phone-call and audio-focus callbacks stop playback through
 * stopStreaming; network type changes and call end restart it through setSong with the saved url,
 * codec and station.
 */
package gr.calteto.jazzfm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.Util;

import db.RadioAppInfoDataManipulator;
import db.RecentlyPlayedDataManipulator;

import de.keyboardsurfer.android.widget.crouton.Style;

import gr.calteto.jazzfm.fragment.PlayerNowFragment;
import gr.calteto.jazzfm.fragment.RecentlyPlayedFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import widgets.DateTimeFormat;
import widgets.IcyStreamMeta;
import widgets.IcyURLStreamHandler;

/**
 * Main app service
 *
 */
public class AppService extends Service implements ExoPlayer.Listener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Set only through setIsTablet.
     */
    public static boolean isTablet = false;

    public static ArrayList<HashMap<String, String>> stationsList = null;
    public static HashMap<String, String> selectedStation = null;
    /**
     * setSong creates this as an empty list if it is null; nothing else in this class fills or
     * reads it.
     */
    public static ArrayList<HashMap<String, String>> recentlyPlayedList =  null;

    /**
     * 0 when there is no active network, 1 for Wi-Fi, 2 for any other network type; written by
     * getConnectivityStatus.
     */
    public static int netStatus;

    /**
     * The network type that playback last started on; getConnectivityStatus compares netStatus
     * with it to detect a switch between Wi-Fi and another network.
     */
    public static int tempNetStatus;

    /**
     * Stays false until the first connectivity check seeds tempNetStatus, so that first check
     * never counts as a network change.
     */
    static Boolean tmpStatusHolder=false;
    /**
     * Drives getConnectivityStatus every 5 seconds; replaced on each new stream and cancelled by
     * stopStreaming and onDestroy.
     */
    static Timer networkStatusTimer;

    /**
     * Set in onCreate and registered as the listener on both players, so the service must be
     * created before setSong runs for player callbacks to reach it.
     */
    private static AppService mInstance = null;


    /**
     * Polls ICY metadata every 2 seconds while a stream plays; only one instance runs, because
     * setSong cancels the old one first.
     */
    static Timer metadataTimer;

    private static ExoPlayer exoPlayer = null;

    /**
     * Each call to checkPhoneState creates and registers a new listener and stores it here.
     */
    static PhoneStateListener phoneStateListener;


    /**
     * Latest ICY title and artist. They are reset to empty for each new stream and after a failed
     * read, and are returned by returnSong and returnArtist.
     */
    static String songMeta;
    static String artistMeta;
    /**
     * The stream now playing. The metadata timer reads mUrl on each tick, and mCodec chooses the
     * engine in setSong and the teardown branch in onDestroy.
     */
    private static String mUrl = null;
    private static String mCodec = null;
    /**
     * Null before any playback, true once either player reports ready, false after a stop. Callers
     * must handle the null case.
     */
    static Boolean playerStatus;


    private static MediaPlayer mMediaPlayer = null;

    /**
     * Set true when a stream starts and false when it stops; this class never reads it.
     */
    static Boolean checkPlaying = false;



    /**
     * The last requested stream, kept so that a network change or the end of a call can replay the
     * same setSong call.
     */
    static String urlNetwork;
    static String codecNetwork;
    static String stationNetwork;

    /**
     * True means playback should resume when the call state goes idle. It starts true, so the
     * first IDLE event restarts the saved stream if one exists.
     */
    static Boolean checkCalls = true;

    /**
     * Counts consecutive checks with no active network; the fifth such check stops playback.
     */
    static int noNetworkCounter = 0;

    /**
     * getMenu resets this to false; nothing else in this class writes it.
     */
    public static boolean userStoppedAudio = false;

    //menu

    public static String phone;
    /**
     * The fields below hold raw strings from the info table, loaded by getMenu. In this class only
     * enablemetadata and enablerecentlyplayed are tested, each against "yes".
     */
    public static String email;
    public static String website;

    public static String enableadmob;
    public static String admobid;

    public static String enableweather;
    public static String weatherapiid;
    /**
     * Not loaded by getMenu; it is set only through setWeatherUnits.
     */
    public static String weatherUnits;

    public static String enableshoutbox;
    public static String shoutboxlink;

    public static String enablerecord;
    public static String metaalbum_link;

    public static String logolink;

    public static String about;

    public static String enablerss;
    public static String rsslink;

    public static String enablealarm;
    public static String enableprogram;

    public static String backgroundlink;
    public static String blurredbackground;

    public static String enableshare;
    public static String enablerecentlyplayed;
    public static String enablephotogallery;
    public static String enablemetadata;
    public static String enablemetadatacover;

    public static String nostationimage;

    public static String enablerating;
    public static String longitude;
    public static String latitude;
    public static String mapslink;

    public static String contact;
    /**
     * Passed to TimeZone.getTimeZone in convertProgramTime; Java maps an unknown or null ID to GMT
     * there.
     */
    public static String timezone;

    /**
     * Returns the service binding
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service, so clients cannot bind to it.
        return null;
    }

    /**
     * Creates the service
     *
     */
    @Override
    public void onCreate() {
        // Stores the instance so static methods can pass it as the player listener.
        mInstance = this;
    }

    /**
     * Returns the service instance
     *
     */
    public static AppService getInstance() {
        return mInstance;
    }

    /**
     * Copies every column of the info cursor into the matching static field by column name. If
     * getInfo returns null or no rows, the fields keep their previous values, which are null on
     * the first run.
     */
    public static void getMenu() {

        userStoppedAudio = false;

        RadioAppInfoDataManipulator radioInfoDM = new RadioAppInfoDataManipulator(App.getContext());
        radioInfoDM.open();
        if (radioInfoDM.getInfo()!=null&&radioInfoDM.getInfo().getCount()>0) {

            Cursor c = radioInfoDM.getInfo();

            phone = c.getString(c.getColumnIndex("phone"));

            email = c.getString(c.getColumnIndex("email"));

            website = c.getString(c.getColumnIndex("website"));

            enableadmob = c.getString(c.getColumnIndex("enableadmob"));

            admobid = c.getString(c.getColumnIndex("admobpublisheridandroid"));

            enableweather = c.getString(c.getColumnIndex("enableweather"));

            weatherapiid = c.getString(c.getColumnIndex("weatherapiid"));

            enableshoutbox = c.getString(c.getColumnIndex("enableshoutbox"));

            shoutboxlink = c.getString(c.getColumnIndex("shoutboxlink"));

            enablerecord = c.getString(c.getColumnIndex("enablerecord"));

            metaalbum_link = c.getString(c.getColumnIndex("metaalbum_link"));

            logolink = c.getString(c.getColumnIndex("logolink"));

            about = c.getString(c.getColumnIndex("about"));

            enablerss = c.getString(c.getColumnIndex("enablerss"));

            rsslink = c.getString(c.getColumnIndex("rsslink"));

            enablealarm = c.getString(c.getColumnIndex("enablealarm"));

            enableprogram = c.getString(c.getColumnIndex("enableprogram"));

            backgroundlink = c.getString(c.getColumnIndex("backgroundlink"));

            enableshare=c.getString(c.getColumnIndex("enableshare"));

            enablerecentlyplayed=c.getString(c.getColumnIndex("enablerecentlyplayed"));

            enablephotogallery=c.getString(c.getColumnIndex("enablephotogallery"));

            enablemetadata = c.getString(c.getColumnIndex("enablemetadata"));

            enablemetadatacover = c.getString(c.getColumnIndex("enablemetadatacover"));

            nostationimage = c.getString(c.getColumnIndex("nostationimage"));

            blurredbackground = c.getString(c.getColumnIndex("blurredbackground"));

            enablerating = c.getString(c.getColumnIndex("enablerating"));

            longitude = c.getString(c.getColumnIndex("longitude"));

            latitude = c.getString(c.getColumnIndex("latitude"));

            mapslink = c.getString(c.getColumnIndex("mapslink"));

            contact = c.getString(c.getColumnIndex("contact"));

            timezone = c.getString(c.getColumnIndex("timezone"));


            // The cursor is closed before the database helper, so the helper is closed on both
            // branches.
            c.close();
        }
        radioInfoDM.close();
    }

    public static void setStationsList(ArrayList<HashMap<String,String>> stationsListS){
        stationsList = stationsListS;
    }

    public static ArrayList<HashMap<String,String>> getStationsList(){
        return stationsList;
    }

    public static void setSelectedStation(HashMap<String,String> stationsListS){
        // Stores the caller's map by reference, so later changes to that map show through
        // getSelectedStation.
        selectedStation = stationsListS;
    }

    public static HashMap<String,String> getSelectedStation(){
        return selectedStation;
    }

    /**
     * Starts the given stream unless that same URL is already playing. url and codec must be
     * non-null, because both are dereferenced. It tears down any earlier engine and timers, starts
     * the matching engine and starts the polling timers.
     */
    public static void setSong(String url, String codec, String station) {

        if(Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15){
            codec = "mpeg";
            if (url.startsWith("icy")) {
                url = url.replace("icy", "http");
            }

        }

        boolean initPlayer=true;

        // The setup is skipped only when playerStatus is true and the URL equals mUrl. Repeating a
        // call for the playing stream changes nothing, while any call after a stop, or before the
        // first ready, restarts fully.
        if(playerStatus!=null&&playerStatus){
            if(!url.equals(mUrl))
                initPlayer = true;
            else
                initPlayer = false;
        }
        if(initPlayer) {

            if(recentlyPlayedList ==  null) recentlyPlayedList =  new ArrayList<HashMap<String, String>>();

            // These are saved before anything else, so the reconnect handlers can replay this
            // exact request.
            urlNetwork = url;
            codecNetwork = codec;
            stationNetwork = station;

            // Cancelling the old timer keeps a single connectivity poll running across station
            // changes.
            if (networkStatusTimer != null) {
                networkStatusTimer.cancel();
                networkStatusTimer.purge();
            }
            networkStatusTimer = new Timer();

            // The Handler binds to the calling thread's Looper, so setSong must run on a thread
            // that has one. Each timer tick posts to it, which moves getConnectivityStatus, and
            // any setSong it triggers, onto that thread.
            final Handler mHandler = new Handler();
            final Runnable mUpdateResult = new Runnable() {
                public void run() {
                    if (App.getContext() != null) {
                        AppService.getConnectivityStatus();
                    }
                }
            };
            // The first check runs after 5 s, then every 5 s. With the counter in
            // getConnectivityStatus, an outage of about 25 s stops playback.
            networkStatusTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(mUpdateResult);
                }
            }, 5000, 5000);

            mUrl = url;
            mCodec = codec;

            // Emptying these makes the first ICY reply for the new stream count as a change.
            artistMeta = "";
            songMeta = "";

            checkPlaying = true;

            // Both engines are released whatever the old codec was, so a switch from MediaPlayer
            // to ExoPlayer leaves nothing playing twice.
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            if (mCodec.equals("aac") || mCodec.equals("mp3")) {

                ///////////exoplayer
                try {
                    // Java lets the URL stream handler factory be set once per process. A later
                    // call throws an Error, which the catch absorbs, so the first factory stays in
                    // place. Returning null for protocols other than "icy" keeps the default
                    // handlers.
                    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                        @Override
                        public URLStreamHandler createURLStreamHandler(String protocol) {
                            Log.d("RadioApp", "Asking for stream handler for protocol: '" + protocol + "'");
                            if ("icy".equals(protocol)) {
                                return new IcyURLStreamHandler();
                            }
                            return null;
                        }
                    });
                } catch (Throwable t) {
                    Log.w("RadioApp", "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
                }

                String userAgent = Util.getUserAgent(App.getContext(), App.getContext().getResources().getString(R.string.app_name));

                // One renderer slot, matching the single audio renderer passed to prepare.
                exoPlayer = ExoPlayer.Factory.newInstance(1);

                Uri uri = Uri.parse(mUrl);
                // Segments are 64 KiB each, and the sample source may buffer 256 of them: 65536 ×
                // 256 = 16,777,216 bytes, or 16 MiB.
                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                DataSource dataSource = new DefaultUriDataSource(App.getContext().getApplicationContext(), null, userAgent);

                ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
                        BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, new Extractor[0]);
                MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

                exoPlayer.prepare(audioRenderer);
                exoPlayer.addListener(mInstance);
                // Playback starts as soon as the player is ready; onPlayerStateChanged then sets
                // playerStatus to true.
                exoPlayer.setPlayWhenReady(true);

                //////////////end exoplayer
            } else {


                // The service receives prepare, error and buffering callbacks; onPrepared starts
                // the audio.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setOnPreparedListener(getInstance());
                mMediaPlayer.setOnErrorListener(getInstance());
                mMediaPlayer.setOnBufferingUpdateListener(getInstance());

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                initMediaPlayer();

            }


            //metadata
            if ((enablemetadata!=null&&enablemetadata.equals("yes"))||(enablerecentlyplayed!=null&&enablerecentlyplayed.equals("yes"))) {
                if (metadataTimer != null) {
                    metadataTimer.cancel();
                    metadataTimer.purge();
                }

                metadataTimer = new Timer();
                // Each tick opens a fresh IcyStreamMeta on the current mUrl, so after a station
                // change the poll follows the new URL without needing a new task.
                metadataTimer.schedule(new TimerTask() {
                    public void run() {
                        try {
                            IcyStreamMeta icy = new IcyStreamMeta(new URL(mUrl));
                            // only update when the metadata differs from what was already grabbed
                            if (!(artistMeta.equals(icy.getArtist()) && songMeta.equals(icy.getTitle()))) {

                                artistMeta = icy.getArtist();
                                songMeta = icy.getTitle();

                                // A row needs history enabled and both a non-empty artist and a
                                // non-empty title. This runs on the timer thread, and notifyList
                                // is then called to refresh the list.
                                if (enablerecentlyplayed!=null&&enablerecentlyplayed.equals("yes")&&artistMeta != null && artistMeta.length() > 0 && songMeta != null && songMeta.length() > 0) {

                                    RecentlyPlayedDataManipulator recentlyPlayedDM = new RecentlyPlayedDataManipulator(App.getContext());
                                    recentlyPlayedDM.open();
                                    recentlyPlayedDM.addTransaction(artistMeta, songMeta, station, DateTimeFormat.parseDate(new Date(), false), DateTimeFormat.parseTime(new Date()));
                                    recentlyPlayedDM.close();
                                    RecentlyPlayedFragment.notifyList();
                                }

                            }

                        } catch (IOException e) {

                            // Clearing both values after a failed read makes the next successful
                            // read count as a change, so the same song is logged again.
                            artistMeta = "";
                            songMeta = "";
                        }

                    }
                }, 0, 2000); // initial delay till first execution 0 msecs, then fetching each 2 seconds
            }

        }
    }

    /**
     * If setDataSource fails, the player is released and nulled, so onPrepared never fires and
     * playerStatus keeps its previous value. Otherwise prepareAsync returns at once and onPrepared
     * runs later.
     */
    private static void initMediaPlayer() {

        try {
            mMediaPlayer.setDataSource(mUrl);
        } catch (IOException e) {
            e.printStackTrace();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return;
        }
        mMediaPlayer.prepareAsync();

    }

    @Override
    public void onPrepared(MediaPlayer player) {

        // playerStatus becomes true only once audio is actually starting, which lets setSong's
        // same-URL check treat the stream as playing.
        mMediaPlayer.start();

        PlayerNowFragment.closeDialog();

        playerStatus = true;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Returning false tells MediaPlayer the error was not handled; this class sets no
        // completion listener.
        return false;
    }


    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    /**
     * Destroys the service
     *
     */
    @Override
    public void onDestroy() {

        // Tears down by codec. "aac" and "mp3" release ExoPlayer, and any other codec stops and
        // resets the MediaPlayer. Both timers are cancelled first so neither can restart playback.
        checkPlaying = false;
        if (networkStatusTimer != null) {
            networkStatusTimer.cancel();
        }
        if (metadataTimer != null) {
            metadataTimer.cancel();
        }
        // A switch on a null String throws NullPointerException, so a null codec is mapped to ""
        // and takes the default branch.
        switch (mCodec != null ? mCodec : "") {
            case "aac":

                if (exoPlayer != null) {
                    exoPlayer.release();
                    exoPlayer = null;
                }

                break;
            case "mp3":

                if (exoPlayer != null) {
                    exoPlayer.release();
                    exoPlayer = null;
                }

                break;
            default:

                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.reset();
                }
                break;
        }
        PlayerNowFragment.closeDialog();
        playerStatus = false;

        NotificationManager mNotifier = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification with id 9160, the same id stopStreaming cancels.
        mNotifier.cancel(9160);
    }


    public static Boolean getPlayerStatus() {
        return playerStatus;
    }

    /**
     * Stops both engines whatever the codec and cancels both timers. urlNetwork, codecNetwork and
     * stationNetwork are kept, so setSong can restart the same stream later. The MediaPlayer is
     * only reset here; setSong releases it on the next start.
     */
    public static void stopStreaming() {

        checkPlaying = false;


        // Setting this to false lets a later setSong with the same URL rebuild the player instead
        // of skipping.
        playerStatus = false;

        PlayerNowFragment.closeDialog();

        if (networkStatusTimer != null) {
            networkStatusTimer.cancel();
            networkStatusTimer.purge();
        }

        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer.purge();
        }

        if (exoPlayer != null) {
            exoPlayer.release();
            exoPlayer = null;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }

        NotificationManager mNotifier = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifier.cancel(9160);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // Only STATE_READY is handled; buffering, idle and ended leave playerStatus unchanged.
        if (playbackState == ExoPlayer.STATE_READY) {
            playerStatus = true;
            PlayerNowFragment.closeDialog();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d("RadioApp", "ExoPlaybackException: " + error);
        // An ExoPlayer error stops everything, clears the now-playing views and shows an alert
        // message to the user.
        stopStreaming();
        PlayerNowFragment.clearMetadata();
        SideMenuActivity.showNowPlaying(false);
        SideMenuActivity.setCrouton(App.getContext().getResources().getString(R.string.no_streaming_found), Style.ALERT);
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    public static String returnArtist() {
        return artistMeta;
    }

    public static String returnSong() {
        return songMeta;
    }

    public static String returnStreaming() {
        return mUrl;
    }

    /**
     * Called from the 5-second timer. Example: a stream starts on Wi-Fi, so tempNetStatus is 1.
     * The phone moves to mobile data, so netStatus is 2, which differs; playback stops, the saved
     * stream is replayed and tempNetStatus becomes 2. When no network is active, tempNetStatus
     * stays unchanged, so coming back on the same type does not restart.
     */
    public static int getConnectivityStatus() {

        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                netStatus = 1;
            } else {
                netStatus = 2;
            }
        } else {
            netStatus = 0;
        }

        // Seeds the baseline once per process, on the first check ever made.
        if(!tmpStatusHolder){
            tmpStatusHolder=true;
            tempNetStatus = netStatus;
        }

        if(netStatus==0){

            noNetworkCounter++;
             // The fifth consecutive empty check stops playback. stopStreaming also cancels this
             // timer, so no more checks run until setSong is called again.
             if(noNetworkCounter>4){
                 stopStreaming();
             }

        }
        else{

            noNetworkCounter = 0;

            if(netStatus!=tempNetStatus){

                stopStreaming();

                // setSong cancels and recreates the timer whose tick is running now; the current
                // callback still completes.
                setSong(urlNetwork, codecNetwork, stationNetwork);

                tempNetStatus = netStatus;
            }
        }

        return netStatus;
    }


    /**
     * Ringing or off-hook while playing stops the stream and sets checkCalls. The next IDLE state
     * replays the saved stream and clears the flag.
     */
    public static void checkPhoneState() {

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {

                    if (getPlayerStatus() != null && getPlayerStatus()) {
                        stopStreaming();
                        checkCalls = true;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {

                    if (checkCalls) {

                        // Nothing is replayed if no stream has ever been requested.
                        if (urlNetwork!=null&&codecNetwork!=null) {
                            setSong(urlNetwork, codecNetwork, stationNetwork);
                        }

                        checkCalls = false;
                    }

                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                    if (getPlayerStatus() != null && getPlayerStatus()) {
                        stopStreaming();
                        checkCalls = true;
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager mgr = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // A null TelephonyManager, as on devices without telephony, simply leaves calls
            // unmonitored.
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Requests lasting focus for the music stream. A transient or permanent loss stops playback
     * and clears the now-playing views; focus gain is not handled, so playback is not resumed
     * automatically.
     */
    public static void startAudioFocus() {

        AudioManager am = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);

        AudioManager.OnAudioFocusChangeListener afChangeListener =
                new AudioManager.OnAudioFocusChangeListener() {
                    public void onAudioFocusChange(int focusChange) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                            stopStreaming();
                            PlayerNowFragment.clearMetadata();
                            SideMenuActivity.showNowPlaying(false);

                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                            stopStreaming();
                            PlayerNowFragment.clearMetadata();
                            SideMenuActivity.showNowPlaying(false);

                        }
                    }
                };

        int result = am.requestAudioFocus(afChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);


        // The request result does not change anything; playback proceeds whether or not focus was
        // granted.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            // do nothing
        }
    }

    /**
     * Draws the view into an ARGB_8888 bitmap of its measured size. It returns null when v is null
     * or when createBitmap throws, for example with a zero measured width or height.
     */
    public static Bitmap captureScreen(View v) {

        Bitmap screenshot = null;

        try {

            if(v != null)
            {
                screenshot = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(screenshot);
                v.draw(canvas);
            }
        } catch (Exception e) {
            Log.d(
                    "RadioApp",
                    "Failed to capture screenshot because:" + e.getMessage());
        }
        return screenshot;
    }

    public static void saveImage(Bitmap bitmap, Context context) throws IOException{
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 40.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, bytes);

        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + context.getResources().getString(R.string.images_sd_path) + "shareimg.png");
        f.createNewFile();
        // FileOutputStream truncates an existing file, so each save overwrites the previous share
        // image.
        FileOutputStream fo = new FileOutputStream(f);
        try {
            fo.write(bytes.toByteArray());
        } finally {
            fo.close();
        }
    }

    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage stores the bitmap in MediaStore with the title "share" and returns its
        // content URI as a string, which is then parsed.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "share", null);
        return Uri.parse(path);
    }

    /**
     * The inputs are minutes since midnight in the station's timezone. They are shown as a range
     * in the device's timezone, in 12- or 24-hour form to match the device setting. Example: 570
     * and 630 with timezone "UTC" on a UTC+2 device give "11:30 - 12:30". Non-numeric input throws
     * NumberFormatException before the try block.
     */
    public static String convertProgramTime(String timeStart, String timeEnd) {

        // 570 / 60 = 9 and 570 % 60 = 30; the "00" pattern then pads these to "09" and "30".
        int hrsStart = Integer.parseInt(timeStart) / 60;
        int minStart = Integer.parseInt(timeStart) % 60;
        DecimalFormat formatter = new DecimalFormat("00");
        String minStartStr = formatter.format(minStart);
        String hrsStartStr = formatter.format(hrsStart);

        int hrsEnd = Integer.parseInt(timeEnd) / 60;
        int minEnd = Integer.parseInt(timeEnd) % 60;

        String minEndStr = formatter.format(minEnd);
        String hrsEndStr = formatter.format(hrsEnd);

        String time = "";

        try {

            minEndStr = formatter.format(minEnd);
            hrsEndStr = formatter.format(hrsEnd);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());

            SimpleDateFormat sdfOutput;

            if(!DateFormat.is24HourFormat(App.getContext())) {

                sdfOutput = new SimpleDateFormat("hh:mm aa",Locale.getDefault());
            }
            else {
                sdfOutput = new SimpleDateFormat("HH:mm",Locale.getDefault());
            }

            // The input is read as station-local time and formatted as device-local time, which is
            // where the timezone conversion happens.
            TimeZone tzSt = TimeZone.getTimeZone(timezone);

            sdf.setTimeZone(tzSt);

            TimeZone tz = TimeZone.getDefault();

            sdfOutput.setTimeZone(tz);

            Calendar c = Calendar.getInstance(tz);
            int localDay = c.get(Calendar.DATE);
            int localMonth = c.get(Calendar.MONTH)+1;
            int localYear = c.get(Calendar.YEAR);

            // Month and day are not zero-padded. SimpleDateFormat still parses them under
            // "yyyy-MM-dd", because numeric fields accept any number of digits.
            String localDate = localYear+"-"+localMonth+"-"+localDay;

            Date dt = sdf.parse(localDate+" "+hrsStartStr+":"+minStartStr);
            String timeStartStr = sdfOutput.format(dt);

            // An end of 1439 minutes, that is 23:59, is displayed as 00:00.
            if(hrsEndStr.equals("23")&&minEndStr.equals("59")){
                hrsEndStr="00";
                minEndStr="00";
            }

            Date dtEnd = sdf.parse(localDate+" "+hrsEndStr+":"+minEndStr);
            String timeEndStr = sdfOutput.format(dtEnd);

            time = timeStartStr+" - "+timeEndStr;
        }
        catch (ParseException e) {
            e.printStackTrace();
            // If parsing fails, the raw station times are shown without conversion, for example
            // "09:30 - 10:30".
            time = hrsStartStr + ":" + minStartStr + " - " + hrsEndStr + ":" + minEndStr;
        }

        return time;

    }

    public static void setIsTablet(boolean data) {
        isTablet=data;
    }

    public static boolean getIsTablet() {
        return isTablet;
    }

    /**
     * This is the only place weatherUnits is written in this class.
     */
    public static void setWeatherUnits(String data) {
        weatherUnits=data;
    }

    public static String getWeatherUnits() {
        return weatherUnits;
    }

}
