/*
 * Holds pan and zoom in matrix. zoom keeps the total scale applied so far, so each pinch step can
 * be clamped to minZoom..maxZoom. The first touch switches the view to MATRIX scale type, starting
 * from the image matrix shown. Pinches then scale around the focus point, and one-finger moves
 * translate by the change since the last event.
 */
package org.belriria.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers, between setMinZoom and setMaxZoom, and pans with one.
 */
public class TouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    /**
     * The product of all clamped factors applied to matrix.
     */
    private float zoom = 1f;
    /**
     * Position of the previous event, used for the pan delta.
     */
    private float lastX;
    private float lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so the new zoom stays in range. For example, zoom 2.5, max
                // 3 and factor 1.5 give min(1.2, 1.5) = 1.2, so zoom becomes 3.
                float factor = Math.max(minZoom / zoom, Math.min(maxZoom / zoom, detector.getScaleFactor()));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            // Seeds the matrix from what is shown, so switching the scale type doesn't move the
            // image.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        scaleDetector.onTouchEvent(event);
        // No panning during a pinch or with more than one finger.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Updated on every event, including DOWN, so the first move's delta starts at the touch
        // point.
        lastX = event.getX();
        lastY = event.getY();
        // Consumes every event so the gesture keeps coming to this view.
        return true;
    }
}
