/*
 * Application subclass that, when the process starts, enables crash reporting, creates the shared
 * Config and OneMinuteClock, initialises AQuery and exposes itself through a static accessor.
 */
package tv.melnolia.android;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import tv.melnolia.android.aquery.AQueryFactory;
import tv.melnolia.android.utils.OneMinuteClock;

public class MyApplication extends Application {

    private static MyApplication instance;

    private OneMinuteClock oneMinuteClock;
    private Config conf;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        conf = new Config(this);
        oneMinuteClock = new OneMinuteClock();
        AQueryFactory.init(Config.DEBUG);

        // Set last, so getInstance returns null until the setup above has finished.
        instance = this;
    }

    public OneMinuteClock getOneMinuteClock() {
        return oneMinuteClock;
    }

    public Config getConf() {
        return conf;
    }

    public static MyApplication getInstance() {

        return instance;
    }

    @Override
    public void onLowMemory() {
        // Drops AQuery's in-memory bitmap cache when the system reports low memory.
        BitmapAjaxCallback.clearCache();
    }

}
