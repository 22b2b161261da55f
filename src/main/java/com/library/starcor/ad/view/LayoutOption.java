/*
 * Holds where and how large a view should be in a RelativeLayout, and CustomViewHelper reads it.
 * The Builder starts at top-left with wrap-content size and zero margins. Each setter changes one
 * field on the same instance, so a later call overrides an earlier one.
 */
package com.library.starcor.ad.view;

import android.view.ViewGroup;

public class LayoutOption {
    static final int POSITION_LEFT_TOP = 0;
    static final int POSITION_RIGHT_TOP = 1;
    static final int POSITION_LEFT_BOTTOM = 2;
    static final int POSITION_RIGHT_BOTTOM = 3;
    static final int POSITION_CENTER = 4;

    /**
     * Package-private so CustomViewHelper can read these fields directly.
     */
    int position;
    int leftMargin;
    int rightMargin;
    int topMargin;
    int bottomMargin;

    /**
     * No builder setter changes these, so every built option stays wrap-content.
     */
    int layoutWidth;
    int layoutHeight;

    public static class Builder {
        /**
         * build returns this same object, not a copy, so builder calls made after build change the
         * option already returned.
         */
        private LayoutOption layoutOption = new LayoutOption();

        public Builder() {
            layoutOption.position = POSITION_LEFT_TOP;
            layoutOption.layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutOption.layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public Builder leftTop() {
            layoutOption.position = POSITION_LEFT_TOP;
            return this;
        }

        public Builder rightTop() {
            layoutOption.position = POSITION_RIGHT_TOP;
            return this;
        }

        public Builder leftBottom() {
            layoutOption.position = POSITION_LEFT_BOTTOM;
            return this;
        }

        public Builder rightBottom() {
            layoutOption.position = POSITION_RIGHT_BOTTOM;
            return this;
        }

        public Builder center() {
            layoutOption.position = POSITION_CENTER;
            return this;
        }

        public Builder leftMargin(int leftMargin) {
            layoutOption.leftMargin = leftMargin;
            return this;
        }

        public Builder rightMargin(int rightMargin) {
            layoutOption.rightMargin = rightMargin;
            return this;
        }

        public Builder topMargin(int topMargin) {
            layoutOption.topMargin = topMargin;
            return this;
        }

        public Builder bottomMargin(int bottomMargin) {
            layoutOption.bottomMargin = bottomMargin;
            return this;
        }

        public LayoutOption build() {
            return layoutOption;
        }
    }

}
