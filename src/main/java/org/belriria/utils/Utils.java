/*
 * Shows toast messages, reads string values from JSON with a fallback, checks whether this app's
 * task is in front, and builds, posts or cancels notifications. A notification call picks an id,
 * builds the Intent a tap should open and wraps it in a PendingIntent. It then either builds a
 * plain notification on devices whose model name contains "huawei" or goes through
 * initNotification, and posts the result under the (group, id) pair. On API 26 and later,
 * initNotification uses the channel NameStrings.NOTIFICATIONS_CHANNEL, which
 * createNotificationSimpleChannel registers and which must exist before those notifications can
 * appear.
 */
package org.belriria.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.belriria.BelririaApplication;
import org.belriria.library.R;
import org.belriria.utils.graphics.GraphicUtils;

public class Utils {

    /**
     * Only its size is read: each auto-assigned id appends a placeholder 0, so ids without a
     * caller value run 1, 2, 3 and so on while the class stays loaded.
     */
    private static final Vector<Integer> _NotifyIds = new Vector<Integer>();

    /**
     * The toast is built inside runOnUiThread, so callers on any thread can use it; it inflates
     * layout_message and takes the label font from ConfigurationUtils.
     */
    public static void showMessage(final String message, final Activity act) {
        act.runOnUiThread(() -> {
            final Toast toast = new Toast(act);
            toast.setDuration(Toast.LENGTH_LONG);
            LayoutInflater inflater = act.getLayoutInflater();
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_message, null);
            toast.setView(layout);
            TextView lblMessage = layout.findViewById(R.id.lblMessage);
            lblMessage.setText(message);
            lblMessage.setTypeface(ConfigurationUtils.getLabelFont(act));
            toast.show();
        });
    }

    public static String getAttribute(JSONObject json, String name) {
        return getAttribute(json, name, "");
    }

    /**
     * A null json or a missing key gives defaultValue; getString returns numbers and booleans in
     * their string form.
     */
    public static String getAttribute(JSONObject json, String name, String defaultValue) {
        String result = defaultValue;
        try {
            if (json != null) {
                result = json.getString(name);
            }
        } catch (JSONException err) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * True only when the first task that getRunningTasks lists has a top activity from this
     * package. A null or empty list gives false, and a null topActivity throws from
     * requireNonNull.
     */
    public static boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(Integer.MAX_VALUE);

        return list != null && !list.isEmpty() && Objects.requireNonNull(list.get(0).topActivity).getPackageName().equalsIgnoreCase(context.getPackageName());
    }

    /**
     * Posts with openNotifFromAppRunning set to false.
     */
    public static void showNotification(String to, String url, int id, String text, String name, String icon, Context c, String content, boolean isLocal, final Bitmap mIcon, String group, String pageUrl, boolean cancel, long when) {
        showNotification(to, url, id, text, name, icon, c, content, isLocal, mIcon, group, pageUrl, cancel, false, when);
    }

    public static void showNotification(String to, String url, int id, String text, String name, String icon, Context c, String content, boolean isLocal, final Bitmap mIcon, String group, String pageUrl, boolean cancel, boolean openNotifFromAppRunning, long when) {

        // A non-positive id takes the next counter value, so the first such call posts as id 1 and
        // the second as id 2.
        if (id <= 0) {
            _NotifyIds.addElement(0);
            id = _NotifyIds.size();
        }

        NotificationManager notificationManager = (NotificationManager) c
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (cancel) {
            notificationManager.cancel(group, id);
        } else {
            // set bitmap for large icon in notification
            Context applicationContext = c.getApplicationContext();
            Bitmap b = null;
            if (mIcon != null) {
                b = GraphicUtils.getCroppedBitmap(mIcon);
            } else {
                b = mIcon;
            }

            Intent contentIntent;
            //url is not null
            if (url != null && !url.isEmpty()) {
                contentIntent = new Intent(Intent.ACTION_VIEW);
                contentIntent.setData(Uri.parse(url));
            } else if (b != null || (icon != null && icon.equals("1"))) {
                contentIntent = applicationContext.getPackageManager()
                        .getLaunchIntentForPackage(applicationContext.getPackageName());
            } else if (text != null && name != null) {
                contentIntent = applicationContext.getPackageManager()
                        .getLaunchIntentForPackage(applicationContext.getPackageName());
            } else {
                contentIntent = applicationContext.getPackageManager()
                        .getLaunchIntentForPackage(applicationContext.getPackageName());
                contentIntent.putExtra("notificationMessage", to);
            }
            // The extras travel as one nested Bundle under the key "bundle"; pageUrl is put only
            // when non-empty, while the running-app flag is always present.
            Bundle extras = new Bundle();
            if (pageUrl != null && !pageUrl.isEmpty())
                extras.putCharSequence("pageUrl", pageUrl);
            extras.putBoolean("openNotifFromRunningApp", openNotifFromAppRunning);
            contentIntent.putExtra("bundle", extras);
            if (openNotifFromAppRunning) {
                IntermediateBundle.getInstance().setIntermediateBundle(extras);
            }
            // The launch intents open the app as its launcher does; the url branch keeps ACTION_VIEW.
            if (url == null || url.isEmpty()) {
                contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                contentIntent.setAction(Intent.ACTION_MAIN);
            }
            // SINGLE_TOP reuses the activity when it is already on top, and CLEAR_TOP closes
            // whatever sits above an existing instance of it.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = null;
            // API 31 and later require an explicit mutability flag, so FLAG_IMMUTABLE is used
            // there. PendingIntents whose intents differ only in extras count as the same when the
            // request code matches, so the code from ConfigurationUtils.getUniqueId decides
            // whether an earlier one is reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                intent = PendingIntent.getActivity(c, ConfigurationUtils.getUniqueId(c), contentIntent, PendingIntent.FLAG_IMMUTABLE);
            else
                intent = PendingIntent.getActivity(c, ConfigurationUtils.getUniqueId(c), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A local notification gets no content intent, so tapping it opens nothing.
            if (isLocal)
                intent = null;

            Notification notifyDetails;
            // On these models the notification is built without a channel id, and the activity
            // intent is wrapped with getBroadcast using request code 0 and FLAG_UPDATE_CURRENT.
            // Posts with matching intents therefore share one PendingIntent whose extras are
            // overwritten.
            if (Build.MODEL.toLowerCase().contains("huawei")) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notifyDetails = new NotificationCompat.Builder(c)
                        .setAutoCancel(true)
                        .setContentTitle(to)
                        .setContentText(content)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_belriria)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(when).build();
            } else {
                notifyDetails = initNotification(intent, content, to, c, b, when);
                // turn on the light
                notifyDetails.defaults |= Notification.DEFAULT_LIGHTS;
                notifyDetails.defaults |= 8;
                // cancel the notification when user touches it
                notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
                // use the default vibration
                notifyDetails.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // Posting again under the same group and id replaces the shown notification instead of
            // adding another.
            notificationManager.notify(group, id, notifyDetails);
        }

    }

    /**
     * A when of 0 becomes the current time. The collapsed title and text have newlines turned into
     * spaces, while the BigTextStyle keeps the message as given. The color is belriria_blue when
     * BelririaApplication._isBusinessVersion is set and belriria_red otherwise.
     */
    private static Notification initNotification(
            PendingIntent notifyDetailsIntent, CharSequence message, CharSequence title, Context c, Bitmap mIcon, long when) {

        Notification notifyDetails;
        if (when == 0) {
            when = System.currentTimeMillis();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NameStrings.NOTIFICATIONS_CHANNEL);
        builder.setAutoCancel(true);
        builder.setShowWhen(true);
        builder.setVibrate(new long[0]);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));


        Uri sound = Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.notif);
        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // With a large icon, the sound uses the default stream and alerts only once per id.
        // Without one, it plays on STREAM_ALARM and alerts on every update. On API 26 and later,
        // the channel's own sound settings take the place of these.
        if (mIcon != null) {
            int defaultColor = c.getResources().getColor(R.color.belriria_red);
            int color = BelririaApplication._isBusinessVersion ? c.getResources().getColor(R.color.belriria_blue) : defaultColor;
            notifyDetails = builder.setContentTitle(title.toString().replace("\n", " "))
                    .setContentText(message.toString().replace("\n", " "))
                    .setSmallIcon(R.drawable.ic_belriria)
                    .setColor(color)
                    .setSound(sound)
                    .setLargeIcon(mIcon)
                    .setShowWhen(true)
                    .setWhen(when)
                    .setContentIntent(notifyDetailsIntent)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .build();
        } else {
            int defaultColor = c.getResources().getColor(R.color.belriria_red);
            int color = BelririaApplication._isBusinessVersion ? c.getResources().getColor(R.color.belriria_blue) : defaultColor;
            notifyDetails = builder.setContentTitle(title.toString().replace("\n", " "))
                    .setContentText(message.toString().replace("\n", " "))
                    .setSmallIcon(R.drawable.ic_belriria)
                    .setColor(color)
                    .setSound(sound, AudioManager.STREAM_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(notifyDetailsIntent)
                    .setShowWhen(true)
                    .setWhen(when)
                    .build();
        }
        return notifyDetails;

    }

    /**
     * Does nothing below API 26. The same string serves as the channel id and its visible name,
     * with high importance, public lockscreen visibility and the raw notif sound under
     * notification usage. Android keeps a channel's sound and importance once it exists, so later
     * changes here reach only installs that have not yet created this channel id.
     */
    public static void createNotificationSimpleChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = NameStrings.NOTIFICATIONS_CHANNEL;
            final NotificationManager notificationManager;
            NotificationApiHelper.prepare();
            NotificationChannel channel = NotificationApiHelper.createChannel(NameStrings.NOTIFICATIONS_CHANNEL, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("");
            channel.setLightColor(Color.CYAN);
            channel.enableLights(true);
            channel.setShowBadge(true);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            String value = c.getApplicationContext().getPackageName() + "/" + R.raw.notif;
            Uri music = Uri.parse("android.resource://" + value);
            channel.setSound(music, att);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager = c.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager
                        .createNotificationChannel(channel);
            }
        }
    }

    /**
     * The body is empty, so calls have no effect.
     */
    public static void l(String debug) {
    }
}
