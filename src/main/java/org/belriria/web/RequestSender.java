/*
 * Sends one HTTP request on its own thread and hands the body and any Set-Cookie value to a
 * RequestListener. run() picks a path from the action code and the app-wide
 * BelririaApplication._isConnectionUnsafe flag: either getUrl/postUrl, which open a
 * HttpURLConnection through connect() and read it with readContent(), or
 * getUnsafeUrl/postUnsafeUrl, which use OkHttp. A cookie received on the HttpURLConnection path
 * replaces the cookie field, and run() then persists it under the shared-preference key "cookie".
 * The static _WaitClosed flag is shared by every instance and lets a subclass abort a transfer,
 * while readContent and the two dialog hooks are meant to be overridden.
 */
package org.belriria.web;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belriria.BelririaApplication;
import org.belriria.utils.ConfigurationUtils;

/**
 * بار کردن یک آدرس در
 * یک ترد
 */
public class RequestSender extends Thread {
    /**
     * Action codes read by run(); any other value matches neither branch, so the listener gets two
     * empty strings.
     */
    public static final int _POST = 1;
    public static final int _GET = 0;
    /**
     * Character buffer size for the BufferedReader in readContent; _BUFFER starts from it and,
     * being static, applies to every instance.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 1024;
    // Attributes -----------------------------------------------------------------------------------------------------
    protected static boolean _WaitClosed;

    /**
     * Always sent as "Bearer " plus this value, so with the default empty token the header still
     * goes out as just "Bearer ".
     */
    protected String AuthorizationToken = "";
    /**
     * Sent as the x-token header by connect() and getUnsafeUrl(), but not by postUnsafeUrl().
     */
    protected String xToken = "";
    protected Context _Activity;
    protected static int _BUFFER = DEFAULT_BUFFER_SIZE;
    /**
     * Cleared by the constructor; getUrl, postUrl and readContent give up the request and return
     * null once it is set.
     */
    protected boolean _Canceled;
    public RequestListener listener;
    public int action;
    public String url;
    /**
     * Sent as the Cookie header. When it is null or empty, connect() and the OkHttp paths load the
     * stored "cookie" preference into it, and a Set-Cookie value in a HttpURLConnection response
     * overwrites it.
     */
    public String cookie;
    /**
     * cookieURL and syncCookie are read only by run(), and only when a newly received cookie
     * differs from the stored one.
     */
    protected String cookieURL;
    protected boolean syncCookie;
    /**
     * Appended after "?" for a GET and written as the UTF-8 body for a POST; a POST with null or
     * empty params is sent as a GET instead.
     */
    public String params;
    /**
     * When the user name is non-null, connect() installs a process-wide default Authenticator with
     * these credentials, turning a null password into "".
     */
    public String _AuthenticatorUserName;
    public String _AuthenticatorPassword;

    /**
     * A null activity leaves _Activity null. Setting the static _WaitClosed to false means
     * creating any new sender also clears an abort left by an earlier one.
     */
    public RequestSender(String path, int action, Context activity) {
        if (activity != null)
            _Activity = activity;
        this.url = path;
        this.action = action;
        _WaitClosed = false;
        _Canceled = false;
    }

    public RequestSender(String path, String params, int action, RequestListener lis, Context activity) {
        this(path, action, activity);
        this.params = params;
        this.listener = lis;
    }

    /**
     * Runs on this worker thread, so the listener is called off the UI thread.
     */
    @Override
    public void run() {
        String[] ret = null;
        if (action == _GET) {

            if (BelririaApplication._isConnectionUnsafe)
                ret = getUnsafeUrl();
            else
                ret = getUrl();
        }
        else if (action == _POST) {
            // Example: action _POST with params "" goes through getUrl() as a plain GET with no
            // query string.
            if (params != null && !params.isEmpty()) {
                if (BelririaApplication._isConnectionUnsafe)
                    ret = postUnsafeUrl();
                else
                    ret = postUrl();
            }
            else {
                if (BelririaApplication._isConnectionUnsafe)
                    ret = getUnsafeUrl();
                else
                    ret = getUrl();
            }
        }

        // Aborted or failed requests return a null array; replacing it keeps the listener call
        // below from indexing null, though ret[0] may still be null when readContent found no
        // body.
        if (ret == null) {
            ret = new String[2];
            ret[0] = "";
            ret[1] = "";
        }

        if (listener != null) {
            // Example: stored "a=1", received "a=2" → "a=2" is saved and, if syncCookie is set,
            // synced for cookieURL; an equal cookie causes no write.
            if (cookie != null && !cookie.isEmpty()) {
                String t = ConfigurationUtils.getSharedPreferenceValue(_Activity, "cookie");
                if (!t.equals(cookie)) {
                    ConfigurationUtils.setSharedPreferenceValue(_Activity, "cookie", cookie);
                    if (syncCookie) {
                        ConfigurationUtils.syncCookies(_Activity, cookieURL);
                    }
                }
            }
            listener.gotResponse(this, ret[0], ret[1]);

        }

    }

    // FONCTIONS PUBLIQUES

    public String[] postUrl() {
        // Returns {body, Set-Cookie value}, or null when _WaitClosed or _Canceled stops it or when
        // any IOException occurs.
        HttpURLConnection httpUrlConnection = null;
        try {

            // Checked before opening a connection so an aborted dialog costs no network round
            // trip.
            if (_WaitClosed) {
                dismissWaitDialog();
                return null;
            }
            httpUrlConnection = connect("POST", url);
            // connect() has already connected, so the connection is closed before returning.
            if (_WaitClosed || _Canceled) {
                httpUrlConnection.disconnect();
                dismissWaitDialog();
                return null;
            }

            OutputStream os = httpUrlConnection.getOutputStream();
            byte[] input = params.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            InputStream inputStream;

            // For a non-200 status the error stream is used; if it is null, getInputStream() is
            // tried, which for error statuses can throw an IOException that ends in null.
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                inputStream = httpUrlConnection.getInputStream();
            else {
                inputStream = httpUrlConnection.getErrorStream();
                if (inputStream == null) {
                    inputStream = httpUrlConnection.getInputStream();
                }
            }
            // HttpURLConnection returns only the last value when the header appears more than
            // once.
            String cookieInResponse = httpUrlConnection.getHeaderField("set-cookie");

            if (cookieInResponse != null && !cookieInResponse.isEmpty()) {
                cookie = cookieInResponse;
            }

            return new String[]{readContent(httpUrlConnection, inputStream), cookieInResponse};
        }
        catch (IOException e) {
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
        return null;
    }



    /**
     * readLine() strips line breaks and the lines are appended with nothing between them, so a
     * body "a\nb" comes back as "ab". Returns null for a null stream, an empty body, or a read
     * interrupted by _WaitClosed or _Canceled; the connection is disconnected in the last two
     * cases and after a full read.
     */
    protected String readContent(HttpURLConnection httpUrlConnection, InputStream inputStream) throws IOException {
        if (inputStream == null)
            return null;
        BufferedReader bR = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), _BUFFER);
        StringBuilder sB = new StringBuilder();
        String line;

        while ((line = bR.readLine()) != null) {
            if (_WaitClosed || _Canceled) {
                dismissWaitDialog();
                httpUrlConnection.disconnect();
                return null;
            }
            sB.append(line);
        }
        httpUrlConnection.disconnect();

        if (sB.length() > 0)
            return sB.toString();
        return null;

    }

    /**
     * Headers, method and timeouts are all set before connect(), since HttpURLConnection rejects
     * such changes once connected; the returned connection is already connected.
     */
    protected HttpURLConnection connect(String method, String url) throws IOException {


        if (_AuthenticatorUserName != null) {
            if (_AuthenticatorPassword == null)
                _AuthenticatorPassword = "";
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {

                    return new PasswordAuthentication(_AuthenticatorUserName, _AuthenticatorPassword.toCharArray());
                }
            });
        }
        URL pageURL = new URL(url);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) pageURL.openConnection();

        if (cookie != null && !cookie.isEmpty()) {
            httpUrlConnection.setRequestProperty("Cookie", cookie);
        }
        else {
            // The stored value replaces the field, so later calls on this sender reuse it without
            // reading preferences again.
            cookie = ConfigurationUtils.getSharedPreferenceValue(_Activity, "cookie");
            if (!cookie.isEmpty()) {
                httpUrlConnection.setRequestProperty("Cookie", cookie);
            }
        }

        httpUrlConnection.setRequestProperty("Authorization", "Bearer " + AuthorizationToken);
        httpUrlConnection.setRequestProperty("x-token", xToken);

        httpUrlConnection.setRequestMethod(method);
        setTimeout(httpUrlConnection);
        // Any method other than "GET" enables output, which postUrl needs before it can call
        // getOutputStream().
        if (method.compareTo("GET") != 0) {
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
        }
        httpUrlConnection.connect();
        return httpUrlConnection;
    }

    /**
     * 30 s to connect and 60 s between reads; a timeout surfaces as an IOException that the
     * callers turn into a null result.
     */
    protected void setTimeout(HttpURLConnection httpUrlConnection) {
        httpUrlConnection.setConnectTimeout(30000);
        httpUrlConnection.setReadTimeout(60000);

    }

    /**
     * Builds a new client on every call, with an SSLContext initialised from the default trust
     * managers, of which the first is cast to X509TrustManager for OkHttp. Any failure is rethrown
     * as a RuntimeException, which ends run() before the listener is called.
     */
    private OkHttpClient getUnsafeOkHttpClient() {
        try {

            // The platform's default trust managers check the server's certificate chain, and
            // OkHttp's default hostname verifier checks its names.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);

            return builder.build();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes synchronously and ignores _WaitClosed and _Canceled. The second element is always
     * "", and an IOException yields an empty body rather than null.
     */
    public String[] getUnsafeUrl() {
        OkHttpClient unsafeOkHttpClient = getUnsafeOkHttpClient();

        if (cookie == null || cookie.isEmpty())
            cookie = ConfigurationUtils.getSharedPreferenceValue(_Activity, "cookie");
        Request.Builder okHttpRequestBuilder = new Request.Builder()
                .url(params != null && !params.isEmpty() ? url + "?" + params : url)
                .addHeader("Authorization", "Bearer " + AuthorizationToken)
                .addHeader("x-token", xToken);
        if (!cookie.isEmpty())
            okHttpRequestBuilder.addHeader("Cookie", cookie);
        Request okHttpRequest = okHttpRequestBuilder.build();

        String resultContent = "";
        try (Response response = unsafeOkHttpClient.newCall(okHttpRequest).execute()) {
            resultContent = response.body().string();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return new String[]{resultContent, ""};
    }

    /**
     * The three branches build the same POST and differ only in whether a Cookie header is added:
     * from the field first, otherwise from the stored preference, otherwise none.
     */
    public String[] postUnsafeUrl() {
        OkHttpClient unsafeOkHttpClient = getUnsafeOkHttpClient();

        RequestBody requestBody = RequestBody.create(params.getBytes(StandardCharsets.UTF_8));
        Request okHttpRequest = null;
        if (cookie != null && !cookie.isEmpty()) {
            okHttpRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer "+AuthorizationToken)
                    .addHeader("Cookie" , cookie)
                    .build();
        }else {
            cookie = ConfigurationUtils.getSharedPreferenceValue(_Activity, "cookie");
            if (!cookie.isEmpty()) {
                okHttpRequest = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .addHeader("Authorization", "Bearer "+AuthorizationToken)
                        .addHeader("Cookie" , cookie)
                        .build();
            }
        }
        if (okHttpRequest == null) {
            okHttpRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer "+AuthorizationToken)
                    .build();
        }

        String resultContent = "";
        try (Response response = unsafeOkHttpClient.newCall(okHttpRequest).execute()) {
            resultContent = response.body().string();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return new String[]{resultContent, ""};
    }

    /**
     * Same flow as postUrl, but a non-200 status uses only the error stream, which can be null and
     * then gives a null body. A MalformedURLException is swallowed without a trace, other
     * IOExceptions are printed, and both return null.
     */
    public String[] getUrl() {

        try {
            String address = url;
            if (params != null && !params.isEmpty()) {
                address += "?" + params;
            }
            if (_WaitClosed) {
                dismissWaitDialog();
                return null;
            }
            HttpURLConnection httpUrlConnection = connect("GET", address);
            if (_WaitClosed || _Canceled) {
                dismissWaitDialog();
                httpUrlConnection.disconnect();
                return null;
            }
            int serverResponseCode = httpUrlConnection.getResponseCode();
            InputStream is = null;
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                is = httpUrlConnection.getInputStream();
            }
            else {
                is = httpUrlConnection.getErrorStream();
            }

            String cookieInResponse = httpUrlConnection.getHeaderField("set-cookie");

            if (cookieInResponse != null && !cookieInResponse.isEmpty()) {
                cookie = cookieInResponse;
            }

            return new String[]{readContent(httpUrlConnection, is), cookieInResponse};
        }
        catch (MalformedURLException e) {

        }

        catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Empty hook; postUrl, getUrl and readContent call it when a request is aborted, and
     * RequestSenderZip overrides it to close its progress dialog.
     */
    public void dismissWaitDialog() {

    }

    public void showWaitDialog() {

    }

    public Context getContext() {
        return _Activity;
    }

    // Listener -------------------------------------------------------------------------------------------------------
    public interface RequestListener {
        /**
         * response can be null or "", and cookieInResponse is "" on the OkHttp paths and null when
         * a HttpURLConnection response had no Set-Cookie header.
         */
        void gotResponse(RequestSender requestSender, String response, String cookieInResponse);
    }

}
