/*
 * Builds the app's server and login URLs from one of two roots: values read from shared
 * preferences when BelririaApplication._isBusinessVersion is set, and the fixed constants
 * otherwise. A lazily created singleton computes the five URL fields when it is constructed.
 * resetUrls recomputes them, so a later change to the flag or the stored roots reaches these
 * fields only through it. Each root lookup also records the root it chose, so getMainServiceUrl
 * and getMainClientUrl report the values used by the most recent build. The integer constants are
 * request and result codes with no link to the URLs.
 */
package org.belriria.utils;

import org.belriria.BelririaApplication;

public class AppsConstant {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AppsConstant Instance = null;

    private static final String _URL_BASE_APP = "https://app.service.example";
    private static final String _URL = "https://office.service.example";
    public static final int REQUEST_CODE_LOLIPOP = 1;
    public static final int RESULT_CODE_ICE_CREAM = 2;
    public static final int SELECT_CAMERA = 3;
    public static final int REQUEST_CODE_File = 33;
    public static final int _REQUEST_VIDEO_CALL_PERMISSION = 2020;
    public static final int _REQUEST_PUSH_TO_TALK_PERMISSION = 2021;

    /**
     * These run in declaration order during construction, and each call rereads the root. Their
     * values therefore reflect the preference state at the moment getInstance first builds the
     * object.
     */
    public String _GCM_SERVER_URL = getUrlBaseApp() + "/capi/device/register";
    public String _URL_BASE_CONFIGURATION = getUrlBaseApp() + "/capi/device/info";
    public String _URL_LAST_STATUS = getUrlBaseApp() + "/capi/device/lastStatus";
    public String _URL_LOGIN = getUrlApp() + "/#/lg/login";
    public String _URL_LOGIN_SIMPLE = getUrlApp() + "/simple";

    public static AppsConstant getInstance() {
        AppsConstant constant = Instance;
        if (constant == null) {
            synchronized (AppsConstant.class) {
                constant = Instance;
                if (constant == null) {
                    constant = new AppsConstant();
                    Instance = constant;
                }
            }
        }
        return Instance;
    }

    private String getUrlBaseApp() {
        String mainServiceUrl;

        if (BelririaApplication._isBusinessVersion) {
            mainServiceUrl = ConfigurationUtils.getSharedPreferenceValue(BelririaApplication.applicationContext, NameStrings.baseUrl);
        } else {
            mainServiceUrl = _URL_BASE_APP;
        }
        // The chosen root is recorded as a side effect. mainServiceUrl has no initializer, so the
        // value stored here during field initialization survives construction.
        setMainServiceUrl(mainServiceUrl);
        return mainServiceUrl;
    }

    private String getUrlApp() {
        String mainClientUrl;
        if (BelririaApplication._isBusinessVersion) {
            mainClientUrl = ConfigurationUtils.getSharedPreferenceValue(BelririaApplication.applicationContext, NameStrings.appUrl);
        } else {
            mainClientUrl = _URL;
        }
        setMainClientUrl(mainClientUrl);
        return mainClientUrl;
    }

    /**
     * Repeats the initializer expressions. Without this call the fields keep the values computed
     * at first construction.
     */
    public void resetUrls() {
        _GCM_SERVER_URL = getUrlBaseApp() + "/capi/device/register";
        _URL_BASE_CONFIGURATION = getUrlBaseApp() + "/capi/device/info";
        _URL_LAST_STATUS = getUrlBaseApp() + "/capi/device/lastStatus";
        _URL_LOGIN = getUrlApp() + "/#/lg/login";
        _URL_LOGIN_SIMPLE = getUrlApp() + "/simple";
    }

    private String mainClientUrl;

    private void setMainClientUrl(String mainClientUrl) {
        this.mainClientUrl = mainClientUrl;
    }

    public String getMainClientUrl() {
        return mainClientUrl;
    }

    private String mainServiceUrl;

    private void setMainServiceUrl(String mainServiceUrl) {
        this.mainServiceUrl = mainServiceUrl;
    }

    public String getMainServiceUrl() {
        return mainServiceUrl;
    }
}
