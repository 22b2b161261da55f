/*
 * Contract a presenter uses to build its overlay views inside a RelativeLayout; each create method
 * attaches its view and returns it, as the default factory does.
 */
package com.library.starcor.ad.view;

import android.view.View;
import android.widget.RelativeLayout;

public interface InfoViewFactory {
    ICountDownView createCountDownView(RelativeLayout container);

    IProgressView createProgressView(RelativeLayout container);

    View[] createCustomView(RelativeLayout container);

    View createClickActionTintView(RelativeLayout container);

    interface ICountDownView {
        void updateLeftTime(int time);
        void show();
        void dismiss();
    }

    interface IProgressView {
        void show();
        void dismiss();
    }
}
