/*
 * Shows a bottom-anchored sheet that lets the user answer a WebView file-chooser request with the
 * camera, an image picker or a general file picker. Each choice starts an external activity
 * through the owning MainActivity under its own request code (SELECT_CAMERA, REQUEST_CODE_LOLIPOP
 * or REQUEST_CODE_File), so the activity's result handling delivers the picked content. Every
 * launch first sets the activity's _noPause flag, and the dialog dismisses itself once the launch
 * is under way. The camera path may wait for a permission grant through the activity's
 * extraActivityResult callback.
 */
package org.belriria.components;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Objects;

import org.belriria.library.R;
import org.belriria.pages.MainActivity;
import org.belriria.pages.NoneAc;
import org.belriria.utils.AppsConstant;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.IntentUtils;
import org.belriria.utils.NameStrings;
import org.belriria.utils.SettingsManager;

public class TakePhotoDialog extends Dialog {

    private final WebChromeClient.FileChooserParams fileChooserParams;
    private final MainActivity _context;
    public MainActivity.ExtraActivityResult _ExtraActivityResult;

    /**
     * From Android M upward the capture URI comes from IntentUtils and is kept both on the
     * activity's takePhotoURI field and in preferences under accountant_pic, with the crop flag
     * set to true. Below M an IMAGE_CAPTURE intent writes to a content URI whose path is saved
     * under IMAGE_CAPTURE_SAVED. Both paths use the SELECT_CAMERA request code.
     */
    private void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConfigurationUtils.setBooleanSharedPreferenceValue(_context, NameStrings.crop, true);
            _context._noPause = true;
            _context.takePhotoURI = IntentUtils.openCameraIntent(_context, AppsConstant.SELECT_CAMERA);
            ConfigurationUtils.setSharedPreferenceValue(_context, NameStrings.accountant_pic, _context.takePhotoURI.toString());
            ConfigurationUtils.hideKeyboard(_context, _context.getCurrentFocus());
        } else {
            final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            Uri uri = IntentUtils.getImageContentUri(_context);
            SettingsManager.getInstance(_context).saveString("IMAGE_CAPTURE_SAVED", uri.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            _context._noPause = true;
            try {
                intent.putExtra("return-data", true);
                _context.startActivityForResult(intent, AppsConstant.SELECT_CAMERA);
            } catch (final ActivityNotFoundException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal dismissal, NoneAc is started for a result with request code 0; tapping
        // the backdrop goes through this same method.
        super.onBackPressed();
        Intent intent = new Intent(_context, NoneAc.class);
        _context.startActivityForResult(intent, 0);
    }

    public TakePhotoDialog(final MainActivity context, final WebChromeClient.FileChooserParams fileChooserParams) {
        super(context, R.style.CustomDialogTheme);
        this.fileChooserParams = fileChooserParams;
        _context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.take_a_photo_form);

        // set ll width
        LinearLayout ll = findViewById(R.id.llPhotoTake);
        FrameLayout.LayoutParams ll_layout = (FrameLayout.LayoutParams) ll.getLayoutParams();
        // Label size scaled by the user's text-size setting; it is applied as two thirds of this
        // value at the end of the constructor.
        float fontSize = ConfigurationUtils.START_SIZE * ConfigurationUtils.getTextSizeDifferent(context);
        // The content layout spans the full screen width and height, with its children held at the
        // bottom.
        ll_layout.width = ConfigurationUtils.getScreenWidth(context);
        ll_layout.height = FrameLayout.LayoutParams.MATCH_PARENT;
        ll_layout.gravity = Gravity.BOTTOM;
        ll.setLayoutParams(ll_layout);

        findViewById(R.id.llPhotoTakeDialog).startAnimation(AnimationUtils.loadAnimation(context, R.anim.dialog_up));
        // The backdrop tint is applied 200 ms after the slide-up animation starts rather than at
        // once.
        new Handler().postDelayed(() -> findViewById(R.id.llPhotoTake).setBackgroundColor(Color.parseColor("#803C3C3C")), 200);
        findViewById(R.id.llPhotoTake).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.btnCamera).setOnClickListener(v -> {
            // The callback is installed before the permission check, so a grant result delivered
            // through it later can still open the camera. It clears itself on its first call, and
            // a denied or empty result leaves the dialog open.
            _context.extraActivityResult = (requestCode, permissions, grantResults) -> {
                _context.extraActivityResult = null;

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                    dismiss();
                }
            };
            // When the camera permission is already held, the camera opens at once without waiting
            // for the callback.
            if (ConfigurationUtils.isPermissionGranted(_context, Manifest.permission.CAMERA)) {
                openCamera();
                dismiss();
            }
        });

        findViewById(R.id.btnGallery).setOnClickListener(v -> {
            final Intent intent = new Intent();
            intent.setType("image/*");
            // Multiple selection is allowed only when the page's chooser asked for
            // MODE_OPEN_MULTIPLE.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, this.fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            _context._noPause = true;
            intent.setAction(Intent.ACTION_GET_CONTENT);
            _context.startActivityForResult(Intent.createChooser(intent, "Select File"), AppsConstant.REQUEST_CODE_LOLIPOP);
            dismiss();
        });

        findViewById(R.id.btnFile).setOnClickListener(v -> {
            final Intent intent = new Intent();
            // Unlike the gallery button, any MIME type is offered, and the result comes back under
            // REQUEST_CODE_File.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, this.fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            _context._noPause = true;
            intent.setAction(Intent.ACTION_GET_CONTENT);
            _context.startActivityForResult(Intent.createChooser(intent, "Select File"), AppsConstant.REQUEST_CODE_File);
            dismiss();
        });


        // A fresh LayoutParams replaces the window's attributes: the window sits at the bottom,
        // has no dim behind it, and gets a transparent background on the next lines.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        Objects.requireNonNull(getWindow()).setAttributes(layoutParams);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the window do not cancel it, so only the backdrop click or the back key
        // closes it without a choice.
        this.setCanceledOnTouchOutside(false);

        ConfigurationUtils.initTypefacesAndSize(findViewById(R.id.llPhotoTake), ConfigurationUtils.getLabelFont(context), fontSize / 3f * 2f);
    }

}
