/*
 * Keeps a horizontal and a vertical splash image on disk, each with a small config file beside it
 * that records the URL it came from. saveSplashConfig does its work on a new thread and calls
 * saveSplashImageConfig once for each orientation. That method deletes both files when the URL is
 * empty, and does nothing when the stored URL matches and the image is non-empty. Otherwise Glide
 * downloads a bitmap sized to the screen, and the callback writes a JPEG through a temporary file.
 * The config is rewritten only after the JPEG has been written, so a failed load leaves the old
 * URL and the next call tries again.
 */
package com.britenia.plugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.britenia.plugin.player.MyPlugin;
import com.britenia.zlzp.debug.Logger;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

public class SplashCfgHelper {
    public static final String TAG = "SplashCfgHelper";

    public static void saveSplashConfig(final String horizontal, final String vertical) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The directory is resolved through CacheCompat, which may land in external cache,
                // internal cache or the backup directory, so its location can change between runs.
                File cacheDir =
                        CacheCompat.getCacheDir(MyPlugin.i().getHostContext().getApplicationContext(), "splash_image_dir");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                File splashImageFile = new File(cacheDir, "splash_image");
                File splashImageVerticalFile = new File(cacheDir, "splash_image_vertical");
                saveSplashImageConfig(horizontal, splashImageFile, ".splash_conf");
                saveSplashImageConfig(vertical, splashImageVerticalFile, ".splash_vertical_conf");
            }
        }, "Splash Bkg Config").start();
    }


    /**
     * Returns null when the file is missing, which never equals a URL, so the image is downloaded
     * again.
     */
    private static String readFileAsText(File file) {
        if (file != null && file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(file);
                return readStreamAsText(inputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Text is decoded as UTF-8; the input stream is closed in every case, and null is returned on
     * any read error.
     */
    private static String readStreamAsText(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        InputStreamReader inputStreamReader = null;
        StringWriter stringWriter = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            stringWriter = new StringWriter();

            char[] buffer = new char[1024];
            int read;
            while ((read = inputStreamReader.read(buffer)) != -1) {
                stringWriter.write(buffer, 0, read);
            }

            return stringWriter.toString();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(inputStreamReader);
            closeQuietly(stringWriter);
        }
    }

    /**
     * @param closeable input stream, output stream
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Both streams are closed whether or not the copy succeeds, so callers must not reuse them. It
     * returns false only when an IOException occurs.
     */
    private static boolean copy(InputStream inputStream, FileOutputStream outputStream) {
        byte[] buffer = new byte[4096];
        int read;
        try {
            // read returns -1 at end of stream; a zero-length read writes nothing and the loop
            // continues.
            while ((read = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }

        return true;
    }

    /**
     * Together with getHeight this gives the display size in pixels, which Glide uses as the
     * target size instead of the source image size.
     */
    private static int getWidth() {
        return MyPlugin.i().getResources().getDisplayMetrics().widthPixels;
    }

    private static int getHeight() {
        return MyPlugin.i().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The config file sits in the same directory as the image, named by configName, so each
     * orientation keeps its own pair of files.
     */
    private static void saveSplashImageConfig(final String url, final File splashImageFile, final String configName) {
        final File cacheDir = splashImageFile.getParentFile();
        final File configFile = new File(cacheDir, configName);

        if (TextUtils.isEmpty(url)) {
            Logger.w(TAG, configName + " url is empty, remove pre-cache file.");
            if (splashImageFile.exists()) {
                splashImageFile.delete();
            }
            if (configFile.exists()) {
                configFile.delete();
            }
            return;
        }

        // The image must also exist with a non-zero length, so a config left beside a missing or
        // empty image still triggers a download.
        String configContent = readFileAsText(configFile);
        if (url.equals(configContent) && splashImageFile.exists() && splashImageFile.length() > 0) {
            Logger.i(TAG, configName + " config not changed.");
            return;
        }

        final Context context = MyPlugin.i().getHostContext();

        // DiskCacheStrategy.NONE keeps no Glide disk copy, so the file written in the callback is
        // the only stored copy.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(getWidth(), getHeight())
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>() {
                    // Nothing is deleted or rewritten on failure, so the old image and config stay
                    // as they were.
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        Logger.e(TAG, configName + " load splash config image failed");
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The temporary name is the image name plus a millisecond timestamp, for
                        // example "splash_image.<millis>". The old image is deleted before the new
                        // one is written, so no image exists until the rename.
                        File splashImageFileTmp = new File(cacheDir, splashImageFile.getName() + "."
                                + System.currentTimeMillis());
                        if (splashImageFile.exists()) {
                            splashImageFile.delete();
                        }
                        if (splashImageFileTmp.exists()) {
                            splashImageFileTmp.delete();
                        }
                        try {
                            // The bitmap is encoded as JPEG at quality 90.
                            FileOutputStream outputStream = new FileOutputStream(splashImageFileTmp);
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.flush();

                            // Closing the stream before the rename writes out all bytes before the
                            // file takes its final name.
                            closeQuietly(outputStream);
                            splashImageFileTmp.renameTo(splashImageFile);

                            if (configFile.exists()) {
                                configFile.delete();
                            }

                            // copy closes both streams itself, so no separate close is needed for
                            // the config write.
                            copy(new ByteArrayInputStream(url.getBytes()),
                                    new FileOutputStream(configFile));

                            Logger.i(TAG, configName + " save splash config success!");
                        } catch (IOException e) {
                            Logger.e(TAG, configName + " save splash config exception", e);
                        }
                    }
                });
    }
}
