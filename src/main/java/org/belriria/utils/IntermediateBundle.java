package org.belriria.utils;

import android.os.Bundle;

/**
 * Holds the extras of the last notification posted while the app was running.
 */
public class IntermediateBundle {
    private static final IntermediateBundle Instance = new IntermediateBundle();
    private Bundle intermediateBundle;

    public static IntermediateBundle getInstance() {
        return Instance;
    }

    public void setIntermediateBundle(Bundle bundle) {
        intermediateBundle = bundle;
    }
}
