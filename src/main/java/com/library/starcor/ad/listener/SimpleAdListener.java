/*
 * Adapter giving every AdListener method an empty body, so a subclass overrides only the events it
 * needs.
 */
package com.library.starcor.ad.listener;

public abstract class SimpleAdListener implements AdListener {

    @Override
    public void onAdLoad(STCAdAction adAction) {

    }

    @Override
    public void onAdError(STCAdAction adAction, int errorCode) {

    }

    @Override
    public void onAdShow(STCAdAction adAction) {

    }

    @Override
    public void onAdClose(STCAdAction adAction, int closeCode) {

    }

    /**
     * Default answer is false; a subclass overrides this to return true for a click.
     */
    @Override
    public boolean onAdClick(STCAdAction adAction, String type) {
        return false;
    }

    @Override
    public void onAdStart(STCAdAction adAction) {

    }

    @Override
    public void onAdPause() {

    }

    @Override
    public void onAdResume() {

    }

    @Override
    public void onAdStop() {

    }
}
