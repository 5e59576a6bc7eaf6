/*
 * Exposes native features to the page loaded in MainActivity's WebView through
 * @JavascriptInterface methods: contact picking, status bar colour, login state, file sharing and
 * download, notifications, permission checks and profile photo caching. Most calls save or read
 * values through SettingsManager or shared preferences that other parts of the app also use. The
 * disableNotif and USER_ID values feed the push message service, and CHAT_ID numbers local
 * notifications. Results that need the UI thread, such as the chosen contact, go back to the page
 * through evaluateJavascript on the UI thread. Profile photos load on a single-thread executor and
 * are written as JPEG files named by photo id in the app's files directory.
 */
package org.belriria.jsc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.signature.ObjectKey;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.belriria.components.ContactsDialog;
import org.belriria.pages.MainActivity;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.Convertor;
import org.belriria.utils.FileUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.Utils;

public class NativeAppJavascriptInterface {
    private final MainActivity mContext;

    /**
     * Instantiate the interface and set the context
     */
    public NativeAppJavascriptInterface(final MainActivity c) {
        mContext = c;
    }

    @JavascriptInterface
    public void showPhoneContactList() {
        // The permission callback is installed before the check, so a grant result delivered later
        // can still open the contact dialog; a denied or empty result does nothing.
        mContext.extraActivityResult = (requestCode, permissions, grantResults) -> {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showContacts();
            }
        };
        if (ConfigurationUtils.isPermissionGranted(mContext, Manifest.permission.READ_CONTACTS)) {
            mContext.runOnUiThread(this::showContacts);
        }

    }

    private void showContacts() {
        // Clearing the callback first makes a stored grant handler run at most once.
        mContext.extraActivityResult = null;
        float textSize = ConfigurationUtils.START_SIZE * ConfigurationUtils.getTextSizeDifferent(mContext);
        ContactsDialog dlg = new ContactsDialog(mContext, textSize, ConfigurationUtils.getLabelFont(mContext),dialogInterface -> {
            ContactsDialog dialog = (ContactsDialog)dialogInterface;
            // Values are quoted as JS string literals so contact data can't break out of the call
            mContext.runOnUiThread(() -> mContext.getWebView().evaluateJavascript("angular.element(document.body).injector().get('services').phoneContactSelected(" + JSONObject.quote(String.valueOf(dialog._selectedItem[0])) + ", " + JSONObject.quote(String.valueOf(dialog._selectedItem[1])) + ")", null));
        });
        dlg.show();
    }

    @JavascriptInterface
    public boolean slowCss() {
        return true;
    }

    @JavascriptInterface
    public void setStatusBarColor(String hexColor) {
        mContext.setStatusBarColor(Convertor.getColor(hexColor));
    }

    @JavascriptInterface
    public void login() {
        // An empty disableNotif lets the push service show notifications again; logout stores "x",
        // which makes it drop them.
        SettingsManager.getInstance(mContext).saveString(NameStrings.disableNotif, "");
    }

    @JavascriptInterface
    public void logout() {
        SettingsManager.getInstance(mContext).saveString(NameStrings.disableNotif, "x");
    }

    @JavascriptInterface
    public String getRegId() {
        return SettingsManager.getInstance(mContext).getString("TOKEN");
    }

    @JavascriptInterface
    public void setProfile(String userId, String workSpace) {
        SettingsManager.getInstance(mContext).saveString("USER_ID", userId);
        SettingsManager.getInstance(mContext).saveString("WORK_SPACE", workSpace);
    }

    @JavascriptInterface
    public void shareFile(String base64File, String fileType, String fileName, String shareTitle) {
        FileUtils.startDownloadAndShare(MainActivity.getInstance(), base64File, fileType, fileName, shareTitle);
    }

    @JavascriptInterface
    public boolean checkHasContentToShare() {
        // Read-and-clear: a set flag is reported true exactly once, and every later call returns
        // false until it is set again.
        final boolean result = ConfigurationUtils.getBooleanSharedPreferenceValue(mContext, "hasContentToShare");
        ConfigurationUtils.setBooleanSharedPreferenceValue(mContext, "hasContentToShare", false);
        return result;
    }

    @JavascriptInterface
    public void downloadImage(String base64File, String fileType, String fileName, String shareTitle) {
        FileUtils.startDownload(MainActivity.getInstance(), base64File, fileType, fileName, shareTitle);
    }

    @JavascriptInterface
    public void openPhoto(String base64File, String fileType, String fileName, String shareTitle) {
        FileUtils.openPhoto(MainActivity.getInstance(), base64File, fileType, fileName, shareTitle);
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.mContext.startActivity(browserIntent);
    }

    @JavascriptInterface
    public String getAppVersion() {
        return ConfigurationUtils.getVersionName(mContext);
    }

    @JavascriptInterface
    public void showNativeNotification(String title, String description, String img) {
        this.showNativeNotification(title, description, img, "");
    }

    @JavascriptInterface
    public void showNativeNotification(String title, String description, String img, String link) {
        final boolean applicationIsActive = ConfigurationUtils.getBooleanSharedPreferenceValue(mContext, "applicationIsActive");
        // Unlike push messages, which are dropped while the app is active, local notifications are
        // shown only while it is active.
        if (!applicationIsActive) return;

        Bitmap bitmap = null;
        // Image strings of 10 characters or fewer are treated as absent; a failed image load falls
        // back to a notification without a picture.
        if (img != null && img.length() > 10) {
            try {
                bitmap = Picasso.with(mContext).load(img).get();
            } catch (IOException e) {
                bitmap = null;
            }
        }
        String body = description != null ? description.replace("\n", " ") : description;
        // Each call takes the next notification id from the stored CHAT_ID counter and saves it
        // back; a stored "5" makes this notification 6.
        int chatId = 1 + Convertor.toInt32(SettingsManager.getInstance(mContext).getString("CHAT_ID"), 1);

        SettingsManager.getInstance(mContext).saveString("CHAT_ID", String.valueOf(chatId));

        Utils.showNotification(title, "", chatId, "", "", "", mContext, body, false, bitmap, "x", link, false, true, System.currentTimeMillis());

    }

    @JavascriptInterface
    public boolean checkVideoMicPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        return ConfigurationUtils.isPermissionsGranted(mContext, permissions, AppsConstant._REQUEST_VIDEO_CALL_PERMISSION);
    }

    @JavascriptInterface
    public boolean checkMicPermission() {
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        return ConfigurationUtils.isPermissionsGranted(mContext, permissions, AppsConstant._REQUEST_PUSH_TO_TALK_PERMISSION);
    }

    @JavascriptInterface
    public void syncProfilePhotos(String idsList, String mSessionToken) {
        // idsList must be a JSON object mapping each photo id to its URL. A parse error ends the
        // task without loading anything.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject(idsList);

                Iterator<String> keys = jsonObject.keys(); // Get keys (photo IDs)

                // The session token is saved to preferences and also sent as the x-token header on
                // every photo request.
                ConfigurationUtils.setSharedPreferenceValue(mContext, "BELRIRIA_USER_TOKEN", mSessionToken);

                // Load each photo URL with the session token header
                while (keys.hasNext()) {
                    String photoId = keys.next();
                    String url = jsonObject.getString(photoId);

                    LazyHeaders headers = new LazyHeaders.Builder()
                            .addHeader("x-token", mSessionToken)
                            .build();

                    GlideUrl downloadUrl = new GlideUrl(url, headers);

                    // The photo id is the cache signature, so cached bitmaps are keyed by id
                    // rather than by URL alone, and both disk cache layers are used.
                    Glide.with(mContext).asBitmap()
                            .load(downloadUrl)
                            .signature(new ObjectKey(photoId))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(false)
                            .into(photoTarget(photoId));
                }

                executorService.shutdown();

            } catch (JSONException e) {
            }
        });
        executorService.shutdown(); // its worker ends once the task has run, whatever the task meets

    }

    private com.bumptech.glide.request.target.CustomTarget<Bitmap> photoTarget(String photoId) {
        return new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // Handle the resource when it's ready
                savePhoto(resource, photoId);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        };
    }

    /**
     * The file is named after the photo id and overwrites any earlier copy. The bitmap is written
     * as JPEG at quality 100.
     */
    private void savePhoto(Bitmap resource, String photoId) {
        // Save the bitmap to the file system
        File dir = mContext.getFilesDir();
        File file = new File(dir, photoId);

        try {
            // Ids that resolve outside the files directory, such as "../x", are skipped without
            // writing anything.
            if (!isInsideDirectory(dir, file)) return;
            FileOutputStream out = new FileOutputStream(file);
            resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // The trailing separator keeps a sibling directory whose name merely starts with the same
        // text from counting as inside.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

}
