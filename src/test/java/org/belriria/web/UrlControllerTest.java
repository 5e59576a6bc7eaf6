/*
 * Tests the update checks MainActivity makes on start. When the served android_release differs
 * from the stored one, a ConfirmDialog leads to downloading pack.zip, unpacking its apk under
 * NewPack and starting the installer. Store-version fields instead show a MaterialDialog that is
 * forced or optional and opens the store link. start builds the pack and serves the given
 * configuration with the real port filled in.
 */
package org.belriria.web;

import static org.belriria.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.belriria.components.ConfirmDialog;
import org.belriria.components.ProgressDialog;
import org.belriria.pages.MainActivity;
import org.belriria.utils.SettingsManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UrlControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /**
     * Fixes the regular app's fields at 2.0.4 without force and puts the given version and force
     * flag in the enterprise fields; the assertions show that the enterprise fields are the ones
     * read.
     */
    private static String storeUpdate(String version, boolean force) {
        return "{\"last_android_version_link\":\"http://store.example/app\",\"enterprise_last_android_version_link\":\"http://store.example/enterprise\","
                + "\"last_android_version_name\":\"2.0.4\",\"android_app_last_force_version\":\"\",\"last_android_version_force_update\":false,"
                + "\"enterprise_last_android_version_name\":\"" + version + "\",\"enterprise_android_app_last_force_version\":\"\","
                + "\"enterprise_last_android_version_force_update\":" + force + "}";
    }

    private MainActivity start(String configuration) throws Exception {
        Path folder = folder();
        // The pack holds one entry, belriria.apk, whose content is "apk".
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve("pack.zip").toFile()))) {
            zip.putNextEntry(new ZipEntry("belriria.apk"));
            zip.write("apk".getBytes());
        }
        // The port is unknown until the server exists, so it starts with a placeholder
        // configuration.
        backend = backend(folder, configuration.replace("URL", "http://localhost:PORT/pack.zip"));
        // Rewrites the served configuration with the real port, so android_url points at this
        // server's pack.zip.
        writeConfiguration(folder, configuration.replace("URL", "http://localhost:" + backend.port() + "/pack.zip"));
        setUpOrganisation("http://localhost:" + backend.port());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void newPackIsAskedForDownloadedUnzippedAndInstalled() throws Exception {
        // The stored release, 1.9, differs from the served 1.10, so an update question is
        // expected.
        SettingsManager.getInstance(app).saveString("settings", "{\"android_release\":\"1.9\"}");
        MainActivity activity = start("{\"android_release\":\"1.10\",\"android_url\":\"URL\"}");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ConfirmDialog question = (ConfirmDialog) ShadowDialog.getLatestDialog();
        question.btnConfirmOk.performClick();

        Intent install = nextStarted();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog reads 100 once the installer is started.
        assertEquals(100, progress.getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(SettingsManager.getInstance(app).getString("LAST_PACK_PATH"));
        // The apk is unpacked to NewPack/org.belriria.enterprise under external storage, and its
        // path is saved as LAST_PACK_PATH.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "NewPack/org.belriria.enterprise/belriria.apk").getPath(), apk.getPath());
        assertEquals("apk", new String(Files.readAllBytes(apk.toPath())));
        assertTrue(install.getData().toString().endsWith("/NewPack/org.belriria.enterprise/belriria.apk"));
        assertTrue(backend.requests.contains("/pack.zip"));
        // MainActivity finishes once it hands over to the installer.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameReleaseAsksNothing() throws Exception {
        SettingsManager.getInstance(app).saveString("settings", "{\"android_release\":\"7\"}");
        MainActivity activity = start("{\"android_release\":\"7\",\"android_url\":\"URL\"}");
        waitUntil(() -> activity.getWebView().getVisibility() == View.VISIBLE);
        // Lets pending work run after the page shows, so a late dialog would still be seen.
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateHasOneActionThatOpensTheStore() throws Exception {
        // Version "2.0.5-beta" with force set: the dialog hides its negative button.
        start(storeUpdate("2.0.5-beta", true));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the enterprise store link.
        assertEquals("http://store.example/enterprise", store.getDataString());
    }

    @Test
    public void optionalUpdateShowsWhileTheNotificationRequestIsOpen() throws Exception {
        // Version 2.1 without force: the dialog appears while the notification permission request
        // is still open.
        MainActivity activity = start(storeUpdate("2.1", false));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.getActionButton(DialogAction.NEGATIVE).getVisibility());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button dismisses the optional dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sameVersionShowsNoUpdate() throws Exception {
        // The same version as the app's own shows no dialog, even with force set.
        MainActivity activity = start(storeUpdate("2.0.4", true));
        waitUntil(() -> activity.getWebView().getVisibility() == View.VISIBLE);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
