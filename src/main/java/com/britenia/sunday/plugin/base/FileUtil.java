package com.britenia.sunday.plugin.base;

import com.britenia.plugin.player.LibHelper;

import java.io.File;

public class FileUtil {
    /**
     * Deletes a file, or a directory with its content; see LibHelper.delete.
     */
    public static boolean delete(File file) {
        // Passes on LibHelper's result unchanged.
        return LibHelper.delete(file);
    }
}
