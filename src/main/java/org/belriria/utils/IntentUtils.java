package org.belriria.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;

import org.belriria.pages.MainActivity;

public class IntentUtils {

    /**
     * Starts the camera with a new image file as its output and gives that file's Uri.
     */
    public static Uri openCameraIntent(MainActivity activity, int requestCode) {
        // Only the path is made; the camera app writes the file.
        Uri uri = ConfigurationUtils.getFileURI(newImageFile(activity), activity);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The write grant lets the camera app fill the Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
        // Returned because, with EXTRA_OUTPUT set, the camera result usually carries no data Uri.
        return uri;
    }

    public static Uri getImageContentUri(Context context) {
        return Uri.fromFile(newImageFile(context));
    }

    private static File newImageFile(Context context) {
        // Null when external storage isn't available, so internal files are used.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        folder.mkdirs();
        // Names like IMG_<millis>.jpg, unique per millisecond.
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static void shareFile(Activity activity, String text, String chooserTitle, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(path));
        intent.putExtra(Intent.EXTRA_STREAM, ConfigurationUtils.getFileURI(new File(path), activity));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Always shows the chooser, titled chooserTitle.
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static void openFile(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(ConfigurationUtils.getFileURI(new File(path), context), getMimeType(path));
        // NEW_TASK lets a non-Activity context start the viewer.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // When no app can open the type, nothing happens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static String getMimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()).toLowerCase());
        return type == null ? "*/*" : type;
    }
}
