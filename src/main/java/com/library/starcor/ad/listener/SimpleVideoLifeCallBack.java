/*
 * Adapter giving every VideoLifeCallBack method an empty body, so a subclass overrides only the
 * video events it needs. It declares no abstract methods, so the abstract modifier only stops
 * direct instantiation.
 */
package com.library.starcor.ad.listener;

/**
 * 视频
 */
public abstract class SimpleVideoLifeCallBack implements VideoLifeCallBack{

    @Override
    public void onVideoStart(STCVideoAction videoAction) {

    }

    /**
     * Position and total are ignored here; an override receives each progress update.
     */
    @Override
    public void onVideoUpdate(STCVideoAction videoAction, int currPosition, int total) {

    }

    @Override
    public void onVideoPrepared(STCVideoAction videoAction) {

    }

    @Override
    public void onVideoError(STCVideoAction videoAction) {

    }

    @Override
    public void onVideoPaused(STCVideoAction videoAction) {

    }

    @Override
    public void onVideoResume(STCVideoAction videoAction) {

    }

    @Override
    public void onVideoCompleted(STCVideoAction videoAction) {

    }
}
