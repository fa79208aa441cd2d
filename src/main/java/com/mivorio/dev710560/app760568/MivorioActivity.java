/*
 * Subclasses supply the layout, the analytics names, the parent class names and the swatch
 * callback. onCreate sets the content first and then configures the support action bar, and
 * onPostCreate reads the themed colours once the screen is built. findParentIntent backs
 * ActivityHelper.isReachable and also gives the intent that up navigation starts.
 */
package com.mivorio.dev710560.app760568;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen. It sets the content through the setContentView() hook, shows the title
 * in the action bar, reports the bar's colours to the screen as its swatch, and navigates up to
 * the first parent class that the screen names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen's parent can be reached.
     */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /**
         * True when the app declares one of the screen's parent classes. The style key names the
         * look in which the parent is offered.
         */
        boolean isReachable(Activity activity, String style) {
            // Any activity that is not a MivorioActivity gives false; the style key does not
            // change the answer.
            return activity instanceof MivorioActivity && ((MivorioActivity) activity).findParentIntent() != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // A detail screen always shows the up arrow, because up just finishes it.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                // With the toolbar turned off, the bar stays hidden and onPostCreate reports no
                // colours.
                bar.hide();
            }
        }
    }

    /**
     * The swatch is the action bar's colour and its text colour; -1 for both without a bar.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int backgroundColor = -1;
        int textColor = -1;
        // onPostCreate follows onCreate, so the bar and the theme are in place before the colours
        // are read.
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            textColor = ThemeUtils.getTextColor(getSupportActionBar().getThemedContext());
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(backgroundColor);
            }
        }
        onToolbarSwatchReady(backgroundColor, textColor);
    }

    /**
     * Sets the screen's content.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The menu the screen inflated, with nothing added to it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // inflater and addCommonItems are not used.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up finishes a detail screen and otherwise returns to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = findParentIntent();
            // CLEAR_TOP brings an existing parent forward and closes the screens above it; either
            // way, this screen then finishes.
            if (!isDetailActivity() && parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    Intent findParentIntent() {
        // The first declared class wins: for {"x.Missing", "x.Home"} the intent opens x.Home.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            // resolveActivity gives null for a class that the manifest does not declare.
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        // With no name resolving, ActivityHelper reports the parent as unreachable.
        return null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen is built; -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True colours the status bar with the swatch.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean isDetailActivity() {
        return false;
    }
}
