/*
 * Base for the tests of each playlist screen, which is named by the prefix of its resources. setUp
 * prepares storage, media, the stream server and a bound AudioService before a test calls open.
 * open starts the screen through the launcher and sets controller and activity for the helpers
 * that read views, menus, dialogs and started intents. close ends the activity's lifecycle.
 */
package com.mivorio.dev710560.app760568;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/**
 * Drives a playlist screen as its user and the host would: opened from the launcher, with the
 * app's services run by Host.
 */
abstract class ScreenDriver {
    /**
     * Prefix of the screen's resource names, as in screen + _activity_title.
     */
    final String screen;
    /**
     * Set by open and null until then, so the helpers that read the activity need open first.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    AudioService service;

    ScreenDriver(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.installMedia();
        Host.startStreamServer();
        // Bound before open so that the screen's bind gets this same instance's binder.
        service = Host.bindable(AudioService.class);
    }

    int titleRes() throws Exception {
        // Reads the id by reflection from R.string; a screen without that title fails with
        // NoSuchFieldException.
        return R.string.class.getField(screen + "_activity_title").getInt(null);
    }

    /**
     * Opens the screen from the launcher and waits for its three tracks.
     */
    void open() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = launcher.getListView();
        String title = launcher.getString(titleRes());
        int position = 0;
        // Finds the launcher row whose text equals the screen's title.
        while (!title.equals(list.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // Builds the activity the launcher asked for, with that intent, and runs it through setup.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Every screen opened here is expected to show three track rows.
        Host.await(() -> recycler().getChildCount() == 3);
    }

    void close() {
        // Takes the activity through pause, stop and destroy, in the order the system uses.
        controller.pause().stop().destroy();
    }

    RecyclerView recycler() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // Only rows that are laid out have a view holder.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        // Searches the whole window, not only the activity's content.
        return text(activity.getWindow().getDecorView(), id);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    boolean broadcastSent(String action) {
        // Looks through every broadcast sent so far; nothing is cleared, so an earlier one also
        // counts.
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The groups of the row's context menu, as a long press builds it.
     */
    java.util.Set<Integer> contextGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Filling the menu runs the row's context menu listener, as a long press would.
        row(position).createContextMenu(menu);
        // A set, so a group with several items appears once.
        java.util.Set<Integer> groups = new java.util.HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Builds the row's context menu as a long press does and selects the item of the group.
     */
    void selectContextItem(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are told apart by group and by an item id equal to the row's position.
            if (item.getGroupId() == group && item.getItemId() == position) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group + " for row " + position);
    }

    SharedPreferences modes() {
        // Mode 0 is private mode.
        return Host.app().getSharedPreferences("com.mivorio.dev710560.app760568.AudioActivity", 0);
    }

    int iconOf(int id) {
        // The resource id that the button's drawable was created from, as the shadow records it.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        // Empty when no dialog is showing or the view is missing or hidden, so tests can compare
        // against an empty string.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Every screen ships with these items switched off; the test switches them on as a build
     * that offers them would.
     */
    void offerSoundItems() throws IllegalAccessException {
        for (Field field : activity.getClass().getDeclaredFields()) {
            // Case-insensitive and matched against the whole name: ringtoneAllowed and
            // ALARM_ENABLED match, isRingtoneAllowed does not, and only fields declared by the
            // activity's own class are checked.
            if (field.getType() == boolean.class && field.getName().matches("(?i)(ringtone|notification|alarm).*(allowed|enabled)")) {
                field.setAccessible(true);
                field.setBoolean(activity, true);
            }
        }
    }

    /**
     * The user's answer on the system screen for changing settings.
     */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = Host.app().getSystemService(AppOpsManager.class);
        // A denial is recorded as MODE_ERRORED.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The device's sound of the type is a copy of the asset.
     */
    void assertSoundIs(int type, String asset) throws Exception {
        // Waits until the app has set a default sound of that type.
        Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type) != null);
        try (InputStream copy = Host.app().getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type))) {
            // Compares the sound's content byte for byte with the bundled asset.
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets", asset).toPath()), copy.readAllBytes());
        }
    }

    String sharedText() {
        // Takes the next started activity off the queue; it must be a send intent.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
