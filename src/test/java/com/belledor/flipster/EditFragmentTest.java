/*
 * Drives the per-app editor through its UI under Robolectric. Each test first seeds the "list"
 * prefs or resource files, then opens the editor for the Sample app from the main screen. It
 * clicks through the rows, the FAB, the dialogs and the bar. It then checks the rows shown, the
 * prefs, the files written under Util.PATH_FILES and the activities started. The private helpers
 * build <package>/<type>/<name> file paths and wrap the add and confirm steps, so each test reads
 * as a sequence of user actions.
 */
package com.belledor.flipster;

import static com.belledor.flipster.Screens.APPLE;
import static com.belledor.flipster.Screens.dialog;
import static com.belledor.flipster.Screens.idle;
import static com.belledor.flipster.Screens.launch;
import static com.belledor.flipster.Screens.list;
import static com.belledor.flipster.Screens.openEditor;
import static com.belledor.flipster.Screens.prefs;
import static com.belledor.flipster.Screens.row;
import static com.belledor.flipster.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.R.id;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belledor.flipster.EditFragment.AppTitle;
import com.belledor.flipster.EditFragment.ResData;
import com.belledor.flipster.util.GsonUtils;
import com.belledor.flipster.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipFile;

import stub.device.Device;
import stub.xposed.XposedModuleActive;

/**
 * Installs the XposedModuleActive shadow and instruments the app's own package, so that shadow can
 * act on the app's classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleActive.class, instrumentedPackages = "com.belledor.flipster.")
public class EditFragmentTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // appInfos is static, so without this reset one test's resource map would carry into the
        // next test run in the same JVM.
        MainFragment.appInfos = null;
    }

    /** Saves the sample app's launcher entry (null for none) and resources, each with a file. */
    private static void seed(ResData launcher, ResData... resources) throws Exception {
        HashMap<Integer, List<ResData>> map = new HashMap<>();
        // Key 0 always gets a one-element list. For a null launcher that element is null, which
        // Gson writes as JSON null; the shifted-rows test checks that this shows no launcher row.
        map.put(0, new ArrayList<>(Collections.singletonList(launcher)));
        map.put(1, new ArrayList<>(Arrays.asList(resources)));
        HashMap<String, HashMap<Integer, List<ResData>>> infos = new HashMap<>();
        infos.put(Device.SAMPLE, map);
        // Mode 0 is MODE_PRIVATE. This is the same "list" prefs file that the app's other tests
        // read.
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("list", 0).edit();
        GsonUtils.saveInfoList(editor, infos);
        // saveInfoList only fills the editor, and commit writes synchronously, so the seeded map
        // is stored before the editor opens.
        editor.commit();
    }

    /**
     * Util.PATH_FILES is a static field that only Util's constructor assigns, so each test builds
     * these paths after opening the editor. For example, file("color", "primary") is
     * PATH_FILES/<sample package>/color/primary.
     */
    private static File file(String type, String name) {
        return new File(Util.PATH_FILES, Device.SAMPLE + "/" + type + "/" + name);
    }

    private static void write(File file, String text) throws Exception {
        // The package and type folders may not exist yet, so they are created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private static String read(File file) throws Exception {
        // Waits for the file to appear before reading it, so a read that follows a click does not
        // run ahead of the write.
        Device.await(file::exists);
        return new String(Files.readAllBytes(file.toPath()));
    }

    private static EditActivity editor() throws Exception {
        // Launches the main screen and opens the editor through the row titled Sample.
        return openEditor(launch(), "Sample");
    }

    /** Long press on the FAB, then the manual choice: 0 colour, 1 drawable/mipmap. */
    private static AlertDialog addManually(EditActivity editor, int choice) {
        // The long press opens the list of manual-add choices. The first dialog() call returns
        // that list, and the second returns the form opened by the item click.
        editor.findViewById(R.id.fab).performLongClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, choice, choice);
        return (AlertDialog) dialog();
    }

    private static void done(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets work posted by the click run before the test checks the outcome.
        idle();
    }

    private static String error(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.error)).getText().toString();
    }

    @Test
    public void editorListsLauncherFirstAndBackSavesTitle() throws Exception {
        // Seeds a launcher entry plus three resources, in the order banana, primary, apple.
        seed(new ResData("mipmap", "ic_launcher"), new ResData("drawable", "banana"),
                new ResData("color", "primary"), new ResData("drawable", "apple"));
        EditActivity editor = editor();
        // The launcher row comes first; the others then read primary, apple, banana, not in their
        // seeded order.
        assertEquals(Arrays.asList("ic_launcher", "primary", "apple", "banana"), texts(list(editor), R.id.item1));
        ((EditText) editor.findViewById(R.id.edit)).setText("Sample two");
        // Pressing back both saves and finishes the activity. The saved title lands in the prefs
        // and in the exported list.xml.
        editor.findViewById(R.id.back).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(prefs().contains("Sample two"));
        File exported = new File(Util.PATH_FILES, "list.xml");
        // Waits until the export has content, then checks it holds both the new title and a seeded
        // resource name.
        Device.await(() -> exported.length() > 0);
        assertTrue(read(exported).contains("Sample two") && read(exported).contains("banana"));
    }

    @Test
    public void clearDropsCustomTitle() throws Exception {
        SharedPreferences.Editor edit = RuntimeEnvironment.getApplication().getSharedPreferences("list", 0).edit();
        // Stores a custom title "Old" for the sample package, next to its own label "Sample".
        GsonUtils.saveTitleList(edit, new ArrayList<>(Collections.singletonList(new AppTitle(Device.SAMPLE, "Sample", "Old"))));
        edit.commit();
        EditActivity editor = editor();
        // The saved custom title, not the app's label, fills the edit box.
        assertEquals("Old", ((EditText) editor.findViewById(R.id.edit)).getText().toString());
        // Clear followed by back must leave no trace of the custom title in the prefs.
        editor.findViewById(R.id.clear).performClick();
        editor.findViewById(R.id.back).performClick();
        assertFalse(prefs().contains("Old"));
    }

    @Test
    public void withoutLauncherRowsAreShiftedAndDeleteRemovesFile() throws Exception {
        // With no launcher entry the list starts straight at the other resources.
        seed(null, new ResData("color", "primary"), new ResData("drawable", "apple"));
        EditActivity editor = editor();
        // Written after editor() because the path depends on PATH_FILES.
        write(file("drawable", "apple"), "png");
        RecyclerView list = list(editor);
        assertEquals(Arrays.asList("primary", "apple"), texts(list, R.id.item1));
        // The handle opens a confirmation dialog, and its positive button deletes the resource.
        row(list, R.id.item1, "apple").findViewById(R.id.handle).performClick();
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Rebinds the rows before the test reads their texts.
        list.getAdapter().notifyDataSetChanged();
        assertEquals(Collections.singletonList("primary"), texts(list, R.id.item1));
        assertFalse(file("drawable", "apple").exists());
        // The shared map keeps only the remaining resource under key 1.
        assertEquals(Collections.singletonList(new ResData("color", "primary")), MainFragment.appInfos.get(Device.SAMPLE).get(1));
    }

    @Test
    public void editColourReadsAndRewritesItsFile() throws Exception {
        seed(null, new ResData("color", "primary"));
        EditActivity editor = editor();
        // The colour file holds the hex string that the edit dialog reads back into its field.
        write(file("color", "primary"), "ff3f51b5");
        row(list(editor), R.id.item1, "primary").findViewById(R.id.item1).performClick();
        AlertDialog dialog = (AlertDialog) dialog();
        EditText value = dialog.findViewById(R.id.color);
        assertEquals("ff3f51b5", value.getText().toString());
        value.setText("ff000000");
        done(dialog);
        // Passes readQuietly because read can fail while the file is missing. This way a failed
        // attempt counts as a mismatch instead of ending the test.
        Device.await(() -> "ff000000".equals(readQuietly(file("color", "primary"))));
    }

    /**
     * Catches AssertionError as well as Exception, so that any failure inside read turns into
     * null.
     */
    private static String readQuietly(File file) {
        try {
            return read(file);
        } catch (Exception | AssertionError e) {
            return null;
        }
    }

    @Test
    public void addColourWritesHexAndListsIt() throws Exception {
        EditActivity editor = editor();
        // Choice 0 is the colour form.
        AlertDialog dialog = addManually(editor, 0);
        ((EditText) dialog.findViewById(R.id.label_edit)).setText("tint");
        done(dialog);
        // Saving with a name but no colour shows this error, and the dialog stays open for a
        // correction.
        assertEquals("Color not provided", error(dialog));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.color)).setText("ff102030");
        done(dialog);
        // The hex string entered becomes the whole content of color/<name>.
        assertEquals("ff102030", read(file("color", "tint")));
        assertEquals(Collections.singletonList("tint"), texts(list(editor), R.id.item1));
    }

    @Test
    public void addDrawablesFromFileAndFromIconPack() throws Exception {
        EditActivity editor = editor();
        // Choice 1 is the drawable/mipmap form.
        AlertDialog dialog = addManually(editor, 1);
        ((EditText) dialog.findViewById(R.id.label_edit)).setText("fromfile");
        // radio1 sends this resource to the drawable folder. The second add skips it, and its icon
        // lands under mipmap.
        dialog.findViewById(R.id.radio1).performClick();
        dialog.findViewById(R.id.image).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        Intent picker = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(APPLE)));
        done(dialog);
        // Waits for the full size, then compares the bytes so the copy is known to be exact.
        Device.await(() -> file("drawable", "fromfile").length() == APPLE.length());
        assertArrayEquals(Files.readAllBytes(APPLE.toPath()), Files.readAllBytes(file("drawable", "fromfile").toPath()));

        dialog = addManually(editor, 1);
        ((EditText) dialog.findViewById(R.id.label_edit)).setText("frompack");
        dialog.findViewById(R.id.image).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        ViewGroup icons = (ViewGroup) ((ViewGroup) dialog().findViewById(id.custom)).getChildAt(0);
        // The icons load after the dialog opens, so the test waits until the first one exists and
        // is clickable.
        Device.await(() -> icons.getChildCount() > 0 && icons.getChildAt(0).hasOnClickListeners());
        icons.getChildAt(0).performClick();
        done(dialog);
        byte[] moon;
        // The expected bytes come from the first icon's PNG inside the icon pack APK.
        try (ZipFile apk = new ZipFile("target/stub-apps/iconpack.apk")) {
            moon = apk.getInputStream(apk.getEntry("res/drawable/moon.png")).readAllBytes();
        }
        Device.await(() -> file("mipmap", "frompack").length() == moon.length);
        assertArrayEquals(moon, Files.readAllBytes(file("mipmap", "frompack").toPath()));
        // Both added resources are listed in the order they were added.
        assertEquals(Arrays.asList("fromfile", "frompack"), texts(list(editor), R.id.item1));
    }

    @Test
    public void cancelledIconIsNotWrittenOnNextEdit() throws Exception {
        seed(null, new ResData("drawable", "apple"));
        EditActivity editor = editor();
        write(file("drawable", "apple"), "png");
        AlertDialog dialog = addManually(editor, 1);
        dialog.findViewById(R.id.image).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // Picks a file in an add dialog, which the negative button then cancels.
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(APPLE)));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Opens and saves the existing apple row. The cancelled dialog's picked image must not be
        // written into it.
        row(list(editor), R.id.item1, "apple").findViewById(R.id.item1).performClick();
        done((AlertDialog) dialog());
        // There is nothing to wait for when proving that a write did not happen, so a fixed pause
        // gives a stray write time to land.
        Thread.sleep(500);
        assertEquals("png", read(file("drawable", "apple")));
    }

    @Test
    public void dialogErrorsWithoutNameIconOrFetcher() throws Exception {
        // With the fetcher package removed, the FAB must not start the selector.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(Device.FETCHER);
        EditActivity editor = editor();
        editor.findViewById(R.id.fab).performClick();
        assertTrue(shadowOf(editor).getNextStartedActivity() == null);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) dialog();
        assertTrue(error(dialog).startsWith("Resource Fetcher missing"));
        done(dialog);
        // The checks run in order: a missing name is reported first, then a missing icon. The
        // dialog stays open throughout.
        assertEquals("Resource name not provided", error(dialog));
        ((EditText) dialog.findViewById(R.id.label_edit)).setText("icon");
        done(dialog);
        assertEquals("No icon provided", error(dialog));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void fabOpensSelectorWhoseResultIsAdded() throws Exception {
        EditActivity editor = editor();
        editor.findViewById(R.id.fab).performClick();
        Intent selector = shadowOf(editor).getNextStartedActivity();
        // With the fetcher installed, the FAB starts ResSelector and passes the package under
        // "pkg".
        assertEquals(ResSelector.class.getName(), selector.getComponent().getClassName());
        assertEquals(Device.SAMPLE, selector.getStringExtra("pkg"));
        shadowOf(editor).receiveResult(selector, Activity.RESULT_OK,
                new Intent().putExtra("res_type", "color").putExtra("res_name", "primary%$ff3f51b5"));
        AlertDialog dialog = (AlertDialog) dialog();
        assertEquals("primary", ((TextView) dialog.findViewById(R.id.label)).getText().toString());
        done(dialog);
        assertEquals("ff3f51b5", read(file("color", "primary")));
    }

    @Test
    public void softRebootFromSnackbar() throws Exception {
        // The SETPROP_LOG file is deleted first, so only this test's lines are compared.
        File log = new File(System.getenv("SETPROP_LOG"));
        log.delete();
        EditActivity editor = editor();
        editor.findViewById(R.id.save).performClick();
        idle();
        View coordinator = editor.findViewById(R.id.coordinator);
        assertEquals("Soft reboot?", ((TextView) coordinator.findViewById(id.snackbar_text)).getText().toString());
        coordinator.findViewById(id.snackbar_action).performClick();
        // The snackbar action restarts surfaceflinger and then zygote, in that order.
        assertEquals(Arrays.asList("ctl.restart surfaceflinger", "ctl.restart zygote"), Files.readAllLines(log.toPath()));
        editor.findViewById(R.id.back).performClick();
        // Back still finishes the editor after a save.
        assertTrue(editor.isFinishing());
    }
}
