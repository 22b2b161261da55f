/*
 * Resolves one video id at a time. startAuth records the id and callback, fills the url template
 * from ext_data, and hands the url, the cookie and several header strings to the f call chain
 * along with a result handler. The handler drops the result when cancelled and reports result.a
 * other than 200 as NETWORK_DENIED. Otherwise it parses result.c with XulDataNode.a and passes the
 * node to dealAuthResult; a parse exception becomes PARSE_ERROR. Its factory is registered with
 * IfaceManager under "N51_A_8".
 */
package com.library.starcor.ad.player.auth;

import android.text.TextUtils;
import android.util.Pair;

import com.library.starcor.ad.IfaceManager;
import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.xul.XulDataNode;
import com.library.starcor.xul.a.j;
import com.library.starcor.xul.c.d;
import com.library.starcor.xul.c.e;
import com.library.starcor.xul.c.f;

import org.json.JSONObject;

public class CQYXVideoAuthTask implements AdAuthProvider {
    private static final String TAG = "test_isPlay";
    private String mAuthUrl;
    private AdAuthProvider.Callback mCallback;
    private String mVideoId;
    private String cookie;
    private volatile boolean mIsCancelled = false;

    public static void register() {
        IfaceManager.registerAdAuthProvider("N51_A_8", new IfaceManager.AuthProviderFactory() {
            @Override
            public AdAuthProvider createProvider(JSONObject ext_data) {
                return new CQYXVideoAuthTask(ext_data);
            }
        });
    }

    /**
     * ext_data must hold a "url" template and a string "ext_data" cookie. A failure is caught and
     * logged: a missing url leaves both fields null, and a non-string cookie leaves only cookie
     * null.
     */
    public CQYXVideoAuthTask(JSONObject ext_data) {
        JSONObject jo = ext_data;
        try {
            mAuthUrl = jo.getString("url");
            cookie = (String) jo.get("ext_data");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public String getTaskName() {
        return "cqyx_get_play_url";
    }

    /**
     * Replaces every [VIDEO_ID] with mVideoId rather than a parameter, so that field must be set
     * first. For example, "play?id=[VIDEO_ID]" with id "42" gives "play?id=42". A null or empty
     * template comes back unchanged.
     */
    public String makeAuthUrl(String authUrl) {
        STCAdLog.d(TAG, "makeAuthUrl start :" + authUrl);
        if (!TextUtils.isEmpty(authUrl)) {
            authUrl = authUrl.replace("[VIDEO_ID]", mVideoId);
        }
        STCAdLog.d(TAG, "makeAuthUrl end :" + authUrl);
        return authUrl;
    }

    /**
     * The videoId parameter is not read. The url and the reported pairs use mVideoId and
     * mCallback, which relies on startAuth(String, Callback) having set them.
     */
    public void startAuth(final String videoId) {
        f.a(makeAuthUrl(mAuthUrl)).e(5000).f(5000).c("Cookie", cookie)
                .c("contentType","utf-8").c("Accept-Charset", "utf-8").c("Content-type", "text/html")
                .d(new f.b() {
                    @Override
                    public int a(f.c reqInfo, d rspInfo, e result) {
                        if (mIsCancelled) {
                            return 0;
                        }
                        STCAdLog.d(TAG, "onResult() called with: code = [" + result.a + "]");
                        if (result.a != 200) {
                            mCallback.call(new Pair<String, String>(mVideoId, null), new FailReason(result.a, FailReason.FailType.NETWORK_DENIED, new Throwable(result.b)));
                        } else {
                            try {
                                XulDataNode resultNode = XulDataNode.a(result.c);
                                dealAuthResult(resultNode);
                            } catch (Exception e) {
                                mCallback.call(new Pair<String, String>(mVideoId, null), new FailReason(result.a, FailReason.FailType.PARSE_ERROR, new Throwable("解析异常")));
                                e.printStackTrace();
                            }
                        }
                        return 0;
                    }
                })
        ;
    }


    /**
     * A non-null node is reported as success with its "playUrl" value and no FailReason. A null
     * node is reported as PARSE_ERROR with code 100.
     */
    public void dealAuthResult(XulDataNode resultNode) {
        j.a("cqyx_get_play_url", resultNode);
        if (resultNode != null) {
            STCAdLog.d(TAG, "dealAuthResult() called with: playUrl = [" + resultNode.c("playUrl") + "]");
            mCallback.call(new Pair<String, String>(mVideoId, resultNode.c("playUrl")), null);
        } else {
            mCallback.call(new Pair<String, String>(mVideoId, null), new FailReason(100, FailReason.FailType.PARSE_ERROR, new Throwable("解析异常")));
        }
    }

    @Override
    public void startAuth(String videoId, AdAuthProvider.Callback callback) {
        if (mIsCancelled) {
            return;
        }
        mVideoId = videoId;
        mCallback = callback;
        startAuth(videoId);
    }
}
