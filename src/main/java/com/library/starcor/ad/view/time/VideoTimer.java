/*
 * Follows an ad video's playback by polling the player position every 500 ms on the main thread
 * and passing it to a TimeListener. The position comes from a VideoDataCallback instead of being
 * counted from ticks. If the position stays the same for too long, this is treated as a stalled
 * buffer and the countdown ends early. start, pause, resume and stop manage a single
 * self-reposting tick.
 */
package com.library.starcor.ad.view.time;

import android.os.Handler;
import android.os.Looper;

import com.library.starcor.ad.log.STCAdLog;

public class VideoTimer {
    private static final String TAG = "VideoTimer";
    private long current;
    private long duration;
    private boolean isStart;
    private boolean isRunning;
    private long bufferTime;

    private long lastTime;

    private TimeListener timeListener;
    private VideoDataCallback videoDataCallback;

    private Handler handler = new Handler(Looper.getMainLooper());

    public void start(long allTime) {
        if (isStart) {
            return;
        }
        isStart = true;
        isRunning = true;
        duration = allTime;
        current = 0;
        bufferTime = 0;
        startRunnable();
    }

    public void pause() {
        if (!isStart) {
            return;
        }

        if (isRunning) {
            isRunning = false;
            stopRunnable();
        }
    }

    public void resume() {
        if (!isStart) {
            return;
        }

        if (!isRunning) {
            isRunning = true;
            startRunnable();
        }
    }

    public void stop() {
        if (!isStart) {
            return;
        }

        isRunning = false;
        isStart = false;

        handler.removeCallbacks(secondRunnable);
    }

    public long time() {
        return current;
    }

    public long duration() {
        return duration;
    }

    /**
     * The callback must be non-null before start, because every tick reads the position from it.
     */
    public void setTimeListener(TimeListener l, VideoDataCallback cb) {
        this.timeListener = l;
        this.videoDataCallback = cb;
    }

    //定制处理 广告结束倒计时的接口
    public interface VideoDataCallback {
        long getCurPlayerPosition();
    }

    private void startRunnable() {
        handler.removeCallbacks(secondRunnable);
        handler.post(secondRunnable);
    }

    private void stopRunnable() {
        handler.removeCallbacks(secondRunnable);
    }

    private Runnable secondRunnable = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, 500);
            current = videoDataCallback.getCurPlayerPosition();

            //缓冲计时
            if (lastTime == current) {
                // Each poll with an unchanged position adds 500, and any change resets it to zero,
                // so only consecutive stalled polls count.
                bufferTime += 500;
            } else {//重置
                bufferTime = 0;
            }

            //播放缓冲超过 10 秒
            if (bufferTime > 10000) {
                // The limit is passed on the 21st unchanged poll in a row (bufferTime 10500),
                // which is about 10.5 s without movement. The return skips the lastTime update and
                // the normal tick report.
                stop();
                if (timeListener != null) {
                    STCAdLog.d(TAG, "video is play buffer timeout");
                    timeListener.finish(current, duration);
                    timeListener.time(-1, duration);
                }
                return;
            }

            // Saved after the timeout check, so the next poll compares against this position.
            lastTime = current;
            if (timeListener != null) {
                timeListener.time(current, duration);
            }
            if (current >= duration) {
                STCAdLog.d(TAG, "video countdown completed ");
                stop();
                if (timeListener != null) {
                    timeListener.finish(current, duration);
                    timeListener.time(-1, duration);
                }
            }
        }
    };

    public long getLeftTime() {
        return duration - current;
    }

    public boolean isStart() {
        return isStart;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
