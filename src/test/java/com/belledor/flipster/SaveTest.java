package com.belledor.flipster;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stub.device.Device;
import stub.xposed.XposedModuleActive;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleActive.class, instrumentedPackages = "com.belledor.flipster.")
public class SaveTest {

    @Test
    public void saveThenReboot() throws Exception {
        Device.setUp();
        File log = new File(System.getenv("SETPROP_LOG"));
        log.delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        Device.await(() -> list.getAdapter() != null);
        activity.findViewById(R.id.fab).performClick();
        View coordinator = activity.findViewById(R.id.coordinator);
        Device.await(() -> coordinator.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("List updated", ((TextView) coordinator.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        coordinator.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(List.of("ctl.restart surfaceflinger", "ctl.restart zygote"), Files.readAllLines(log.toPath()));
    }
}
