/*
 * Turns an art string resource id into the title shown for it, and falls back to the app's own
 * label when no art is given.
 */
package com.mivorio.dev710560.app760568;

import android.content.Context;
import android.content.res.Resources;

/**
 * Names the art a share text refers to.
 */
public final class ArtHelper {
    private ArtHelper() {
    }

    /**
     * -1 stands for the default art, the app itself, and gives the app's title; so does an id
     * that names no string.
     */
    public static String getTitle(Context context, int artRes) {
        if (artRes != -1) {
            try {
                return context.getString(artRes);
            } catch (Resources.NotFoundException e) {
                // no such art
            }
        }
        // The label comes from the manifest through the package manager, and toString() turns its
        // CharSequence into a plain string.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
