/*
 * Records uptime marks at points in a player's life and sends each elapsed time as a trace line
 * through MyPlugin. Most times count from beforeCreate, while stop and release durations count
 * from their own before-hooks and first-frame load time counts from onSetUrl. Slow first frames
 * and player errors go to LogReporter with a code, description, title, the player name, the last
 * URL and the plugin version.
 */
package com.britenia.plugin.mp2;

import android.media.MediaPlayer;
import android.os.SystemClock;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.LogReporter;

public class PlayerTracker implements IPlayerTracker {
    private long playCreateTime;
    private long setUrlTime;
    private long stopTime;
    private long releaseTime;
    private String url;
    private long duration;
    private final String playerName;
    /**
     * Limit in milliseconds from set-url to first frame; longer loads are reported.
     */
    private static final int VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME = 3000;

    public PlayerTracker(String pn) {
        playerName = pn;
    }

    private void trace(String content) {
        MyPlugin.i().traceInfo(content);
    }

    private void error(String content) {
        MyPlugin.i().traceError(content);
    }

    @Override
    public void beforeCreate() {
        // uptimeMillis ignores deep sleep and wall-clock changes, so differences between marks
        // stay consistent.
        playCreateTime = SystemClock.uptimeMillis();
    }

    @Override
    public void afterCreate() {
        long done = SystemClock.uptimeMillis();
        long cost = done - playCreateTime;
        trace("create player " + cost);
    }

    @Override
    public void onSetUrl(String url) {
        this.url = url;
        setUrlTime = SystemClock.uptimeMillis();
        // Measured from the creation mark; with no beforeCreate before it, playCreateTime is 0 and
        // the raw uptime is logged.
        long cost = setUrlTime - playCreateTime;
        trace("onSetUrl " + cost);
    }

    @Override
    public void onPrepared() {
        long done = SystemClock.uptimeMillis();
        long cost = done - playCreateTime;
        trace("onPrepared " + cost);
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        long done = SystemClock.uptimeMillis();
        long cost = done - playCreateTime;
        trace("onVideoSizeChanged " + width + " x " + height + "  " + cost);
    }

    @Override
    public void onBuffering() {
        long done = SystemClock.uptimeMillis();
        long cost = done - playCreateTime;
        trace("onBuffering " + cost);
    }

    @Override
    public void onFirstFrame() {
        long done = SystemClock.uptimeMillis();
        long cost = done - playCreateTime;
        trace("onFirstFrame " + cost);
        // Example: set-url at 10,000 ms uptime and first frame at 13,500 gives 3,500, above 3,000,
        // so code 1008 is reported; exactly 3,000 is not.
        long loadTime = done - setUrlTime;
        if (loadTime > VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME) {
            // 如果超过预设的时间，说明初始出来的太慢了, 上报数据
            String desc = String.format("show video cost %s ms from set-url.", loadTime);
            String title = String.format("初始加载太慢，视频从创建播放器到首帧出来的时间超过了%sms", VIDEO_FIRST_FRAME_SLOW_TRIGGER_TIME);
            reportError("1008", desc, title);
        }
    }

    @Override
    public void beforeReset() {

    }

    @Override
    public void afterReset() {

    }

    @Override
    public void beforeStop() {
        // Kept in a field so afterStop can measure how long the stop itself took.
        stopTime = SystemClock.uptimeMillis();
        long cost = stopTime - playCreateTime;
        trace("stop " + cost);
    }

    @Override
    public void afterStop() {
        long done = SystemClock.uptimeMillis();
        long cost = done - stopTime;
        trace("stop done in " + cost);
    }

    @Override
    public void beforeRelease() {
        releaseTime = SystemClock.uptimeMillis();
        long cost = releaseTime - playCreateTime;
        trace("release " + cost);
    }

    @Override
    public void afterRelease() {
        long done = SystemClock.uptimeMillis();
        long cost = done - releaseTime;
        trace("release done in " + cost);
    }

    @Override
    public void onError(int what, int extra) {
        // Maps the what code to a report code using MediaPlayer error constants;
        // MEDIA_ERROR_UNSUPPORTED and MEDIA_ERROR_MALFORMED share 1002, and anything unmatched
        // becomes 1000. extra only appears in the description.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // 媒体服务挂了
            this.reportError("1011", String.format("%s, %s", what, extra), "媒体服务死了");
        } else if (what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED || what == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            // 播放器不支持该视频或者文件不规范
            this.reportError("1002", String.format("%s, %s", what, extra), "播放器不支持该视频或者文件不规范");
        } else if (what == MediaPlayer.MEDIA_ERROR_IO) {
            // 视频路径无法连接
            this.reportError("1001", String.format("%s, %s", what, extra), "播放地址无法连接");
        } else if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            // 视频不支持快进或者快退
            this.reportError("1012", String.format("%s, %s", what, extra), "视频不支持快进或者快退");
        } else if (what == -10003) {
            // -10003 goes under 1002 only on the device brands DeviceInfo checks here; on other
            // devices it is reported as 1000.
            if (DeviceInfo.isXiaomiDevice() || DeviceInfo.isRedmiDevice()) {
                // 播放器不支持该分辨率
                this.reportError("1002", String.format("%s, %s", what, extra), "播放器不支持该分辨率");
            } else {
                this.reportError("1000", String.format("%s, %s", what, extra), "播放器未知异常");
            }
        } else {
            // 播放器未知异常
            this.reportError("1000", String.format("%s, %s", what, extra), "播放器未知异常");
        }
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Logs the report locally first, then sends it with the URL from the last onSetUrl, which is
     * null if none was made.
     */
    private void reportError(String eid, String desc, String title) {
        Log.i("PlayerTracker", String.format("reportError[%s, %s, %s]", eid, desc, title));
        LogReporter.reportPlaylog(playerName, eid, desc, title, url, MyPlugin.i().version());
    }
}
