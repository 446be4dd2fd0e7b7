package com.belledor.flipster;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stub.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ResSelectorTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        MainFragment.appInfos = new HashMap<>();
    }

    private static List<String> names(ResSelector activity, int tab) {
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(tab);
        RecyclerView recycler = fragment.getView().findViewById(R.id.recycler);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            names.add(((TextView) recycler.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return names;
    }

    @Test
    public void tabsFillAfterService() throws Exception {
        ResSelector activity = Robolectric.buildActivity(ResSelector.class,
                new Intent().putExtra("pkg", Device.SAMPLE)).setup().get();
        Device.runStartedServices();
        System.out.println(ResSelector.RESOURCES.COLORS + " " + ResSelector.RESOURCES.DRAWABLES + " " + ResSelector.RESOURCES.MIPMAPS);
        assertEquals(List.of("accent", "background", "primary"), names(activity, 0));
        assertEquals(List.of("apple", "banana", "cherry"), names(activity, 1));
        assertEquals(List.of("ic_launcher"), names(activity, 2));
    }
}
