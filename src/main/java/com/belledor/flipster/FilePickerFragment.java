/*
 * Narrows a file picker to folders and `.png` files and shows each image as a thumbnail.
 * `isItemVisible` filters the listing, `isMultimedia` and `getItemViewType` give matching files
 * one of two image row types, and `onCreateViewHolder` inflates image layouts for those types.
 * `onBindViewHolder` lets the superclass bind the row first and then loads the file into the row's
 * icon. `onCreateView` swaps in `FilePickerAdapter` once the superclass has built the list.
 */
package com.belledor.flipster;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

public class FilePickerFragment extends com.nononsenseapps.filepicker.FilePickerFragment {

    /**
     * Rows with these two view type ids are built here. Any other id is passed to the superclass,
     * which builds its own rows.
     */
    private static final int VIEWTYPE_IMAGE_CHECKABLE = 11;
    private static final int VIEWTYPE_IMAGE = 12;

    /**
     * Matched as a suffix of the lower-cased path, so "Photo.PNG" counts. An entry added here
     * widens both the filter and the thumbnail rows.
     */
    private static final String[] EXTENSIONS = new String[]{
            ".png"
    };


    /**
     * The list gets FilePickerAdapter, whose section letters the fast-scroll list shows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAdapter = new FilePickerAdapter(this);
        recyclerView.setAdapter(mAdapter);
        return view;
    }

    /**
     * A file URI, since the callers read its path as a file path.
     */
    @NonNull
    @Override
    public Uri toUri(@NonNull File file) {
        return Uri.fromFile(file);
    }

    /**
     * Takes everything from the last dot in the whole path, so "/pics/a.png" gives ".png". A path
     * with no dot gives null.
     */
    private String getExtension(@NonNull File file) {
        String path = file.getPath();
        int i = path.lastIndexOf(".");
        if (i < 0) {
            return null;
        } else {
            return path.substring(i);
        }
    }

    @Override
    protected boolean isItemVisible(File file) {
        // A plain file shows only in the file modes and only with a listed suffix, so "notes.txt"
        // is hidden. A directory falls through to the last line and always shows, which keeps
        // folders open for navigation.
        if (!isDir(file) && (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
            String ext = file.getPath().toLowerCase();
            for (String s : EXTENSIONS) {
                if (ext.endsWith(s)) {
                    return true;
                }
            }
        }

        return isDir(file);
    }

    /* Used to determine item layout type */
    protected boolean isMultimedia(final File file) {
        // Directories are never image rows, even when their name ends in a listed suffix.
        if (!isDir(file)) {
            final String f = file.getPath().toLowerCase();
            for (String ext : EXTENSIONS) {
                if (f.endsWith(ext)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(final int position, @NonNull final File file) {
        // Whether the row can be checked picks between the two image types; all other rows keep
        // the superclass type.
        if (isMultimedia(file)) {
            if (isCheckable(file)) {
                return VIEWTYPE_IMAGE_CHECKABLE;
            } else {
                return VIEWTYPE_IMAGE;
            }
        } else {
            return super.getItemViewType(position, file);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case VIEWTYPE_IMAGE_CHECKABLE:
                // The checkable image row needs its own holder type, while the plain image row
                // reuses `DirViewHolder`.
                return new CheckableViewHolder(LayoutInflater.from(getActivity())
                        .inflate(R.layout.listitem_image_checkable, parent, false));
            case VIEWTYPE_IMAGE:
                return new DirViewHolder(LayoutInflater.from(getActivity())
                        .inflate(R.layout.listitem_image, parent, false));
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(DirViewHolder h, final int position, @NonNull final File file) {
        // The superclass binds the row first, so the icon set below overrides whatever it put
        // there.
        super.onBindViewHolder(h, position, file);

        switch (getItemViewType(position, file)) {
            case VIEWTYPE_IMAGE_CHECKABLE:
            case VIEWTYPE_IMAGE:
                h.icon.setVisibility(View.VISIBLE);
                // The cast relies on the icon view in both image layouts being an `ImageView`.
                Glide.with(this).load(file).into((ImageView) h.icon);
        }
    }
}
