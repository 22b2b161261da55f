/*
 * Unpacks the native player libraries from the plugin's bundled APK and copies the requested one
 * into a folder the host app can load from. getPluginLibPath calls prepareNativeLib, which
 * extracts the APK once per plugin id and version and marks completion with a marker file. It then
 * copies the chosen armeabi-v7a library into a libs folder beside the host's private directories,
 * unless a same-sized copy is already there. unzip, clearDir and delete do the file work, with
 * clearDir and delete recursing into each other. Failures are reported to the plugin with codes
 * 2020, 2021 and 2022 instead of being thrown from the public entry points.
 */
package com.britenia.plugin.player;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.ValueCallback;

import com.britenia.sunday.plugin.base.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibHelper {
    public static final String TAG = "PlayerLibHelper";

    /**
     * The ABI is fixed rather than read from the device, so only the armeabi-v7a subfolder of the
     * extracted lib directory is used.
     */
    public static String getRuntimeAbi() {
        return "armeabi-v7a";
    }

    public static String getPluginLibPath(String libname) {
        String abi = LibHelper.getRuntimeAbi();
        String libdir = LibHelper.prepareNativeLib();
        File lib = new File(libdir + "/" + abi, libname);

        // getDir returns the host's private app_file directory, so its parent is the app data
        // directory and the copy lands in <data dir>/libs/<libname>.
        File storage = MyPlugin.i().getHostContext().getDir("file", Context.MODE_PRIVATE);
        File parentStorage = new File(storage.getParentFile(), "libs");
        File targetFile = new File(parentStorage, lib.getName());

        if (!parentStorage.exists()) {
            parentStorage.mkdirs();
        }

        // 已经存在该文件
        if (targetFile.exists()) {
            // A same-sized existing copy is reused, and a size change is taken as an updated
            // library. For example, a 1,200,000-byte source against a 1,150,000-byte copy deletes
            // the old file and copies again.
            long lfL = lib.length();
            long tfL = targetFile.length();
            Log.i(TAG, "targetFile.length " + tfL);
            Log.i(TAG, "      file.length " + lfL);
            // 可以使用旧的
            if (tfL != -1 && tfL == lfL) {
                return targetFile.getAbsolutePath();
            }
            // 文件大小不一致，删除后重新复制
            Log.i(TAG, "so updated, remove old file.");
            targetFile.delete();
        }

        // copy closes both streams itself. Its boolean result is not consulted, so the target path
        // is returned whether or not the copy completed. A missing source or a target that cannot
        // be opened reports code 2021 instead.
        try {
            LibHelper.copy(new FileInputStream(lib), new FileOutputStream(targetFile), null);
        } catch (FileNotFoundException e) {
            MyPlugin.i().reportErrorLogic("2021", "没有找到播放库文件或目标文件");
            e.printStackTrace();
        }
        return targetFile.getAbsolutePath();
    }

    /**
     * Streams fis into fos in 64 KiB chunks until read returns -1, then closes both streams in
     * every case. When a callback is given, progress is sent at most once per 500 ms of uptime and
     * is followed by a final 1.0. Returns false after reporting code 2022 on an IOException.
     */
    public static boolean copy(InputStream fis, FileOutputStream fos, ValueCallback<Float> progress) {
        int n;
        byte bytes[] = new byte[64 << 10];
        long curBytes = 0;
        // Starting at zero lets the first chunk report progress straight away.
        long lastTimestamp = 0;
        try {
            while ((n = fis.read(bytes)) >= 0) {
                fos.write(bytes, 0, n);
                curBytes += n;
                if (progress != null && SystemClock.uptimeMillis() - lastTimestamp > 500) {
                    progress.onReceiveValue(1.0f * curBytes / fis.available());
                    lastTimestamp = SystemClock.uptimeMillis();
                }
            }
            if (progress != null) {
                progress.onReceiveValue(1.0f);
            }
        } catch (IOException e) {
            MyPlugin.i().reportErrorLogic("2022", "播放库拷贝至应用可以加载的目录时出错");
            Log.e(TAG, e.getMessage());
            return false;
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        return true;
    }

    /**
     * Extracts <miniapp dir>/<id>/<version>/extracted_miniapp/android/plugin.apk into the sibling
     * extract_apk folder and returns its lib subfolder. The unziped.rd marker is created only
     * after unzip returns normally, so a failed extraction is retried on the next call while a
     * finished one is skipped. Because the path includes the version, a new plugin version is
     * extracted afresh.
     */
    public static String prepareNativeLib() {
        File miniappDir = MyPlugin.i().getHostContext().getDir("zlzp-miniapp-dir", Context.MODE_PRIVATE);
        String appId = MyPlugin.i().id();
        String appVersion = MyPlugin.i().version();
        String zipFilePath = String.format("%s/%s/%s/extracted_miniapp/android/plugin.apk", miniappDir.getAbsolutePath(), appId, appVersion);
        String libsPath = String.format("%s/%s/%s/extracted_miniapp/android/extract_apk", miniappDir.getAbsolutePath(), appId, appVersion);
        File zipFile = new File(zipFilePath);
        File targetDir = new File(libsPath);
        File unzipRdFile = new File(libsPath, "unziped.rd");
        if (unzipRdFile.exists()) {
            Log.i(TAG, "apk has been extracted.");
            return new File(targetDir, "lib").getAbsolutePath();
        }

        try {
            Log.i(TAG, "extracting apk.");
            unzip(zipFile, targetDir);
            if (!unzipRdFile.exists()) {
                unzipRdFile.createNewFile();
            }
        } catch (IOException e) {
            // On failure no marker is written, and the lib path is still returned to the caller.
            MyPlugin.i().reportErrorLogic("2020", "解压播放库出现异常");
            e.printStackTrace();
        }
        return new File(targetDir, "lib").getAbsolutePath();
    }

    /**
     * Empties targetDir, then writes every zip entry beneath it, creating folders as needed and
     * replacing any file already present. IOExceptions propagate to the caller.
     */
    public static void unzip(final File zipFile, final File targetDir) throws IOException {
        ZipFile zipTmp = null;
        try {
            // 1.获取zip，先清空目标文件夹
            String zipPath = zipFile.getAbsolutePath();
            String targetDirPath = targetDir.getAbsolutePath();
            clearDir(new File(targetDirPath));

            zipTmp = new ZipFile(zipPath);
            // The trailing separator makes the prefix check below reject siblings such as
            // extract_apk2, as well as entries like ../x that resolve outside targetDir.
            String targetCanonicalPath = new File(targetDirPath).getCanonicalPath() + File.separator;
            // 2.遍历ZIP包中的节点
            for (Enumeration<? extends ZipEntry> e = zipTmp.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String zipEntryName = entry.getName();
                File dstFile = new File(targetDirPath + "/" + zipEntryName);
                // 跳过会写到目标文件夹之外的节点
                if (!dstFile.getCanonicalPath().startsWith(targetCanonicalPath)) {
                    continue;
                }

                // 3.若当前的节点是目录，直接创建
                if (entry.isDirectory()) {
                    dstFile.mkdirs();
                    continue;
                } else {
                    // 4.当前是文件，就需要把它给写出来，所以它的上层一级文件夹要先创建出来
                    File parentDir = dstFile.getParentFile();
                    // Parent folders are created here because a file entry can come before its
                    // directory entry, or have none at all.
                    if (!parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                }

                // 5.若文件已经存在了，就先删除它
                if (dstFile.exists()) {
                    delete(dstFile);
                }
                dstFile.createNewFile();  // 6.根据ZIP包的Entry创建实体文件

                // 7.把zip包中的文件写入磁盘
                InputStream is = zipTmp.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(dstFile);
                byte buffer[] = new byte[64 << 10];
                int count;
                while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                    fos.write(buffer, 0, count);
                }
                closeQuietly(fos);
                closeQuietly(is);
            }
        } finally {
            // closeQuietly takes a Closeable, which ZipFile implements only from API level 19, so
            // older releases skip this call.
            if (Build.VERSION.SDK_INT >= 19) {
                closeQuietly(zipTmp);
            }
        }
    }

    /**
     * Deletes the contents of dir but keeps dir itself. Returns false for null or a regular file.
     * Returns true for an empty or unlistable directory, or after trying every child, whether or
     * not each deletion worked.
     */
    public static boolean clearDir(File dir) {
        if (dir == null || dir.isFile()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }

        for (File f : files) {
            delete(f);
        }
        return true;
    }

    /**
     * Deletes a file, or a directory tree depth first through clearDir, so nested folders are
     * emptied before they are removed. Returns false when the path does not exist.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        } else if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()) {
            clearDir(file);
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Null is ignored, and a failing close is only logged as a warning, so cleanup in finally
     * blocks never throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
        }
    }
}
