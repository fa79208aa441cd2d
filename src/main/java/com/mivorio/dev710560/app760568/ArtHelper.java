package com.mivorio.dev710560.app760568;

import android.content.Context;

/**
 * Names the art a share text refers to.
 */
public final class ArtHelper {
    private ArtHelper() {
    }

    /**
     * -1 stands for the default art, the app itself, and gives the app's title.
     */
    public static String getTitle(Context context, int artRes) {
        if (artRes == -1) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(artRes);
    }
}
