package com.britenia.sunday.plugin.base;

import android.content.Context;

import com.britenia.plugin.player.LibHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Copies a plugin's native library from its extracted package (LibHelper's layout) to
 * "libs/&lt;pluginId&gt;/&lt;version&gt;" beside the host's "file" directory, from where it can be loaded.
 */
public class LibPath {
    private static final String TAG = "LibPath";

    /**
     * Returns the target path, or null when the extracted library does not exist; then nothing is
     * copied. A target of the same length is kept as it is.
     */
    public static String copyNativeLib2Target(Context context, String pluginId, String version, String libFileName) {
        // Source path: <miniapp
        // dir>/<pluginId>/<version>/extracted_miniapp/android/extract_apk/lib/<runtime
        // abi>/<libFileName>.
        File miniappDir = context.getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
        File lib = new File(String.format("%s/%s/%s/extracted_miniapp/android/extract_apk/lib/%s/%s",
                miniappDir.getAbsolutePath(), pluginId, version, LibHelper.getRuntimeAbi(), libFileName));
        if (!lib.isFile()) {
            Log.i(TAG, "native lib not found: " + lib.getAbsolutePath());
            return null;
        }

        File storage = context.getDir("file", Context.MODE_PRIVATE);
        // getDir("file") is "app_file" in the app's data folder, so its parent is that data folder
        // and the target becomes <data>/libs/<pluginId>/<version>/<libFileName>.
        File targetDir = new File(storage.getParentFile(), "libs/" + pluginId + "/" + version);
        File target = new File(targetDir, libFileName);
        // Only the length is compared, so a file of the same size but different content is kept.
        if (target.exists() && target.length() == lib.length()) {
            return target.getAbsolutePath();
        }
        targetDir.mkdirs();
        try {
            LibHelper.copy(new FileInputStream(lib), new FileOutputStream(target), null);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "copy " + libFileName + " failed", e);
        }
        return target.getAbsolutePath();
    }
}
