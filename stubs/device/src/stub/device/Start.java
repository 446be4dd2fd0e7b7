/*
 * The start: boots the Robolectric device with the stand-ins in place (Device, the Xposed module,
 * the su and setprop of stubs/device/bin), launches MainActivity, lets the app list load, prints
 * the titles of the rows shown and saves a screenshot to target/screenshot.png. Run it with the
 * README's start command; it is not part of the test run.
 */
package stub.device;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.belledor.flipster.MainActivity;
import com.belledor.flipster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stub.xposed.XposedModuleActive;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = XposedModuleActive.class, instrumentedPackages = "com.belledor.flipster.")
@GraphicsMode(NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Device.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recycler);
        Device.await(() -> list.getAdapter() != null && list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
