/*
 * Tests ResSelector against the sample app that Device installs at version 2.1: the activity is
 * opened with the package name, the queued services are run by hand, and the tabs, the static
 * colour table and the picked result are then checked. The parsed resources live in the static
 * ResSelector.RESOURCES and in a cache file named after the package and version, so the tests
 * clear or corrupt these on purpose to make the next open choose between the cache and a fresh
 * parse. The last test drives Service on its own and listens for its local "RES" broadcast.
 */
package com.belledor.flipster;

import static com.belledor.flipster.Screens.row;
import static com.belledor.flipster.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import stub.device.Device;

@RunWith(RobolectricTestRunner.class)
public class ResSelectorTest {

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // appInfos is static, so each test starts from an empty map rather than whatever an
        // earlier test left there.
        MainFragment.appInfos = new HashMap<>();
    }

    /** Opens the selector for the sample app as the editor does, and lets Service load it. */
    private static ResSelector open() throws Exception {
        ResSelector activity = Robolectric.buildActivity(ResSelector.class,
                new Intent().putExtra("pkg", Device.SAMPLE)).setup().get();
        // Started services only wait in the shadow's queue until this runs them and idles the main
        // looper, so without it the tabs would still be empty when the test reads them.
        Device.runStartedServices();
        return activity;
    }

    private static RecyclerView tab(ResSelector activity, int tab) {
        // Tab is the index in the fragment manager's list, taken here as the tab order; getView()
        // is null until setup() has created the fragments' views.
        return activity.getSupportFragmentManager().getFragments().get(tab).getView().findViewById(R.id.recycler);
    }

    private static File cache(String version) {
        // For the sample at 2.1 this is "com.example.sample_2.1" in the app's cache directory.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), Device.SAMPLE + "_" + version);
    }

    @Test
    public void tabsFillAfterServiceAndTapReturnsResource() throws Exception {
        ResSelector activity = open();
        assertEquals(Arrays.asList("accent", "background", "primary"), texts(tab(activity, 0), R.id.label));
        assertEquals(Arrays.asList("apple", "banana", "cherry"), texts(tab(activity, 1), R.id.label));
        assertEquals(Collections.singletonList("ic_launcher"), texts(tab(activity, 2), R.id.label));
        TreeMap<String, String> colors = ResSelector.RESOURCES.COLORS;
        // A TreeMap gives its values in key order, so the expected list follows accent,
        // background, primary.
        assertEquals(Arrays.asList("80ff4081", "ff", "ff3f51b5"), Arrays.asList(colors.values().toArray()));
        row(tab(activity, 0), R.id.label, "accent").findViewById(R.id.label).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("color", result.getStringExtra("res_type"));
        // The name and the colour value are joined by "%$": "accent" + "%$" + "80ff4081".
        assertEquals("accent%$80ff4081", result.getStringExtra("res_name"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondOpenReadsCacheAndNewVersionParsesAgain() throws Exception {
        open();
        assertTrue(cache("2.1").exists());
        // With the fetcher gone and the in-memory table cleared, the three rows can only come from
        // the cache file written by the first open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(Device.FETCHER);
        ResSelector.RESOURCES = null;
        assertEquals(3, texts(tab(open(), 1), R.id.label).size());

        // setUp() puts the fetcher back, and the reinstall as 2.2 changes the expected cache name,
        // so this open parses again even though RESOURCES still holds the earlier table.
        Device.setUp();
        Device.install("target", Device.SAMPLE, "Sample", "2.2", Intent.ACTION_MAIN);
        assertEquals(3, texts(tab(open(), 1), R.id.label).size());
        assertFalse(cache("2.1").exists());
        assertTrue(cache("2.2").exists());

        // An unreadable cache must count as missing: the open still shows three rows, and the file
        // is rewritten with more than the six bytes of "broken".
        Files.write(cache("2.2").toPath(), "broken".getBytes());
        ResSelector.RESOURCES = null;
        assertEquals(3, texts(tab(open(), 1), R.id.label).size());
        assertTrue(cache("2.2").length() > "broken".length());
    }

    @Test
    public void serviceAnswersForPackageThatIsGone() throws Exception {
        List<String> answered = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered.add(intent.getStringExtra("pkg"));
            }
        }, new IntentFilter("RES"));
        // No such package is installed, yet one "RES" answer carrying its name is expected, so a
        // waiting caller still hears back when there is nothing to parse.
        app.startService(new Intent(app, Service.class).putExtra("pkg", "com.example.gone").putExtra("pkg_version", "1"));
        // LocalBroadcastManager delivers on the main looper, which runStartedServices() idles
        // after the service has run.
        Device.runStartedServices();
        assertEquals(Collections.singletonList("com.example.gone"), answered);
    }
}
