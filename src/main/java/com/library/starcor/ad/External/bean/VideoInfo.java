/*
 * Describes the programme being played for an ad request. Two constructors fix pay, live and
 * duration, one taking live as 0/1 and the other as a boolean. Chained setters fill the rest, and
 * transformMediaJson flattens everything into a JSONObject. Its top level holds context, id,
 * series, season, episode, title, keywords, livestream and len, while pay, category, preview and
 * column id are nested under ext. String fields start empty and pass through Tools.transformNull
 * before being written.
 */
package com.library.starcor.ad.External.bean;

import com.library.starcor.ad.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoInfo {
        /**
         * Defaults to 1 and goes into the JSON as episode without any check.
         */
        private int episode = 1; //连续剧集数
        private boolean isPay = false;//ispay
        private boolean isPreview = false;//ispreview
        private int duration = 0;// 节目总时长，单位秒 ，直播时长传-1
        private int liveStream = 0;//0：否；1：是
        private String title = "";//节目名称
        private String videoId = "";//id
        private String series = "";//series:如: "559f629f"
        private String season = "";//season:如："2"
        private String keywords = "";//keywords:用","分割
        private String category = "";//栏目词
        private String columnId = "";//栏目id
        /**
         * Defaults to Unknown (code 7); if set to null, transformMediaJson writes Video's code 1
         * instead.
         */
        private ContextType contextType = ContextType.Unknown;
//        ContextType	标识类型
//        1	视频类	VIDEO
//        2	游戏类	GAME
//        3	音乐类	MUSIC
//        4	应用类	APPLICATION
//        5	文字类	TEXT
//        6	其它	OTHER
//        7    未知   UNKNOWN


        /**
         * @param isPay      isPay：是否付费 ：true：是；false：否
         * @param liveStream liveStream: 0：否；1：是
         * @param duration   duration :码流时长，秒。直播则传-1
         */
        public VideoInfo(boolean isPay, int liveStream, int duration) {
                this.isPay = isPay;
                this.duration = duration;
                this.liveStream = liveStream;
        }

        /**
         * @param isPay      isPay：是否付费 ：true：是；false：否
         * @param isLiveStream liveStream: true：是；false：否
         * @param duration   duration :码流时长，秒。直播则传-1
         */
        public VideoInfo(boolean isPay, boolean isLiveStream, int duration) {
                this.isPay = isPay;
                this.duration = duration;
                // liveStream keeps its field default of 0 when isLiveStream is false, so this
                // constructor only ever yields 0 or 1.
                if (isLiveStream) {
                        this.liveStream = 1;
                }
        }

        public VideoInfo setDuration(int duration) {
                this.duration = duration;
                return this;
        }

        public VideoInfo setEpisode(int episode) {
                this.episode = episode;
                return this;
        }

        public VideoInfo setTitle(String title) {
                this.title = title;
                return this;
        }

        public VideoInfo setVideoId(String videoId) {
                this.videoId = videoId;
                return this;
        }

        public VideoInfo setSeries(String series) {
                this.series = series;
                return this;
        }

        public VideoInfo setSeason(String season) {
                this.season = season;
                return this;

        }

        public VideoInfo setKeywords(String keywords) {
                this.keywords = keywords;
                return this;

        }

        public VideoInfo setCategory(String category) {
                this.category = category;
                return this;
        }

        public VideoInfo setColumnId(String columnId) {
                this.columnId = columnId;
                return this;
        }

        public VideoInfo setPay(boolean isPay) {
                this.isPay = isPay;
                return this;
        }

        public VideoInfo setPreview(boolean preview) {
                isPreview = preview;
                return this;
        }

        /**
         * No range check: any int given here is written as livestream, unlike the boolean
         * constructor, which only produces 0 or 1.
         */
        public VideoInfo setLiveStream(int liveStream) {
                this.liveStream = liveStream;
                return this;
        }

        public VideoInfo setContextType(ContextType contextType) {
                this.contextType = contextType;
                return this;
        }

        public JSONObject transformMediaJson() {
                JSONObject object = new JSONObject();
                try {
                        // Writes the enum's integer code, e.g. Game writes 2; a null contextType
                        // falls back to Video (1).
                        object.put("context", (contextType == null ? ContextType.Video : contextType).getValue());
                        object.put("id", Tools.transformNull(videoId));
                        object.put("series", Tools.transformNull(series));
                        object.put("season", Tools.transformNull(season));
                        object.put("episode", episode);
                        object.put("title", Tools.transformNull(title));
                        object.put("keywords", Tools.transformNull(keywords));
                        object.put("livestream", liveStream);
                        // Written as the raw int from the constructor or setDuration, with no unit
                        // conversion, so a live stream passed as -1 appears as len -1.
                        object.put("len", duration);

                        // Booleans are written into ext as 1 or 0, e.g. a paid preview writes
                        // ispay 1 and ispreview 1, while category and columnid pass through
                        // transformNull.
                        JSONObject extObject = new JSONObject();
                        extObject.put("ispay", isPay ? 1 : 0);
                        extObject.put("category", Tools.transformNull(category));
                        extObject.put("ispreview", isPreview ? 1 : 0);
                        extObject.put("columnid", Tools.transformNull(columnId));
                        object.put("ext", extObject);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
                return object;
        }

        /**
         * Integer codes 1 to 7 in declaration order; getValue supplies the number written as
         * context.
         */
        public enum ContextType {
                //        ContextType	标识类型
                Video(1), //视频类	VIDEO
                Game(2),//游戏类	GAME
                Music(3),//音乐类	MUSIC
                Application(4),//应用类	APPLICATION
                Text(5),//文字类	TEXT
                Other(6),//其它	OTHER
                Unknown(7);//未知   UNKNOWN

                int value;

                ContextType(int value) {
                        this.value = value;
                }

                public int getValue() {
                        return value;
                }
        }
}
