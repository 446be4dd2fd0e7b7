/*
 * Drives the main app list under Robolectric. Each test clicks switches, dialogs, the FAB and
 * snackbar actions, or sends the local "notify" broadcast. It then checks the row titles, the
 * switch states, the "list" prefs, the icon files and list.xml under Util.PATH_FILES, and the
 * lines logged to the SETPROP_LOG file. Launching a second time shows what was persisted rather
 * than what is held in memory.
 */
package com.belledor.flipster;

import static com.belledor.flipster.Screens.APPLE;
import static com.belledor.flipster.Screens.dialog;
import static com.belledor.flipster.Screens.idle;
import static com.belledor.flipster.Screens.launch;
import static com.belledor.flipster.Screens.list;
import static com.belledor.flipster.Screens.prefs;
import static com.belledor.flipster.Screens.row;
import static com.belledor.flipster.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belledor.flipster.util.Util;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stub.device.Device;
import stub.xposed.XposedModuleActive;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleActive.class, instrumentedPackages = "com.belledor.flipster.")
public class MainFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    private static SwitchCompat switchOf(RecyclerView list, String title) {
        // Rows are found by their visible title, so after a rename the new title must be used.
        return row(list, R.id.text, title).findViewById(R.id.switche);
    }

    /** Turns an app on through its switch and the app dialog, with a new title. */
    private static void enable(MainActivity activity, String title, String newTitle) {
        switchOf(list(activity), title).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(newTitle);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startListsAppsSortedWithSavedTitles() throws Exception {
        MainActivity activity = launch();
        enable(activity, "Sample", "My sample");
        // A fresh launch rebuilds the list from the saved data. The renamed app then sorts among
        // the others by its new title.
        RecyclerView list = list(launch());
        assertEquals(Arrays.asList("Flipster", "My sample", "Pack"), texts(list, R.id.text));
        assertTrue(switchOf(list, "My sample").isChecked());
    }

    @Test
    public void switchOnPicksIconAndDoneSaves() throws Exception {
        File png = folder.newFile("icon.png");
        Files.copy(APPLE.toPath(), png.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        MainActivity activity = launch();
        switchOf(list(activity), "Pack").performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        ImageView image = dialog.findViewById(R.id.image);
        image.performClick();
        // Tapping the dialog's image starts FilePicker.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePicker.class.getName(), picker.getComponent().getClassName());
        // Clearing the image first makes the next check prove that the picker result set a new
        // drawable.
        image.setImageDrawable(null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertNotNull(image.getDrawable());
        // The chosen file's folder is stored as picker_path, presumably where the picker opens
        // next time.
        assertEquals(folder.getRoot().getPath(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("list", 0).getString("picker_path", null));
        ((EditText) dialog.findViewById(R.id.edit1)).setText("Icons");
        ((EditText) dialog.findViewById(R.id.edit2)).setText("ic_launcher");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView list = list(activity);
        assertTrue(switchOf(list, "Icons").isChecked());
        // Util.toSaved sets enabledIcon from whether the copied icon file exists, so true here
        // means the copy to <package>/icon succeeded.
        assertTrue(prefs().contains("\"title\":\"Icons\""));
        assertTrue(prefs().contains("\"enabledIcon\":true"));
        assertTrue(new File(Util.PATH_FILES, Device.ICON_PACK + "/icon").exists());
    }

    @Test
    public void cancelTurnsSwitchOffFooterStaysClosedAndSwitchOffRemoves() throws Exception {
        MainActivity activity = launch();
        SwitchCompat pack = switchOf(list(activity), "Pack");
        pack.performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.findViewById(R.id.image).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(APPLE)));
        // The close button drops the picked icon, and the neutral button cancels, which turns the
        // switch back off.
        dialog.findViewById(R.id.close).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(pack.isChecked());
        enable(activity, "Sample", "Mine");
        // Enabling a different app afterwards must not pick up the icon from the cancelled dialog.
        assertFalse(new File(Util.PATH_FILES, Device.SAMPLE + "/icon").exists());
        pack.performClick();
        // Reopening the dialog for Pack shows the foot view as GONE.
        assertEquals(View.GONE, dialog().findViewById(R.id.foot).getVisibility());
        switchOf(list(activity), "Mine").performClick();
        // Switching an enabled app off removes its package from the saved JSON.
        assertFalse(prefs().contains(Device.SAMPLE));
    }

    @Test
    public void saveShowsSnackbarAndRebootRestarts() throws Exception {
        // The log file is deleted first, so only this test's lines are compared.
        File log = new File(System.getenv("SETPROP_LOG"));
        log.delete();
        MainActivity activity = launch();
        enable(activity, "Sample", "Saved");
        activity.findViewById(R.id.fab).performClick();
        View coordinator = activity.findViewById(R.id.coordinator);
        // The snackbar is added after the click, so the test waits for its text view.
        Device.await(() -> coordinator.findViewById(android.support.design.R.id.snackbar_text) != null);
        TextView text = coordinator.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("List updated", text.getText().toString());
        // Util.save copies list.xml to PATH_FILES only after the commit succeeds, so the export
        // holds the new title.
        String exported = new String(Files.readAllBytes(new File(Util.PATH_FILES, "list.xml").toPath()));
        assertTrue(exported.contains("Saved"));
        assertTrue(texts(list(launch()), R.id.text).contains("Saved"));
        coordinator.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The reboot action logs a restart of surfaceflinger followed by one of zygote.
        assertEquals(Arrays.asList("ctl.restart surfaceflinger", "ctl.restart zygote"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void launcherCheckWarnsOnlyForOtherLaunchers() throws Exception {
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        ComponentName stock = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        // The stock launcher as preferred home triggers no warning dialog.
        RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(home, 0, new ComponentName[]{stock}, stock);
        launch();
        assertFalse(dialog() instanceof AlertDialog);
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        // With another home app preferred, the next launch warns. Its positive button stores
        // check_launcher as false.
        RuntimeEnvironment.getApplication().getPackageManager().addPreferredActivity(home, 0, new ComponentName[]{other}, other);
        launch();
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Looks like you're not using the stock Android launcher"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("list", 0).getBoolean("check_launcher", true));
    }

    @Test
    public void notifyBroadcastResetsRow() throws Exception {
        MainActivity activity = launch();
        enable(activity, "Sample", "Custom");
        Bundle gone = new Bundle();
        gone.putInt("position", 2);
        gone.putString("pkg", "com.example.gone");
        // A package that matches no row leaves the edited row at index 2 with its custom title.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("notify").putExtra("bundle", gone));
        assertEquals(Arrays.asList("Flipster", "Pack", "Custom"), texts(list(activity), R.id.text));
        Bundle bundle = new Bundle();
        bundle.putInt("position", 2);
        bundle.putString("title", "Sample");
        bundle.putString("pkg", Device.SAMPLE);
        // A bundle with the row's position, its label and its package resets that row to the label
        // and turns its switch off.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("notify").putExtra("bundle", bundle));
        RecyclerView list = list(activity);
        assertEquals(Arrays.asList("Flipster", "Pack", "Sample"), texts(list, R.id.text));
        assertFalse(switchOf(list, "Sample").isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h160dp")
    public void fabHidesOnScrollDownAndShowsOnScrollUp() throws Exception {
        MainActivity activity = launch();
        View fab = activity.findViewById(R.id.fab);
        // Scrolling down by 40 pixels hides the FAB, and scrolling back up by 40 shows it again.
        list(activity).scrollBy(0, 40);
        assertEquals(View.GONE, fab.getVisibility());
        list(activity).scrollBy(0, -40);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }
}
