/*
 * Resolves the launcher through the package manager's MAIN/LAUNCHER query, builds it, prints its
 * title and list, and screenshots it. When the screen property is set, it clicks the row whose
 * text is that screen's title string, builds the activity from the intent the click started, waits
 * for its rows, then prints and screenshots them.
 */
package com.mivorio.dev710560.app760568;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric, its host here (README): it launches the activity that the
 * manifest names MAIN/LAUNCHER, prints what it lists and writes a screenshot to target/screenshots.
 * With -Dscreen=Audio2763NN it then opens that screen from the launcher the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Storage is marked mounted before Host.installMedia and the screens run, so anything that
        // checks it finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.installMedia();
        Host.startStreamServer();
        Host.bindable(AudioService.class);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        // The first activity matching the query is taken; with none, get(0) throws.
        ResolveInfo launcherInfo = Host.app().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(Host.app(), launcherInfo.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        ListView list = launcher.findViewById(android.R.id.list);
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        screenshot(launcher, "launcher");

        String screen = System.getProperty("screen", "");
        if (screen.length() > 0) {
            // For -Dscreen=Audio276339 this looks up the string resource
            // Audio276339_activity_title; a missing one gives id 0, and getString throws on it.
            String title = launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName()));
            int position = 0;
            // The position ends at the first launcher item equal to that title.
            while (!title.equals(list.getAdapter().getItem(position))) {
                position++;
            }
            shadowOf(list).performItemClick(position);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // The launcher only records the intent it started, so the screen is built from that
            // intent here.
            Activity opened = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            RecyclerView tracks = opened.findViewById(R.id.recycler);
            // Rows are printed only once every adapter item has a child view and there is at least
            // one, so the child loop below covers the whole list.
            Host.await(() -> tracks.getAdapter() != null && tracks.getChildCount() == tracks.getAdapter().getItemCount() && tracks.getChildCount() > 0);
            System.out.println(opened.getTitle());
            for (int i = 0; i < tracks.getChildCount(); i++) {
                View row = tracks.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
            screenshot(opened, screen);
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its folder is created first.
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
