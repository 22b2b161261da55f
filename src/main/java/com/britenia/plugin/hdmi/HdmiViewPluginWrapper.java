/*
 * Owns one player view inside a plugin container and keeps it playing the first connected HDMI
 * input. obtain returns at once with a usable id, then on the main thread adds either an HdmiView
 * or a "device not supported" label. The label is used on devices without TV input support or
 * below Lollipop. For a real view, startMonitor registers with the shared TvInputManagerCompat,
 * and add, remove and connect events rerun detectInput. release, also posted to the main thread,
 * unregisters, stops and removes the view. Because posts run in order, a release right after
 * obtain still runs after the view is added.
 */
package com.britenia.plugin.hdmi;

import android.content.Context;
import android.graphics.Rect;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.player.Utils;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.Worker;

import java.util.List;

public class HdmiViewPluginWrapper {
    /**
     * Set only in startMonitor, so it stays null when the label view is used.
     */
    private TvInputManagerCompat manager;
    private TvInputManager.TvInputCallback callback;
    /**
     * Null until the posted creation runnable runs; after that it is either an HdmiView or the
     * label.
     */
    private View targetView = null;
    /**
     * Generated once per wrapper; HdmiHelper uses it as the registry key.
     */
    private final String id = "hdmi" + Utils.randomId();

    private final IViewContainer container;

    private HdmiViewPluginWrapper(IViewContainer container) {
        this.container = container;
    }

    /**
     * White 30dip text, centred on black, shown in place of the player.
     */
    private View createInvalidView(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setBackgroundColor(0xff000000);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        textView.setText("设备不支持");
        return textView;
    }

    private void setTargetView(View targetView) {
        this.targetView = targetView;
    }

    public static HdmiViewPluginWrapper obtain(
        IViewContainer container,
        final Rect playerPosition,
        final Context context
    ) {
        final HdmiViewPluginWrapper pluginWrapper = new HdmiViewPluginWrapper(container);
        if (!DeviceInfo.hasTvInputFeature(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View invalidView = pluginWrapper.createInvalidView(context);
            pluginWrapper.setTargetView(invalidView);
            Worker.M.post(() -> {
                container.addView(invalidView, playerPosition, ZIndexCalc.getZIndexByType("tv_input"));
            });
            return pluginWrapper;
        }
        // The view is made (its TvView needs a looper thread) and added, and monitoring started, on
        // the main thread, which is also where TvInputManagerCompat delivers callbacks.
        Worker.M.post(() -> {
            final HdmiView hdmiView = new HdmiView(context);
            pluginWrapper.setTargetView(hdmiView);
            //添加播放器View
            container.addView(hdmiView, playerPosition, ZIndexCalc.getZIndexByType("tv_input"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pluginWrapper.startMonitor(context);
            }
        });
        return pluginWrapper;
    }

    private void startMonitor(Context context) {
        manager = TvInputManagerCompat.obtain(context);
        Log.i("HdmiHelper", "TvInputManager created " + Integer.toHexString(System.identityHashCode(manager)));
        // Only a change to CONNECTED, an added input or a removed input reruns detectInput; other
        // state changes are ignored.
        callback = new TvInputManager.TvInputCallback() {

            @Override
            public void onInputStateChanged(String inputId, int state) {
                super.onInputStateChanged(inputId, state);
                if (state == TvInputManager.INPUT_STATE_CONNECTED) {
                    detectInput();
                }
            }

            @Override
            public void onInputAdded(String inputId) {
                detectInput();
            }

            @Override
            public void onInputRemoved(String inputId) {
                detectInput();
            }

        };
        manager.registerCallback(callback);
        // Runs once right away, so an input that was already connected before registration starts
        // playing.
        detectInput();
    }

    /**
     * Stops playback when no HDMI input is connected; otherwise it tunes to the first one listed.
     * With two ports connected, it plays whichever the system lists first.
     */
    private void detectInput() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        List<TvInputInfo> connectedList = HdmiHelper.getConnectedList(manager);
        if (connectedList == null || connectedList.isEmpty()) {
            if (targetView instanceof HdmiView) {
                ((HdmiView) targetView).stop();
            }
            return;
        }
        TvInputInfo inputInfo = connectedList.get(0);
        if (targetView instanceof HdmiView) {
            ((HdmiView) targetView).stop();
        }
        if (targetView instanceof HdmiView) {
            ((HdmiView) targetView).play(inputInfo);
        }
    }

    public String getId() {
        return id;
    }

    public void release() {
        Worker.M.post(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (callback != null && manager != null) {
                    manager.unregisterCallback(callback);
                }
                if (targetView instanceof HdmiView) {
                    ((HdmiView) targetView).stop();
                }
            }
            // Runs for the label view too, which has no monitor or playback to undo.
            container.removeView(targetView);
        });
    }
}
