/*
 * Static wrapper around two XulCacheDomain instances, one with a file size limit and one
 * persistent, each reached through matching get, add, del and clear methods. initCache must run
 * first: it sets the cache center's revision and version from the app context and then builds both
 * domains, and until then both fields are null. The getters cast whatever is stored to the
 * caller's type, so reading a key as a different type than it was stored with fails with
 * ClassCastException at the caller.
 */
package com.library.starcor.ad;

import android.content.Context;

import com.library.starcor.xul.cache.XulCacheCenter;
import com.library.starcor.xul.cache.XulCacheDomain;
import com.library.starcor.xul.utils.XulSystemUtil;

import java.util.concurrent.TimeUnit;

public class CacheManager {
    public static final String TAG = CacheManager.class.getSimpleName();
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, applied as the max file size only of the domain built
     * with CACHE_ID_PROVIDER_MEMORY.
     */
    private static final int CACHE_MAX_SIZE = 2 * 1024 * 1024;
    private static final long CACHE_LIFETIME = TimeUnit.DAYS.toMillis(7);
    private final static int CACHE_ID_BASE = 8192;
    /**
     * Domain ids work out to 8194 and 8195, both offset from a shared base.
     */
    public final static int CACHE_ID_PROVIDER_MEMORY = CACHE_ID_BASE + 2;
    public final static int CACHE_ID_PROVIDER_PERSISTENT = CACHE_ID_BASE + 3;

    private static XulCacheDomain _xulCache;
    private static XulCacheDomain _xulPersistent;

    public static void initCache(Context context) {
        XulCacheCenter.setRevision(XulSystemUtil.getRevision(context));
        XulCacheCenter.setVersion(XulSystemUtil.getVersion(context));
        _xulCache = XulCacheCenter.buildCacheDomain(CACHE_ID_PROVIDER_MEMORY)
                .setDomainFlags(131072).setMaxFileSize(CACHE_MAX_SIZE).build();
        _xulPersistent = XulCacheCenter.buildCacheDomain(CACHE_ID_PROVIDER_PERSISTENT)
                .setDomainFlags(65552).build();
    }

    public static <T> T getPersistent(String key) {
        return (T) _xulPersistent.getAsObject(key);
    }

    public static <T> T getCache(String key) {
        return (T) _xulCache.getAsObject(key);
    }

    public static <T> void addPersistent(String key, T data) {
        _xulPersistent.put(key, data);
    }

    public static <T> void addCache(String key, T data) {
        _xulCache.put(key, data);
    }

    public static void delPersistent(String key) {
        _xulPersistent.remove(key);
    }

    public static void delCache(String key) {
        _xulCache.remove(key);
    }

    public static void clearPersistent() {
        _xulPersistent.clear();
    }

    public static void clearCache() {
        _xulCache.clear();
    }
}
