/*
 * Shows a full-size black view with a centred white message when no playable program is found. The
 * message's second part depends on whether NetTools reports a connection when the view is built.
 * show places the view in the player container rect at the playlist z-index, and stop removes it.
 */
package com.britenia.plugin.offline;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.britenia.plugin.core.IViewContainer;
import com.britenia.plugin.utils.ZIndexCalc;
import com.britenia.sunday.plugin.base.DeviceInfo;
import com.britenia.sunday.plugin.base.NetTools;

public class OfflineEmptyView extends FrameLayout {

    private final IViewContainer container;
    private TextView textView;


    public OfflineEmptyView(Context context, IViewContainer container) {
        super(context);
        this.container = container;

        initView();
    }


    private void initView() {
        setBackgroundColor(Color.BLACK);
        textView = new TextView(getContext());
        // The text is fixed at construction, so a later change in connectivity does not update it.
        String msg = String.format("没有检测到可以播放的节目\n");
        if (!NetTools.isNetworkConnected(getContext())) {
            msg += "\n当前未连接到网络, \n网络恢复连接后，将自动重新进入联网播放模式。";
        } else {
            msg += "\n网络已连接，\n稍后将会自动进入联网播放模式。";
        }
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        textView.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        addView(textView, params);
    }


    public void show() {
        // The getParent check keeps a repeated show from adding the same view twice.
        if (container != null && getParent() == null) {
            container.addView(this, DeviceInfo.getPlayerContainerRect(getContext()),
                    ZIndexCalc.getZIndexByType("playlist"));
        }
    }


    /**
     * stop asks the container to remove the view, after which show can add it again.
     */
    public void stop() {
        if (container != null) {
            container.removeView(this);
        }
    }


}
