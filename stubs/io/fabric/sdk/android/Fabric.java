// Stand-in for the Fabric SDK, which no registry serves: with() only remembers the kits; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric sInstance;
    private final List<Kit> mKits;

    private Fabric(Kit[] kits) {
        mKits = Arrays.asList(kits);
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }
}
