/*
 * Wraps MaterialDialog.Builder in three preset forms: app-name title with OK and Cancel, custom
 * title with icon and button texts, and a single OK button. Each builder is built on the calling
 * thread and shown by posting to the main looper. The dialog appears only after the call returns.
 */
package org.belriria.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;

import org.belriria.library.R;

/**
 * Builds and shows MaterialDialogs on the UI thread, so callers may be on any thread.
 */
public class MaterialDialogUtils {
    /**
     * Title and button labels come from resources; either callback may be used for the matching
     * button.
     */
    public static void showBasicMessageDialog(Context context, String content, MaterialDialog.SingleButtonCallback positive,
                                              MaterialDialog.SingleButtonCallback negative, boolean cancelable) {
        show(new MaterialDialog.Builder(context).title(R.string.app_name).content(content)
                .positiveText(R.string.ok).negativeText(R.string.cancel)
                .onPositive(positive).onNegative(negative).cancelable(cancelable));
    }

    public static void showBasicMessageDialog(Activity activity, String title, String content, MaterialDialog.SingleButtonCallback positive,
                                              MaterialDialog.SingleButtonCallback negative, String positiveText, String negativeText,
                                              int icon, boolean cancelable) {
        // icon is a drawable resource id passed to iconRes.
        show(new MaterialDialog.Builder(activity).title(title).content(content).iconRes(icon)
                .positiveText(positiveText).negativeText(negativeText)
                .onPositive(positive).onNegative(negative).cancelable(cancelable));
    }

    public static void showBasicMessageDialogWithSingleAction(Activity activity, String title, String content,
                                                              MaterialDialog.SingleButtonCallback positive, int icon, boolean cancelable) {
        // Has no negative button, so cancelable decides whether the dialog can be dismissed
        // without OK.
        show(new MaterialDialog.Builder(activity).title(title).content(content).iconRes(icon)
                .positiveText(R.string.ok).onPositive(positive).cancelable(cancelable));
    }

    /**
     * This class shows no indeterminate dialog; a download closes its own progress dialog.
     */
    public static void dismissIndeterminateDialogHorizontal(Context context) {
    }

    /**
     * builder::show is bound now and runs later on the UI thread.
     */
    private static void show(MaterialDialog.Builder builder) {
        new Handler(Looper.getMainLooper()).post(builder::show);
    }
}
