/*
 * Downloads one URL to a local file path on a background thread, holding a caller-supplied
 * progress dialog and a partial wake lock while it runs. doInBackground streams the response into
 * the file. It returns null on success or cancellation and an error description otherwise. On the
 * UI thread a non-null result becomes a toast, while null triggers a media scan followed by either
 * a share intent or a dialog offering to open the file. A cancelled task instead deletes its
 * partial file. setProgressDialog must be called before execute because onPreExecute shows that
 * dialog.
 */
package org.belriria.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.belriria.pages.FullScreenImageView;
import org.belriria.pages.MainActivity;

class DownloadTask extends AsyncTask<String, Integer, String> {
    private final boolean share;
    private final String mimeType;
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private ProgressDialog mProgressDialog;
    private String path;

    public DownloadTask(Context context, String path, String mimeType, boolean share) {
        this.context = context;
        this.path = path;
        this.mimeType = mimeType;
        this.share = share;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200 ends the task before the output file is opened, so no file
            // is created and this message becomes the toast text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            // This is -1 when the server sends no length. Progress is then never published and the
            // dialog keeps whatever state the caller gave it.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(this.path);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Returning null here is enough, because after cancellation AsyncTask calls
                // onCancelled instead of onPostExecute, and onCancelled deletes the partial file.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow. For example, 2048 bytes of
                    // 8192 gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a failed write, becomes the returned error
            // text.
            return e.toString();
        } finally {
            // Runs on every exit path, including the early HTTP-error and cancellation returns.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during downloading
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. It is released in
        // onPostExecute, or in onCancelled.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
        // Null hides the count of progress against max, so only the percentage shows, formatted
        // for the "fa" locale.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance(Locale.forLanguageTag("fa")));
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs only for a task that was not cancelled. A null result means the whole body was
        // written.
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result != null)
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
        else
            handleDownloadedFile(this.path, context, mimeType, share, false);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mWakeLock.release();
        mProgressDialog.dismiss();
        // Removes whatever was written before the cancellation was noticed.
        File file = new File(this.path);
        file.delete();
    }

    /**
     * alreadyShown only switches the dialog message. The sole call in this class passes false.
     */
    private static void handleDownloadedFile(String path, Context context, String mimeType, boolean share, boolean alreadyShown) {
        MaterialDialogUtils.dismissIndeterminateDialogHorizontal(context);
        FileUtils.scanFile(path, context);

        if (share) {
            // Sharing uses MainActivity's static instance rather than the context passed in.
            IntentUtils.shareFile(MainActivity.getInstance(), "باز\u200cارسال محتوا از طریق نمونه\u200cاپ", "انتشار محتوا", path);
        } else {
            MaterialDialogUtils.showBasicMessageDialog(context, alreadyShown ? "نمایش فایل دانلود شده" : "فایل مورد نظر با موفقیت دانلود شد",
                    (dialog, which) -> {
                        dialog.dismiss();
                        openFile(context, path);
                    }, (dialog, which) -> dialog.dismiss(), true);
        }
    }

    private static void openFile(Context context, String path) {
        IntentUtils.openFile(context, path);
    }

    public void setProgressDialog(ProgressDialog mProgressDialog) {
        this.mProgressDialog = mProgressDialog;
    }

    /**
     * Separate from the download flow: starts FullScreenImageView with the image, user agent,
     * content disposition and MIME type as string extras.
     */
    public static void openPhoto(MainActivity mainActivity, String image, String userAgent, String contentDisposition, String mimeType) {
        Intent intent = new Intent(mainActivity, FullScreenImageView.class);
        intent.putExtra("image", image);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("contentDisposition", contentDisposition);
        intent.putExtra("mimeType", mimeType);
        mainActivity.startActivity(intent);
    }

}
