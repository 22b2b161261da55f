/*
 * Supplies asset and file streams for XulWorker lookups. openAssets first checks two maps under
 * the lock of _assetAvailableMap: a cached stream is handed out once and removed, and a path
 * marked unavailable returns null without touching the assets. Otherwise it opens the path from
 * the app's AssetManager. getAppInputStream reads files behind the native_file: prefix fully into
 * memory, and resolvePath and getSdcardData return null.
 */
package com.library.starcor.ad.provider.ImageLoader;

import android.text.TextUtils;

import com.library.starcor.ad.log.STCAdLog;
import com.library.starcor.ad.utils.ContextUtil;
import com.library.starcor.xul.XulWorker;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ResolvePathHelper {

    public static final String NATIVE_FILE_FLAG = "native_file:";
    private static final String TAG = ResolvePathHelper.class.getSimpleName();
    private HashMap<String, Boolean> _assetAvailableMap = new HashMap<String, Boolean>();
    private HashMap<String, InputStream> _cachedAssetsStream = new HashMap<String, InputStream>();

    public ResolvePathHelper() {

    }

    public InputStream openAssets(String path) {
        synchronized (_assetAvailableMap) {
            // remove rather than get, so each cached stream is returned at most once and never
            // shared by two readers.
            InputStream in = _cachedAssetsStream.remove(path);
            if (in != null) {
                return in;
            }
            Boolean available = _assetAvailableMap.get(path);
            if (available != null && available == false) {
                return null;
            }
        }
        // The asset is opened outside the lock; an IOException is printed and turned into a null
        // result.
        try {
            return ContextUtil.getContext().getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String resolvePath(XulWorker.WorkItem workItem, String value) {
        return null;
    }

    public InputStream getAppInputStream(String path) {
        InputStream inputStream = null;
        // Null, empty or unprefixed paths return null without touching the file system.
        if (!TextUtils.isEmpty(path) && path.startsWith(NATIVE_FILE_FLAG)) {
            try {
                // Every occurrence of the flag is removed, not only the prefix; for example
                // "native_file:/data/a.png" opens "/data/a.png".
                inputStream = new FileInputStream(path.replace(NATIVE_FILE_FLAG, ""));
                // The file is copied into memory so it can be closed in finally while the returned
                // ByteArrayInputStream stays usable.
                byte[] photo = new byte[inputStream.available()];
                inputStream.read(photo);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(photo);
                return byteInput;
            } catch (FileNotFoundException e) {
                STCAdLog.e(TAG, "native file not found. path = " + path);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public InputStream getSdcardData(XulWorker.WorkItem workItem, String path) {
        return null;
    }
}
