/*
 * Hosts one WebView that shows the web client from the login URL and links it to native features:
 * downloads, file and photo picking, permissions, push tokens and popup windows. onCreate installs
 * a default HTTPS socket factory and may hand off to the intro or QR activity. Otherwise it
 * configures the WebView, starts a connectivity check that either shows the view or switches to
 * the error page, and sets up notifications. Pending work passes through shared fields:
 * filePathCallback waits for onActivityResult, and extraActivityResult holds a one-shot action for
 * the next permission result. Lifecycle methods reset the page's socket through JavaScript after a
 * sleep timeout in the background and reload the page on return, and onResume passes notification
 * URLs and shared content from the current intent to the page.
 */
package org.belriria.pages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.belriria.BelririaApplication;
import org.belriria.components.InternetErrorPage;
import org.belriria.components.TakePhotoDialog;
import org.belriria.fcm.ServerUtilities;
import org.belriria.jsc.NativeAppJavascriptInterface;
import org.belriria.library.R;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.Convertor;
import org.belriria.utils.FileUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.utils.Utils;
import org.belriria.utils.NotificationApiHelper;
import org.belriria.web.UrlController;

public class MainActivity extends FragmentActivity {

    //region Main variables
    public boolean _noPause = false;
    /**
     * Set when stopSocket has reset the page's socket; startSocket reloads the WebView only while
     * this is true, then clears it.
     */
    private boolean socketStopped = false;
    /**
     * Static handle to the most recently created activity, assigned in onCreate and read through
     * getInstance and by handlers here that run work on it.
     */
    public static MainActivity _instance;
    /**
     * True for 2000 ms after a back press on the root page; a second press inside that window
     * finishes the activity.
     */
    private boolean doubleBackToExitPressedOnce;
    /**
     * URL of the last page to finish loading; back handling treats null or a URL ending in
     * /ws/home as the root.
     */
    private String lastOpenedUrl;
    /**
     * URIs from a share intent, filled in onResume and handed to the next file chooser request
     * instead of opening a picker; slots for text-only clip items stay null.
     */
    private Uri[] sharedUris;
    /**
     * Text of the last shared clip item that had no URI.
     */
    private String sharedText;
    /**
     * True when no shared clip item had a URI, so the next file chooser sends sharedText to the
     * page instead of files.
     */
    private boolean isAllSharedUrisNull;
    private WebView belririaWebView;
    /**
     * Timer scheduled in onPause to stop the socket after the sleep timeout; onResume cancels and
     * clears it.
     */
    private volatile Timer stopSocketTimer;
    /**
     * Limits the notification permission request to a single retry after a denial.
     */
    private boolean notificationPermissionAskedAgain;
    //#endregion

    //region activity override methods
    public static MainActivity getInstance() {
        return _instance;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any setup so code that reaches the activity through getInstance finds
        // this instance.
        _instance = this;

        // Runs before any network work so HttpsURLConnection connections opened afterwards use the
        // socket factory built from the default trust managers.
        trustSSL();

        // Only when _isSaderatBankVersion is set: runs the signature and root checks and secures
        // the window.
        if (BelririaApplication._isSaderatBankVersion)
            prepareSaderatBankPrerequisites();

        setContentView(R.layout.activity_main);

        //shows the guide page introducing the app if it hasn't been seen yet
        if (shouldShowIntroPage()) {
            // Returning here leaves belririaWebView null with no back callback registered;
            // onResume, onSaveInstanceState, onRestoreInstanceState and onDestroy all check for
            // the null view.
            return;
        }

        // In the business build with no saved base URL the QR activity replaces this one; with a
        // URL saved, the stored token is registered again.
        if (shouldHandleBusinessVersion()) {
            return;
        }

        //finds, initializes, and prepare the webview
        prepareWebview();

        //Handle notification
        handleNotification();
        // Registered last, so it exists only on the path that created the WebView, and
        // belririaWebView is non-null whenever the callback runs.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback); // handles back button
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the WebView history into the activity bundle lets a recreated activity return to
        // the same pages instead of only the login URL.
        if (belririaWebView != null) {
            belririaWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has already issued loadUrl for the login page, so the restored
        // history replaces that load.
        if (belririaWebView != null) {
            belririaWebView.restoreState(savedInstanceState);
        }
    }

    /**
     * Sets up HTTPS connections with the platform's default certificate validation
     */
    private void trustSSL() {
        SSLContext sslContext = null;
        try {
            // Initialising with a null KeyStore makes the factory use the platform's default
            // trusted CA certificates.
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            sslContext = SSLContext.getInstance("TLS");
            // A null key manager array means no client certificate is offered; the SecureRandom
            // supplies randomness for the handshake.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new java.security.SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException ignored) {
        }

        // Create an ssl socket factory with the platform's default trust managers
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // Process-wide setting: it applies to every HttpsURLConnection created later, not only
        // those made by this activity.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    }

    /**
     * Sets webView client and loads the web page
     */
    private void loadWebView() {
        // Called from prepareWebview and refreshView; each call fetches the view again, reapplies
        // settings and clients, and reloads the login URL.
        belririaWebView = findViewById(R.id.webview_container);

        setUpWebViewSettings(belririaWebView);

        //Sets download listener to web view
        belririaWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // The download is parked in extraActivityResult; when onRequestPermissionsResult sees
            // PERMISSION_REQUEST_CODE, the hook clears itself and then runs the download.
            extraActivityResult = (requestCode, permissions, grantResults) -> {
                extraActivityResult = null;
                doDownload(url, userAgent, contentDisposition, mimetype);
            };
            // If storage permission is not yet granted, the download is left to the parked hook;
            // if it is granted, the download starts at once.
            if (!ConfigurationUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return;
            doDownload(url, userAgent, contentDisposition, mimetype);
        });

        belririaWebView.setWebChromeClient(webChromeClient);

        belririaWebView.setWebViewClient(webViewClient);

        //Add javascript code to webView
        belririaWebView.addJavascriptInterface(new NativeAppJavascriptInterface(this), "NativeApp");

        // Renders the WebView on a hardware layer.
        belririaWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // Every load, including one from refreshView, starts at the login URL from AppsConstant.
        // The view stays invisible until startCheckInternet's callback gets a usable response and
        // makes it visible.
        String loginUrl = AppsConstant.getInstance()._URL_LOGIN;

        //kept hidden until the internet check succeeds
        belririaWebView.setVisibility(View.INVISIBLE);

        //Load app page in web view
        belririaWebView.loadUrl(loginUrl);
    }

    /**
     * @param url                url of file to download
     * @param userAgent          user agent of the downloader
     * @param contentDisposition content disposition of the response
     * @param mimetype           mimetype of the file requested for download
     */
    private void doDownload(final String url, String userAgent, String contentDisposition, String mimetype) {
        FileUtils.startDownload(this, url, userAgent, contentDisposition, mimetype);
    }

    /**
     * Get webview of app
     *
     * @return webView
     */
    public WebView getWebView() {
        return belririaWebView;
    }

    //endregion

    //region Permission methods & variables

    public interface ExtraActivityResult {
        /**
         * One-shot hook for the next permission result; each implementation set in this class
         * nulls extraActivityResult before acting, so it fires at most once.
         */
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    public ExtraActivityResult extraActivityResult;

    /**
     * Handles requestPermissionResult
     *
     * @param requestCode  request code of the permission request
     * @param permissions  permissions
     * @param grantResults results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A parked hook takes priority but only consumes results carrying PERMISSION_REQUEST_CODE;
        // other request codes fall through to the checks below.
        if (extraActivityResult != null && requestCode == ConfigurationUtils.PERMISSION_REQUEST_CODE) {
            extraActivityResult.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // After the video call permission request, the page's Angular services are told to resume
        // the meeting, on the UI thread because WebView calls must run there.
        if (requestCode == AppsConstant._REQUEST_VIDEO_CALL_PERMISSION)
            _instance.runOnUiThread(() -> _instance.getWebView().evaluateJavascript("angular.element(document.body).injector().get('services').mobileResumeMeeting();", null));
    }
    //endregion

    //region FileChooser handling
    public Uri takePhotoURI;
    /**
     * Pending WebView file chooser callback; paths here hand it results or null before clearing
     * it, because WebView won't open another chooser until the previous callback has been
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMessage;

    /**
     * Handles file chooser(camera) results
     *
     * @param requestCode request code of the started activity
     * @param resultCode  result code of the started activity
     * @param data        data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clears _noPause, which onPause checks to decide whether to schedule the socket stop.
        _noPause = false;
        // Result code 0 is RESULT_CANCELED: the chooser gets null so the page can open it again,
        // and startSocket reloads the page if the socket was stopped while the other activity was
        // in front.
        if (resultCode == 0) {
            if (filePathCallback != null)
                filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            startSocket();
            return;
        }
        switch (requestCode) {
            case AppsConstant.REQUEST_CODE_LOLIPOP: {
                if (data == null)
                    return;
                Uri[] results = null;
                // A single pick arrives in getData and multiple picks in getClipData. Example:
                // choosing three gallery images gives getData null and a ClipData of 3 items, so
                // results has length 3.
                if (data.getData() != null) {
                    //enter if user chooses only a file(an image or a video from gallery)
                    if (resultCode == RESULT_OK) {
                        String dataString = data.getDataString();
                        if (dataString != null)
                            results = new Uri[]{Uri.parse(dataString)};
                    }
                } else {
                    ClipData clipData = data.getClipData();
                    //put items of clipData(user chosen items) to an array of URIs
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                }
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                break;
            }
            // On API 23 and above the photo URI kept in takePhotoURI is returned as is. Below
            // that, the path saved under IMAGE_CAPTURE_SAVED becomes a file URI, FileUtils
            // compresses the image, and the parsed result is returned.
            case AppsConstant.SELECT_CAMERA: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri[] results = {takePhotoURI};
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(results);
                } else {
                    SettingsManager settingsManager = SettingsManager.getInstance(this);
                    //get image path that is saved in photoDialog file
                    String imagePath = settingsManager.getString("IMAGE_CAPTURE_SAVED");
                    // This local shadows the field; a missing or empty saved path gives null,
                    // which is still passed on to getCompressedImage.
                    Uri takePhotoURI = (imagePath == null || imagePath.isEmpty()) ? null : Uri.fromFile(new File(imagePath));
                    Uri[] results = {Uri.parse(FileUtils.getCompressedImage(takePhotoURI, this))};
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(results);
                }
                filePathCallback = null;
                break;
            }
            // Single-URI upload callback; a null data intent delivers null.
            case AppsConstant.RESULT_CODE_ICE_CREAM: {
                Uri result = data != null ? data.getData() : null;
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
                break;
            }
            // A null data intent yields null results. A result without ClipData is wrapped even
            // when getData is null, which gives a one-element array holding null.
            case AppsConstant.REQUEST_CODE_File: {
                Uri[] results = null;
                if (data != null) {
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            ClipData.Item item = data.getClipData().getItemAt(i);
                            results[i] = item.getUri();
                        }
                    } else {
                        results = new Uri[]{data.getData()};
                    }
                }
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                break;
            }
        }
    }

    /**
     * WebChromeClient
     * handles the file chooser, web permission requests and new windows
     */
    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // An earlier chooser callback still held is answered with null before this request is
            // handled.
            if (filePathCallback != null)
                filePathCallback.onReceiveValue(null);
            // Shared text with no files goes to the page through nativeAppGetTextToShare instead
            // of a picker, quoted as a JSON string literal, and the share state is reset. Example:
            // the text He said "hi" is passed as "He said \"hi\"".
            if (isAllSharedUrisNull) {
                getWebView().evaluateJavascript("angular.element(document.body).injector().get('services').nativeAppGetTextToShare(" + JSONObject.quote(String.valueOf(sharedText)) + ")", null);
                sharedUris = null;
                sharedText = null;
                isAllSharedUrisNull = false;
                return true;
            }
            // Shared files skip the picker and go straight to this chooser's callback, after which
            // sharedUris is cleared so the next request opens the picker normally.
            if (sharedUris != null) {
                callback.onReceiveValue(sharedUris);
                sharedUris = null;
                return true;
            }
            // Otherwise the callback is kept for onActivityResult, and the photo dialog is parked
            // to open when the first requested permission comes back granted.
            filePathCallback = callback;
            extraActivityResult = (requestCode, permissions, grantResults) -> {
                extraActivityResult = null;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TakePhotoDialog takePhotoDialog = new TakePhotoDialog(MainActivity.this, fileChooserParams);
                    takePhotoDialog.show();
                }
            };
            String[] permission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // On Android 13 and above, the media read permissions replace the storage pair.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // android 13 and above
                permission = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_AUDIO};
            }
            // When the permissions are already granted, the parked hook is dropped and the dialog
            // opens at once.
            if (ConfigurationUtils.isPermissionsGranted(MainActivity.this,
                    permission)) {
                extraActivityResult = null;

                TakePhotoDialog takePhotoDialog = new TakePhotoDialog(MainActivity.this, fileChooserParams);
                takePhotoDialog.show();
            }

            // Returning true tells WebView that the app handles the chooser and will answer the
            // callback later.
            return true;

        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Grants every resource the page asks for, such as camera or microphone, posted to the
            // UI thread.
            _instance.runOnUiThread(() -> request.grant(request.getResources()));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Popups get a throwaway WebView whose client catches its first navigation and loads
            // that URL in the main WebView. The view is handed back through the WebViewTransport
            // in resultMsg, and sendToTarget completes the creation.
            WebView newWebView = new WebView(view.getContext());
            newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSupportMultipleWindows(true);
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    getWebView().loadUrl(url);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }
    };
//endregion

    //region WebViewClient
    /**
     * Webview client
     * Opens URLs outside the main client and service URLs in an external app.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Only URLs starting with the main client or main service prefix stay in the WebView;
            // anything else, such as a mailto: or tel: link, goes to an ACTION_VIEW intent and is
            // dropped if no app handles it.
            final String requestUrl = request.getUrl().toString();
            String mainClientUrl = AppsConstant.getInstance().getMainClientUrl();
            String mainServiceUrl = AppsConstant.getInstance().getMainServiceUrl();
            if (!requestUrl.startsWith(mainClientUrl) && !requestUrl.startsWith(mainServiceUrl)) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ignored) { // no app opens this link
                }
                return true;
            }

            return false;
        }

        // String overload called on API levels before 24; it applies the same prefix rule.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //open all addresses except main urls in chrome
            if (!url.startsWith(AppsConstant.getInstance().getMainClientUrl()) && !url.startsWith(AppsConstant.getInstance().getMainServiceUrl())) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) { // no app opens this link
                }
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // Defers to the default handling, which cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only connection failures reach the base class; every other resource error is
            // ignored.
            if (error.getErrorCode() == WebViewClient.ERROR_CONNECT)
                super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Recorded for back handling, which treats null or a URL ending in /ws/home as the
            // root page.
            lastOpenedUrl = url;
        }

    };
    //endregion

    //region Notification part
    private void handleNotification() {
        // Creates the notification channel before anything is posted, turns on Firebase auto-init,
        // then obtains and registers the token through askNotificationPermission.
        Utils.createNotificationSimpleChannel(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        askNotificationPermission();
    }
    //endregion

    //region OnBackPressed dispatching

    /**
     * Define a final and override it's handle method called in onBackPressedDispatching(handles back button click)
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back walks WebView history unless there is none, no page has finished loading yet,
            // or the current page ends in /ws/home; in those cases the double-press exit rule
            // applies.
            if (!belririaWebView.canGoBack() || lastOpenedUrl == null || lastOpenedUrl.endsWith("/ws/home"))//should stop on specific address
            {
                // Checked before onDoubleBackPressed changes the flag, so only the second press
                // inside the window resets the socket.
                if (doubleBackToExitPressedOnce) // only the press that exits stops the socket
                    stopSocket();
                onDoubleBackPressed();
            } else belririaWebView.goBack();
        }
    };

    /**
     * Handle double back pressed
     */
    private void onDoubleBackPressed() {
        // A second press inside the window clears hasContentToShare and finishes. In every case
        // the flag is set, the message shown and a reset posted 2000 ms later. Example: presses at
        // 0 s and 1.5 s exit; presses at 0 s and 2.5 s only show the message twice.
        if (doubleBackToExitPressedOnce) {
            ConfigurationUtils.setBooleanSharedPreferenceValue(getInstance(), "hasContentToShare", false);
            finish();
        }
        doubleBackToExitPressedOnce = true;
        Utils.showMessage(getResources().getString(R.string.exit_message), this);
        new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
    }
    //endregion

    //region OnPause and OnResume handling
    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app inactive in shared preferences; onResume sets the value back to true.
        ConfigurationUtils.setBooleanSharedPreferenceValue(this, "applicationIsActive", false);
        // While _noPause is set (onActivityResult clears it), no socket stop is scheduled.
        if (_noPause)
            return;

        SettingsManager settingsManager = SettingsManager.getInstance(this);
        // Sleep timeout in milliseconds from settings, with 30000 as the fallback passed to
        // Convertor. Example: a stored 60000 stops the socket a minute after the pause, and 0 or
        // less disables the stop.
        int time = Convertor.toInt32(settingsManager.getString(NameStrings.sleepTimeOut), 30000);
        if (time <= 0)
            return;
        // TimerTask runs on the Timer's own thread, so stopSocket is posted to the UI thread,
        // where WebView calls must run.
        stopSocketTimer = new Timer();
        stopSocketTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(() -> stopSocket());
            }
        }, time);
    }

    @Override
    protected void onStop() {
        // Leaving the foreground clears hasContentToShare and applicationIsActive before the base
        // class stops the activity.
        ConfigurationUtils.setBooleanSharedPreferenceValue(getInstance(), "hasContentToShare", false);
        ConfigurationUtils.setBooleanSharedPreferenceValue(this, "applicationIsActive", false);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigurationUtils.setBooleanSharedPreferenceValue(this, "applicationIsActive", true);
        // Returning before the timeout cancels the pending stop; purge removes the cancelled task
        // from the timer's queue.
        if (stopSocketTimer != null) {
            stopSocketTimer.cancel();
            stopSocketTimer.purge();
            stopSocketTimer = null;
        }
        // JavaScript is switched on again, and startSocket reloads the page only if the socket had
        // been stopped.
        if (belririaWebView != null) {
            belririaWebView.getSettings().setJavaScriptEnabled(true);
            startSocket();
        }
        // Without the web view (the intro or the scanner opens instead) nothing is handed to the page.
        if (belririaWebView == null)
            return;
        // Notification launches carry a nested bundle with pageUrl and openNotifFromRunningApp; it
        // is removed before use, so a later resume with the same intent does not open the page
        // again.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBundle("bundle") != null) {
            String pageUrl = Objects.requireNonNull(extras.getBundle("bundle")).getString("pageUrl");
            boolean openNotifFromRunningApp = Objects.requireNonNull(extras.getBundle("bundle")).getBoolean("openNotifFromRunningApp");
            getIntent().removeExtra("bundle");
            if (pageUrl != null && !pageUrl.isEmpty()) {
                // Waits 300 ms when the notification came from a running app or the app is
                // running, and 3000 ms otherwise, before loading the page URL.
                final int delay = (openNotifFromRunningApp || Utils.isAppRunning(MainActivity.this)) ? 300 : 3000;
                new Handler().postDelayed(() -> belririaWebView.loadUrl(pageUrl), delay);
            }
        } else if (extras != null && !extras.getBoolean("bundleRemoved")) {
            if (getIntent().getClipData() == null) return;
            int itemCount = Objects.requireNonNull(getIntent().getClipData()).getItemCount();
            sharedUris = new Uri[itemCount];
            isAllSharedUrisNull = true;
            for (int i = 0; i < itemCount; i++) {
                ClipData.Item item = Objects.requireNonNull(getIntent().getClipData()).getItemAt(i);
                if (item.getUri() != null) {
                    isAllSharedUrisNull = false;
                    sharedUris[i] = item.getUri();
                } else {
                    sharedText = item.getText().toString();
                }
            }
            // Text-only shares go to the page now; otherwise the page is only told content is
            // waiting and collects the URIs through the file chooser.
            if (isAllSharedUrisNull) {
                runOnUiThread(() -> getWebView().evaluateJavascript("angular.element(document.body).injector().get('services').nativeAppGetTextToShare(" + JSONObject.quote(String.valueOf(sharedText)) + ")", null));
            } else {
                runOnUiThread(() -> getWebView().evaluateJavascript("angular.element(document.body).injector().get('services').nativeAppHasContentToShare()", null));
            }
            // Replacing the extras with only bundleRemoved=true marks the share as handled, so a
            // later onResume with the same intent skips this branch.
            Bundle bundle = new Bundle();
            bundle.putBoolean("bundleRemoved", true);
            ConfigurationUtils.setBooleanSharedPreferenceValue(this, "hasContentToShare", true);
            getIntent().replaceExtras(bundle);
        }
    }

    /**
     * Callable from any thread; the window change is posted to the UI thread, and
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
     */
    public void setStatusBarColor(int color) {
        runOnUiThread(() -> {
            Window window = MainActivity.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes onResume, which runs after this, read notification or share
        // extras from it instead of the launch intent.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Resets the page's socket before teardown; getWebView returns null when the intro or
        // business path ran.
        WebView webView = getWebView();
        if (webView != null)
            webView.evaluateJavascript("angular.element(document.body).injector().get('services').resetSocketIO();", null);
        super.onDestroy();
    }
    //endregion

    public void refreshView(boolean isRecreated) {
        //try to recreate activity
        startCheckInternet(isRecreated);
        //get last version of web page from server
        loadWebView();
    }

    //Security measures for the Saderat bank version
    private void prepareSaderatBankPrerequisites() {
        //called if the application signature is not same as the original, prevents app start
        if (ConfigurationUtils.checkAppSignature(this) == 0)
            finish();
        // After the signature check, the root or emulator check runs and FLAG_SECURE is set on the
        // window, which blocks screenshots and hides the content in the recent apps screen.
        ConfigurationUtils.checkDeviceIsRootOrEmulator(this);
        //disable screen shot on the running application
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    private void prepareWebview() {
        // Starts the connectivity check and the page load together; the WebView stays invisible
        // until the check's callback shows it.
        startCheckInternet(false);
        //get last version of web page from server
        loadWebView();
    }

    /**
     * Opens the intro page that introduces the app if it hasn't been seen yet
     *
     * @return true if presenting intro pages is needed
     */
    private boolean shouldShowIntroPage() {
        // Shows the intro when fromIntro is missing or empty, or introVersion35Seen is false. The
        // seen flag is set at once, so on the next launch only fromIntro decides. The activity
        // finishes 1000 ms later from the Timer's thread, and onCreate returns without creating
        // the WebView.
        SettingsManager settingsManager = SettingsManager.getInstance(this);
        String isFromIntent = settingsManager.getString("fromIntro");
        boolean introVersion35Seen = ConfigurationUtils.getBooleanSharedPreferenceValue(this, "introVersion35Seen");
        if (isFromIntent == null || isFromIntent.isEmpty() || !introVersion35Seen) {
            ConfigurationUtils.setBooleanSharedPreferenceValue(this, "introVersion35Seen", true);
            startActivity(new Intent(this, IntroActivity.class));
            //finishes this activity after a second
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    finish();
                    timer.cancel();
                }
            };
            timer.schedule(timerTask, 1000);
            return true;
        }
        return false;
    }

    /**
     * @return true if the version is business version and no base url is entered yet.
     */
    private boolean shouldHandleBusinessVersion() {
        // The stored base URL must be a non-null string, since length() is called on it; a length
        // of 0 in the business build means no server has been configured yet.
        int baseUrlLen = ConfigurationUtils.getSharedPreferenceValue(this, NameStrings.baseUrl).length();
        // business version handling
        if (BelririaApplication._isBusinessVersion && baseUrlLen == 0) {
            //finish the app and start reading pages for barcode scanning
            startActivity(new Intent(this, QRActivity.class));
            finish();
            return true;
        } else if (BelririaApplication._isBusinessVersion) {
            //if is the business version, register the saved device token with the server
            ServerUtilities.register(this, ConfigurationUtils.getSharedPreferenceValue(this, "regId"), false);
        }
        return false;
    }

    /**
     * Created as a field because registerForActivityResult must be called before the activity
     * starts. On grant, the Firebase token is saved under TOKEN and regId and registered with
     * true; on a denial the prompt is shown once more, and a second denial ends it because
     * notificationPermissionAskedAgain stays true.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) { //app send notification
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
                        String savedToken = instanceIdResult.getToken();
                        SettingsManager.getInstance(MainActivity.this).saveString("TOKEN", savedToken);
                        ConfigurationUtils.setSharedPreferenceValue(MainActivity.this, "regId", savedToken);
                        ServerUtilities.register(this, savedToken, true);
                    });
                } else if (!notificationPermissionAskedAgain) { //still not granted: asked once more, as a refusal for good answers at once
                    notificationPermissionAskedAgain = true;
                    askNotificationPermission();
                }
            });

    // handle notifs for android version > 12
    private void askNotificationPermission() {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and above the prompt is launched only when shouldShowRationale is
            // false; otherwise nothing is requested here. Below 13 there is no runtime
            // notification permission, so the token is fetched and registered directly, as in the
            // granted path.
            if (!NotificationApiHelper.shouldShowRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        } else {
            // handle notifs for android version < 13
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
                String savedToken = instanceIdResult.getToken();
                SettingsManager.getInstance(MainActivity.this).saveString("TOKEN", savedToken);
                ConfigurationUtils.setSharedPreferenceValue(MainActivity.this, "regId", savedToken);
                ServerUtilities.register(this, savedToken, true);
            });
        }
    }

    /**
     * setting up webview
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    private void setUpWebViewSettings(WebView belririaWebView) {
        final WebSettings webSettings = belririaWebView.getSettings();
        // Wide viewport with overview mode fits the page width to the screen; pinch zoom is on,
        // while setDisplayZoomControls(false) hides the on-screen zoom buttons.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Lets media start playing without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // DOM storage and the web database give the page its local storage.
        webSettings.setDomStorageEnabled(true);
        //allow to read files from medias(like downloads file)
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        webSettings.setDatabaseEnabled(true);//enable web database storage
        webSettings.setDisplayZoomControls(false);
    }

    private void stopSocket() {
        try {
            if (belririaWebView != null) {
                // Calls the page's resetSocketIO and sets socketStopped so the next startSocket
                // reloads the page. Any exception is printed and swallowed, and the flag is left
                // unchanged.
                belririaWebView.evaluateJavascript("angular.element(document.body).injector().get('services').resetSocketIO();", null);
                socketStopped = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startSocket() {
        // Reloading the page restarts the web client, including its socket; the flag is cleared
        // whether or not a reload was posted.
        if (socketStopped) {
            runOnUiThread(() -> belririaWebView.reload());
        }
        socketStopped = false;
    }


    /**
     * Starts a thread and try to send request and checks if internet is accessible.
     * If isRecreated is true, it recreate webView otherwise just changes its visibility
     */
    private void startCheckInternet(final boolean isRecreated) {
        UrlController urlController = new UrlController(MainActivity.this, (webRequest, response) -> {
            // A null response or one shorter than 10 characters counts as offline: this activity
            // finishes, any existing error page is finished, and a fresh error page starts.
            // Example: an empty body fails the check, while a normal page body passes.
            if (response == null || response.length() < 10) {
                runOnUiThread(() -> {
                    MainActivity.this.finish();
                    if (InternetErrorPage.getInstance() != null)
                        InternetErrorPage.getInstance().finish();
                    startActivity(new Intent(MainActivity.this, InternetErrorPage.class));
                    belririaWebView.setVisibility(View.INVISIBLE);
                });
                return;
            }
            // With isRecreated true, InternetErrorPage.getInstance() must be non-null: the error
            // page finishes and starts a new MainActivity. Otherwise any error page is closed and
            // the WebView is shown on the UI thread.
            if (isRecreated) {
                InternetErrorPage.getInstance().finish();
                Intent intent = new Intent(InternetErrorPage.getInstance(), MainActivity.class);
                InternetErrorPage.getInstance().startActivity(intent);
            } else {
                if (InternetErrorPage.getInstance() != null)
                    InternetErrorPage.getInstance().finish();
                runOnUiThread(() -> belririaWebView.setVisibility(View.VISIBLE));
            }
        });
        urlController.start();
    }
}
