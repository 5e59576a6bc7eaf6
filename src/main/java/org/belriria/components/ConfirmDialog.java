/*
 * A two-button confirmation dialog that shows a header and a message and sends each button to an
 * optional listener. The constructors chain down to the full one. It sets the font size and
 * typeface, inflates the layout, binds the views in initComponents, then attaches listeners and
 * text in initGraphics. Subclasses may override either step or pass their own layout, which needs
 * the same view ids.
 */
package org.belriria.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Objects;

import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;

public class ConfirmDialog extends Dialog {
    protected OnOkDialogListener okClick;
    protected TextView lblConfirmHeader;
    protected TextView lblConfirmText;
    protected String header;
    protected String text;
    private final OnOkDialogListener cancelClick;
    public float fontSize;
    public Typeface font;
    public Button btnConfirmCancel;
    public Button btnConfirmOk;
    public ViewGroup llConfirm;

    public ConfirmDialog(final Context context, final String text, final String header, final OnOkDialogListener okClick) {
        this(context, text, header, okClick, null);
    }

    public ConfirmDialog(final Context context, final String text, final String header, OnOkDialogListener okClick, OnOkDialogListener cancelClick) {
        this(context, text, header, okClick, cancelClick, R.layout.dialog_confirm, 0, null);
    }

    /**
     * A font size of zero or less means the size is derived as START_SIZE times the activity's
     * text-size factor. That path casts the context to Activity, so a plain Context fails there.
     */
    public ConfirmDialog(Context context, String text, String header, OnOkDialogListener okClick, OnOkDialogListener cancelClick, int layout, int _fontSize, Typeface _font) {
        super(context);
        fontSize = _fontSize;
        if (_fontSize <= 0) {
            fontSize = ConfigurationUtils.START_SIZE * ConfigurationUtils.getTextSizeDifferent((Activity) context);
        }
        font = _font;
        // Window features must be requested before setContentView. The layout must be set before
        // initComponents looks up the views, which initGraphics then uses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.text = text;
        this.header = header;
        this.okClick = okClick;
        this.cancelClick = cancelClick;
        setContentView(layout);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initComponents();
        initGraphics();
        setCanceledOnTouchOutside(false);
        ConfigurationUtils.setDimAmount(this);
    }

    protected void initGraphics() {
        // With no cancel listener the button just dismisses. With one, closing the dialog is left
        // to the listener, which receives this dialog.
        btnConfirmCancel.setOnClickListener(view -> {
            if (cancelClick != null) {
                cancelClick.onOkClick(ConfirmDialog.this);
            } else {
                dismiss();
            }
        });

        btnConfirmOk.setOnClickListener(v -> {
            if (okClick != null) {
                okClick.onOkClick(ConfirmDialog.this);
            } else {
                dismiss();
            }
        });
        lblConfirmHeader.setText(header);
        lblConfirmText.setText(text);
    }

    protected void initComponents() {
        lblConfirmHeader = findViewById(R.id.lblConfirmHeader);
        lblConfirmText = findViewById(R.id.lblConfirmText);
        btnConfirmCancel = findViewById(R.id.btnConfirmCancel);
        btnConfirmOk = findViewById(R.id.btnConfirmOk);
        llConfirm = findViewById(R.id.llConfirm);
        // A null typeface argument falls back to the shared label font; the font and size are
        // applied to the views under llConfirm.
        Typeface fnt = font;
        if (fnt == null) {
            fnt = ConfigurationUtils.getLabelFont(getContext());
        }

        ConfigurationUtils.initTypefaces(llConfirm, fnt);
        ConfigurationUtils.initFontSize(llConfirm, fontSize);
    }
}
