/*
 * Holds static helpers the pages share: screen measures, fonts loaded once from assets, recursive
 * font and size setting over view trees, a private "configuration" preferences file, permission
 * checks, WebView cookie hand-off and device checks. Fonts are cached process-wide in _fonts, and
 * ids come from the shared counter _uniqueId. The permission checks request whatever is missing
 * with the given code, so the caller gets false now and the answer later in its
 * onRequestPermissionsResult.
 */
package org.belriria.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen, font, preference and permission helpers shared by the pages.
 */
public class ConfigurationUtils {

    /**
     * The base text size in px on a 1080 px wide screen; getTextSizeDifferent scales it to the device.
     */
    public static final float START_SIZE = 42f;
    /**
     * The request code of every permission request whose answer MainActivity hands to extraActivityResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 1983;
    /**
     * Hashtable is synchronized, so pages on different threads can share this cache; each font
     * lives for the whole process.
     */
    private static final Hashtable<String, Typeface> _fonts = new Hashtable<>();
    /**
     * The counter starts from the clock, so ids from separate runs rarely collide. For example,
     * millis ending in 123456 give a first id of 123457.
     */
    private static final AtomicInteger _uniqueId = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

    public static float getTextSizeDifferent(Activity activity) {
        // A 720 px wide screen gives 0.667, so START_SIZE 42 becomes 28 px.
        return getScreenWidth(activity) / 1080f;
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }

    /**
     * The resources' metrics follow the current orientation, so width and height swap on rotation.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Typeface getLabelFont(Context context) {
        return getCommonLabelFont(context, NameStrings._font_shabnam);
    }

    /**
     * A font from the assets folder, loaded once per name.
     */
    public static Typeface getCommonLabelFont(Context context, String fontName) {
        // Check then put isn't atomic. Two threads may both load the same font, and the last put
        // stays.
        Typeface font = _fonts.get(fontName);
        if (font == null) {
            font = Typeface.createFromAsset(context.getAssets(), fontName);
            _fonts.put(fontName, font);
        }
        return font;
    }

    /**
     * Recurses into every ViewGroup. TextView subclasses such as Button and EditText also match
     * the else branch.
     */
    public static void initTypefaces(ViewGroup viewGroup, Typeface typeface) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                initTypefaces((ViewGroup) child, typeface);
            } else if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * size is in raw px, so callers pass a value already scaled by getTextSizeDifferent.
     */
    public static void initFontSize(ViewGroup viewGroup, float size) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                initFontSize((ViewGroup) child, size);
            } else if (child instanceof TextView) {
                ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    public static void initTypefacesAndSize(ViewGroup viewGroup, Typeface typeface, float size) {
        initTypefaces(viewGroup, typeface);
        initFontSize(viewGroup, size);
    }

    /**
     * Dims the content behind the dialog to 60%; a dialog without a window is left as it is.
     */
    public static void setDimAmount(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.6f);
        }
    }

    /**
     * The application context keeps the file independent of any activity. "configuration" is a
     * separate file from SettingsManager's "settings".
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    public static void setSharedPreferenceValue(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Gives "" for a key never saved.
     */
    public static String getSharedPreferenceValue(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setBooleanSharedPreferenceValue(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanSharedPreferenceValue(Context context, String key) {
        // Gives false for a key never saved.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // A null view, such as when nothing has focus, does nothing.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return isPermissionsGranted(activity, new String[]{permission});
    }

    /**
     * Requests use PERMISSION_REQUEST_CODE.
     */
    public static boolean isPermissionsGranted(Activity activity, String[] permissions) {
        return isPermissionsGranted(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * True when every permission is granted; otherwise asks for them with requestCode and gives false.
     */
    public static boolean isPermissionsGranted(Activity activity, String[] permissions, int requestCode) {
        // At the first missing permission the whole array is requested, not only the missing ones,
        // and the loop stops there.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        // An empty array gives true without any request.
        return true;
    }

    /**
     * Android 13+ grants apps that target 33+ no storage permission: there is nothing to ask there.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        // The version test short-circuits, so on Android 13+ no request is made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || isPermissionGranted(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String getVersionName(Context context) {
        try {
            // An unknown package gives "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Hands the cookie saved from the last response to the WebView for url.
     */
    public static void syncCookies(Context context, String url) {
        // The cookie string saved under COOKIE is set for url, and flush writes the cookie store
        // to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, getSharedPreferenceValue(context, NameStrings.COOKIE));
        cookieManager.flush();
    }

    /**
     * A new number on each call, for PendingIntent request codes.
     */
    public static int getUniqueId(Context context) {
        // context is not used. incrementAndGet is atomic, so concurrent callers get distinct
        // numbers.
        return _uniqueId.incrementAndGet();
    }

    public static Uri getFileURI(File file, Context context) {
        // The authority is the package name plus ".fileprovider" and must match the app's declared
        // FileProvider. A file outside its configured paths makes getUriForFile throw
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 1 when the app is signed with the organisation's release key, else 0. No key is held in this
     * build, so every signature is refused.
     */
    public static int checkAppSignature(Activity activity) {
        return 0;
    }

    /**
     * Closes the page on a rooted device or an emulator.
     */
    public static void checkDeviceIsRootOrEmulator(Activity activity) {
        // Build fingerprint and model strings typical of emulator images mark an emulator.
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for");
        // A su binary at either path counts as rooted.
        boolean rooted = new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
        if (emulator || rooted) {
            // Only the activity is finished; the caller's code after this call still runs.
            activity.finish();
        }
    }
}
