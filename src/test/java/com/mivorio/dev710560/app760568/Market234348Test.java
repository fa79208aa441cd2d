/*
 * Checks which store link Market234348.runIntent opens. It uses the web page when no activity
 * handles the market scheme and the market link once one does. A changed manufacturer gets its own
 * link, and a sublink that names no app ends in the failure toast.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Market234348Test {
    /**
     * The sublink from the resources, which every expected link ends with.
     */
    private static final String LINK = "details?id=com.mivorio.dev710560.app760568";

    @Test
    public void opensTheStoreAppOrElseTheWebPage() {
        new Market234348().runIntent(Host.app());
        // No activity handles the market scheme yet, so the web page is opened.
        assertEquals("http://play.google.com/store/apps/" + LINK, shadowOf(Host.app()).getNextStartedActivity().getDataString());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Implicit view intents reach only activities that declare CATEGORY_DEFAULT, so the filter
        // needs it to match.
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(store, market);

        new Market234348().runIntent(Host.app());
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://" + LINK, opened.getDataString());
    }

    @Test
    public void amazonNeedsAPackageName() throws Exception {
        // Build.MANUFACTURER is a static final field, so reflection sets it; with this value the
        // link carries the package name.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market234348().runIntent(Host.app());
        assertEquals("http://www.amazon.com/gp/mas/dl/com.mivorio.dev710560.app760568",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // a store link that names no app
        final Resources resources = Host.app().getResources();
        // Resources that answer the sublink with a developer link and defer every other string.
        final Resources developerLink = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market234348_sublink ? "developer?name=Mivorio" : super.getString(id);
            }
        };
        // runIntent takes the sublink through the application context's resources, so only that
        // context is replaced.
        Context context = new ContextWrapper(Host.app()) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(Host.app()) {
                    @Override
                    public Resources getResources() {
                        return developerLink;
                    }
                };
            }
        };
        new Market234348().runIntent(context);
        // Such a link leads nowhere: nothing is started and the failure toast is shown.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAlternateStoreGetsItsOwnLink() {
        // Another manufacturer gets its own scheme followed by the sublink.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        new Market234348().runIntent(Host.app());
        assertEquals("appmarket://details?id=com.mivorio.dev710560.app760568",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
        // A sublink that names no app has no alternate link.
        assertNull(MarketUtils.getAlternateStoreLink(Host.app(), "developer?name=Mivorio"));
    }
}
