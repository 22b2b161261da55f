/*
 * Maps strings to ad media kinds in two ways: getMediaType matches exact type words, and
 * getAdMediaType guesses the kind from substrings of a media URL. Both return NONE for null, empty
 * or unmatched input, so neither returns null.
 */
package com.library.starcor.ad.External.bean;

import android.text.TextUtils;

public enum STCAdMediaType {
        DATA,
        Text,
        Image,
        Gif,
        Video,
        NONE;


        /**
         * Exact, case-sensitive matches only, and Gif is never produced here; e.g. "img" gives
         * Image but "IMG" gives NONE.
         */
        public static STCAdMediaType getMediaType(String type) {
                if (!TextUtils.isEmpty(type)) {
                        switch (type) {
                                case "data":
                                        return DATA;

                                case "title":
                                        return Text;

                                case "video":
                                        return Video;

                                case "img":
                                        return Image;
                        }
                }
                return NONE;
        }

        public static STCAdMediaType getAdMediaType(String url) {
                STCAdMediaType adMediaType = NONE;
                if (!TextUtils.isEmpty(url)) {
                        // Checks run in order, so the first hit wins: "mp4" anywhere, then a path
                        // ending in .ts after cutting at the first ? or #, then gif, then
                        // png/jpg/jpeg, then text. For example "a.ts?x=1" becomes Video, and
                        // "a.png?fmt=mp4" is also Video because the mp4 test runs first.
                        if (url.contains("mp4") || url.split("[?#]")[0].endsWith(".ts")) {
                                adMediaType = STCAdMediaType.Video;
                        } else if (url.contains("gif")) {
                                adMediaType = STCAdMediaType.Gif;
                        } else if (url.contains("png") || url.contains("jpg") || url.contains("jpeg")) {
                                adMediaType = STCAdMediaType.Image;
                        } else if (url.contains("text")) {
                                adMediaType = STCAdMediaType.Text;
                        } else {
                                adMediaType = NONE;
                        }
                }
                return adMediaType;
        }

}
