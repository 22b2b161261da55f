/*
 * Places a view in a RelativeLayout from a LayoutOption. The option's size becomes the layout
 * params, its position picks the alignment rules, and its four margins are copied before the view
 * is added. newImageView follows the same path for a fresh ImageView and returns it already
 * attached.
 */
package com.library.starcor.ad.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CustomViewHelper {

    public static void addView(View customView, LayoutOption layoutOption, RelativeLayout container) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutOption.layoutWidth, layoutOption.layoutHeight);
        // LEFT_TOP adds no rule because a RelativeLayout child sits top-left by default; a
        // position matching no case also ends up top-left.
        switch (layoutOption.position) {
            case LayoutOption.POSITION_LEFT_TOP:
                break;
            case LayoutOption.POSITION_RIGHT_TOP:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case LayoutOption.POSITION_LEFT_BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case LayoutOption.POSITION_RIGHT_BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case LayoutOption.POSITION_CENTER:
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }
        // Margins are copied for every position; for example, a right-top view with rightMargin 96
        // sits 96 px in from the right edge.
        layoutParams.leftMargin = layoutOption.leftMargin;
        layoutParams.rightMargin = layoutOption.rightMargin;
        layoutParams.topMargin = layoutOption.topMargin;
        layoutParams.bottomMargin = layoutOption.bottomMargin;
        container.addView(customView, layoutParams);
    }

    public static ImageView newImageView(LayoutOption layoutOption, RelativeLayout container) {
        // Built with the container's context so it uses the same resources and theme as its
        // parent.
        ImageView imageView = new ImageView(container.getContext());
        addView(imageView, layoutOption, container);
        return imageView;
    }
}
