/*
 * Wraps an AdPlayer in a RelativeLayout and adds ad overlays, click handling and an in-app web
 * page for click-through links. init builds the player and bridges its events to a replaceable
 * EventListener, and setup then attaches overlay views made by an InfoViewFactory. playAd draws
 * the advertiser tags and starts playback; the overlays appear when a media file starts. Playback
 * runs only while play() was last requested and no WebView is open, and both flags feed
 * syncAdPlayerPlayState. A click, or the configured key, reads the current creative's click action
 * and either lets the listener handle it or opens http/https URLs in a WebView over the root view.
 */
package com.library.starcor.ad.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.starcor.ad.AdContext;
import com.library.starcor.ad.External.STCAdConfig;
import com.library.starcor.ad.External.bean.STCAdInfoBean;
import com.library.starcor.ad.External.bean.STCAdType;
import com.library.starcor.ad.listener.ProgressGetCB;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.utils.Tools;
import com.library.starcor.xul.message.XulMessageCenter;
import com.library.starcor.xul.message.XulSubscriber;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SimpleAdPlayer extends RelativeLayout {
	protected final String TAG = this.getClass().getSimpleName();

	protected AdContext adContext;
	protected AdPlayer adPlayer;
	protected RelativeLayout adMarkView;
	/**
	 * Created by the factory in setup; it stays null when setup gets no factory, and every use
	 * checks for null.
	 */
	private InfoViewFactory.ICountDownView countDownView;
	protected View[] customViews;
	protected View clickForDetailsView;
	protected InfoViewFactory.IProgressView progressView;

	/**
	 * Never null: setEventListener swaps null for a new SimpleEventListener.
	 */
	private EventListener eventListener = new SimpleEventListener();

	private OnKeyListener onKeyListener;
	/**
	 * When this is DPAD_CENTER the click listener handles the key; any other code is handled in
	 * the key listener on ACTION_DOWN.
	 */
	private int clickKeyCode = KeyEvent.KEYCODE_DPAD_CENTER;

	/**
	 * Starts true, so the ad plays once loaded unless pause() is called.
	 */
	private boolean isPlayCalled = true;
	private boolean isWebViewShow;
	protected ProgressGetCB progressGetCB;

	public SimpleAdPlayer(Context context) {
		super(context);
		init();
	}

	public SimpleAdPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SimpleAdPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public SimpleAdPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	/**
	 * adPlayer.setup runs first. The factory views are then created and hidden at once, so nothing
	 * shows until a media file starts.
	 */
	public void setup(InfoViewFactory factory, AdContext adContext) {
		this.adContext = adContext;
		adPlayer.setup(adContext);
		if (factory != null) {
			countDownView = factory.createCountDownView(this);
			customViews = factory.createCustomView(this);
			clickForDetailsView = factory.createClickActionTintView(this);
			progressView = factory.createProgressView(this);
			goneAllChildView();
		}
	}

	/**
	 * progressView is not touched here; the player's load and start events show and dismiss it.
	 */
	public void goneAllChildView() {
		if (countDownView != null) {
			countDownView.dismiss();
		}
		if (customViews != null && customViews.length > 0) {
			for (View v : customViews) {
				v.setVisibility(View.GONE);
			}
		}
		if (clickForDetailsView != null) {
			clickForDetailsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Any earlier mark view is fully removed before a new one is built. The new one starts hidden,
	 * and onMediaFileStart reveals it.
	 */
	public void createAdvertiserView(String advertiserSource) {
		if (adMarkView != null) {
			adMarkView.setVisibility(View.GONE);
			adMarkView.removeAllViews();
			removeView(adMarkView);
			adMarkView = null;
		}
		adMarkView = new RelativeLayout(getContext());
		LayoutParams adMarkViewParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adMarkViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adMarkViewParams.leftMargin = Tools.getPercentWidthSize(15,getContext());
		adMarkViewParams.bottomMargin = Tools.getPercentHeightSize(15,getContext());
		addView(adMarkView, adMarkViewParams);
		adMarkView.setVisibility(View.GONE);
		// The fixed tag sits at the 15% margin. The advertiser source gets a second tag at 80%
		// only when its text differs, so the same label is never shown twice.
		creatAdTips("广告", 15, 15);
		if (!TextUtils.equals("广告", advertiserSource)) {
			creatAdTips(advertiserSource, 80, 15);
		}
	}

	private void creatAdTips(String tips, int leftPercent, int bottomPercent) {
		int padding = Tools.getPercentWidthSize(10,getContext());
		int paddingV = Tools.getPercentHeightSize(4,getContext());
		TextView view = new TextView(getContext());
		view.setGravity(Gravity.CENTER);
		view.setText(tips);
		view.setTextColor(Color.parseColor("#FBFBFB"));
		view.setPadding(padding, paddingV, padding, paddingV);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.getPercentWidthSize(18,getContext()));
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.argb(160,0,0,0));
		drawable.setCornerRadius(Tools.getPercentHeightSize(6,getContext()));
		view.setBackgroundDrawable(drawable);
		view.setVisibility(VISIBLE);
		LayoutOption liveOption = new LayoutOption.Builder()
				.leftBottom()
				.leftMargin(Tools.getPercentWidthSize(leftPercent,getContext()))
				.bottomMargin(Tools.getPercentHeightSize(bottomPercent,getContext()))
				.build();
		CustomViewHelper.addView(view, liveOption, adMarkView);
	}

	/**
	 * play and pause only record the request; syncAdPlayerPlayState still keeps playback paused
	 * while a WebView is open.
	 */
	public void play() {
		setPlayCalled(true);
	}

	public void pause() {
		setPlayCalled(false);
	}

	public void onResume() {
		adPlayer.onResume();
	}

	public void onPause() {
		adPlayer.onPause();
	}

	public void close() {
		adPlayer.close();
	}

	public boolean isAdLoadingOrPlaying() {
		return adPlayer.isAdLoadingOrPlaying();
	}

	/**
	 * The advertiser view is rebuilt only for a non-empty advertiserSource; otherwise a mark view
	 * from an earlier ad is kept.
	 */
	public void playAd(STCAdInfoBean adInfoBean, Map<STCAdInfoBean.Creative, Integer> creativeOrder) {

		if(!TextUtils.isEmpty(adInfoBean.advertiserSource)){
			createAdvertiserView(adInfoBean.advertiserSource);
		}
		adPlayer.playAd(adInfoBean, creativeOrder);

		// For pause, play-exit banner and channel-change ads, clicks go only through
		// clickForDetailsView. Every other type takes focus so this view's own click and key
		// listeners get input.
		if (adInfoBean.adType == STCAdType.VIDEO_PAUSE_AD || adInfoBean.adType == STCAdType.BANNER_PLAY_EXIT ||adInfoBean.adType == STCAdType.CHANNEL_CHANGE_AD) {
			if (clickForDetailsView != null) {
				clickForDetailsView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleClickAction();
					}
				});
			}
		} else {
			setFocusableInTouchMode(true);
			requestFocus();
		}
	}

	public void setKeyListener(OnKeyListener onKeyListener) {
		this.onKeyListener = onKeyListener;
	}

	/**
	 * Listeners are re-registered at once only while visible. When hidden, the next
	 * setShowAndHandleKeyClickEvent(true) picks up the new key.
	 */
	public void setClickKey(int keyCode) {
		clickKeyCode = keyCode;
		if (getVisibility() == View.VISIBLE) {
			setClickAndKeyListener(true);
		}
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener == null ? new SimpleEventListener() : eventListener;
	}

	public void setCountDownTime(int leftTime) {
		if (countDownView != null) {
			countDownView.updateLeftTime(leftTime);
		}
	}

	/**
	 * setup must have run, since adContext is read. Small-window mode and floating ads leave the
	 * view as it is.
	 */
	public void setShowActionRelaViews (boolean value) {
		if(clickForDetailsView == null || STCAdConfig.IS_WINDOW_SMALL_MODE)
			return;
		if (adContext.getAdType() != STCAdType.VIDEO_FLOATING_AD) {
			clickForDetailsView.setVisibility(value ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Registered through XulMessageCenter in init. The payload must be a Boolean, or the cast
	 * throws ClassCastException.
	 */
	@XulSubscriber(tag = 4098)
	private void changeWindow(Object isSmallMode){
		boolean isSmall = (Boolean)isSmallMode;
		STCAdLog.d(TAG, "changeWindow isSmall = "+isSmall);
		if(clickForDetailsView == null )
			return;
		if (adContext.getAdType() != STCAdType.VIDEO_FLOATING_AD) {
			// An empty click action hides the details view in any window mode; otherwise it shows
			// only in the full window.
			boolean isClickActionEmpty = TextUtils.isEmpty(getClickAction(getPlaying()));
			if (isClickActionEmpty) {
				clickForDetailsView.setVisibility(View.GONE);
			} else {
				clickForDetailsView.setVisibility(!isSmall ? View.VISIBLE : View.GONE);
			}
		}
	}
	/**
	 * Hiding also clears the click and key listeners, so a hidden player does not react to input.
	 */
	public void setShowAndHandleKeyClickEvent(boolean isShow) {
		if (isShow) {
			setVisibility(View.VISIBLE);
			setClickAndKeyListener(true);
		} else {
			goneAllChildView();
			setVisibility(View.GONE);
			setClickAndKeyListener(false);

		}
	}

	public AdPlayer.MediaFilePath getPlaying() {
		return adPlayer.getPlaying();
	}

	private void setClickAndKeyListener(boolean isAdd) {
		if (!isAdd) {
			setOnClickListener(null);
			setOnKeyListener(null);
		} else {
			setOnClickListener(
					clickKeyCode == KeyEvent.KEYCODE_DPAD_CENTER ? new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handleClickAction();
						}
					} : null
			);
			setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == clickKeyCode) {
						// Returning false lets the view's own key handling turn the center key
						// into a click, which reaches the click listener above.
						if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
							// 确认键由点击监听处理
							return false;
						}
						// Only ACTION_DOWN triggers the action, so one press opens one page. The
						// event is still not consumed.
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							handleClickAction();
						}
						return false;
					} else if (onKeyListener != null) {
						return onKeyListener.onKey(v, keyCode, event);
					}
					return false;
				}
			});
		}
	}

	private void handleClickAction() {
		AdPlayer.MediaFilePath mediaFile = getPlaying();
		if (mediaFile != null) {
			// getClickAction never returns null, so the startsWith calls are reached with at least
			// an empty string.
			String clickUrl = getClickAction(mediaFile);
			STCAdLog.d(TAG + " handleClickAction: " + clickUrl);
			// A listener that returns true takes over the click; only with false are http/https
			// links opened here, and other schemes are ignored.
			if (!eventListener.onAdClick(clickUrl)) {
				if (clickUrl.startsWith("http://") || clickUrl.startsWith("https://")) {
					openUrl(clickUrl);
				}
			}
			// The data manager is called only for a non-empty click action, with the host progress
			// and the ad progress; each falls back to 0 when its source is missing.
			if (!TextUtils.isEmpty(clickUrl)) {
				adContext.getDataManager().a(mediaFile.adInfoBean, mediaFile.creative, mediaFile.mediaFileIndex, getPlayOffsetTime(),
						getAdPlayOffsetTime());
			}
		}
	}

	// Creates the WebView provider instance through reflection when none exists yet
	private void hookWebView() {
		// Below SDK 22 the method returns before any reflection. SDK 22 reads getFactoryClass, and
		// later versions read getProviderClass.
		int sdkInt = Build.VERSION.SDK_INT;
		try {
			Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
			Field field = factoryClass.getDeclaredField("sProviderInstance");
			field.setAccessible(true);
			Object sProviderInstance = field.get(null);
			if (sProviderInstance != null) {
				STCAdLog.i(TAG, "sProviderInstance isn't null");
				return;
			}

			Method getProviderClassMethod = null;
			if (sdkInt > 22) {
				getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
			} else if (sdkInt == 22) {
				getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
			} else {
				STCAdLog.i(TAG, "Don't need to Hook WebView");
				return;
			}
			getProviderClassMethod.setAccessible(true);
			Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
			Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
			Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
			if (providerConstructor != null) {
				providerConstructor.setAccessible(true);
				Constructor<?> declaredConstructor = delegateClass.getDeclaredConstructor();
				declaredConstructor.setAccessible(true);
				sProviderInstance = providerConstructor.newInstance(declaredConstructor.newInstance());
				STCAdLog.i(TAG + "sProviderInstance:{}", sProviderInstance);
				// Because the field is static, reflection ignores the object passed as the first
				// argument.
				field.set("sProviderInstance", sProviderInstance);
			}
			STCAdLog.i(TAG, "Hook done!");
		} catch (Throwable e) {
			STCAdLog.i(TAG, e);
		}
	}

	/**
	 * The WebView covers the whole root view and takes focus. setWebViewShow(true) at the end
	 * pauses the ad until Back closes the page.
	 */
	private void openUrl(final String url) {
		hookWebView();
		STCAdLog.d(TAG + " openUrl: url = " + url);
		WebView webView = new WebView(getContext());
		((ViewGroup) getRootView()).addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();
		webView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed on both down and up. Only ACTION_DOWN removes the page, clears
				// the WebView flag so play state is re-synced, and gives focus back to this
				// player.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						ViewParent parent = v.getParent();
						if (parent instanceof ViewGroup) {
							((ViewGroup) parent).removeView(v);
							setWebViewShow(false);
							requestFocus();
						}
					}
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
		});
		setWebViewShow(true);
	}

	/**
	 * A null mediaFile, creative or adActions throws inside the try and yields "", and a null
	 * clickAction also yields "". For example, a creative without adActions gives "", which hides
	 * the details view.
	 */
	private String getClickAction(AdPlayer.MediaFilePath mediaFile) {
		String creativeClickAction = "";
		try {
			creativeClickAction = mediaFile.creative.adActions.clickAction;
		} catch (Exception e) {
		}

		if (creativeClickAction != null) {
			return creativeClickAction;
		} else {
			return "";
		}
	}

	private void setPlayCalled(boolean isPlayCall) {
		isPlayCalled = isPlayCall;
		syncAdPlayerPlayState();
	}

	private void setWebViewShow(boolean isShow) {
		isWebViewShow = isShow;
		syncAdPlayerPlayState();
	}

	/**
	 * Plays only when both conditions hold. For example, play() with a page open keeps the ad
	 * paused until Back closes the page.
	 */
	private void syncAdPlayerPlayState() {
		if (isPlayCalled && !isWebViewShow) {
			adPlayer.play();
		} else {
			adPlayer.pause();
		}
	}

	private void init() {
		adPlayer = new AdPlayer(getContext());
		// Registration lets changeWindow receive window-mode messages.
		XulMessageCenter.getDefault().register(this);
		LayoutParams videoPlayerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoPlayerParams.addRule(CENTER_IN_PARENT);
		addView(adPlayer, videoPlayerParams);

		// The bridge reads eventListener on each callback, so a listener set later with
		// setEventListener still gets every event.
		adPlayer.setEventListener(new AdPlayer.EventListener() {
			@Override
			public void onAdStartLoad() {
				eventListener.onAdStartLoad();
			}

			@Override
			public void onAdStart() {
				eventListener.onAdStart();
			}

			@Override
			public void onMediaFileStartLoad() {
				if (progressView != null) {
					progressView.show();
				}
				eventListener.onMediaFileStartLoad();
			}

			@Override
			public void onMediaFileStart() {
				eventListener.onMediaFileStart();
				if (progressView != null) {
					progressView.dismiss();
				}
				if (countDownView != null) {
					countDownView.show();
				}

				if (adMarkView != null) {
					if(adMarkView.getVisibility() == GONE) {
						adMarkView.setVisibility(VISIBLE);
					}
				}

				// Shows the details view only when the file now playing has a click action; the
				// window-mode and floating-ad rules in setShowActionRelaViews still apply.
				AdPlayer.MediaFilePath mediaFilePath = getPlaying();
				setShowActionRelaViews(!TextUtils.isEmpty(getClickAction(mediaFilePath)));
			}

			@Override
			public void onMediaFileStop() {
				eventListener.onMediaFileStop();
			}

			@Override
			public void onPause() {
				eventListener.onPause();
			}

			@Override
			public void onResume() {
				eventListener.onResume();
			}

			@Override
			public void onAdComplete() {
				eventListener.onAdComplete();
			}

			@Override
			public void onAdError() {
				eventListener.onAdError();
			}

			@Override
			public void updateTimer(long offsetTimer, long mediaDuration) {
				eventListener.updateTimer(offsetTimer, mediaDuration);
			}
		});
	}

	/**
	 * The callback is kept here for getPlayOffsetTime and also passed on to the AdPlayer.
	 */
	public void setProgressGetCB(ProgressGetCB progressGetCB) {
		this.progressGetCB = progressGetCB;
		if (adPlayer != null) {
			adPlayer.setProgressGetCB(progressGetCB);
		}
	}

	protected long getPlayOffsetTime() {
		if (progressGetCB != null)
			return progressGetCB.getCurrentProgress();
		return 0;
	}

	protected long getAdPlayOffsetTime() {
		if (adPlayer != null)
			return adPlayer.getMediaFileProgress();
		return 0;
	}

	/**
	 * onAdClick returns true when the listener has handled the click; false lets http/https URLs
	 * open in the built-in WebView.
	 */
	public static interface EventListener extends AdPlayer.EventListener {
		boolean onAdClick(String clickUrl);
	}

	/**
	 * Does not handle clicks, so web links open in the built-in WebView by default.
	 */
	public static class SimpleEventListener extends AdPlayer.SimpleEventListener implements EventListener {
		@Override
		public boolean onAdClick(String clickUrl) {
			return false;
		}

	}

}
