// Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric): with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d("DEBUG", "Fabric stand-in: " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
