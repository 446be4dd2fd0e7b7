/*
 * Adds fast-scroll section labels to the file picker's list adapter, taken from each item's first
 * letter.
 */
package com.belledor.flipster;

import android.support.annotation.NonNull;

import com.nononsenseapps.filepicker.FileItemAdapter;
import com.nononsenseapps.filepicker.LogicHandler;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;

public class FilePickerAdapter extends FileItemAdapter<File> implements FastScrollRecyclerView.SectionedAdapter{

    public FilePickerAdapter(@NonNull LogicHandler<File> logic) {
        super(logic);
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        // A null item is labelled ".."; otherwise the name's first character is upper-cased, so
        // music becomes M.
        File path = getItem(position);
        return path == null ? ".." : mLogic.getName(path).substring(0, 1).toUpperCase();
    }

}
