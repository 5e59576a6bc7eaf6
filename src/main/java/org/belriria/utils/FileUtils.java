/*
 * Holds file helpers for downloads, media scanning, image compression and storage folders. Both
 * startDownload overloads lead to the one with share. On the main thread it picks a path in the
 * public downloads folder from the URL and headers, builds an indeterminate progress dialog and
 * hands both to a DownloadTask.
 */
package org.belriria.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.belriria.pages.MainActivity;

public class FileUtils {

    public static void startDownload(Context context, String url, String userAgent, String contentDisposition, String mimeType) {
        startDownload(context, url, userAgent, contentDisposition, mimeType, false);
    }

    /**
     * Downloads url into the downloads folder under the name the headers give, with a progress dialog;
     * then the file is offered to open, or with share to the share chooser. Callable from any thread.
     */
    public static void startDownload(Context context, String url, String userAgent, String contentDisposition, String mimeType, boolean share) {
        // Posted to the main looper because the dialog and the task must be created on the UI
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // mkdirs's result is ignored; an existing folder is fine.
            folder.mkdirs();
            // The name comes from the URL, Content-Disposition and MIME type. For example,
            // ".../report.pdf" with no disposition gives "report.pdf".
            String path = new File(folder, URLUtil.guessFileName(url, contentDisposition, mimeType)).getAbsolutePath();
            ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Indeterminate from the start; the task gets the dialog and handles it from here.
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("در حال دریافت فایل");
            DownloadTask downloadTask = new DownloadTask(context, path, mimeType, share);
            downloadTask.setProgressDialog(progressDialog);
            downloadTask.execute(url);
        });
    }

    public static void startDownloadAndShare(MainActivity activity, String url, String userAgent, String contentDisposition, String mimeType) {
        startDownload(activity, url, userAgent, contentDisposition, mimeType, true);
    }

    public static void openPhoto(MainActivity activity, String image, String userAgent, String contentDisposition, String mimeType) {
        DownloadTask.openPhoto(activity, image, userAgent, contentDisposition, mimeType);
    }

    public static void scanFile(String path, Context context) {
        // Null types and no callback: the scan runs on its own and lets media apps list the file.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * A JPEG copy of the image at uri in the cache folder, as a file Uri string; the uri itself when
     * it can't be read.
     */
    public static String getCompressedImage(Uri uri, Context context) {
        // The timestamp makes a new cache file on each call; files are not deleted here.
        File file = new File(context.getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes both streams, on success and on failure alike.
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) {
                return String.valueOf(uri);
            }
            // JPEG quality 80.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            return Uri.fromFile(file).toString();
        } catch (IOException | RuntimeException e) {
            return String.valueOf(uri);
        }
    }

    public static String getPackStorageFolder(Context context) {
        // Null when external storage isn't available, so app-internal storage is used instead.
        File folder = context.getExternalFilesDir(null);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        folder.mkdirs();
        // Ends with a separator so callers can append a file name.
        return folder.getAbsolutePath() + File.separator;
    }

    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
