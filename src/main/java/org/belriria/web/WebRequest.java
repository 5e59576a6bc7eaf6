/*
 * Turns RequestSender into a two-argument callback API: every instance is its own RequestListener
 * and forwards each response to a ResponseListener. A process-wide static cookie links requests,
 * since each new request starts with getCookie() and any non-null Set-Cookie value from a response
 * replaces it. Parameters come from a Vector of WebRequestParam joined with "&", and each body
 * read resets the shared showMessageCount.
 */
package org.belriria.web;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

public class WebRequest extends RequestSender implements RequestSender.RequestListener {

    /**
     * Uses _POST with empty params, which run() sends as a GET.
     */
    public WebRequest(String path, Activity activity, ResponseListener listener) {
        this(path, RequestSender._POST, activity, listener);


    }

    public WebRequest(String address, int action, Activity activity, ResponseListener listener, Vector<WebRequestParam> params) {
        super(address, action, activity);
        this.params = makeParams(params);
        this._webListener = listener;
        this.listener = this;
        // The static cookie starts out null, in which case connect() falls back to the stored
        // preference.
        this.cookie = getCookie();
    }

    public WebRequest(String address, String xToken, Activity activity, ResponseListener listener, Vector<WebRequestParam> params) {
        super(address, _GET, activity);
        this.params = makeParams(params);
        this._webListener = listener;
        this.listener = this;
        this.xToken = xToken;
        this.cookie = getCookie();
    }

    public WebRequest(String path, int action, Activity activity, ResponseListener listener) {
        this(path, action, activity, listener, new Vector<WebRequestParam>());
    }

    /**
     * The second string is passed to the xToken constructor, so it becomes the x-token header and
     * the request is a GET with no parameters.
     */
    public WebRequest(String address, String params, Activity activity, ResponseListener listener) {
        this(address, params, activity, listener, new Vector<WebRequestParam>());
    }

    protected static int showMessageCount = 0;
    private static String _cookie;

    public static String getCookie() {
        return _cookie;
    }

    @Override
    protected String readContent(HttpURLConnection httpUrlConnection, InputStream inputStream) throws IOException {
        String result = super.readContent(httpUrlConnection, inputStream);
        // Static and reset after every read, including aborted or empty ones, so it is shared by
        // all requests.
        showMessageCount = 0;
        return result;
    }

    public static void setCookie(String cookie) {

        _cookie = cookie;
    }


    /**
     * The OkHttp paths pass "", which is non-null, so they reset the static cookie to "" and the
     * next request falls back to the stored preference.
     */
    public void gotResponse(RequestSender requestSender, String response, String cookieInResponse) {

        if (cookieInResponse != null) {
            setCookie(cookieInResponse);
        }
        _webListener.gotResponse(requestSender, response);
    }

    /**
     * Example: items rendering as "a=1" and "b=2" build "&a=1&b=2", and substring(1) returns
     * "a=1&b=2"; an empty vector returns "".
     */
    public static String makeParams(Vector<WebRequestParam> params) {
        StringBuilder param = new StringBuilder();
        for (WebRequestParam item : params) {
            param.append("&").append(item.toString());
        }
        if (param.length() > 0) {
            return param.substring(1);
        }
        return "";
    }

    // Attributes -----------------------------------------------------------------------------------------------------
    protected final ResponseListener _webListener;


    // Listener -------------------------------------------------------------------------------------------------------
    public interface ResponseListener {
        /**
         * response is null when nothing could be read, and "" after an OkHttp failure.
         */
        void gotResponse(RequestSender requestSender, String response);
    }
}
