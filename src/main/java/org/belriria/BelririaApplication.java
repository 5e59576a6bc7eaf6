/*
 * Sets process-wide flags and a static application context once at startup, for other code to
 * read.
 */
package org.belriria;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

public class BelririaApplication extends MultiDexApplication {

    public static volatile boolean _isBusinessVersion;
    public static volatile boolean _isConnectionUnsafe;
    public static volatile Context applicationContext;
    public static volatile boolean _isSaderatBankVersion;

    @Override
    public void onCreate() {
        super.onCreate();
        _isConnectionUnsafe = false;
        // The business flag is true only when the package name equals the enterprise id exactly.
        _isBusinessVersion = this.getPackageName().equals("org.belriria.enterprise");
        applicationContext = this;
    }
}
