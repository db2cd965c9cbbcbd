// Stand-in for Fabric (not served): with(Context, Kit...) starts nothing; it logs the kits it is
// given (tag "Fabric").
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        Log.i(TAG, "with " + Arrays.toString(kits));
    }
}
