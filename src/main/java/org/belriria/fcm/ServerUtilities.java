package org.belriria.fcm;

import android.app.Activity;
import android.content.Context;

import java.util.Vector;

import org.belriria.utils.AppsConstant;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;
import org.belriria.web.RequestSender;
import org.belriria.web.WebRequest;
import org.belriria.web.WebRequestParam;

/**
 * Registers the device's push token, with the profile the page set, at the organisation's server.
 */
public class ServerUtilities {
    /**
     * Sends the token it is given with the saved profile; an empty token is never sent.
     */
    public static void register(Context context, String regId, boolean force) {
        if (regId == null || regId.isEmpty()) {
            return;
        }
        SettingsManager settingsManager = SettingsManager.getInstance(context);
        String userId = settingsManager.getString(NameStrings.USER_ID);
        String workSpace = settingsManager.getString(NameStrings.WORK_SPACE);
        Vector<WebRequestParam> params = new Vector<>();
        params.add(new WebRequestParam("regId", regId));
        params.add(new WebRequestParam("userId", userId));
        params.add(new WebRequestParam("workSpace", workSpace));
        params.add(new WebRequestParam("os", "android"));
        new WebRequest(AppsConstant.getInstance()._GCM_SERVER_URL, RequestSender._POST, (Activity) context, (requestSender, response) -> {
        }, params).start();
    }
}
