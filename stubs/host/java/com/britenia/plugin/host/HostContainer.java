// Stand-in for a view-container plugin of the host program: places each view at its Rect, stacked by z-order.
package com.britenia.plugin.host;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.britenia.plugin.core.IViewContainer;

public class HostContainer extends HostPlugin implements IViewContainer {
    public final FrameLayout layer;

    public HostContainer(Host host, String id, FrameLayout layer) {
        super(host, id);
        this.layer = layer;
    }

    @Override
    public boolean addView(View view, Rect position, int zIndex) {
        view.setTag(R_Z, zIndex);
        int index = 0;
        while (index < layer.getChildCount() && z(layer.getChildAt(index)) <= zIndex) {
            index++;
        }
        layer.addView(view, index, params(position));
        return true;
    }

    @Override
    public boolean removeView(View view) {
        layer.removeView(view);
        return true;
    }

    @Override
    public boolean resize(View view, Rect position) {
        view.setLayoutParams(params(position));
        return true;
    }

    private static final int R_Z = 0x7f7f0001;

    private static int z(View v) {
        Object z = v.getTag(R_Z);
        return z instanceof Integer ? (Integer) z : 0;
    }

    private static FrameLayout.LayoutParams params(Rect position) {
        if (position == null) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(position.width(), position.height());
        lp.leftMargin = position.left;
        lp.topMargin = position.top;
        return lp;
    }
}
