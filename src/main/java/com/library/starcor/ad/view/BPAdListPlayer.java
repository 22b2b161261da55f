/*
 * Plays a list of ad entries one after another inside a player view that extends SimpleAdPlayer,
 * and for pause and exit-banner ads adds two focusable text buttons under the ad. playAds resets
 * state, picks one media file per creative, builds the buttons for those two ad types and then
 * starts the first entry. The listener installed in init sits between the single-ad player and the
 * list listener: it forwards each callback, sends impression and tracking reports on the first
 * pass only, places the overlay views when a media file starts and moves to the next entry on
 * completion. Once the list is used up it restarts from the first entry if looping applies and
 * some media file has started.
 */
package com.library.starcor.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdMediaType;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.report.tracking.TrackingEventData;
import com.library.starcor.ad.report.tracking.TrackingEventType;
import com.library.starcor.ad.utils.AdUIConfig;
import com.library.starcor.ad.utils.LanguageHelper;
import com.library.starcor.ad.utils.Tools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BPAdListPlayer extends SimpleAdPlayer {

  /**
   * Kept so playNextAdOrFinish can make a fresh iterator when the list loops.
   */
  private List<STCAdInfoBean> adInfoBeans;
  /**
   * Creative to index of the first media file in its list with a positive duration; built once per
   * playAds and handed to playAd for every entry.
   */
  private Map<STCAdInfoBean.Creative, Integer> selectedCreativeMediaFileMap;
  private Iterator<STCAdInfoBean> adInfosIter;
  /**
   * Starts as a no-op listener, so callbacks can be forwarded before setEventListener is called.
   */
  private SimpleAdListPlayer.EventListener eventListener = new SimpleAdListPlayer.SimpleEventListener();
  private boolean isFirstAdStart;
  /**
   * Set to true when an entry is handed to playAd; nothing in this class sets it back to false.
   */
  private boolean isAdListLoadingOrPlaying;
  /**
   * True during the first pass through the list and false once the iterator runs out, so a looping
   * list sends impression, start, progress and complete tracking once and not on each repeat.
   */
  private boolean isRepeatReport;
  private STCAdInfoBean curIterAdInfo;
  private TextView adLeftBtn;
  private TextView adRightBtn;
  private int screenWidth;
  private int screenHeight;
  /**
   * Set by onMediaFileStart; a loop restart needs it to be true.
   */
  private boolean playSuccess;
  private long mediaFileDuration;//计时器总时长

  public BPAdListPlayer(Context context) {
    super(context);
    init();
  }

  public BPAdListPlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BPAdListPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  public BPAdListPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  /**
   * Throws IllegalArgumentException for a null or empty list; close runs before any field is
   * replaced, so an earlier list is stopped first.
   */
  public void playAds(List<STCAdInfoBean> adInfoBeans) {
    if (adInfoBeans == null || adInfoBeans.isEmpty()) {
      throw new IllegalArgumentException("adInfoBeans must not empty or null");
    }

    close();

    this.adInfoBeans = adInfoBeans;
    this.adInfosIter = adInfoBeans.iterator();
    // Must run after adInfoBeans is assigned, because selectCreativeMediaFile walks that field.
    selectedCreativeMediaFileMap = selectCreativeMediaFile();
    isFirstAdStart = true;
    isRepeatReport = true;

    // Only pause ads and exit-banner ads get the two buttons; for other ad types adLeftBtn and
    // adRightBtn are not created here, and the button-related steps in this class skip them where
    // they check for null.
    if (adContext.getAdType() == STCAdType.VIDEO_PAUSE_AD) {
      String continuePlayStr = LanguageHelper.getText("ad_pause_continue");//继续播放
      String closeRecStr = LanguageHelper.getText("ad_pause_close");//关闭推荐
      // Each label comes from LanguageHelper and falls back to a built-in text when the lookup is
      // empty.
      createAdBtnViews(TextUtils.isEmpty(continuePlayStr) ? "继续播放" : continuePlayStr, TextUtils.isEmpty(closeRecStr) ? "关闭推荐" : closeRecStr);
    } else if (adContext.getAdType() == STCAdType.BANNER_PLAY_EXIT) {
      // The exit-banner ad reads its own pair of text keys, and each falls back to its own
      // built-in label.
      String continuePlayStr = LanguageHelper.getText("ad_play_exit_close");
      String closeRecStr = LanguageHelper.getText("ad_play_exit_continue");
      createAdBtnViews(TextUtils.isEmpty(continuePlayStr) ? "确定退出了" : continuePlayStr, TextUtils.isEmpty(closeRecStr) ? "再看一会儿" : closeRecStr);
    }

    if (!adInfosIter.hasNext()) {
      STCAdLog.d(TAG, "adInfoBean.creatives no material");//该广告无物料
      eventListener.onAdError();
    }
    playNextAdOrFinish();
  }

  /**
   * Passing null puts back a no-op listener, so eventListener is never null.
   */
  public void setEventListener(SimpleAdListPlayer.EventListener eventListener) {
    this.eventListener = eventListener == null ? new SimpleAdListPlayer.SimpleEventListener() : eventListener;
  }

  @Override
  public void close() {
    super.close();
  }

  public boolean isAdListLoadingOrPlaying() {
    return isAdListLoadingOrPlaying;
  }

  /**
   * For each creative of each entry, the scan stops at the first media file whose duration is
   * above zero. Creatives with a null list, or with no such file, get no entry. Example: durations
   * [0, 15, 30] map to index 1; durations [0, 0] leave the creative out.
   */
  private Map<STCAdInfoBean.Creative, Integer> selectCreativeMediaFile() {
    HashMap<STCAdInfoBean.Creative, Integer> selectedCreativeMediaFileMap = new HashMap<>();
    for (STCAdInfoBean adInfoBean : adInfoBeans) {
      for (STCAdInfoBean.Creative creative : adInfoBean.creatives) {
        int index = -1;
        if (creative.mediaFiles != null) {
          for (int i = 0; i < creative.mediaFiles.size(); i++) {
            if (creative.mediaFiles.get(i).duration > 0) {
              index = i;
              break;
            }
          }
        }

        if (index != -1) {
          selectedCreativeMediaFileMap.put(creative, index);
        }
      }
    }

    return selectedCreativeMediaFileMap;
  }

  /**
   * Plays the next entry if there is one. When the iterator is used up, it turns off repeat
   * reporting and starts over from the first entry only when isLoopPlay holds and a media file has
   * started.
   */
  private void playNextAdOrFinish() {
    if (adInfosIter.hasNext()) {
      curIterAdInfo = adInfosIter.next();
      isAdListLoadingOrPlaying = true;
      playAd(curIterAdInfo, selectedCreativeMediaFileMap);
    } else {
      isRepeatReport = false;
      // Because of short-circuit evaluation, isPlaySuccess runs only when looping applies, so the
      // onAdError it can raise happens only for a loop whose media never started.
      if (isLoopPlay() && isPlaySuccess()) {
        adInfosIter = adInfoBeans.iterator();
        playNextAdOrFinish();
      }
    }
  }

  /**
   * Not a plain getter: when no media file has started, it also tells the listener onAdError
   * before returning false.
   */
  private boolean isPlaySuccess() {
    if (!playSuccess) {
      eventListener.onAdError();
      return false;
    }

    return true;
  }

  /**
   * Builds the left and right buttons, sends their clicks to onAdListLeftBtnClick and
   * onAdListRightBtnClick, and adds them at the bottom corners; setAdBtnView moves them again once
   * a media file starts.
   */
  private void createAdBtnViews(String leftText, String rightText) {
    Context context = getContext();
    adLeftBtn = new TextView(context);
    adRightBtn = new TextView(context);
    adLeftBtn.setText(leftText);
    adRightBtn.setText(rightText);
    setBtnStyle(adLeftBtn);
    setBtnStyle(adRightBtn);
    adLeftBtn.requestFocus();

    adLeftBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventListener.onAdListLeftBtnClick();
      }
    });

    adRightBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventListener.onAdListRightBtnClick();
      }
    });

    CustomViewHelper.addView(adLeftBtn, new LayoutOption.Builder()
            .leftBottom()
            .leftMargin(Tools.getPercentWidthSize(666, context))
            .bottomMargin(Tools.getPercentHeightSize(130, context)).build(), this);
    CustomViewHelper.addView(adRightBtn, new LayoutOption.Builder()
            .rightBottom()
            .rightMargin(Tools.getPercentWidthSize(666, context))
            .bottomMargin(Tools.getPercentHeightSize(130, context)).build(), this);
  }

  /**
   * Sets a shared look and makes the button focusable; the focus listener changes the background
   * between the idle and focused styles.
   */
  private void setBtnStyle(TextView btn) {
    btn.setTextColor(Color.parseColor("#FBFBFB"));//文字
    btn.setGravity(Gravity.CENTER);//文字对齐
    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.getPercentWidthSize(32, getContext()));//文字大小
    btn.setBackgroundColor(Color.parseColor("#333333"));//背景色
    int bw = Tools.getPercentWidthSize(55, getContext());
    int bh = Tools.getPercentHeightSize(15, getContext());
    setBtnFocusStyle(btn, false);
    btn.setPadding(bw, bh, bw, bh);
    btn.setFocusable(true);
    btn.setClickable(true);
    btn.setFocusableInTouchMode(true);
    btn.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        setBtnFocusStyle(btn, hasFocus);
      }
    });
  }

  /**
   * Builds a new rounded GradientDrawable on each call. The focused color is read from AdUIConfig
   * under btn_focus_color, with a built-in default when that value is empty; the idle style uses
   * fixed colors.
   */
  private void setBtnFocusStyle(TextView btn, boolean focusStyle) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setCornerRadius(Tools.getPercentWidthSize(40, getContext()));//设置圆角
    if (focusStyle) {
      btn.setTextColor(Color.parseColor("#ffffff"));
      String btn_focus = AdUIConfig.getConfigValue("btn_focus_color");
      drawable.setColor(Color.parseColor(TextUtils.isEmpty(btn_focus) ? "#c44721" : btn_focus));//设置颜色
      btn.setBackgroundDrawable(drawable);
    } else {
      btn.setTextColor(Color.parseColor("#fbfbfb"));
      drawable.setColor(Color.parseColor("#333333"));
      btn.setBackgroundDrawable(drawable);
    }
  }

  /**
   * Called by every constructor. It stores the screen size for the overlay math, turns on key
   * handling and puts the forwarding listener on the superclass.
   */
  private void init() {
    STCAdLog.d(TAG, "init");
    setShowAndHandleKeyClickEvent(true);
    this.screenWidth = Tools.getScreenWidthByContext(getContext());
    this.screenHeight = Tools.getScreenHeightByContext(getContext());
    super.setEventListener(new EventListener() {
      @Override
      public boolean onAdClick(String videoUrl) {
        return eventListener.onAdClick(videoUrl);
      }

      @Override
      public void onAdStartLoad() {
        eventListener.onAdStartLoad();
      }

      @Override
      public void onAdStart() {
        // isFirstAdStart is reset by each playAds call, so onAdListStart fires once per list and
        // not once per entry or loop.
        if (isFirstAdStart) {
          isFirstAdStart = false;
          eventListener.onAdListStart();
          setShowAndHandleKeyClickEvent(true);
        }

        // Impression URLs come from the current entry, and the start event is reported at offset
        // 0.
        if (isRepeatReport) {
          TrackingEventData.reportTracking(
                  curIterAdInfo.impressionUrls, getPlayOffsetTime(), 0);
          adPlayer.reportTrackingEvents(TrackingEventType.START.getValue(), 0);
        }
        eventListener.onAdStart();
      }

      @Override
      public void onMediaFileStartLoad() {
        eventListener.onMediaFileStartLoad();
      }

      @Override
      public void onMediaFileStart() {
        eventListener.onMediaFileStart();
        setClickTipView();
        setAdMarkView();
        setAdBtnView();
        // Set only after the listener call and the overlay placement, so a loop can restart only
        // once some media file has reached this point.
        playSuccess = true;
      }

      @Override
      public void onMediaFileStop() {
        eventListener.onMediaFileStop();
        // When the list loops, the click tip is hidden between media files; setClickTipView shows
        // it again when the next one starts.
        if (clickForDetailsView != null && isLoopPlay()) {
          clickForDetailsView.setVisibility(View.GONE);
        }
      }

      @Override
      public void onPause() {
        eventListener.onPause();
      }

      @Override
      public void onResume() {
        eventListener.onResume();
        // After a resume with the click tip hidden, focus goes to the left button unless the right
        // button already has it.
        if (clickForDetailsView != null && adRightBtn != null
                && clickForDetailsView.getVisibility() == View.GONE && !adRightBtn.isFocused()) {
          adLeftBtn.requestFocus();
        }
      }

      @Override
      public void onAdComplete() {
        eventListener.onAdComplete();
        if (isRepeatReport) {
          // mediaFileDuration holds the last duration seen by updateTimer, so the complete event
          // carries the length of the media just finished.
          adPlayer.reportTrackingEvents(TrackingEventType.COMPLETE.getValue(), mediaFileDuration);
        }
        // Completion drives the list forward; without this call the player would stop after the
        // first entry.
        playNextAdOrFinish();
      }

      @Override
      public void onAdError() {
        eventListener.onAdError();
      }

      @Override
      public void updateTimer(long curPos, long duration) {
        mediaFileDuration = duration;
        if (isRepeatReport) {
          adPlayer.calculationTime(curPos, duration);
        }
      }
    });
  }

  /**
   * Loops when more than one creative has a chosen media file, or when exactly one does and that
   * creative has at least one video media file of any duration. Example: one creative with only
   * non-video files gives false; two chosen creatives give true whatever their types.
   */
  private boolean isLoopPlay() {
    boolean result = false;
    if (selectedCreativeMediaFileMap == null) {
      return result;
    }
    if (selectedCreativeMediaFileMap.size() == 1) {
      Set<STCAdInfoBean.Creative> key = selectedCreativeMediaFileMap.keySet();
      for (STCAdInfoBean.Creative keyCreative : key) {
        List<STCAdInfoBean.MediaFile> mediaFiles = null;
        if (keyCreative != null) {
          mediaFiles = keyCreative.mediaFiles;
        }
        if (mediaFiles != null) {
          for (STCAdInfoBean.MediaFile mediaFile : mediaFiles) {
            if (mediaFile.mediaType == STCAdMediaType.Video) {
              return true;
            }
          }
        }
      }
    }
    if (selectedCreativeMediaFileMap.size() > 1) {
      result = true;
    }
    return result;
  }

  /**
   * When the view carries the default_detail_view tag, it is pinned to the top-right corner of the
   * centered media area. Example: a 1080 screen height with 600-high media and a 20 margin gives
   * topMargin (1080 - 600) / 2 + 20 = 260. Focus goes to the tip only when both buttons exist and
   * neither has focus.
   */
  private void setClickTipView() {
    if (clickForDetailsView == null) {
      return;
    }

    if ("default_detail_view".equals(clickForDetailsView.getTag())) {
      int margin = Tools.getPercentWidthSize(20, getContext());
      // With no adPlayer the media size is taken as 0, so the margins are measured from the screen
      // edges.
      int adHeight = adPlayer != null ? adPlayer.getCurMediaFileHeight() : 0;
      int adWidth = adPlayer != null ? adPlayer.getCurMediaFileWidth() : 0;
      int topMargin = (screenHeight - adHeight) / 2 + margin;
      int rightMargin = (screenWidth - adWidth) / 2 + margin;
      STCAdLog.d("setClickTipView:" + adHeight + "," + adWidth + "," + rightMargin + "," + topMargin);

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      layoutParams.setMargins(0, topMargin, rightMargin, 0);
      clickForDetailsView.setLayoutParams(layoutParams);
    }

    clickForDetailsView.setVisibility(View.VISIBLE);
    clickForDetailsView.bringToFront();

    if (adLeftBtn != null && adRightBtn != null && !adLeftBtn.hasFocus() && !adRightBtn.hasFocus()) {
      clickForDetailsView.requestFocus();
    }
  }

  //客户广告标识定位
  private void setAdMarkView() {
    if (adMarkView == null) {
      return;
    }

    if (adContext.getAdType() == STCAdType.VIDEO_PAUSE_AD
            || adContext.getAdType() == STCAdType.BANNER_PLAY_EXIT) {

      int margin = Tools.getPercentWidthSize(20, getContext());
      int adHeight = adPlayer != null ? adPlayer.getCurMediaFileHeight() : 0;
      int adWidth = adPlayer != null ? adPlayer.getCurMediaFileWidth() : 0;
      int bottomMargin = (screenHeight - adHeight) / 2 + margin;
      int leftMargin = (screenWidth - adWidth) / 2 + margin;

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      layoutParams.setMargins(leftMargin, 0, 0, bottomMargin);

      adMarkView.setLayoutParams(layoutParams);
    }

    adMarkView.setVisibility(View.VISIBLE);
  }

  /**
   * Places both buttons just below the centered media area. Example: screen height 1080, media
   * height 600 and a 12 gap give topMargin (1080 - 600) / 2 + 600 + 12 = 852. The same rightMargin
   * is used as the left button's left margin and the right button's right margin, so the pair is
   * mirrored around the screen center; getWidth reads 0 if the left button has not yet been laid
   * out.
   */
  private void setAdBtnView() {
    if (adLeftBtn == null || adRightBtn == null) {
      return;
    }

    int adHeight = adPlayer != null ? adPlayer.getCurMediaFileHeight() : 0;
    int topMargin = (screenHeight - adHeight) / 2 + adHeight + Tools.getPercentHeightSize(12, getContext());
    int rightMargin = screenWidth / 2 - adLeftBtn.getWidth()
            - Tools.getPercentWidthSize(25, getContext());

    RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams1.setMargins(rightMargin, topMargin, 0, 0);
    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    layoutParams2.setMargins(0, topMargin, rightMargin, 0);

    adLeftBtn.setLayoutParams(layoutParams1);
    adRightBtn.setLayoutParams(layoutParams2);
  }
}
