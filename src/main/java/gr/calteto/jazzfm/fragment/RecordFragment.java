/*
 * Records a short microphone clip to a 3GP file on external storage, plays it back, and offers it
 * as an email attachment. The record and play buttons carry string tags ("rec_on"/"rec_stop",
 * "play_on"/"play_stop") that act as their state: each click handler dispatches on the tag, and
 * startRec/stopRec and playAudio/stopAudio switch it. A recording ends either when the user taps
 * stop or when a 20-second Handler timer calls stopRec. The isRecPressed flag lets that timer tell
 * the two cases apart. Play and email stay dimmed until stopRec has run, and the recorder is
 * released when the view or the fragment is destroyed.
 */
package gr.calteto.jazzfm.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import gr.calteto.jazzfm.App;
import gr.calteto.jazzfm.AppService;
import gr.calteto.jazzfm.R;
import gr.calteto.jazzfm.SideMenuActivity;

import java.io.File;
import java.io.IOException;

import yalantis.com.sidemenu.interfaces.ScreenShotable;

public class RecordFragment extends Fragment implements ScreenShotable {

    private Bitmap bitmap;
    private View containerView;

    View view;
    ProgressWheel progressWheel;
    /**
     * Loaded from app assets when the fragment object is constructed, so App.getContext() must
     * already return a context at that point.
     */
    private Typeface font_bold = Typeface.createFromAsset(App.getContext().getAssets(),"opensans_condbold.ttf");
    LinearLayout mainBtnLnr,emailBtn;
    /**
     * Playback length in milliseconds taken from MediaPlayer.getDuration, then used directly as
     * the auto-stop delay.
     */
    long durationHolder;
    String pathToFile;
    MediaRecorder recorder;
    MediaPlayer mediaPlayer;
    File finalPath;
    /**
     * Only startRec assigns this (to true); stopRec and the destroy hooks also require recorder !=
     * null before touching the recorder.
     */
    Boolean isRecording = false;
    /**
     * Set true by stopRec and read by the 20-second timer to learn that the user already stopped
     * this recording.
     */
    Boolean isRecPressed = false;
    Button recImgBtn;
    Button playImgBtn;
    Handler handler;


    public static RecordFragment newInstance() {
        RecordFragment f = new RecordFragment();
        return f;
    }

    public void onViewCreated(View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerView = view.findViewById(R.id.container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the whole screen: toolbar title, email button styling, storage path for the clip,
        // and the three click listeners.
        view = inflater.inflate(R.layout.fragment_record, container, false);
        SideMenuActivity.setTitleToolBar(App.getContext().getResources().getString(R.string.app_name),App.getContext().getResources().getString(R.string.record));
        SideMenuActivity.hideFavoriteIcon(false);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);

        emailBtn = (LinearLayout) view.findViewById(R.id.send_email);
        TextView emailTxt = (TextView) emailBtn.findViewById(R.id.rd_title);
        ImageView emailImg = (ImageView) emailBtn.findViewById(R.id.rd_icon);
        emailTxt.setText(App.getContext().getResources().getString(R.string.send_email));
        emailTxt.setTypeface(font_bold);
        emailImg.setImageResource(R.drawable.message_mail);
        emailImg.setBackgroundColor(App.getContext().getResources().getColor(R.color.about_img_bg));

        // Only the exact value "yes" selects the blurred colours; null or any other value falls to
        // the plain ones.
        String hasBlur = AppService.blurredbackground;
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        if (hasBlur != null && hasBlur.equals("yes")) {
            scrollView.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list));
            emailBtn.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_light));
        }else{
            scrollView.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_list_no));
            emailBtn.setBackgroundColor(App.getContext().getResources().getColor(R.color.blur_no_light));
        }

        // Email starts unclickable and dimmed to 0.4 because no clip has been recorded yet.
        emailBtn.setClickable(false);
        mainBtnLnr = (LinearLayout) emailBtn.findViewById(R.id.mainBtnLnr);
        mainBtnLnr.setAlpha(0.4f);

        recImgBtn = (Button) view.findViewById(R.id.record);
        playImgBtn = (Button) view.findViewById(R.id.play);
        TextView infoMsg = (TextView) view.findViewById(R.id.infoMsg);
        infoMsg.setTypeface(font_bold);

        emailBtn.setClickable(false);
        mainBtnLnr.setAlpha(0.4f);
        // These tags are the state read by the click handlers below; they must start as "rec_on"
        // and "play_on".
        recImgBtn.setTag("rec_on");
        playImgBtn.setTag("play_on");
        playImgBtn.setEnabled(false);
        playImgBtn.setAlpha(0.4f);

        // When external storage is mounted the clip goes in a subfolder named by a string
        // resource; otherwise it goes in the storage root itself. The result of mkdirs is not
        // checked.
        boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            File SDCardRoot = Environment.getExternalStorageDirectory();
            finalPath = new File(SDCardRoot, App.getContext().getResources().getString(R.string.images_sd_path));
        } else {
            finalPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        if (!finalPath.exists()) {
            finalPath.mkdirs();
        }

        String fileName = "/recordsample.3gp";

        // Every recording writes to this same path, for example <folder>/recordsample.3gp, so each
        // new take replaces the previous one.
        pathToFile = finalPath.toString() + fileName;

        recImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without RECORD_AUDIO this click only requests permissions (microphone and
                // storage, request code 0) and records nothing; the user has to tap again after
                // granting.
                if (ActivityCompat.checkSelfPermission(App.getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }else{
                    if (recImgBtn.getTag().equals("rec_on")) {
                        // getPlayerStatus returns a Boolean that may be null, so it is
                        // null-checked before unboxing; a playing stream is stopped before
                        // recording starts.
                        if (AppService.getPlayerStatus() != null && AppService.getPlayerStatus()) {
                            AppService.stopStreaming();
                        }
                        startRec();
                    } else if (recImgBtn.getTag().equals("rec_stop")) {
                        stopRec();
                    }
                }
            }

        });

        playImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playImgBtn.getTag().equals("play_on")) {
                    playAudio();
                } else if (playImgBtn.getTag().equals("play_stop")) {
                    stopAudio();
                }
            }
        });


        // The address is read once, when the view is built; the listener keeps this captured
        // value.
        final String email = AppService.email;

        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] emailarr = new String[]{email};
                Intent emailIntn = new Intent(Intent.ACTION_SEND);
                emailIntn.putExtra(Intent.EXTRA_EMAIL, emailarr);
                emailIntn.setType("message/rfc822");
                Uri uri = Uri.parse("file://" + pathToFile);
                emailIntn.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(emailIntn);
            }
        });
        emailBtn.setClickable(false);

        return view;
    }

    /**
     * Starts the spinner, configures a fresh MediaRecorder, and dims play and email. It then
     * prepares and starts the recorder and arms the 20-second auto-stop. The tag changes to
     * "rec_stop" only after a successful start.
     */
    public void startRec() {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();

        isRecording = true;

        recorder = new MediaRecorder();
        // MediaRecorder needs the audio source set before the output format, and the format before
        // the encoder and output file; prepare() must come after all of them.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(pathToFile);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_stop, 0, 0, 0);
        playImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_play, 0, 0, 0);

        playImgBtn.setEnabled(false);
        playImgBtn.setAlpha(0.4f);

        emailBtn.setClickable(false);
        mainBtnLnr.setAlpha(0.4f);

        try {
            recorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            progressWheel.setVisibility(View.INVISIBLE);
            recImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_rec, 0, 0, 0);
            return;
        }
        recorder.start();

        // Stop automatically after 20 seconds unless the user already stopped
        isRecPressed = false;
        // Clears any timer left from an earlier take. Example: start at 0 s, stop at 5 s, start
        // again at 8 s; only the new timer, firing at 28 s, remains.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // If the user stopped first, the timer just clears the flag; otherwise it calls
                // stopRec itself. Either way the flag ends false.
                if(isRecPressed){
                    isRecPressed = false	;
                }else{
                    stopRec();
                    isRecPressed = false;
                }
            }
        }, 20000);

        recImgBtn.setTag("rec_stop");
    }

    /**
     * Runs from the stop button or from the timer. It restores the record icon, unlocks play and
     * email, and frees the recorder if one exists. When recorder is already null it only updates
     * the UI.
     */
    public void stopRec() {

        progressWheel.setProgress(1.0f);
        progressWheel.setVisibility(View.INVISIBLE);
        isRecPressed = true;

        recImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_rec, 0, 0, 0);
        playImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_play, 0, 0, 0);

        playImgBtn.setEnabled(true);
        playImgBtn.setAlpha(1f);

        emailBtn.setClickable(true);
        mainBtnLnr.setAlpha(1f);

            // The recorder is stopped, reset and released in that order, then nulled, so a later
            // stopRec or destroy hook skips it.
            if (isRecording && recorder != null) {
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = null;
            }

        recImgBtn.setTag("rec_on");
    }

    /**
     * Locks record and email while playing, starts a new MediaPlayer on the recorded file, and
     * then schedules stopAudioAfterDuration.
     */
    public void playAudio() {
        mediaPlayer = new MediaPlayer();
        playImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_stop, 0, 0, 0);
        recImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_rec, 0, 0, 0);

        recImgBtn.setEnabled(false);
        recImgBtn.setAlpha(0.4f);
        emailBtn.setEnabled(false);
        emailBtn.setAlpha(0.4f);

        // Failures in setDataSource or prepare are only printed; execution still continues to
        // start().
        try {
            mediaPlayer.setDataSource(pathToFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.start();
        playImgBtn.setTag("play_stop");
        stopAudioAfterDuration(mediaPlayer);
    }

    /**
     * Posts a single callback that fires after the clip's length. Example: a 12,000 ms clip is
     * stopped 12 s after playback began.
     */
    public void stopAudioAfterDuration(MediaPlayer mediaPlayer){
        durationHolder = mediaPlayer.getDuration();

        Handler myhandler = new Handler();
        myhandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the field no longer holds this player (the user pressed stop, or started
                // another playback), the callback is stale and returns without doing anything.
                if (mediaPlayer != RecordFragment.this.mediaPlayer) {
                    return;
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
                stopAudio();
            }
        }, durationHolder);
    }

    /**
     * Restores the idle state: play and record enabled with full alpha, play tag back to
     * "play_on", email enabled. The null check lets it run when no player exists.
     */
    public void stopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_play, 0, 0, 0);
        recImgBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_rec_rec, 0, 0, 0);

        recImgBtn.setEnabled(true);
        recImgBtn.setAlpha(1f);

        playImgBtn.setTag("play_on");
        playImgBtn.setEnabled(true);
        playImgBtn.setAlpha(1f);

        emailBtn.setEnabled(true);
        emailBtn.setAlpha(1f);
    }


    @Override
    public void takeScreenShot() {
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

    /**
     * Frees the recorder if the user leaves mid-recording, so the microphone is not held after the
     * view goes away.
     */
    @Override
    public void onDestroyView() {
        if (isRecording && recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroyView();
    }

    /**
     * Same release as onDestroyView; because that method nulls recorder, the second call finds
     * nothing left to release.
     */
    @Override
    public void onDestroy() {
        if (isRecording && recorder != null) {
            recorder.release();
            recorder = null;
        }
        super.onDestroy();
    }

}
