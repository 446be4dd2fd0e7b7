/*
 * Supplies the fragment for the library's picker activity: getFragment receives the launch options
 * and returns a new FilePickerFragment given the same six values through setArgs, so the activity
 * holds no picker state of its own.
 */
package com.belledor.flipster;

import com.nononsenseapps.filepicker.AbstractFilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerFragment;

import java.io.File;

/**
 * The file picker activity that both edit dialogs start; it shows our FilePickerFragment.
 */
public class FilePicker extends AbstractFilePickerActivity<File> {

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                           boolean allowCreateDir, boolean allowExistingFile,
                                                           boolean singleClick) {
        // Each call builds a fresh fragment.
        FilePickerFragment fragment = new FilePickerFragment();
        fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fragment;
    }
}
