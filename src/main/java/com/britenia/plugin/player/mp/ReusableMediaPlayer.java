package com.britenia.plugin.player.mp;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.britenia.plugin.ResMonitorHelper;
import com.britenia.plugin.utils.Traces;

public class ReusableMediaPlayer extends MediaPlayer {
    private static final String TAG = "ReusableMediaPlayer";
    /**
     * All releases run on this main-thread handler, so listener clearing and the platform calls
     * happen in posting order no matter which thread asks.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean isErrored = false;
    private int reuseCount = 0;
    private final int playerId;

    private ReusableMediaPlayer() {
        playerId = (int) (Math.random() * 100000);
        Log.i(TAG, "create player " + playerId);
    }

    public static void releaseAll() {
    }


    public void setErrored() {
        isErrored = true;
    }

    public static ReusableMediaPlayer obtain() {
        ReusableMediaPlayer mp = new ReusableMediaPlayer();
        ResMonitorHelper.inc("MPlayer");
        return mp;
    }

    /**
     * Listeners are cleared before the platform reset so no callback from the old playback reaches
     * the new owner.
     */
    protected void innerReset() {
        setOnErrorListener(null);
        setOnBufferingUpdateListener(null);
        setOnSeekCompleteListener(null);
        setOnCompletionListener(null);
        setOnPreparedListener(null);
        setOnInfoListener(null);
        setDisplay(null);
        superReset();
    }

    @Override
    public void reset() {
        // Synchronous, as the platform's reset: the caller may set a new data source at once. The
        // listeners stay, since the same owner goes on using the player.
        superReset();
    }

    private void superRelease() {
        long st = SystemClock.uptimeMillis();
        super.release();
        long time = Traces.getTimeDiffInMillis(st);
        // Only calls slower than 50 ms are traced, so normal releases leave no trace output.
        if (time > 50) {
            Traces.out("MediaPlayer", String.format("release [exec %s ms]", time));
        }
    }
    private void superReset() {
        long st = SystemClock.uptimeMillis();
        super.reset();
        long time = Traces.getTimeDiffInMillis(st);
        if (time > 50) {
            Traces.out("MediaPlayer", String.format("reset [exec %s ms]", time));
        }
    }

    @Override
    public void release() {
        // Reset runs first to drop listeners and display, then the native release; the monitor
        // count falls only after both finish.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                innerReset();
                superRelease();
                ResMonitorHelper.dec("MPlayer");
            }
        });
    }
}
