package com.belledor.flipster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stub.device.Device;

/** Steps a user takes on the app's screens, for the tests. */
class Screens {

    /** A PNG from the sample app, picked as an icon file. */
    static final File APPLE = new File("stubs/device/apps/target/res/drawable/apple.png");

    /** Starts the app and waits for its list. */
    static MainActivity launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        Device.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return activity;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    /** The texts of view id in each row shown. */
    static List<String> texts(RecyclerView list, int id) {
        idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int id, String text) {
        idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(id)).getText().toString().equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the editor from an app's row, as the main list does. */
    static EditActivity openEditor(MainActivity main, String title) {
        row(list(main), R.id.text, title).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("list", 0).getAll().toString();
    }
}
