/*
 * Stand-in for the Fabric crash-reporting SDK, which no registry serves. It only lets
 * MyApplication start: nothing is collected or sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "Crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
        return new Fabric();
    }
}
