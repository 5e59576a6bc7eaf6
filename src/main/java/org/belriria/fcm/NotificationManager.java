package org.belriria.fcm;

import android.content.Context;

import org.json.JSONObject;

import org.belriria.utils.Convertor;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.Utils;

/**
 * Posts the notification of a pushed message, tagged with its dialog. Each id is appended to the
 * comma list kept under the dialog, which a seen message reads to cancel them.
 */
public class NotificationManager {

    public static void prepareNotification(Context context, JSONObject body, String dialog) {
        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String title = Utils.getAttribute(body, NameStrings.title, Utils.getAttribute(body, NameStrings.name));
        String text = Utils.getAttribute(body, NameStrings.notification_content, Utils.getAttribute(body, NameStrings.content));
        String pageUrl = Utils.getAttribute(body, NameStrings.url);
        long when = body.optLong(NameStrings.timestamp, 0);

        int id;
        synchronized (NotificationManager.class) {
            id = 1 + Convertor.toInt32(settingsManager.getString(NameStrings.CHAT_ID), 1);
            settingsManager.saveString(NameStrings.CHAT_ID, String.valueOf(id));
            String ids = settingsManager.getString(dialog);
            settingsManager.saveString(dialog, ids.isEmpty() ? String.valueOf(id) : ids + "," + id);
        }
        Utils.showNotification(title, "", id, "", "", "", context, text, false, null, dialog, pageUrl, false, when);
    }
}
