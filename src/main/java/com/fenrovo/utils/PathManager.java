package com.fenrovo.utils;

import android.os.Environment;

import java.io.File;

/**
 * The folder where a downloaded update file waits: fenrovo/temp under the phone's external
 * storage.
 */
public class PathManager {

    public static File getTempDir() {
        return new File(Environment.getExternalStorageDirectory(), "fenrovo/temp");
    }

    /**
     * One file of the folder, or null when it has none.
     */
    public static File listfGetOne() {
        File[] files = getTempDir().listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0];
    }

    public static void clearTemp() {
        File[] files = getTempDir().listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
