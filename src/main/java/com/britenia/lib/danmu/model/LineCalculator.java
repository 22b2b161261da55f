/*
 * Checks room on a channel from the edges of its items and the configured minimum gap converted to
 * pixels; lineValid answers yes or no for single-line positions, and lineTailLength gives a score
 * for multi-line ones.
 */
package com.britenia.lib.danmu.model;

import com.britenia.lib.danmu.SysUtil;
import com.britenia.lib.danmu.config.Mode;
import com.britenia.lib.danmu.config.Options;

public class LineCalculator {

    public static boolean lineValid(Channel channel, int viewWidth, Options options) {
        if (null == channel) {
            throw new IllegalArgumentException("channel is null");
        }

        int danmuLeft = channel.getDanmuLeft();
        int danmuRight = channel.getDanmuRight();

        int dp = options.getDanmuGap();
        int danmuGap = SysUtil.dp2px(channel.getContext(), dp);

        if (options.getMode() == Mode.SCROLL_L2R) {
            // Left-to-right: a busy line fits only when its first item's left edge is more than
            // the gap past the view's left side.
            if (!(danmuLeft == -1 && danmuRight == -1) && danmuLeft - danmuGap <= 0) {
                return false;
            }
        } else if (options.getMode() == Mode.SCROLL_R2L) {
            // Example: width 1080 and gap 50 px accept a last right edge of 1000 (1050 < 1080) but
            // not 1040 (1090).
            if (danmuRight + danmuGap >= viewWidth) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    public static int lineTailLength(Channel channel, int viewWidth, Options options) {
        if (null == channel) {
            return Integer.MAX_VALUE;
        }

        int dp = options.getDanmuGap();
        int danmuGap = SysUtil.dp2px(channel.getContext(), dp);

        int left = channel.getDanmuLeft();
        int right = channel.getDanmuRight();

        if (options.getMode() == Mode.SCROLL_L2R) {
            // Free space before the next L2R danmu may enter; an empty line counts as
            // viewWidth + 1 - gap, larger than any busy line.
            if (left == -1 && right == -1) {
                return viewWidth + 1 - danmuGap;
            }
            return left - danmuGap;
        } else if (options.getMode() == Mode.SCROLL_R2L) {
            // An empty line has right -1, giving viewWidth + 1 - gap, the same as the empty
            // left-to-right case.
            return viewWidth - (right + danmuGap);
        }

        return -1;
    }
}
