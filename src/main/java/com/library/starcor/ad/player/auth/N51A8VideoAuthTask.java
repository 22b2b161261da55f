/*
 * Resolves one video id at a time from the url template under ext_data's "url" key. startAuth
 * records the id and callback, fills the template, and passes it to the f call chain with a result
 * handler. The handler reports result.a other than 200 as NETWORK_DENIED and a parse exception as
 * PARSE_ERROR. Otherwise it sends the node parsed from result.c to dealAuthResult, which accepts
 * only state "0" with a non-empty url from resultNode.a("video", "index", "media"). Every other
 * case becomes an UNKNOWN failure. Its factory is registered with IfaceManager under "N51_A_8".
 */
package com.library.starcor.ad.player.auth;

import android.text.TextUtils;
import android.util.Log;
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

public class N51A8VideoAuthTask implements AdAuthProvider {
    private static final String TAG = "test_isPlay";
    private String mAuthUrl;
    private AdAuthProvider.Callback mCallback;
    private String mVideoId;
    private volatile boolean mIsCancelled = false;

    public static void register() {
        IfaceManager.registerAdAuthProvider("N51_A_8", new IfaceManager.AuthProviderFactory() {
            @Override
            public AdAuthProvider createProvider(JSONObject ext_data) {
                return new N51A8VideoAuthTask(ext_data);
            }
        });
    }

    /**
     * A null ext_data or a missing "url" is caught and logged, leaving mAuthUrl null, which
     * makeAuthUrl passes through unchanged.
     */
    public N51A8VideoAuthTask(JSONObject ext_data) {
        JSONObject jo = ext_data;
        try {
            mAuthUrl = jo.getString("url");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public String getTaskName() {
        return "N51_A_8";
    }

    /**
     * Every [VIDEO_ID] becomes mVideoId, so the field must be set before this call, as startAuth
     * does.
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
     * Uses the fields mVideoId and mCallback, while the handler's failure paths use the captured
     * videoId and callback. The two match as long as one request runs per instance.
     */
    public void dealAuthResult(XulDataNode resultNode) {
        j.a("N51_A_8", resultNode);
        // A null node gives a null state and reason, so the "0" check fails and the failure branch
        // reports them.
        String state = resultNode != null ? resultNode.c("state") : null;
        String reason = resultNode != null ? resultNode.c("reason") : null;
        Log.d(TAG, "dealAuthResult() called with: state = [" + state + "], reason = [" + reason + "]");
        if ("0".equals(state)) {
            XulDataNode videoNode = resultNode.a("video", "index", "media");
            // State "0" without a usable url is reported to the caller as a failure for its id.
            if (videoNode != null && !TextUtils.isEmpty(videoNode.c("url"))) {
                String videoUrl = videoNode.c("url");
                STCAdLog.i(TAG, "dealAuthResult videoUrl =" + videoUrl);
                mCallback.call(new Pair<String, String>(mVideoId, videoUrl), null);
            } else {
                mCallback.call(new Pair<String, String>(mVideoId, null), new FailReason(j.b(state), FailReason.FailType.UNKNOWN, new Throwable("empty video url")));
            }
        } else {
            // Any state other than "0", including null, goes through j.b to form the FailReason
            // code, with reason as the message.
            mCallback.call(new Pair<String, String>(mVideoId, null), new FailReason(j.b(state), FailReason.FailType.UNKNOWN, new Throwable(reason)));
            STCAdLog.i(TAG, "video ad authentication failure. sate: " + state + ", reason : " + reason);
        }
    }

    @Override
    public void startAuth(final String videoId, final AdAuthProvider.Callback callback) {
        // After cancel no request starts and no callback runs, even for a response already under
        // way.
        if (mIsCancelled) {
            return;
        }
        mVideoId = videoId;
        mCallback = callback;
        f.a(makeAuthUrl(mAuthUrl)).d(new f.b() {
            @Override
            public int a(f.c reqInfo, d rspInfo, e result) {
                if (mIsCancelled) {
                    return 0;
                }
                STCAdLog.d(TAG, "onResult() called with: code = [" + result.a + "]");
                if (result.a != 200) {
                    callback.call(new Pair<String, String>(videoId, null), new FailReason(result.a, FailReason.FailType.NETWORK_DENIED , new Throwable(result.b)));
                } else {
                    try {
                        XulDataNode resultNode = XulDataNode.a(result.c);
                        dealAuthResult(resultNode);
                    } catch (Exception e) {
                        callback.call(new Pair<String, String>(videoId, null), new FailReason(result.a, FailReason.FailType.PARSE_ERROR, new Throwable("解析异常")));
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        });
    }
}
