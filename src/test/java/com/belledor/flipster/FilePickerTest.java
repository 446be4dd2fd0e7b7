/*
 * Opens the picker activity on a temporary folder that holds one subfolder, two PNGs in different
 * letter cases, a text file and a JPEG. It then checks both which entries the adapter shows and
 * what the activity returns when one is picked. setUp waits until the adapter has items and rows
 * are bound, because both tests read view holders straight away.
 */
package com.belledor.flipster;

import static com.belledor.flipster.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.device.Device;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FilePicker activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        folder.newFolder("sub");
        for (String name : new String[]{"a.png", "ICON.PNG", "notes.txt", "x.jpg"}) {
            folder.newFile(name);
        }
        // Mode 0 and the start path point the picker at the temporary folder; the library reads
        // these extras by their string keys.
        activity = Robolectric.buildActivity(FilePicker.class, new Intent()
                .putExtra("nononsense.intent.ALLOW_CREATE_DIR", true)
                .putExtra("nononsense.intent.MODE", 0)
                .putExtra("nononsense.intent.START_PATH", folder.getRoot().getPath())).setup().get();
        list = activity.findViewById(android.R.id.list);
        Device.await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    }

    /** Only the folder and the png files are listed, the pngs in our checkable image rows, with section letters. */
    @Test
    public void listsFoldersAndPngImages() {
        // The text file and the JPEG are filtered out. The match on the PNG extension ignores
        // case, so ICON.PNG stays.
        assertEquals(List.of("..", "sub", "a.png", "ICON.PNG"), texts(list, android.R.id.text1));
        List<Integer> types = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            types.add(list.getAdapter().getItemViewType(i));
            sections.add(((FilePickerAdapter) list.getAdapter()).getSectionName(i));
        }
        // The parent entry and the folder get types 0 and 1, and both PNG rows share type 11.
        assertEquals(List.of(0, 1, 11, 11), types);
        // Each section name is the entry's first letter in upper case, so "sub" gives "S". The
        // parent entry keeps "..".
        assertEquals(List.of("..", "S", "A", "I"), sections);
    }

    /** Picking a.png returns a file URI whose path is the file's path. */
    @Test
    public void pickReturnsFileUri() {
        // Position 2 is a.png, following the order listed above.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        activity.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        assertEquals(new File(folder.getRoot(), "a.png").getPath(), shadowOf(activity).getResultIntent().getData().getPath());
    }
}
