/*
 * Connects an ad type and a container view to a BPAdListPlayer and turns the player's list events
 * into AdListener callbacks carrying numeric codes. loadAdAndPlay asks the AdContext data manager
 * for ads and passes a successful result to playAds. playAds closes any current list, adds the
 * player to the container, sets it up and starts it. Each path that closes calls _close, which
 * reports onAdClose only when the player says a list is active; the playback controls pass
 * straight through to the player.
 */
package com.library.starcor.ad.view;

import android.view.ViewGroup;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.AdListener;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.listener.STCAdAction;
import com.library.starcor.ad.listener.SimpleAdListener;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.provider.loader.AdRequest;
import com.library.starcor.ad.utils.Action2;
import com.library.starcor.ad.utils.Tools;

import java.util.Arrays;
import java.util.List;

public class BPAdPresenter implements Presenter {

  private static final String TAG = BPAdPresenter.class.getSimpleName();

  private ViewGroup container;
  private InfoViewFactory infoViewFactory;
  private AdContext adContext;
  private BPAdListPlayer adListPlayer;
  private ProgressGetCB progressGetCB;
  /**
   * Starts as a no-op listener, so callbacks are safe before setAdListener is called.
   */
  private AdListener adListener = new SimpleAdListener() {
  };

  private STCAdAction adAction = new STCAdAction();

  /**
   * The player comes from AdPlayerFactory as the BP_LIST type and is cast to BPAdListPlayer; init
   * then attaches the event mapping before any ad can play.
   */
  public BPAdPresenter(STCAdType adType, ViewGroup container, InfoViewFactory infoViewFactory, ProgressGetCB progressGetCB) {
    this.progressGetCB = progressGetCB;
    this.container = container;
    this.infoViewFactory = infoViewFactory;
    this.adContext = new AdContext(adType, container);
    this.adListPlayer = (BPAdListPlayer) AdPlayerFactory.create(Tools.scanForActivity(container.getContext()), AdPlayerFactory.Type.BP_LIST,
            progressGetCB);
    init();
  }

  /**
   * Loading is asynchronous: a non-null FailReason reports error code 1, otherwise onAdLoad is
   * sent before playback starts.
   */
  public void loadAdAndPlay(AdRequest adRequest, String... adGroupIds) {
    STCAdLog.d(TAG + " loadAdAndPlay() called with: adGroupIds = [" + Arrays.toString(adGroupIds) + "]");
    adContext.getDataManager().loadAd(adRequest, new Action2<List<STCAdInfoBean>, FailReason>() {
      @Override
      public void call(List<STCAdInfoBean> adInfoBeans, FailReason failReason) {
        onAdListLoaded(adInfoBeans, failReason);
      }

      public void onAdListLoaded(List<STCAdInfoBean> adInfoBeans, FailReason failReason) {
        if (failReason != null) {
          adListener.onAdError(adAction, 1);
        } else {
          adListener.onAdLoad(adAction);
          playAds(adInfoBeans);
        }
      }
    }, adGroupIds);
  }

  /**
   * Closes the current list first with code 1, so onAdClose is sent if one was running. Any
   * exception, including the empty-list check, is reported as error code 2; in debug builds it is
   * also rethrown to the caller.
   */
  public void playAds(List<STCAdInfoBean> adInfoBeans) {
    _close(1);
    try {
      if (adInfoBeans == null || adInfoBeans.isEmpty()) {
        throw new IllegalArgumentException("adInfoBeans must not empty or null");
      }

      // The player is added to the container on every call; Android's addView throws if the view
      // still has a parent, and that would end up in the catch below.
      container.addView(adListPlayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      adListPlayer.setup(infoViewFactory, adContext);
      adListPlayer.playAds(adInfoBeans);
    } catch (Exception e) {
      adListener.onAdError(adAction, 2);
      if (STCAdConfig.isDeBug()) {
        throw e;
      } else {
        STCAdLog.e(TAG, "playAds e:" + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Passing null puts back a no-op listener.
   */
  public void setAdListener(AdListener adListener) {
    this.adListener = adListener == null ? new SimpleAdListener() {} : adListener;
  }

  @Override
  public void play() {
    adListPlayer.play();
  }

  @Override
  public void pause() {
    adListPlayer.pause();
  }

  @Override
  public void skip() {
  }

  /**
   * Cancels any load still in progress before closing, so a late load result does not start
   * playback.
   */
  @Override
  public void close() {
    adContext.cancelLoadAd();
    _close(1);
  }

  @Override
  public void onResume() {
    adListPlayer.onResume();
  }

  @Override
  public void onPause() {
    adListPlayer.onPause();
  }

  @Override
  public SimpleAdPlayer getSimpleAdPlayer() {
    return adListPlayer;
  }

  /**
   * onAdClose is sent only when the player reports that a list is loading or playing.
   */
  private void _close(int closeCode) {
    if (adListPlayer.isAdListLoadingOrPlaying()) {
      adListener.onAdClose(adAction, closeCode);
      STCAdLog.d(TAG + " adListener callback: onAdClose " + closeCode);
    }
    adListPlayer.close();
  }

  /**
   * Called from the constructor; it closes the player once, then maps each list event to the ad
   * listener.
   */
  private void init() {
    _close(1);
    adListPlayer.setEventListener(new SimpleAdListPlayer.EventListener() {
      @Override
      public void onAdListStart() {
        adListener.onAdShow(adAction);
      }

      @Override
      public void onAdListComplete() {

      }

      // Left-button close codes: 12 for the exit banner and 10 for the pause ad; other ad types
      // send no callback.
      @Override
      public void onAdListLeftBtnClick() {
        if (adContext.getAdType() == STCAdType.BANNER_PLAY_EXIT) {
          adListener.onAdClose(adAction, 12);
        } else if (adContext.getAdType() == STCAdType.VIDEO_PAUSE_AD) {
          adListener.onAdClose(adAction, 10);
        }
      }

      // Right-button close codes: 13 for the exit banner and 11 for the pause ad.
      @Override
      public void onAdListRightBtnClick() {
        if (adContext.getAdType() == STCAdType.BANNER_PLAY_EXIT) {
          adListener.onAdClose(adAction, 13);
        } else if (adContext.getAdType() == STCAdType.VIDEO_PAUSE_AD) {
          adListener.onAdClose(adAction, 11);
        }
      }

      @Override
      public void onAdStartLoad() {
        STCAdLog.d(TAG + " onAdStartLoad");
      }

      @Override
      public void onAdStart() {
        STCAdLog.d(TAG + " onAdStart");
      }

      @Override
      public void onMediaFileStartLoad() {
        STCAdLog.d(TAG + " onMediaFileStartLoad");
      }

      // onAdStart goes out to the ad listener for each media file that starts, not once per list.
      @Override
      public void onMediaFileStart() {
        STCAdLog.d(TAG + " onMediaFileStart");
        adListener.onAdStart(adAction);
      }

      @Override
      public void onMediaFileStop() {
        STCAdLog.d(TAG + " onMediaFileStop");
        adListener.onAdStop();
      }

      @Override
      public void onPause() {
        STCAdLog.d(TAG + " onPause");
        adListener.onAdPause();
      }

      @Override
      public void onResume() {
        STCAdLog.d(TAG + " onResume");
        adListener.onAdResume();
      }

      @Override
      public void onAdComplete() {
        STCAdLog.d(TAG + " onAdComplete");
      }

      // Playback errors share code 2 with the failures caught in playAds.
      @Override
      public void onAdError() {
        STCAdLog.d(TAG + " onAdError errorCode:2");
        adListener.onAdError(adAction, 2);
      }

      @Override
      public void updateTimer(long curPos, long duration) {

      }

      @Override
      public boolean onAdClick(String videoUrl) {
        return adListener.onAdClick(adAction, videoUrl);
      }
    });
  }
}
