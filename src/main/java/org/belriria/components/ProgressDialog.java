package org.belriria.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A horizontal progress dialog in percent; setProgressValue may be called from any thread.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setMessage("در حال دریافت");
    }

    public void setProgressValue(int value) {
        new Handler(Looper.getMainLooper()).post(() -> setProgress(value));
    }
}
