/*
 * Shares one volume controller that reads and sets the music stream's volume as a fraction of its
 * maximum. configure must run first, since it alone sets the AudioManager used by setVolume and by
 * each poll. startVolumeMonitor starts a main-thread loop that polls every 500 ms and calls the
 * registered listeners only when the fraction differs from the last one seen.
 */
package widgets;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Vcontrol {

    public interface VolumeChangeListener {
        void volumeChanged(float volume);
    }

    private static Vcontrol instance;
    private final ArrayList<VolumeChangeListener> listeners = new ArrayList<VolumeChangeListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audioManager;
    /**
     * -1 lies outside 0..1, so the first poll after a start always notifies listeners.
     */
    private float lastVolume = -1;
    private boolean monitoring;

    private final Runnable monitor = new Runnable() {
        public void run() {
            float volume = getVolume();
            if (volume != lastVolume) {
                lastVolume = volume;
                for (VolumeChangeListener listener : listeners) {
                    listener.volumeChanged(volume);
                }
            }
            // Reposting itself keeps the poll running every 500 ms; nothing in this class removes
            // the callback.
            handler.postDelayed(this, 500);
        }
    };

    public static Vcontrol sharedVolumeControl() {
        if (instance == null) {
            instance = new Vcontrol();
        }
        return instance;
    }

    public void configure(Activity activity, MediaPlayer mp) {
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void addVolumeChangeListener(VolumeChangeListener listener) {
        listeners.add(listener);
    }

    public void removeVolumeChangeListener(VolumeChangeListener listener) {
        listeners.remove(listener);
    }

    public void startVolumeMonitor() {
        // Resetting makes the next poll report the current volume even if unchanged; the flag
        // stops a second call from starting a second loop.
        lastVolume = -1;
        if (!monitoring) {
            monitoring = true;
            handler.post(monitor);
        }
    }

    public void setVolume(float volume) {
        // The fraction is scaled to the stream's steps and rounded, e.g. 0.5 with a maximum of 15
        // gives round(7.5) = 8; flags of 0 show no volume UI.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
    }

    private float getVolume() {
        // Casting before dividing keeps the fraction, e.g. 7 of 15 gives 0.467 rather than integer
        // 0.
        return (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
