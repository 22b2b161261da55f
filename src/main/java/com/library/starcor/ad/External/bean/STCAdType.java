/*
 * Lists the ad slots the library knows, each tied to the string code used in ad data. Codes
 * convert back through a linear search on that value, and a separate integer mapping covers eleven
 * of the seventeen types. Both lookups return null rather than throwing when nothing matches.
 * isNotRepeatReport picks out seven types: six banner types and the pause ad.
 */
package com.library.starcor.ad.External.bean;

@SuppressWarnings("ALL")
public enum STCAdType {
        BOOT_AD("boot"),
        BANNER_AD("banner"),
        BANNER_HOME_AD("banner-home"),
        BANNER_DETAIL_AD("banner-detail"),
        BANNER_ROLLING_AD("banner-rolling"),
        BANNER_EXIT("banner-exit"),
        BANNER_VOLUME("banner-volume"),
        BANNER_PLAY_EXIT("banner-play-exit"),
        SPLASH_AD("splash"),
        RE_SPLASH_AD("re-splash"),
        PRE_ROLL_AD("pre-roll"),
        MID_ROLL_AD("mid-roll"),
        POST_ROLL_AD("post-roll"),
        VIDEO_PAUSE_AD("pause"),
        VIDEO_FLOATING_AD("video-floating"),
        FEED_FLOW_AD("feed-flow"),
        CHANNEL_CHANGE_AD("channel-change");

        private String value;

        STCAdType(String value) {
                this.value = value;
        }

        public String getValue() {
                return value;
        }

        /**
         * Uses equals on the stored code, so matching is case-sensitive and a null argument
         * returns null; e.g. "pre-roll" gives PRE_ROLL_AD while "Pre-Roll" gives null.
         */
        public static STCAdType getAdType(String value) {
                for (STCAdType adType : STCAdType.values()) {
                        if (adType.getValue().equals(value)) {
                                return adType;
                        }
                }
                return null;
        }

        /**
         * The numbers do not follow declaration order: 1 is PRE_ROLL_AD and 10 is BOOT_AD. Zero,
         * negatives and values above 11 give null, and RE_SPLASH_AD plus the home, detail,
         * rolling, exit and volume banners have no number.
         */
        public static STCAdType getAdType(int position) {
                switch (position) {
                        case 1:
                                return PRE_ROLL_AD;

                        case 2:
                                return MID_ROLL_AD;

                        case 3:
                                return VIDEO_PAUSE_AD;

                        case 4:
                                return POST_ROLL_AD;

                        case 5:
                                return SPLASH_AD;

                        case 6:
                                return BANNER_AD;

                        case 7:
                                return VIDEO_FLOATING_AD;

                        case 8:
                                return FEED_FLOW_AD;

                        case 9:
                                return BANNER_PLAY_EXIT;

                        case 10:
                                return BOOT_AD;

                        case 11:
                                return CHANNEL_CHANGE_AD;

                        default:
                                return null;

                }
        }


        /**
         * Reference comparisons on the seven listed constants; null and every other type,
         * including BANNER_ROLLING_AD, return false.
         */
        public static boolean isNotRepeatReport(STCAdType adType) {
                return adType == BANNER_AD
                        || adType == BANNER_HOME_AD
                        || adType == BANNER_PLAY_EXIT
                        || adType == BANNER_EXIT
                        || adType == BANNER_DETAIL_AD
                        || adType == VIDEO_PAUSE_AD
                        || adType == BANNER_VOLUME;
        }

}
