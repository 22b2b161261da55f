/*
 * Contract for resolving one video id: startAuth reports a (videoId, url) pair, or a FailReason,
 * through the given Callback.
 */
package com.library.starcor.ad.player.auth;

import android.util.Pair;

import com.library.starcor.ad.provider.FailReason;
import com.library.starcor.ad.utils.Action2;

public interface AdAuthProvider {
    void startAuth(String videoId, Callback callback);

    abstract class Callback implements Action2<Pair<String, String>, FailReason> {
        String videoId;

        Callback(String videoId) {
            this.videoId = videoId;
        }
    }
}
