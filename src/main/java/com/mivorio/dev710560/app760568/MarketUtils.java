/*
 * The device checks compare Build.MANUFACTURER without regard to case. The link helpers take the
 * package id out of a store link, rebuild the link in the other store's scheme, and open a link
 * with a web fallback.
 */
package com.mivorio.dev710560.app760568;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells which app store the device uses, by its maker, and opens store links.
 */
public final class MarketUtils {
    private static final Pattern PACKAGE_ID = Pattern.compile("[?&]id=([A-Za-z0-9_.]+)");

    private MarketUtils() {
    }

    /**
     * Amazon's devices use the Amazon store.
     */
    public static boolean isAmazonStore() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Huawei's devices use AppGallery.
     */
    public static boolean isAlternateStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The id parameter of a link such as "details?id=com.example"; "" when there is none.
     */
    public static String extractPackageName(String link) {
        Matcher matcher = PACKAGE_ID.matcher(link);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * AppGallery's link to the same app; null for a link that names no app.
     */
    public static String getAlternateStoreLink(Context context, String link) {
        String packageName = extractPackageName(link);
        // An empty id, as from a link without one, gives null rather than a bare scheme with no
        // package.
        return packageName.length() > 0 ? "appmarket://details?id=" + packageName : null;
    }

    /**
     * Views appUri, or webFallbackUri when no app on the device views appUri.
     */
    public static void openLink(Context context, String appUri, String webFallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        // resolveActivity gives null when no installed app handles the view intent.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webFallbackUri));
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
