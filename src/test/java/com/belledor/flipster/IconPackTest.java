/*
 * Checks the icon pack manager against two installed packs. One pack lists moon, star and sun. The
 * other, installed here, lists its icons from assets/drawable.xml and has no res/xml/drawable.xml.
 * The test then loads a bitmap and a stream from the second pack by icon name.
 */
package com.belledor.flipster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belledor.flipster.helper.IconPackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stub.device.Device;

@RunWith(RobolectricTestRunner.class)
public class IconPackTest {

    /** A pack without res/xml/drawable.xml lists its icons from assets/drawable.xml, and they load. */
    @Test
    public void listFromAssets() throws Exception {
        Device.setUp();
        // The last argument is the intent action the manager's pack lookup finds this package by.
        Device.install("assetpack", "com.example.assetpack", "Assets", "1.0", "org.adw.launcher.THEMES");
        // The result is keyed by package name.
        Map<String, IconPackManager.IconPack> packs = new IconPackManager(RuntimeEnvironment.getApplication()).getAvailableIconPacks(false);
        assertEquals(List.of("moon", "star", "sun"), packs.get(Device.ICON_PACK).getAllIcons());
        IconPackManager.IconPack pack = packs.get("com.example.assetpack");
        assertEquals(List.of("leaf", "wave"), pack.getAllIcons());
        assertNotNull(pack.loadBitmap("leaf"));
        assertNotNull(pack.getIconStream("wave"));
    }
}
