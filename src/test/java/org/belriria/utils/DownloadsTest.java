/*
 * Tests the file paths of MainActivity's WebView and its JavaScript interface. A download started
 * by the WebView is saved to the public Downloads folder and opened from a dialog. A DownloadTask
 * can be cancelled, shared files go to a chooser, a missing file shows an error toast, and the
 * photo viewer offers share and download. The file chooser dialog hands gallery, file, camera and
 * cancel results to the page's ValueCallback. Before each test, startApp serves report.pdf and
 * photo.png from a BackendServer, starts MainActivity and grants permissions. The chosen and
 * answered fields record what the callback received.
 */
package org.belriria.utils;

import static org.belriria.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.belriria.components.TakePhotoDialog;
import org.belriria.jsc.NativeAppJavascriptInterface;
import org.belriria.library.R;
import org.belriria.pages.FullScreenImageView;
import org.belriria.pages.MainActivity;
import org.belriria.pages.NoneAc;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    /**
     * Ends with "/", so file names are appended directly, as in url + "report.pdf".
     */
    private String url;
    private MainActivity activity;
    /**
     * The last array handed to the page's callback; null when the chooser was cancelled.
     */
    private Uri[] chosen;
    /**
     * Tells a callback that was answered with null apart from one that was never called.
     */
    private boolean answered;

    @Before
    public void startApp() throws Exception {
        Path folder = folder();
        // Fifteen bytes ("%PDF-1.4" is 8, a space, "report" is 6), which matches the length passed
        // to onDownloadStart.
        Files.write(folder.resolve("report.pdf"), "%PDF-1.4 report".getBytes());
        // A real 30×20 PNG, so code that decodes the served photo gets a valid image.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(30, 20, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(folder.resolve("photo.png").toFile())) {
            photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // As on a device, the public folders lie under the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        backend = backend(folder, NO_UPDATE);
        url = "http://localhost:" + backend.port() + "/";
        // Notifications allowed, so no permission request is left pending from the start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = startMain(backend, null);
        // Granted after start, so saving into the public folders is allowed in every test.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void webViewDownloadIsSavedAndOpensFromTheDialog() throws Exception {
        // Simulates the WebView's download callback with URL, user agent, content disposition,
        // MIME type and length.
        shadowOf(activity.getWebView()).getDownloadListener().onDownloadStart(url + "report.pdf", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 15);
        // The download runs off the main thread; the MaterialDialog appears when it is done.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // The file name comes from the content disposition, and the file is saved under the public
        // Downloads folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf");
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(saved.toPath())));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent open = nextStarted();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The opened URI is the one ConfigurationUtils.getFileURI builds for the saved file.
        assertEquals(ConfigurationUtils.getFileURI(saved, app), open.getData());
    }

    @Test
    public void cancelledDownloadLetsGoOfTheLockAndTheDialog() {
        // The framework ProgressDialog, not the app's own components.ProgressDialog.
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(activity);
        DownloadTask task = new DownloadTask(activity, new File(app.getCacheDir(), "report.pdf").getPath(), "application/pdf", false);
        task.setProgressDialog(dialog);
        task.execute(url + "report.pdf");
        // Cancelled right after execute; the dialog must still close and the wake lock be
        // released.
        task.cancel(true);
        waitUntil(() -> !dialog.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sharedFileGoesToTheChooserAndMissingFileIsAnError() {
        // Downloads the photo and shares it: a chooser that wraps ACTION_SEND, with the file as
        // its stream.
        new NativeAppJavascriptInterface(activity).shareFile(url + "photo.png", "agent", "photo.png", "image/png");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("photo.png"));

        // The server has no missing.pdf, so its 404 reaches the user as the exact toast text
        // below.
        new NativeAppJavascriptInterface(activity).downloadImage(url + "missing.pdf", "agent", "missing.pdf", "application/pdf");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Download error: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoViewerShowsThePhotoWithShareAndDownload() {
        // Starts the full-screen viewer for the served photo.
        new NativeAppJavascriptInterface(activity).openPhoto(url + "photo.png", "agent", "photo.png", "image/png");
        Intent viewerIntent = nextStarted();
        assertEquals(FullScreenImageView.class.getName(), viewerIntent.getComponent().getClassName());
        FullScreenImageView viewer = Robolectric.buildActivity(FullScreenImageView.class, viewerIntent).setup().get();
        // The share button appears once the photo has loaded; the progress bar is then gone.
        waitUntil(() -> viewer.findViewById(R.id.share).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBar).getVisibility());

        viewer.findViewById(R.id.share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    /**
     * Grants the media permissions first, so the dialog opens without a permission request. It
     * then drives onShowFileChooser with minimal params: single or multiple mode, no accept types
     * and no capture. It returns the dialog that opened.
     */
    private TakePhotoDialog openChooser(boolean multiple) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        ValueCallback<Uri[]> callback = uris -> {
            chosen = uris;
            answered = true;
        };
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[0];
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        return (TakePhotoDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Delivers a result as if the started activity had returned; the started intent is what the
     * result is matched against.
     */
    private void answer(Intent started, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(started, resultCode, data);
    }

    @Test
    public void galleryAndFilePickersHandTheirUrisToThePage() {
        Uri picture = Uri.parse("content://media/external/images/7");
        // A single-mode gallery pick: the result's data URI becomes a one-element array.
        openChooser(false).findViewById(R.id.btnGallery).performClick();
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        answer(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen);

        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        // In multiple mode, the picker's inner intent allows multiple selection, and the URIs come
        // back as ClipData.
        openChooser(true).findViewById(R.id.btnFile).performClick();
        Intent files = nextStarted();
        assertTrue(((Intent) files.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri(null, a);
        clip.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(clip);
        answer(files, Activity.RESULT_OK, result);
        // Both ClipData items reach the page, in their order.
        assertArrayEquals(new Uri[]{a, b}, chosen);
    }

    @Test
    public void cameraAfterItsPermissionHandsThePhotoToThePage() {
        openChooser(false).findViewById(R.id.btnCamera).performClick();
        // The camera button first asks for the CAMERA permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A granted result with request code 1983 makes the activity start the capture intent.
        activity.onRequestPermissionsResult(1983, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no data, so the page gets the output URI the activity put into the
        // capture intent.
        answer(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen);
    }

    @Test
    public void backCancelsTheChooser() {
        TakePhotoDialog dialog = openChooser(false);
        // Back on the dialog starts NoneAc, which finishes at once.
        dialog.onBackPressed();
        Intent none = nextStarted();
        assertEquals(NoneAc.class.getName(), none.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NoneAc.class, none).setup().get().isFinishing());
        answer(none, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        // Cancelling calls the page's callback with null rather than leaving it unanswered.
        assertNull(chosen);
    }
}
