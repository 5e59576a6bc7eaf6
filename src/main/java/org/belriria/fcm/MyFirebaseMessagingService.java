/*
 * Turns incoming push data messages into chat notifications, or clears them when a conversation
 * has been seen. A message is ignored while notifications are disabled (the JavaScript bridge
 * stores "x" on logout and an empty value on login) or while the app is flagged as active.
 * Chat-type payloads either notify at once or after a per-conversation Timer delay, and a "seen"
 * payload cancels that conversation's pending timer along with its posted notifications. The
 * static timer map is shared between these two paths and keyed by the conversation id.
 */
package org.belriria.fcm;

import android.content.Context;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.Convertor;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.StringUtils;
import org.belriria.utils.Utils;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Conversation id (dialog, or thread when dialog is empty) mapped to the Timer holding that
     * conversation's delayed notifications.
     */
    private static final HashMap<String, Timer> _timers = new HashMap<>();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final String disableNotif = SettingsManager.getInstance(this.getBaseContext()).getString(NameStrings.disableNotif);
        final boolean applicationIsActive = ConfigurationUtils.getBooleanSharedPreferenceValue(this, "applicationIsActive");
        if ((disableNotif != null && !disableNotif.isEmpty()) || applicationIsActive) return;

        if (remoteMessage.getData().isEmpty()) return;

        // Only the first value of the data map is read; it must be a JSON string whose "type"
        // field picks the handling.
        Object[] o = remoteMessage.getData().values().toArray();
        String values = (String) o[0];
        // Below Android S a notification is shown only when Utils reports the app as not running;
        // from S on it is shown whenever the earlier checks pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (!Utils.isAppRunning(this)) showMessage(this, values);
        } else {
            showMessage(this, values);
        }
    }


    private void showMessage(final Context context, final String values) {
        try {
            JSONObject jsonObj = new JSONObject(values);
            final String type = Utils.getAttribute(jsonObj, "type");
            if (type.compareTo(NameStrings.chat_message) == 0 || type.compareTo(NameStrings.chat_message_updated) == 0 || type.compareTo(NameStrings.generic) == 0 || type.compareTo(NameStrings.inbox_message) == 0) {

                final JSONObject body = jsonObj.optJSONObject("body");
                String dialog = Utils.getAttribute(body, NameStrings.dialog);
                final String finalDialog;
                if (dialog == null || dialog.isEmpty()) dialog = Utils.getAttribute(body, NameStrings.thread);
                finalDialog = dialog;

                // wait_delay is in seconds: a value of 5 schedules the notification 5000 ms later,
                // and 0 or less posts it at once.
                int delay = Convertor.toInt32(Utils.getAttribute(jsonObj, NameStrings.wait_delay),0);
                if (delay > 0){
                    // Delayed messages for the same conversation share one Timer, so a single
                    // "seen" event can cancel all of them.
                    Timer timer = _timers.get(finalDialog);
                    if (timer == null) {
                        timer = new Timer();
                        _timers.put(finalDialog, timer);
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                chatMessage(MyFirebaseMessagingService.this, body, finalDialog);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, delay * 1000L);
                }else {
                    chatMessage(context, body, finalDialog);
                }
            } else if (type.compareTo(NameStrings.chat_message_seen) == 0 || type.compareTo(NameStrings.inbox_message_seen) == 0) {
                seen(context, jsonObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void seen(Context context, JSONObject jsonObject){
        try {
            JSONObject jBody = jsonObject.getJSONObject("body");

            String dialog = Utils.getAttribute(jBody, NameStrings.dialog);
            if (dialog == null || dialog.isEmpty()) dialog = Utils.getAttribute(jBody, NameStrings.thread);

            // The Timer is removed from the map after cancelling, because a cancelled Timer cannot
            // schedule again and the next delayed message must create a new one.
            Timer timer = _timers.get(dialog);
            if (timer != null) {
                timer.cancel();
                _timers.remove(dialog);
            }


            // Posted notification ids are stored under the conversation id as a comma-separated
            // list and cancelled with the conversation id as tag; for example "3,7" cancels ids 3
            // and 7.
            String ids = SettingsManager.getInstance(context).getString(dialog);
            String[] parts = StringUtils.Split(ids, ",");
            android.app.NotificationManager nm = (android.app.NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            for (String id : parts) {
                nm.cancel(dialog, Convertor.toInt32(id));
            }

        }catch (JSONException ignored){}
    }


    private void chatMessage(Context context, JSONObject data, String dialog) throws JSONException {
        final String user_id = SettingsManager.getInstance(context).getString("USER_ID");
        String from = data.getString("from");
        // Messages whose sender equals the USER_ID stored by setProfile are dropped, so the user
        // is never notified of their own messages.
        if (from.compareTo(user_id) == 0) return;

        NotificationManager.prepareNotification(context, data, dialog);

    }
}
