/*
 * Reads an organisation QR code through the camera and switches the app to the addresses it holds.
 * The camera is started on resume only when permission is already granted; otherwise the
 * permission check asks, and onRequestPermissionsResult starts it. handleResult parses the code as
 * JSON. It resumes scanning when there is no baseUrl, and otherwise saves both URLs, resets
 * AppsConstant and opens MainActivity.
 */
package org.belriria.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.zxing.Result;

import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.NameStrings;

/**
 * Scans the organisation's QR code, {"baseUrl": ..., "appUrl": ...}, keeps both addresses and opens
 * MainActivity. A code without a baseUrl is passed over and scanning goes on.
 */
public class QRActivity extends Activity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume, so results always reach this activity.
        scannerView.setResultHandler(this);
        // When the permission is missing, this call also requests it, and the camera starts later
        // in onRequestPermissionsResult.
        if (ConfigurationUtils.isPermissionGranted(this, Manifest.permission.CAMERA)) {
            scannerView.startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not checked, so any granted first permission starts the camera.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera on pause; onResume starts it again.
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        String baseUrl = "";
        String appUrl = "";
        // Text that isn't JSON leaves baseUrl empty, so it is handled like a code without one.
        try {
            JSONObject code = new JSONObject(rawResult.getText());
            baseUrl = code.optString(NameStrings.baseUrl);
            appUrl = code.optString(NameStrings.appUrl);
        } catch (JSONException ignored) {
        }
        if (baseUrl.isEmpty()) {
            // The scanner stops its preview after delivering a result, so it must be resumed
            // before it can read the next code.
            scannerView.resumeCameraPreview(this);
            return;
        }
        ConfigurationUtils.setSharedPreferenceValue(this, NameStrings.baseUrl, baseUrl);
        ConfigurationUtils.setSharedPreferenceValue(this, NameStrings.appUrl, appUrl);
        // Called only after both new values are stored in preferences.
        AppsConstant.getInstance().resetUrls();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps the scanner out of the back stack once MainActivity opens.
        finish();
    }
}
