/*
 * Holds one parsed ad and its parts as plain serializable data. An ad carries metadata, reporting
 * URL lists and a list of Creative entries. Each Creative holds MediaFile items, an AdActions
 * block with click and tracking data, a free-form extInfo map and a skip offset. Both the ad and
 * its creatives order themselves by their sequence field through compareTo, and toString renders
 * nested values as brace-wrapped text. Fields are public and are not checked, so any object
 * reference left unset is null when read.
 */
package com.library.starcor.ad.External.bean;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public final class STCAdInfoBean implements Serializable, Comparable<STCAdInfoBean> {
        public int subscriptPosition;//0: none 1:left_top  2:right_top 3:left_bottom 4:right_bottom
        public STCAdType adType;
        public String posId;
        public String flowId;
        public String adTempId;
        public String createId;
        /**
         * Drives ordering: compareTo sorts ads by this value in ascending order.
         */
        public int sequence;
        public long adShowTime;//ms
        public String advertiser;
        public String advertiserSource;
        public long adBeginTime;
        public String adTitle;
        public String adDescription;
        public List<Creative> creatives;
        public List<String> impressionUrls;
        public List<String> errorUrls;
        public List<String> noDataReportUrl;

        /**
         * Returns the difference of sequence values, so smaller sequences sort first, e.g. 2
         * against 5 gives -3; a null argument compares as 0 instead of throwing.
         */
        @Override
        public int compareTo(STCAdInfoBean o) {
                if (null != o) {
                        return this.sequence - o.sequence;
                }
                return 0;
        }

        @Override
        public String toString() {
                return "{" +
                        "adType:" + adType +
                        ", posId:'" + posId + '\'' +
                        ", flowId:'" + flowId + '\'' +
                        ", adTempId:'" + adTempId + '\'' +
                        ", createId:'" + createId + '\'' +
                        ", sequence:" + sequence +
                        ", adShowTime:" + adShowTime +
                        ", advertiser:'" + advertiser + '\'' +
                        ", advertiserSource:'" + advertiserSource + '\'' +
                        ", adBeginTime:" + adBeginTime +
                        ", adTitle:'" + adTitle + '\'' +
                        ", adDescription:'" + adDescription + '\'' +
                        ", creatives:" + creatives +
                        ", impressionUrls:" + impressionUrls +
                        ", errorUrls:" + errorUrls +
                        ", noDataReportUrl:{" + noDataReportUrl +
                        "}}";
        }

        /**
         * One creative of an ad, ordered among its siblings by sequence and compared for equality
         * on a subset of its fields.
         */
        public static class Creative implements Serializable, Comparable<Creative> {
                public int sequence;
                public boolean isRequired;
                public List<MediaFile> mediaFiles;
                public AdActions adActions;
                public Map<String, String> extInfo;
                public long skipOffset;

                /**
                 * Only sequence, isRequired, mediaFiles and adActions take part, so two creatives
                 * that differ only in extInfo or skipOffset are equal. MediaFile and AdActions do
                 * not override equals, so those parts match only when the lists hold the same
                 * MediaFile objects and both sides share the same AdActions reference (or both are
                 * null).
                 */
                @Override
                public boolean equals(Object o) {
                        if (this == o) return true;
                        if (o == null || getClass() != o.getClass()) return false;

                        Creative creative = (Creative) o;

                        if (sequence != creative.sequence) return false;
                        if (isRequired != creative.isRequired) return false;
                        if (mediaFiles != null ? !mediaFiles.equals(creative.mediaFiles) : creative.mediaFiles != null)
                                return false;
                        return adActions != null ? adActions.equals(creative.adActions) : creative.adActions == null;
                }

                @Override
                public int hashCode() {
                        // Built from the same four fields as equals, using the usual
                        // multiply-by-31 fold with 0 for null parts, so creatives that are equal
                        // also get equal hash codes.
                        int result = sequence;
                        result = 31 * result + (isRequired ? 1 : 0);
                        result = 31 * result + (mediaFiles != null ? mediaFiles.hashCode() : 0);
                        result = 31 * result + (adActions != null ? adActions.hashCode() : 0);
                        return result;
                }

                /**
                 * Ascending by sequence, e.g. creatives 3 and 1 give 2, so creative 1 sorts first;
                 * a null argument compares as 0.
                 */
                @Override
                public int compareTo(Creative o) {
                        if (null != o) {
                                return this.sequence - o.sequence;
                        }
                        return 0;
                }

                @Override
                public String toString() {
                        return "{" +
                                "sequence:" + sequence +
                                ", isRequired:" + isRequired +
                                ", mediaFiles:" + mediaFiles +
                                ", adActions:" + adActions +
                                ", extInfo:" + extInfo +
                                '}';
                }
        }

        /**
         * A single asset of a creative; isPlay starts true while every other field keeps the Java
         * default (null, 0 or false) until assigned, and no equals override exists, so instances
         * compare by identity.
         */
        public static class MediaFile implements Serializable {
                /**
                 * The kind of asset; STCAdMediaType can derive it from a type word or from a URL.
                 */
                public STCAdMediaType mediaType;
                public String creativeAdType;
                public long duration;
                public boolean isPlay = true;//splash 用于区分串并行
                public String mediaCodec;
                public String mediaUrl;
                public String mediaNativeUrl;//image mediaNativeUrl is Bitmap
                public String mediaText;

                public String mediaValue;
                public String mediaId;
                public int mediaWidth;
                public int mediaHeight;
                public int mediaBitRate;
                public int mediaMinBitRate;
                public int mediaMaxBitRate;
                public boolean mediaScalable;
                public boolean mediaMaintainAspectRatio;


                @Override
                public String toString() {
                        return "{" +
                                "creativeAdType:" + creativeAdType +
                                ", mediaType:" + mediaType +
                                ", duration:" + duration +
                                ", isPlay:" + isPlay +
                                ", mediaCodec:'" + mediaCodec + '\'' +
                                ", mediaUrl:'" + mediaUrl + '\'' +
                                ", mediaNativeUrl:'" + mediaNativeUrl + '\'' +
                                ", mediaText:'" + mediaText + '\'' +
                                ", mediaValue:'" + mediaValue + '\'' +
                                ", mediaId:'" + mediaId + '\'' +
                                ", mediaWidth:" + mediaWidth +
                                ", mediaHeight:" + mediaHeight +
                                ", mediaBitRate:" + mediaBitRate +
                                ", mediaMinBitRate:" + mediaMinBitRate +
                                ", mediaMaxBitRate:" + mediaMaxBitRate +
                                ", mediaScalable:" + mediaScalable +
                                ", mediaMaintainAspectRatio:" + mediaMaintainAspectRatio +
                                '}';
                }
        }

        /**
         * Click target plus reporting data; trackingEvents maps each string key to a list of
         * strings, and without an equals override Creative.equals compares this block by
         * reference.
         */
        public static class AdActions implements Serializable {
                public String clickAction;
                public Map<String, List<String>> trackingEvents;
                public List<String> clickTracking;
                public List<String> customClick;

                @Override
                public String toString() {
                        return "{" +
                                "clickAction:'" + clickAction + '\'' +
                                ", trackingEvents:" + trackingEvents +
                                ", clickTracking:" + clickTracking +
                                ", customClick:" + customClick +
                                '}';
                }
        }

}
