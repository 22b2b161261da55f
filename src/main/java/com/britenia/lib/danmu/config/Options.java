/*
 * Fluent settings holder: each setter returns this for chaining, and defaultOptions gives the
 * values below.
 */
package com.britenia.lib.danmu.config;

/**
 * Channel copies mode, speed, text size and line space when it is built, so changing those on an
 * instance already in use takes effect only after passing it to DanmuView.setOptions, which
 * rebuilds the channels.
 */
public class Options {
    private Position position = Position.POS_TOP_12;
    private int danmuGap = 50; // 弹幕间最小间隔, 单位DP
    private Speed speed = Speed.NORMAL;
    private Mode mode = Mode.SCROLL_R2L;
    private int lineSpace = 5; // 弹幕行间距. 单位DP
    private int textSize = 16; // 文字大小, 单位SP
    /**
     * When true, DanmuView enables its onDraw and draws an FpsRender there.
     */
    private boolean showProf = false;

    public static Options defaultOptions() {
        return new Options();
    }

    public Options setPosition(Position position) {
        this.position = position;
        return this;
    }

    /**
     * Stored as danmuGap in dp; LineCalculator converts it to pixels and keeps that much space
     * between neighbours on a line.
     */
    public Options setMinGap(int gap) {
        this.danmuGap = gap;
        return this;
    }

    public Options setSpeed(Speed speed) {
        this.speed = speed;
        return this;
    }

    public Options setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public Options setShowProf(boolean show) {
        this.showProf = show;
        return this;
    }

    public Options setTextSize(int sp) {
        this.textSize = sp;
        return this;
    }

    public Options setLineSpace(int dp) {
        this.lineSpace = dp;
        return this;
    }

    public Position getPosition() {
        return position;
    }

    public int getDanmuGap() {
        return danmuGap;
    }

    public Speed getSpeed() {
        return speed;
    }

    public boolean isShowProf() {
        return showProf;
    }

    public Mode getMode() {
        return mode;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public int getTextSize() {
        return textSize;
    }
}
