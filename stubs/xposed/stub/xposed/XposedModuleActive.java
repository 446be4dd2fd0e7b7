/*
 * Stand-in for the Xposed framework with this app's module active. On a device the module hooks
 * MainFragment.isModuleActive() to answer true; here a Robolectric shadow does, in every run that
 * names it with @Config(shadows = XposedModuleActive.class, instrumentedPackages = "com.belledor.flipster.").
 */
package stub.xposed;

import com.belledor.flipster.MainFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainFragment.class)
public class XposedModuleActive {

    @Implementation
    public Boolean isModuleActive() {
        return true;
    }
}
