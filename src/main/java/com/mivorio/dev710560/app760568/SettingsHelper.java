/*
 * Allows caching and automatic downloads only when the static flag is set and external storage is
 * mounted, and checks both on every call.
 */
package com.mivorio.dev710560.app760568;

import android.os.Environment;

/**
 * The cache settings and the storage state. Code runs this without a Context, off the main
 * thread, so the settings are kept in a static store.
 */
public final class SettingsHelper {
    /** cached copies may be played */
    static volatile boolean cachingEnabled = true;
    /** queued downloads start by themselves */
    static volatile boolean autoDownloadEnabled = false;

    private SettingsHelper() {
    }

    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount and every other state report false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached copies can be used only while they are enabled and the storage is there.
     */
    public static boolean isCachingEnabled() {
        return cachingEnabled && isStorageWritable();
    }

    public static boolean isAutoDownloadEnabled() {
        // The same rule as caching: the flag alone is not enough without mounted storage.
        return autoDownloadEnabled && isStorageWritable();
    }
}
