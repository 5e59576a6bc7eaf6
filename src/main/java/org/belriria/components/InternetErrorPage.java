/*
 * An offline screen that offers a retry and, in the business build only, a way to the QR scanner.
 * It publishes itself through a static instance so other code can reach it. Retry is handed to the
 * main activity's refreshView.
 */
package org.belriria.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.belriria.BelririaApplication;
import org.belriria.library.R;
import org.belriria.pages.MainActivity;
import org.belriria.pages.QRActivity;
import org.belriria.utils.ConfigurationUtils;

public class InternetErrorPage extends Activity implements View.OnClickListener {

    /**
     * Set in each onCreate to the newest instance; getInstance returns null until one has been
     * created.
     */
    public static InternetErrorPage _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_no_enternet);
        _instance = this;
        init();
    }

    private void init() {
        // Outside the business build the scan button is hidden, though it still gets a font and a
        // listener below.
        if (!BelririaApplication._isBusinessVersion) {
            View scanAgainButton = findViewById(R.id.btnScanAgain);
            scanAgainButton.setVisibility(View.GONE);
        }

        float fontSize = ConfigurationUtils.START_SIZE * ConfigurationUtils.getTextSizeDifferent(this);
        ViewGroup root_view = findViewById(R.id.no_connection_view);
        Typeface labelFont = ConfigurationUtils.getLabelFont(this);
        ConfigurationUtils.initTypefacesAndSize(root_view, labelFont, fontSize);
        TextView no_connection = findViewById(R.id.no_connection);
        Button btnRetry = findViewById(R.id.btnRetry);
        Button btnScanAgain = findViewById(R.id.btnScanAgain);
        // The heading is 1.2 times the base size, set after the shared sizing so that it overrides
        // it.
        no_connection.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSize * 1.2));
        no_connection.setTypeface(ConfigurationUtils.getCommonLabelFont(this, "kalameh/KalamehFaNum-Bold.ttf"));
        btnRetry.setTypeface(ConfigurationUtils.getCommonLabelFont(this, "kalameh/KalamehFaNum-Medium.ttf"));
        btnScanAgain.setTypeface(ConfigurationUtils.getCommonLabelFont(this, "kalameh/KalamehFaNum-Medium.ttf"));
        btnRetry.setOnClickListener(this);
        btnScanAgain.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRetry) {
            // Swapping the icon for a spinner and disabling the button stops repeated taps while
            // the refresh runs; nothing here enables it again.
            findViewById(R.id.pbWait).setVisibility(View.VISIBLE);
            findViewById(R.id.ivIcon).setVisibility(View.INVISIBLE);
            v.setEnabled(false);
            MainActivity.getInstance().refreshView(true);
        } else if (v.getId() == R.id.btnScanAgain) {
            // Opens the scanner on top of this page without finishing it.
            Intent i = new Intent(InternetErrorPage.this, QRActivity.class);
            startActivity(i);
        }
    }

    public static InternetErrorPage getInstance() {
        return _instance;
    }
}
