/*
 * Tests MainActivity and QRActivity under Robolectric against a local BackendServer. Scanning a
 * code that carries a base URL stores the configuration address and hands off to MainActivity,
 * which then loads the web client. A missing server or a bare configuration answer leads to
 * InternetErrorPage instead. Further tests cover back navigation, re-asking for notification
 * permission, and pause and resume. Tests that need a server set the backend field, and
 * stopBackend shuts it after each test.
 */
package org.belriria.pages;

import static org.belriria.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.belriria.components.InternetErrorPage;
import org.belriria.library.R;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /**
     * Feeds a decoded result straight to handleResult, so no camera is involved; raw bytes and
     * result points are null.
     */
    private void scan(QRActivity scanner, String text) {
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    private MainActivity startMain(Intent intent) {
        // setup() drives the activity through create, start and resume; a null intent gives the
        // default launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void scannedCodeOpensTheWebClientOfThatServer() throws Exception {
        backend = backend(folder(), NO_UPDATE);
        setUpOrganisation("");
        String url = "http://localhost:" + backend.port();
        QRActivity scanner = Robolectric.buildActivity(QRActivity.class).setup().get();
        // appUrl is the base URL plus "/app", so the assertions below can tell which of the two
        // the activity loads.
        scan(scanner, "{\"baseUrl\":\"" + url + "\",\"appUrl\":\"" + url + "/app\"}");
        assertEquals(url + "/capi/device/info", AppsConstant.getInstance()._URL_BASE_CONFIGURATION);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(scanner.isFinishing());

        MainActivity activity = startMain(main);
        // The page is loaded asynchronously, so the test polls until the WebView is shown.
        waitUntil(() -> activity.getWebView().getVisibility() == View.VISIBLE);
        assertTrue(backend.requests.contains("/capi/device/info"));
        // The login route hangs off appUrl, not baseUrl.
        assertEquals(url + "/app/#/lg/login", shadowOf(activity.getWebView()).getLastLoadedUrl());
        // After the NO_UPDATE configuration answer, the stored sleep timeout reads "30000";
        // compare the tests that serve "1".
        assertEquals("30000", SettingsManager.getInstance(app).getString(NameStrings.sleepTimeOut));
    }

    @Test
    public void codeWithoutBaseUrlIsPassedOver() {
        setUpOrganisation("");
        QRActivity scanner = Robolectric.buildActivity(QRActivity.class).setup().get();
        // Two codes are scanned: JSON without baseUrl, then text that is not JSON; neither may
        // finish the scanner.
        scan(scanner, "{\"appUrl\":\"http://localhost:1\"}");
        scan(scanner, "not a code");
        // Lets any work posted by the scans run before checking that nothing changed.
        idle();
        assertFalse(scanner.isFinishing());
        // The stored base URL is still empty, so neither code was taken.
        assertEquals("", ConfigurationUtils.getSharedPreferenceValue(app, NameStrings.baseUrl));
    }

    @Test
    public void noServerShowsTheErrorPage() throws Exception {
        backend = backend(folder(), NO_UPDATE);
        setUpOrganisation("http://localhost:" + backend.port());
        // The server is started only to get a port, then stopped, so connections to that port
        // fail.
        backend.stop();
        // Cleared so stopBackend does not stop the server a second time.
        backend = null;
        MainActivity activity = startMain(null);
        assertEquals(InternetErrorPage.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shortAnswerCountsAsNoConnectionUntilRetryFindsTheServer() throws Exception {
        Path folder = folder();
        // The server answers the configuration request with "{}", which the activity treats like
        // no connection.
        backend = backend(folder, "{}");
        setUpOrganisation("http://localhost:" + backend.port());
        startMain(null);
        Intent errorIntent = nextStarted();
        assertEquals(InternetErrorPage.class.getName(), errorIntent.getComponent().getClassName());
        InternetErrorPage errorPage = Robolectric.buildActivity(InternetErrorPage.class, errorIntent).setup().get();

        // Rewrites the served configuration in the same folder, so the retry finds a full answer.
        writeConfiguration(folder, NO_UPDATE);
        errorPage.findViewById(R.id.btnRetry).performClick();
        // The wait indicator is shown while the retry runs.
        assertEquals(View.VISIBLE, errorPage.findViewById(R.id.pbWait).getVisibility());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(errorPage.isFinishing());

        errorPage.findViewById(R.id.btnScanAgain).performClick();
        // Read from the error page's own shadow, since the scan-again button starts QRActivity
        // from that activity.
        assertEquals(QRActivity.class.getName(), shadowOf(errorPage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backGoesBackInThePageOrExitsOnTheSecondPress() throws Exception {
        backend = backend(folder(), "{\"sleep_timeout\":\"1\"}");
        setUpOrganisation("http://localhost:" + backend.port());
        MainActivity activity = startMain(null);
        waitUntil(() -> activity.getWebView().getVisibility() == View.VISIBLE);
        WebView webView = activity.getWebView();
        String url = "http://localhost:" + backend.port();
        // Makes the shadow WebView report history, so back can go back within the page.
        shadowOf(webView).setCanGoBack(true);
        // A page other than the home route: back must go back in the WebView and not touch the
        // activity.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url + "/#/chat");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // On the "/ws/home" page, the first back press only shows the exit toast and the activity
        // stays open.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url + "/ws/home");
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        // The toast has a custom layout, so its text is read from the lblMessage view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.lblMessage);
        assertEquals(app.getString(R.string.exit_message), toast.getText().toString());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationPermissionRefusedAgainIsNotAskedAnyMore() throws Exception {
        backend = backend(folder(), NO_UPDATE);
        setUpOrganisation("http://localhost:" + backend.port());
        MainActivity activity = startMain(null);
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        int[] refused = {PackageManager.PERMISSION_DENIED};
        // The first permission request is made on start.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(first.requestCode, permission, refused);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A first refusal leads to a new request object.
        assertNotSame(first, again);
        activity.onRequestPermissionsResult(again.requestCode, permission, refused);
        // After the second refusal no new request is made, so the last recorded request is the
        // same object.
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pauseStopsTheSocketAndResumeReloads() throws Exception {
        backend = backend(folder(), "{\"sleep_timeout\":\"1\"}");
        setUpOrganisation("http://localhost:" + backend.port());
        // The controller is kept so the test can drive pause and resume itself.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waiting for the served timeout "1" to be stored shows that the configuration was
        // applied.
        waitUntil(() -> "1".equals(SettingsManager.getInstance(app).getString(NameStrings.sleepTimeOut)));
        controller.pause();
        // Pause evaluates JavaScript containing "resetSocketIO" in the page.
        waitUntil(() -> String.valueOf(shadowOf(activity.getWebView()).getLastEvaluatedJavascript()).contains("resetSocketIO"));
        int reloads = shadowOf(activity.getWebView()).getReloadInvocations();
        controller.resume();
        idle();
        // Resume triggers exactly one reload beyond the count taken before it.
        assertEquals(reloads + 1, shadowOf(activity.getWebView()).getReloadInvocations());
    }
}
