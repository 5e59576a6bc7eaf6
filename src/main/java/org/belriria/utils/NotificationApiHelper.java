/*
 * Thin static wrappers: one builds a NotificationChannel from the given id, name and importance,
 * one asks the activity whether to show a permission rationale, and prepare has an empty body.
 */
package org.belriria.utils;

import android.app.NotificationChannel;

import org.belriria.pages.MainActivity;

public final class NotificationApiHelper {

    public static void prepare() {
    }

    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static boolean shouldShowRationale(MainActivity mainActivity, String permission) {
        return mainActivity.shouldShowRequestPermissionRationale(permission);
    }

}
