package com.zentavo.themecontents.theme_10003587;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

/**
 * Storage figures for the storage dialog in Theme.
 */
public class Theme_Utils {
    public static boolean externalMemoryAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static long getAvailableInternalMemorySize() {
        return getAvailableSize(Environment.getDataDirectory().getPath());
    }

    /**
     * Returns 0 when no external storage is mounted, since the dialog shows this figure either way.
     */
    public static long getAvailableExternalMemorySize() {
        if(externalMemoryAvailable()) {
            return getAvailableSize(Environment.getExternalStorageDirectory().getPath());
        }

        return 0;
    }

    private static long getAvailableSize(String path) {
        StatFs stat = new StatFs(path);
        return (long)stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Whole bytes below 1024, else whole KB below 1024 KB, else whole MB, with thousands separators.
     */
    public static String formatSize(long size) {
        String suffix = "B";

        if(size >= 1024) {
            suffix = "KB";
            size /= 1024;

            if(size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        return String.format(Locale.US, "%,d%s", size, suffix);
    }
}
