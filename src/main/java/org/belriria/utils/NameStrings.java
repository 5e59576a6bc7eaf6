/*
 * Holds shared string constants that other classes read by name instead of repeating literals:
 * JSON and field keys, upper-case key names, font asset file names and the notification channel
 * identifier. It has no methods or state beyond these static fields. Values marked final are
 * compile-time constants, so code using them gets the text inlined. The fields without final are
 * read at run time and can be reassigned by any code, which changes the value for every later
 * reader in the process.
 */
package org.belriria.utils;

public class NameStrings {

    public static final String FILE_PREFIX = "file:///";
    public static final String _id = "_id";
    public static final String ws_home = "/ws/home";
    public static final String users = "users";
    public static final String title = "title";
    public static final String content = "content";
    public static final String type = "type";
    public static final String deleted = "deleted";
    public static final String phone = "phone";
    public static final String email = "email";
    public static final String settings = "settings";
    public static String photo = "photo";
    public static final String name = "name";
    public static final String size = "size";
    public static final String url = "url";
    public static final String body = "body";
    public static final String message = "message";
    public static final String message_id = "message_id";
    public static final String TOKEN = "TOKEN";
    public static final String COOKIE = "cookie";
    public static final String USER_ID = "USER_ID";
    public static final String CHAT_ID = "CHAT_ID";
    public static final String WORK_SPACE = "WORK_SPACE";
    public static final String IMAGE_CAPTURE_SAVED = "IMAGE_CAPTURE_SAVED";
    public static final String BELRIRIA_USER_TOKEN = "BELRIRIA_USER_TOKEN";
    public static final String LAST_PACK_PATH = "LAST_PACK_PATH";
    public static final String mute = "mute";
    /**
     * File names of the Shabnam font variants, kept as plain names without any folder.
     */
    public static final String _font_shabnam = "Shabnam.ttf";
    public static final String _font_shabnam_light = "Shabnam_Light.ttf";
    public static final String _font_shabnam_bold = "Shabnam_Bold.ttf";
    public static final String DOWNLOAD_NEW_APP_URL = "DOWNLOAD_NEW_APP_URL";
    public static String chat_message = "chat_message";

    /**
     * Utils uses this one value as both the channel id and the visible channel name when it
     * creates the channel, and as the channel id when it builds notifications. The two stay in
     * step only while the value is not changed between those calls.
     */
    public static String NOTIFICATIONS_CHANNEL = "Belriria Notifications New Channel";
    public static final String from = "from";
    public static final String fromIntro = "fromIntro";
    public static String thread = "thread";
    public static final String chat_full = "chat_full";
    public static String generic = "generic";
    public static String dialog = "dialog";
    public static String inbox_message = "inbox_message";
    public static String chat_message_seen = "chat_message_seen";
    public static String chat_message_updated = "chat_message_updated";
    public static String inbox_message_seen = "inbox_message_seen";
    public static String timestamp = "timestamp";
    public static String accountant_pic = "accountant_pic";
    public static String photoKey = "photo_key";
    public static String baseUrl = "baseUrl";
    public static String appUrl = "appUrl";
    public static String wait_delay = "wait_delay";
    public static String disableNotif = "disableNotif";
    public static String android_release = "android_release";
    public static String android_url = "android_url";
    public static String crop = "crop";
    public static String notification_content = "notification_content";
    public static  String sleepTimeOut = "sleep_timeout";
    public static  String sleepTimeOutBack = "sleepTimeOutBack";
}
