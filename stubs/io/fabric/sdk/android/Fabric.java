// Stands in for Fabric (io.fabric.sdk.android, not served): with() takes the kits and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
