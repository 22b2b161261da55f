/*
 * Runs a plugin screen either as a normal Activity or inside a host "proxy" Activity given to
 * attach(). While that is null, every override falls through to the standard Activity behaviour.
 * Once attached, content views, view lookup, intents, focus and finishing are forwarded to the
 * proxy. Lifecycle super calls are skipped, resources come from MyPlugin.i(), and touch and key
 * events report false. attach must run before onCreate, or super.onCreate is invoked on an
 * Activity the framework never set up.
 */
package com.britenia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.britenia.plugin.core.IPluginActivity;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.Log;

public class BaseActivity extends Activity implements IPluginActivity {

	/**
	 * The host Activity when running as a plugin; null means standalone mode.
	 */
	protected Activity that;

	/**
	 * Gives callers the Activity that really owns the window, so code can pass a usable Context in
	 * either mode.
	 */
	public Activity getSelf() {
		return that == null ? this : that;
	}

	public void attach(Activity proxyActivity) {
		that = proxyActivity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (that == null) super.onCreate(savedInstanceState);
		setCustomDensity();
	}

	/**
	 * Rescales display metrics so layouts are sized against a fixed design width: 1920 px for
	 * landscape, or 1080 px when height exceeds width. For a 1920x1080 landscape screen, the short
	 * side is 1080, so rate = 1080/1920 = 0.5625 and densityDpi = 160*0.5625 = 90. A 1080x1920
	 * portrait screen gives rate 1.0 and densityDpi 160.
	 */
	public void setCustomDensity(){
		// In proxy mode getResources() returns the plugin's resources, so those metrics are the
		// ones changed.
		DisplayMetrics appDisplayMetrics = getResources().getDisplayMetrics();
		float density = appDisplayMetrics.density;
		float scaledDensity = appDisplayMetrics.scaledDensity;

		int minScreenSize = Math.min( appDisplayMetrics.heightPixels, appDisplayMetrics.widthPixels);
		int baseSize = 1920;
		if ( appDisplayMetrics.heightPixels > appDisplayMetrics.widthPixels ){
			baseSize = 1080;
		}

		float rate = minScreenSize / (float) baseSize;
		// Keeps the user's font scale by preserving the old scaledDensity/density ratio; when both
		// were equal, fontRate equals rate.
		float fontRate = rate * scaledDensity / density;
		int densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * rate);
		// The new values are written back into the DisplayMetrics object that getDisplayMetrics
		// returned.
		appDisplayMetrics.density = rate;
		appDisplayMetrics.densityDpi = densityDpi;
		appDisplayMetrics.scaledDensity = fontRate;
		Log.i("BaseActivity", String.format("update dpi info: density -> %s, densityDpi -> %s, scaledDensity -> %s",rate, densityDpi, fontRate));
	}

	@Override
	public void onStart() {
		if (that == null) super.onStart();
	}

	@Override
	public void onResume() {
		if (that == null) super.onResume();
	}

	@Override
	public void onPause() {
		if (that == null) super.onPause();
	}

	@Override
	public void onStop() {
		if (that == null) super.onStop();
	}

	@Override
	public void onDestroy() {
		if (that == null) super.onDestroy();
	}

	@Override
	public void setContentView(View view) {
		if (that == null) {
			super.setContentView(view);
		} else {
			that.setContentView(view);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		if (that == null) {
			super.setContentView(layoutResID);
		} else {
			that.setContentView(layoutResID);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (that == null) {
			super.setContentView(view, params);
		} else {
			that.setContentView(view, params);
		}
	}

	@Override
	public <T extends View> T findViewById(int id) {
		if (that == null) {
			return super.findViewById(id);
		}
		return that.findViewById(id);
	}

	/**
	 * Returning false in proxy mode marks the event as unconsumed, so the host decides what to do
	 * with it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (that == null) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (that == null) {
			return super.dispatchKeyEvent(event);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// There is no back stack of its own when hosted, so back simply closes the proxy.
		if(that == null){
			super.onBackPressed();
		}else{
			that.finish();
		}
	}

	/**
	 * Plugin code must load its own packaged resources rather than the host's, so attached mode
	 * reads them from the plugin holder.
	 */
	@Override
	public Resources getResources() {
		if (that == null) {
			return super.getResources();
		}
		return MyPlugin.i().getResources();
	}

	@Override
	public Intent getIntent() {
		if (that != null) {
			return that.getIntent();
		}
		return super.getIntent();
	}

	@Override
	public void setIntent(Intent newIntent) {
		if (that != null) {
			that.setIntent(newIntent);
			return;
		}
		super.setIntent(newIntent);
	}

	@Override
	public void onRestart() {
		if (that == null) super.onRestart();
	}

	@Override
	public void finish() {
		if (that == null) {
			super.finish();
		}else {
			that.finish();
		}
	}

	@Override
	public boolean isFinishing() {
		if (that != null) {
			return that.isFinishing();
		}
		return super.isFinishing();
	}

	@Override
	public View getCurrentFocus() {
		if (that != null) {
			return that.getCurrentFocus();
		}
		return super.getCurrentFocus();
	}

	/**
	 * Key handling is left to the proxy; false tells the framework the key was not consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (that != null) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (that != null) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
}
