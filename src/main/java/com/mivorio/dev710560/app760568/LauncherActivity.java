/*
 * Builds its list from the activities that the package manifest declares, leaving itself out, and
 * adds one store row at the end. screens and the adapter's titles are filled in the same order, so
 * a row's position picks the class name, and any position past the screens is the store row.
 */
package com.mivorio.dev710560.app760568;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's screens by their titles, and the store link last, and opens the one chosen.
 */
public class LauncherActivity extends ListActivity {
    /**
     * Class names, index for index with the shown titles; filled only in onCreate.
     */
    private final List<String> screens = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            for (ActivityInfo activity : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skips this launcher so that it cannot open itself.
                if (!activity.name.equals(getClass().getName())) {
                    screens.add(activity.name);
                    titles.add(activity.loadLabel(getPackageManager()).toString());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        titles.add(getString(R.string.launcher_store_link));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // With three screens, positions 0 to 2 start a screen and position 3 is the store row.
        if (position < screens.size()) {
            startActivity(new Intent().setClassName(this, screens.get(position)));
        } else {
            new Market234348().runIntent(this);
        }
    }
}
