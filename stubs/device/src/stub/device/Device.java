/*
 * Stand-in for the phone around the app, on Robolectric's device: the other installed apps (a sample
 * app, icon packs and the fetcher app, packed by aar.sh from stubs/device/apps), the storage
 * permissions a user grants, and the host's running of started services.
 */
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.function.BooleanSupplier;

public class Device {

    public static final String SAMPLE = "com.example.sample";
    public static final String ICON_PACK = "com.example.iconpack";
    public static final String FETCHER = "com.belledor.flipsterfetcher";

    /** Installs the other apps, the fetcher signed like this app, and grants storage. */
    public static void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Signature[] signatures = {new Signature("c0ffee")};
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        install("target", SAMPLE, "Sample", "2.1", Intent.ACTION_MAIN);
        install("iconpack", ICON_PACK, "Pack", "1.0", Intent.ACTION_MAIN, "org.adw.launcher.THEMES");
        install("fetcher", FETCHER, "Flipster Fetcher", "1.0").signatures = signatures;
    }

    /**
     * Installs the APK target/stub-apps/NAME.apk as pkg, with an activity answering each action
     * (MAIN as a launcher entry), and hands the package manager the Resources and icon read from the APK.
     */
    public static PackageInfo install(String name, String pkg, String label, String version, String... actions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        String apk = new File("target/stub-apps/" + name + ".apk").getAbsolutePath();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk;
        info.applicationInfo.nonLocalizedLabel = label;
        packageManager.installPackage(info);
        for (String action : actions) {
            ComponentName component = new ComponentName(pkg, pkg + ".Main");
            ActivityInfo activity = packageManager.addActivityIfNotPresent(component);
            activity.nonLocalizedLabel = label;
            IntentFilter filter = new IntentFilter(action);
            if (action.equals(Intent.ACTION_MAIN)) {
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            packageManager.addIntentFilterForActivity(component, filter);
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk);
        Resources own = app.getResources();
        Resources resources = new Resources(assets, own.getDisplayMetrics(), own.getConfiguration());
        ShadowPackageManager.resources.put(pkg, resources);
        int icon = resources.getIdentifier("ic_launcher", "mipmap", pkg);
        packageManager.setApplicationIcon(pkg, icon != 0 ? resources.getDrawable(icon) : app.getPackageManager().getDefaultActivityIcon());
        return packageManager.getInternalMutablePackageInfo(pkg);
    }

    /** Runs the services the app started, as the host would, and delivers what they post. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's background work run until done() holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
