/*
 * Keeps a static registry mapping provider-type strings to factories that build AdAuthProvider
 * objects from JSON config, and class initialization calls register() on two auth task classes.
 * Both methods lock the class, so the HashMap is never accessed concurrently through them.
 * obtainAdAuthProvider returns null for an unregistered type, and registering a type again
 * replaces its factory.
 */
package com.library.starcor.ad;

import com.library.starcor.ad.player.auth.AdAuthProvider;
import com.library.starcor.ad.player.auth.CQYXVideoAuthTask;
import com.library.starcor.ad.player.auth.N51A8VideoAuthTask;

import java.util.HashMap;

import org.json.JSONObject;

public class IfaceManager {
    static private HashMap<String, AuthProviderFactory> _adAuthProviderMap = new HashMap<>(256);

    public synchronized static void registerAdAuthProvider(String providerType, AuthProviderFactory factory) {
        _adAuthProviderMap.put(providerType, factory);
    }

    public synchronized static AdAuthProvider obtainAdAuthProvider(String providerType, JSONObject configData) {
        AuthProviderFactory factory = _adAuthProviderMap.get(providerType);
        return factory == null ? null : factory.createProvider(configData);
    }

    static {
        CQYXVideoAuthTask.register();
        N51A8VideoAuthTask.register();
    }

    public interface AuthProviderFactory {
        AdAuthProvider createProvider(JSONObject configData);
    }
}
