/*
 * Callback a dialog runs, passing itself, when the user makes a choice.
 */
package org.belriria.components;

import android.app.Dialog;

public interface OnOkDialogListener {
    void onOkClick(Dialog dialog);
}
