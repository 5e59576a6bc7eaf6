/*
 * Calls NativeAppJavascriptInterface against a MainActivity started on the local backend and
 * checks what reaches the page or the system. The areas covered are picking a contact from a stub
 * contacts provider, permission callbacks, the status bar colour, opening links, downloading
 * profile photos, and content shared into the app through ACTION_SEND intents. Results are read
 * back as the last JavaScript the WebView shadow evaluated, the latest dialog shown, files in the
 * app's folder or the next started intent.
 */
package org.belriria.jsc;

import static org.belriria.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.belriria.AppTestSupport;
import org.belriria.components.ContactsDialog;
import org.belriria.components.PhonesDialog;
import org.belriria.components.TakePhotoDialog;
import org.belriria.library.R;
import org.belriria.pages.MainActivity;
import org.belriria.utils.ConfigurationUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NativeAppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    /**
     * The phone's contacts: Ali with one number, Sara with two.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The URI, selection and sort order are ignored, and the same three rows are always
            // returned. Each row fills the requested projection in order, so the query must ask
            // for the name column first and the number column second.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Ali", "0911111"});
            cursor.addRow(new Object[]{"Sara", "0922222"});
            cursor.addRow(new Object[]{"Sara", "0933333"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert, delete and update store nothing and return null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    private MainActivity startMain(Intent intent) throws Exception {
        backend = backend(folder(), NO_UPDATE);
        return AppTestSupport.startMain(backend, intent);
    }

    private static String lastScript(MainActivity activity) {
        // Scripts are evaluated through the main looper, so it is idled first; otherwise an older
        // script would be read.
        idle();
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    private static void pick(ListView list, int position) {
        // The adapter builds the row view, and the position is also passed as its id, so the
        // list's item listener fires just as it would on a tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickedContactNumberGoesToThePage() throws Exception {
        // Registering the provider under the contacts authority sends the app's contact queries to
        // the stub.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        MainActivity activity = startMain(null);
        NativeAppJavascriptInterface nativeApp = new NativeAppJavascriptInterface(activity);
        nativeApp.showPhoneContactList();
        // Without the permission, no dialog opens yet; the call only requests the permission.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 1983 must match the request code the app uses when it asks for the contacts permission.
        activity.onRequestPermissionsResult(1983, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        ContactsDialog contacts = (ContactsDialog) ShadowDialog.getLatestDialog();
        ListView list = contacts.findViewById(R.id.lvContacts);
        // Sara's two numbers are grouped under one entry, so three rows become two.
        assertEquals(2, list.getAdapter().getCount());
        pick(list, 0);
        assertEquals("angular.element(document.body).injector().get('services').phoneContactSelected(\"Ali\", \"0911111\")", lastScript(activity));

        // The second call is posted from a background HandlerThread, as a WebView bridge call
        // would arrive, and the test waits until a new dialog replaces the first.
        HandlerThread bridge = new HandlerThread("JavaBridge");
        bridge.start();
        new android.os.Handler(bridge.getLooper()).post(nativeApp::showPhoneContactList);
        ContactsDialog first = contacts;
        waitUntil(() -> ShadowDialog.getLatestDialog() != first);
        contacts = (ContactsDialog) ShadowDialog.getLatestDialog();
        EditText filter = contacts.findViewById(R.id.etFilter);
        filter.setText("sa");
        // Filtering on "sa" and confirming with IME_ACTION_DONE leaves Sara as the only entry.
        filter.onEditorAction(EditorInfo.IME_ACTION_DONE);
        list = contacts.findViewById(R.id.lvContacts);
        assertEquals(1, list.getAdapter().getCount());
        pick(list, 0);
        // Sara has two numbers, so picking her opens a PhonesDialog; index 1 there is her second
        // number, 0933333.
        PhonesDialog phones = (PhonesDialog) ShadowDialog.getLatestDialog();
        pick(phones.findViewById(R.id.lvContacts), 1);
        assertTrue(lastScript(activity).endsWith("phoneContactSelected(\"Sara\", \"0933333\")"));
        // Choosing a number also closes the contacts dialog.
        assertFalse(contacts.isShowing());
    }

    @Test
    public void refusedContactsPermissionShowsNothing() throws Exception {
        MainActivity activity = startMain(null);
        new NativeAppJavascriptInterface(activity).showPhoneContactList();
        // A denied result must leave no dialog behind.
        activity.onRequestPermissionsResult(1983, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bridgeCallsReachTheApp() throws Exception {
        MainActivity activity = startMain(null);
        NativeAppJavascriptInterface nativeApp = new NativeAppJavascriptInterface(activity);
        nativeApp.setStatusBarColor("#1565C0");
        // The colour is applied through the main looper, so the looper is idled before the window
        // is read.
        idle();
        assertEquals(0xFF1565C0, activity.getWindow().getStatusBarColor());
        assertEquals("2.0.4", nativeApp.getAppVersion());
        assertTrue(nativeApp.slowCss());
        nativeApp.setProfile("u1", "w1");
        assertEquals("u1", org.belriria.utils.SettingsManager.getInstance(app).getString("USER_ID"));

        nativeApp.openUrl("https://example.org/help");
        // nextStarted skips over permission requests, so this is the view intent for the link.
        assertEquals("https://example.org/help", nextStarted().getDataString());

        // Without the permissions, each check returns false and makes a request: 2020 for video
        // and microphone, 2021 for the microphone alone.
        assertFalse(nativeApp.checkVideoMicPermissions());
        assertEquals(2020, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(nativeApp.checkMicPermission());
        assertEquals(2021, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A granted result for 2020 makes the page resume the meeting.
        activity.onRequestPermissionsResult(2020, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastScript(activity).endsWith("mobileResumeMeeting();"));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Once both permissions are actually held, the check returns true.
        assertTrue(nativeApp.checkVideoMicPermissions());
    }

    @Test
    public void profilePhotosAreSavedUnderFilesByTheirId() throws Exception {
        Path folder = folder();
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(folder.resolve("p.png").toFile())) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend = backend(folder, NO_UPDATE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        String url = "http://localhost:" + backend.port() + "/p.png";
        // Three ids share one URL. The "../x" key must not produce a file outside the files
        // folder.
        new NativeAppJavascriptInterface(activity).syncProfilePhotos("{\"u1\":\"" + url + "\",\"u2\":\"" + url + "\",\"../x\":\"" + url + "\"}", "session");

        waitUntil(() -> new File(app.getFilesDir(), "u1").length() > 0 && new File(app.getFilesDir(), "u2").length() > 0);
        assertEquals("session", ConfigurationUtils.getSharedPreferenceValue(app, "BELRIRIA_USER_TOKEN"));
        // The wait and idle give the third download time to finish before the check for the x
        // file.
        Thread.sleep(300);
        idle();
        assertFalse(new File(app.getFilesDir().getParentFile(), "x").exists());
    }

    @Test
    public void sharedTextGoesToThePage() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words").setType("text/plain");
        // The text is given both as EXTRA_TEXT and as clip data.
        send.setClipData(ClipData.newPlainText(null, "shared words"));
        MainActivity activity = startMain(send);
        assertEquals("angular.element(document.body).injector().get('services').nativeAppGetTextToShare(\"shared words\")", lastScript(activity));
        assertTrue(new NativeAppJavascriptInterface(activity).checkHasContentToShare());

        // The text goes once more to the first file chooser; the second one asks for files.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        WebView webView = activity.getWebView();
        // The callbacks ignore their result; only the dialog shown matters here.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, null);
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> { }, null);
        // With the media permissions granted above, the second chooser shows TakePhotoDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof TakePhotoDialog);
    }

    @Test
    public void sharedFilesGoToTheNextFileChooser() throws Exception {
        Uri first = Uri.parse("content://media/external/images/1");
        Uri second = Uri.parse("content://media/external/images/2");
        // The two image URIs are supplied both as clip data and as the EXTRA_STREAM list.
        ClipData clip = ClipData.newRawUri(null, first);
        clip.addItem(new ClipData.Item(second));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, second)));
        send.setClipData(clip);
        MainActivity activity = startMain(send);
        // For files, the page is only told that content is waiting; the URIs themselves go to the
        // file chooser.
        assertTrue(lastScript(activity).endsWith("nativeAppHasContentToShare()"));

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebView webView = activity.getWebView();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // The chooser's callback receives the shared URIs in the order they were given.
        assertEquals(Arrays.asList(first, second), Arrays.asList(chosen[0]));
    }
}
