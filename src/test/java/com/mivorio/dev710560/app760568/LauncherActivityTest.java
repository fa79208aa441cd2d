/*
 * Checks that the launcher lists every screen followed by a store link as its last row, and that
 * each row starts the right activity.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheScreensAndTheStoreAndOpensTheOneChosen() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        int count = list.getAdapter().getCount();
        assertTrue(count > 1);
        assertEquals(launcher.getString(R.string.launcher_store_link), list.getAdapter().getItem(count - 1));
        // Every row but the last opens a screen whose title resource is named after the activity's
        // class.
        for (int position = 0; position < count - 1; position++) {
            shadowOf(list).performItemClick(position);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            String title = (String) list.getAdapter().getItem(position);
            // The short class name begins with a dot for classes in the app package: for
            // .Audio276339 the screen is Audio276339 and its title resource is
            // Audio276339_activity_title.
            String screen = opened.getComponent().getShortClassName().substring(1);
            assertEquals(screen, launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName())), title);
        }

        // The last row opens the store page as a view intent.
        shadowOf(list).performItemClick(count - 1);
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(launcher.getString(R.string.Market234348_sublink)));
    }
}
