package tv.melnolia.android.utils;

import android.app.Activity;
import android.content.res.Configuration;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Constructor;

/**
 * Tints the system bars through SystemBarTintManager. Its bar configuration is measured once, so
 * onConfigurationChanged measures it again for the new orientation.
 */
public class TintManager extends SystemBarTintManager {

    private final Activity activity;
    private SystemBarConfig config;

    public TintManager(Activity gActivity) {
        super(gActivity);
        activity = gActivity;
        config = super.getConfig();
    }

    @Override
    public SystemBarConfig getConfig() {
        return config;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // The library builds its config only in its own constructor.
            Constructor<SystemBarConfig> constructor = SystemBarConfig.class
                    .getDeclaredConstructor(Activity.class, boolean.class, boolean.class);
            constructor.setAccessible(true);
            config = constructor.newInstance(activity, isStatusBarTintEnabled(), isNavBarTintEnabled());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
