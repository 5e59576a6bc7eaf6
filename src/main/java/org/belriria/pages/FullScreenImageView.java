/*
 * Shows one image from a URL passed in the launching intent in a zoomable view and lets the user
 * download or share it. onCreate copies the URL, user agent, content disposition and MIME type
 * extras into fields. It then starts a Picasso load that resizes the bitmap and reveals the share
 * and download buttons once loading ends, whether it succeeded or failed. Both buttons pass the
 * stored fields to FileUtils.startDownload, and the permission-result callback repeats that call
 * using the share field.
 */
package org.belriria.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.belriria.library.R;
import org.belriria.utils.ConfigurationUtils;
import org.belriria.utils.FileUtils;
import org.belriria.utils.TouchImageView;

public class FullScreenImageView extends Activity {


    private String drawable;
    private String userAgent;
    private String contentDisposition;
    private String mimeType;
    /**
     * Remembers whether the last request was a share, so the permission callback repeats the same
     * kind of download.
     */
    private boolean share = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_view);


        // This local shadows the share field, so the click listener below has to reach the field
        // through this.share.
        ImageView share = findViewById(R.id.share);
        ImageView download = findViewById(R.id.download);
        TouchImageView image = findViewById(R.id.touchImageView);
        ProgressBar bar = findViewById(R.id.progressBar);
        TextView tv = findViewById(R.id.progressBarTextView);

        tv.setTypeface (ConfigurationUtils.getCommonLabelFont(FullScreenImageView.this, "Shabnam_Bold.ttf"));

        // Zoom ranges from the fitted size (1x) up to five times it.
        image.setMaxZoom(5f);
        image.setMinZoom(1f);
        drawable = getIntent().getStringExtra("image");
        userAgent = getIntent().getStringExtra("userAgent");
        contentDisposition = getIntent().getStringExtra("contentDisposition");
        mimeType = getIntent().getStringExtra("mimeType");
        // The load skips the HTTP disk cache and neither reads nor writes Picasso's memory cache,
        // so each opening fetches the image again.
        Picasso.with(FullScreenImageView.this).load(drawable).transform(new Transformation() {

            @Override
            public Bitmap transform(Bitmap bitmap) {
                // Every decoded image is resized to 1080 px wide with its aspect ratio kept. For
                // example, 540x960 gives a ratio of 1.777..., so the result is 1080x1920; a larger
                // source is scaled down the same way.
                int targetWidth = 1080;

                double aspectRatio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
                int targetHeight = (int) (targetWidth * aspectRatio);
                Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                if (result != bitmap) {
                    // Same bitmap is returned if sizes are the same
                    bitmap.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                return "cropPosterTransformation";
            }
        }).networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.mipmap.no_image_no)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        bar.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        share.setVisibility(View.VISIBLE);
                        download.setVisibility(View.VISIBLE);

                    }

                    @Override
                    public void onError() {
                        // On failure the URL is loaded again without the resize or cache policies.
                        // The buttons are shown at once, because this second load has no callback.
                        Picasso.with(FullScreenImageView.this).load(drawable).into(image);
                        bar.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                        share.setVisibility(View.VISIBLE);
                        download.setVisibility(View.VISIBLE);
                    }
                });
        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });
        share.setOnClickListener(view -> {

            // The field is set before the download starts so that, if a permission prompt
            // interrupts it, onRequestPermissionsResult repeats a share rather than a plain
            // download.
            this.share = true;
            FileUtils.startDownload(this, drawable, userAgent, contentDisposition, mimeType, true);
        });
        download.setOnClickListener(view -> {
            this.share = false;
            FileUtils.startDownload(this, drawable, userAgent, contentDisposition, mimeType);
        });
    }

    /**
     * Runs after a permission prompt. requestCode and grantResults are not read; the download is
     * issued again with the stored extras and the last share choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        FileUtils.startDownload(FullScreenImageView.this, drawable, userAgent, contentDisposition, mimeType, share);
    }
}
