/*
 * Loads a Typeface from a font URL on a background AsyncTask and delivers it to a callback. The
 * cache file name is the MD5 of the URL, inside a "zlzp-fonts" folder of the storage dir. A cached
 * file is used directly; otherwise the font is downloaded over HttpUrlSource, written to that file
 * and then read. Any failure yields a null Typeface, which onPostExecute still passes to the
 * callback together with the original URL.
 */
package com.britenia.plugin.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.britenia.plugin.player.MyPlugin;
import com.britenia.sunday.plugin.base.EncryptUtils;
import com.britenia.sunday.plugin.base.FileUtil;
import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Log;
import com.britenia.sunday.plugin.base.StorageUtils;
import com.britenia.sunday.plugin.base.http.HttpUrlSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FontLoader {
    private static final String TAG = "FontLoader";

    private FontLoader() {
    }

    public interface FontLoaderCallback {
        void onLoadFont(String fontFamilyUrl, Typeface tf);
    }

    /**
     * The callback is invoked from onPostExecute, which AsyncTask runs on the main thread, so the
     * caller can apply the Typeface to views directly.
     */
    public static void loadFontFile(final String fontFamilyUrl, FontLoaderCallback callback) {
        AsyncTask<String, Void, Typeface> task = new AsyncTask<String, Void, Typeface>() {

            private File getFontCacheDir() {
                MyPlugin plugin = MyPlugin.i();
                Context context = plugin.getHostContext();
                String storageDir = StorageUtils.getStorageDir(context);
                File fontCache = new File(storageDir, "zlzp-fonts");
                // mkdirs runs on every call and returns false without harm when the folder already
                // exists.
                fontCache.mkdirs();
                return fontCache;
            }

            private File makeFontFile(String fontFamilyUrl) {
                // Hashing the URL gives each distinct URL one fixed, filesystem-safe name, so a
                // second load of the same URL hits the cache.
                String fileName = EncryptUtils.md5(fontFamilyUrl);
                File fontCacheDir = getFontCacheDir();
                return new File(fontCacheDir, fileName);
            }

            private File saveFontFile(String fontFamilyUrl, InputStream inputStream) {
                if (inputStream == null || TextUtils.isEmpty(fontFamilyUrl)) {
                    return null;
                }

                File file = makeFontFile(fontFamilyUrl);
                // A stale or partial file is removed before rewriting. An IOException while
                // copying removes the partial file.
                if (file.exists()) {
                    FileUtil.delete(file);
                }

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(file);
                    IOUtil.copy(inputStream, outputStream);
                } catch (IOException e) {
                    FileUtil.delete(file);
                    return null;
                } finally {
                    // Both streams are closed on success and on failure, so the caller gets a
                    // finished file or null and has no stream left to manage.
                    IOUtil.close(outputStream, inputStream);
                }

                return file;
            }

            @Override
            public Typeface doInBackground(String... params) {
                try {
                    String _fontFamilyUrl = params[0];

                    File fontFile = makeFontFile(_fontFamilyUrl);
                    // Any existing file counts as a hit, since saveFontFile deletes its output
                    // when the copy fails.
                    if (fontFile.exists()) {
                        Log.i(TAG, "font file hit: " + fontFile);
                        return Typeface.createFromFile(fontFile);
                    }

                    HttpUrlSource httpUrlSource = new HttpUrlSource(_fontFamilyUrl);
                    httpUrlSource.open();
                    InputStream inputStream = httpUrlSource.getInputStream();
                    File file = saveFontFile(_fontFamilyUrl, inputStream);
                    Log.i(TAG, "save font file success ?: " + file);
                    IOUtil.close(inputStream, httpUrlSource);
                    if (file == null) {
                        return null;
                    }
                    return Typeface.createFromFile(file);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public void onPostExecute(Typeface typeface) {
                super.onPostExecute(typeface);
                try {
                    // Exceptions thrown by the callback are swallowed so that they cannot escape
                    // onPostExecute.
                    if (callback != null) {
                        callback.onLoadFont(fontFamilyUrl, typeface);
                    }
                } catch (Exception ignored) {
                }
            }
        };

        task.execute(fontFamilyUrl);
    }
}
